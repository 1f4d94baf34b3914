/*
 * Stand-in for the Eclipse workbench API (org.eclipse.ui), which needs its OSGi runtime and the
 * client product to run: only the members the client code calls, over real SWT and JFace.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

/** Access to the one workbench of the process. */
public final class PlatformUI
{
  private static Workbench workbench;

  private PlatformUI()
  {
  }

  /** Creates the workbench with its main window on the display; the caller runs the event loop. */
  public static synchronized Workbench createWorkbench(Display display, String title)
  {
    // Each call replaces the workbench and returns at once, whereas Eclipse's
    // createAndRunWorkbench runs the event loop itself and returns an exit code.
    workbench = new Workbench(display, title);
    return workbench;
  }

  /** True while the workbench's main window is open. */
  public static synchronized boolean isWorkbenchRunning()
  {
    return workbench != null && !workbench.getShell().isDisposed();
  }

  public static synchronized IWorkbench getWorkbench()
  {
    if (workbench == null)
    {
      throw new IllegalStateException("Workbench has not been created yet.");
    }
    return workbench;
  }
}
