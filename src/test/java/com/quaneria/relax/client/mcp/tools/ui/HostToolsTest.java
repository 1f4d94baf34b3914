/*
 * Checks the host-level UI tools against the running Orkestra workbench. The side navigation is
 * found as the "Side menu" node of ui_tree and driven with ui_action. Preference pages are listed
 * and opened through ui_preferences, and the change reports that ui_action returns are checked as
 * screens open, switch and close. All tests share one workbench, so screens opened by one test
 * stay open for the others. Handles are always taken from a fresh tree before each action.
 */
package com.quaneria.relax.client.mcp.tools.ui;

import static com.quaneria.relax.client.mcp.TestUi.call;
import static com.quaneria.relax.client.mcp.TestUi.isError;
import static com.quaneria.relax.client.mcp.TestUi.json;
import static com.quaneria.relax.client.mcp.TestUi.node;
import static com.quaneria.relax.client.mcp.TestUi.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quaneria.orkestra.swt.controls.OrkestraSideNav;
import com.quaneria.relax.client.mcp.McpClientService;
import com.quaneria.relax.client.mcp.TestUi;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.Workbench;
import org.junit.jupiter.api.Test;

class HostToolsTest
{
  /**
   * Re-reads the tree on every call, so expanded and selected states and handles reflect the
   * current side menu.
   */
  private static JsonObject sideMenu() throws Exception
  {
    return node(json(call("ui_tree", new JsonObject().add("window", "Orkestra"))), "Side menu");
  }

  /**
   * The value may be a row index as a string, a caption, or a "parent > child" path.
   */
  private static JsonObject run(String value) throws Exception
  {
    return call("ui_action", new JsonObject().add("handle", sideMenu().getString("handle", null))
        .add("action", "run").add("value", value));
  }

  /**
   * The title of the workbench's active part, read through ui.
   */
  private static String activeTitle() throws Exception
  {
    Workbench workbench = TestUi.host();
    return ui(() -> workbench.getActivePart().getTitle());
  }

  @Test
  void startOpensTheMainWindowWithTheEndpointOff() throws Exception
  {
    Workbench workbench = TestUi.host();
    // The |= accepts an OrkestraSideNav at any position among the shell's direct children.
    assertTrue(ui(() ->
    {
      boolean nav = false;
      for (Control child : workbench.getShell().getChildren())
      {
        nav |= child instanceof OrkestraSideNav;
      }
      return nav && workbench.getShell().isVisible() && "Orkestra".equals(workbench.getShell().getText());
    }));
    // Starting the host leaves McpClientService off; these tools are reached through TestUi.call
    // instead.
    assertFalse(McpClientService.isRunning());
  }

  private static Map<String, JsonObject> pages() throws Exception
  {
    // Pages are keyed by id; a repeated id would keep only the last page.
    Map<String, JsonObject> pages = new HashMap<>();
    for (JsonValue page : json(call("ui_preferences", new JsonObject())).get("pages").asArray())
    {
      pages.put(page.asObject().getString("id", null), page.asObject());
    }
    return pages;
  }

  @Test
  void preferencePagesFollowTheAdminLevel() throws Exception
  {
    Map<String, JsonObject> pages = pages();
    JsonObject file = pages.get("quaneria.fs.file");
    // path joins the ids from the root with "/", while parent holds the parent's label; the root
    // page has no parent key at all.
    assertEquals("quaneria.system/quaneria.fs.file", file.getString("path", null));
    assertEquals("Dosya Sistemi", file.getString("label", null));
    assertEquals("Sistem", file.getString("parent", null));
    assertNull(pages.get("quaneria.system").get("parent"));
    assertTrue(pages.containsKey("org.eclipse.ui.preferencePages.Workbench"));
    // The Keys page is hidden, and quaneria.sys only appears while quaneria.admin.level is "1".
    // The second pages() call sees the new property, so the level is read on each call.
    assertFalse(pages.containsKey("org.eclipse.ui.preferencePages.Keys"));
    assertFalse(pages.containsKey("quaneria.sys"));
    System.setProperty("quaneria.admin.level", "1");
    try
    {
      assertTrue(pages().containsKey("quaneria.sys"));
    }
    finally
    {
      // Cleared in finally so that other tests never see the admin level.
      System.clearProperty("quaneria.admin.level");
    }
  }

