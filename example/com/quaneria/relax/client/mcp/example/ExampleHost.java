package com.quaneria.relax.client.mcp.example;

import com.quaneria.image.IconPacks;
import com.quaneria.image.IconUsageRecorder;
import com.quaneria.orkestra.swt.controls.OrkestraSideNav;
import com.quaneria.orkestra.swt.controls.SideNavItem;
import com.quaneria.relax.client.mcp.McpClientService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Workbench;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example start: does the host's part that the desktop client does for the endpoint. It creates
 * the workbench (a stand-in) with its main window "Orkestra", a side menu whose leaves open screens,
 * and the preference pages, then asks {@link McpClientService#ensureStarted()} to start the endpoint.
 */
public final class ExampleHost
{
  private static final Logger log = LoggerFactory.getLogger(ExampleHost.class);

  private static final String BUNDLE = "com.quaneria.orkestra";

  private ExampleHost()
  {
  }

  public static void main(String[] args)
  {
    Display display = new Display();
    Shell shell = start(display).getShell();
    while (!shell.isDisposed())
    {
      if (!display.readAndDispatch())
      {
        display.sleep();
      }
    }
    McpClientService.stop();
    display.dispose();
  }

  /** Builds and opens the main window and starts the endpoint; on the display thread. */
  public static Workbench start(Display display)
  {
    Workbench workbench = PlatformUI.createWorkbench(display, "Orkestra");
    Shell shell = workbench.getShell();
    OrkestraSideNav nav = new OrkestraSideNav(shell, SWT.BORDER);
    nav.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
    nav.moveAbove(null);
    new SideNavItem(nav, "Satış").setGroupHeader(true);
    SideNavItem orders = new SideNavItem(nav, "Siparişler");
    new SideNavItem(orders, "Satış Siparişleri");
    new SideNavItem(orders, "İade Siparişleri");
    new SideNavItem(nav, "Cari Kartlar");
    new SideNavItem(nav, "Raporlar").setEnabled(false);
    new SideNavItem(nav, "Stok Kartları");
    nav.addListener(SWT.Selection, event -> openScreen(workbench, (SideNavItem) event.data));
    // the client's image cache reports each icon it is asked for
    for (SideNavItem item : nav.getRows())
    {
      IconUsageRecorder.record(BUNDLE, icon(item), "ImageCache.getImage");
    }
    IconPacks.install("flat", List.of(BUNDLE + "/" + icon(nav.getRootItems().get(1))));

    PreferenceStore store = new PreferenceStore(new File(System.getProperty("user.home"), ".orkestra-example.prefs").getPath());
    try
    {
      store.load();
    }
    catch (IOException e)
    {
      log.debug("No saved preferences yet");
    }
    PreferenceManager pages = workbench.getPreferenceManager();
    PreferenceNode system = node("quaneria.system", "Sistem", "Şirket adı", store);
    system.add(node("quaneria.fs.file", "Dosya Sistemi", "Dosya dizini", store));
    pages.addToRoot(system);
    pages.addToRoot(node("quaneria.sys", "Sistem Yönetimi", "Sunucu adresi", store));
    PreferenceNode general = node("org.eclipse.ui.preferencePages.Workbench", "Genel", "Başlık", store);
    general.add(node("org.eclipse.ui.preferencePages.Keys", "Tuşlar", "Kısayol", store));
    pages.addToRoot(general);

    shell.setSize(900, 600);
    shell.open();
    log.info("Client MCP endpoint running: {}", McpClientService.ensureStarted());
    return workbench;
  }

  private static String icon(SideNavItem item)
  {
    return "icons/nav/" + Integer.toHexString(item.getCaption().hashCode());
  }

  /** Opens the entry's screen: a title and a button that closes the screen again. */
  private static void openScreen(Workbench workbench, SideNavItem item)
  {
    Workbench.Editor editor = workbench.openEditor("orkestra.screen", item.getCaption());
    if (editor.getContent().getChildren().length == 0)
    {
      new Label(editor.getContent(), SWT.NONE).setText(item.getCaption());
      Button close = new Button(editor.getContent(), SWT.PUSH);
      close.setText("Kapat");
      close.addListener(SWT.Selection, event -> workbench.closeEditor(editor));
      editor.getContent().layout(true);
    }
  }

  /** A preference page with one text field, created anew each time a dialog shows it. */
  private static PreferenceNode node(String id, String label, String field, PreferenceStore store)
  {
    return new PreferenceNode(id, label, null, null)
    {
      @Override
      public void createPage()
      {
        FieldEditorPreferencePage page = new FieldEditorPreferencePage(label, FieldEditorPreferencePage.GRID)
        {
          @Override
          protected void createFieldEditors()
          {
            addField(new StringFieldEditor(id, field, getFieldEditorParent()));
          }
        };
        page.setPreferenceStore(store);
        setPage(page);
      }
    };
  }
}
