/*
 * Stand-in for the Eclipse workbench API (org.eclipse.ui.dialogs), which needs its OSGi runtime
 * and the client product to run: a real JFace preference dialog on the workbench's pages.
 */
package org.eclipse.ui.dialogs;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/** Opens the workbench's preference pages. */
public final class PreferencesUtil
{
  private PreferencesUtil()
  {
  }

  /**
   * A preference dialog on the workbench's pages with {@code preferencePageId} selected; null when
   * no such page is registered. The dialog has a manager of its own ('/'-separated id paths, as the
   * workbench's), so root pages removed from it stay registered; the nodes below them are shared.
   */
  public static PreferenceDialog createPreferenceDialogOn(Shell shell, String preferencePageId,
      String[] displayedIds, Object data)
  {
    PreferenceManager manager = new PreferenceManager('/');
    for (IPreferenceNode node : PlatformUI.getWorkbench().getPreferenceManager().getRootSubNodes())
    {
      manager.addToRoot(node);
    }
    if (preferencePageId != null && !contains(manager.getRootSubNodes(), preferencePageId))
    {
      return null;
    }
    // The displayedIds and data arguments are ignored, so every page is shown; Eclipse shows only
    // the listed pages and passes data to the selected page.
    PreferenceDialog dialog = new PreferenceDialog(shell, manager);
    if (preferencePageId != null)
    {
      dialog.setSelectedNode(preferencePageId);
    }
    return dialog;
  }

  private static boolean contains(IPreferenceNode[] nodes, String id)
  {
    for (IPreferenceNode node : nodes)
    {
      if (node.getId().equals(id) || contains(node.getSubNodes(), id))
      {
        return true;
      }
    }
    return false;
  }
}