  /**
   * Opens a page by label, id or path, or the default page when page is null. The dialog's tree is
   * read from the second text entry, and the dialog is cancelled before any assertion so that a
   * failure cannot leave a modal dialog open.
   */
  private static JsonObject open(String page, String expectedId, String expectedField) throws Exception
  {
    JsonObject arguments = new JsonObject().add("action", "open");
    JsonObject result = call("ui_preferences", page == null ? arguments : arguments.add("page", page));
    JsonObject status = json(result);
    JsonObject dialog = JsonObject.readFrom(TestUi.text(result, 1));
    // the dialog's Cancel button closes it; the click still reports what it did
    JsonObject cancelled = json(call("ui_action", new JsonObject()
        .add("handle", node(dialog, "Cancel").getString("handle", null)).add("action", "click")));
    assertEquals("COMPLETED", cancelled.getString("status", null));
    assertEquals("clicked button 'Cancel'", cancelled.getString("message", null));
    // Once cancelled, the dialog's openedHandle no longer resolves as a window.
    assertTrue(isError(call("ui_tree", new JsonObject().add("window", status.getString("openedHandle", null)))));
    assertEquals("OPENED_WINDOW", status.getString("status", null));
    assertEquals(expectedId, status.getString("page", null));
    assertTrue(status.getBoolean("modal", false));
    assertTrue(dialog.toString().contains(expectedField), dialog.toString());
    return dialog;
  }

  @Test
  void openPreferencePage() throws Exception
  {
    JsonObject dialog = open("Dosya Sistemi", "quaneria.fs.file", "Dosya dizini");
    // The admin page and the Keys page are absent from the dialog's tree, and "selected" is the
    // string "true", not a boolean.
    assertNull(node(dialog, "Sistem Yönetimi"), dialog.toString());
    assertNull(node(dialog, "Tuşlar"), dialog.toString());
    assertEquals("true", node(dialog, "Dosya Sistemi").getString("selected", null));
    open("quaneria.fs.file", "quaneria.fs.file", "Dosya dizini");
    open("quaneria.system/quaneria.fs.file", "quaneria.fs.file", "Dosya dizini");
    // Without a page the dialog opens on quaneria.system, which shows the "Şirket adı" field.
    open(null, "quaneria.system", "Şirket adı");

    Workbench workbench = TestUi.host();
    // The shell count before the failing calls shows that none of them left a dialog open. "Sis"
    // fails because a prefix of "Sistem" is not accepted, and "Sistem Yönetimi" fails because it
    // is hidden without the admin level.
    int shells = ui(() -> workbench.getDisplay().getShells().length);
    assertTrue(isError(call("ui_preferences", new JsonObject().add("action", "open").add("page", "Yok"))));
    assertTrue(isError(call("ui_preferences", new JsonObject().add("action", "open").add("page", "Sis"))));
    assertTrue(isError(call("ui_preferences", new JsonObject().add("action", "open").add("page", "Sistem Yönetimi"))));
    assertEquals(shells, (int) ui(() -> workbench.getDisplay().getShells().length));
  }

  @Test
  void sideMenuRowsAndActions() throws Exception
  {
    JsonObject menu = sideMenu();
    assertEquals("sideNav", menu.getString("kind", null));
    Map<String, JsonObject> rows = new HashMap<>();
    for (JsonValue row : menu.get("items").asArray())
    {
      rows.put(row.asObject().getString("caption", null), row.asObject());
    }
    // A heading row such as "Satış" has role label and no action, and the "Raporlar" row is
    // disabled.
    assertEquals("label", rows.get("Satış").getString("role", null));
    assertNull(rows.get("Satış").get("action"));
    assertEquals("run", rows.get("Stok Kartları").getString("action", null));
    assertFalse(rows.get("Raporlar").getBoolean("enabled", true));

    run(rows.get("Stok Kartları").getString("index", null));
    assertEquals("Stok Kartları", activeTitle());
    // A nested row can be run by its caption alone. Its row reports the parent caption
    // "Siparişler" as its path.
    run("İade Siparişleri");
    assertEquals("İade Siparişleri", activeTitle());
    JsonObject child = node(sideMenu(), "İade Siparişleri");
    assertEquals("Siparişler", child.getString("path", null));
    run("Siparişler > Satış Siparişleri");
    assertEquals("Satış Siparişleri", activeTitle());

    // Running a group row leaves it collapsed, and expand opens it again; both states are strings.
    run("Siparişler");
    assertEquals("false", node(sideMenu(), "Siparişler").getString("expanded", null));
    call("ui_action", new JsonObject().add("handle", menu.getString("handle", null)).add("action", "expand")
        .add("value", "Siparişler"));
    assertEquals("true", node(sideMenu(), "Siparişler").getString("expanded", null));

    // select marks a row without running it, so the active part stays "Satış Siparişleri".
    call("ui_action", new JsonObject().add("handle", menu.getString("handle", null)).add("action", "select")
        .add("value", "Cari Kartlar"));
    assertEquals("true", node(sideMenu(), "Cari Kartlar").getString("selected", null));
    assertEquals("Satış Siparişleri", activeTitle());

    // A disabled row, a heading row addressed by index, index 99 and "Siparişleri" (only the end
    // of two captions) are all rejected.
    assertTrue(isError(run("Raporlar")));
    assertTrue(isError(run(rows.get("Satış").getString("index", null))));
    assertTrue(isError(run("99")));
    assertTrue(isError(run("Siparişleri")));

    // A plain Label added inside the side nav does not appear in its tree node, which describes
    // the nav only by its items.
    Label inner = ui(() ->
    {
      for (Control control : TestUi.host().getShell().getChildren())
      {
        if (control instanceof OrkestraSideNav)
        {
          return new Label((OrkestraSideNav) control, SWT.NONE);
        }
      }
      return null;
    });
    assertNull(sideMenu().get("children"));
    ui(() ->
    {
      inner.dispose();
      return null;
    });
  }

  @Test
  void screenChangesAreReported() throws Exception
  {
    // The first run of "Cari Kartlar" opens a screen inside the main window, so the opened title
    // is "Orkestra". Running it again after another screen reports a switch instead.
    JsonObject opened = json(run("Cari Kartlar"));
    assertEquals("OPENED_WINDOW", opened.getString("status", null));
    assertEquals("opened 'Cari Kartlar'", opened.getString("changed", null));
    assertEquals("Orkestra", opened.getString("openedTitle", null));
    json(run("Stok Kartları"));
    assertEquals("switched to 'Cari Kartlar'", json(run("Cari Kartlar")).getString("changed", null));

    // closing the active screen switches to another one; closing the last one reports the close
    String change = null;
    // Presses the first "Kapat" match until none remain. change keeps the last report, which must
    // be the close of the last screen.
    for (JsonValue match; (match = kapat()) != null;)
    {
      change = json(call("ui_action", new JsonObject().add("handle", match.asObject().getString("handle", null))
          .add("action", match.asObject().getString("action", null)))).getString("changed", null);
      assertTrue(change.startsWith("switched to '") || change.equals("a screen was closed"), change);
    }
    assertEquals("a screen was closed", change);
  }

  /**
   * The first "Kapat" match in the main window, or null when none is found.
   */
  private static JsonValue kapat() throws Exception
  {
    JsonObject found = json(call("ui_find", new JsonObject().add("query", "Kapat").add("window", "Orkestra")));
    return found.getInt("count", 0) == 0 ? null : found.get("matches").asArray().get(0);
  }
}
