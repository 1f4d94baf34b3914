/*
 * Checks ui_list_windows, ui_tree, ui_find and ui_action against a "Müşteri Kartı" shell that is
 * built once before all tests and disposed after them. It holds a labelled text field, a "Genel"
 * group with a checkbox and a read-only combo, and three push buttons; "Onayla" opens a modal
 * "Onay" dialog. Static fields keep the widgets whose state the tests read back through ui.
 * Handles are looked up from a fresh tree before each action.
 */
package com.quaneria.relax.client.mcp.tools.ui;

import static com.quaneria.relax.client.mcp.TestUi.call;
import static com.quaneria.relax.client.mcp.TestUi.isError;
import static com.quaneria.relax.client.mcp.TestUi.json;
import static com.quaneria.relax.client.mcp.TestUi.node;
import static com.quaneria.relax.client.mcp.TestUi.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quaneria.relax.client.mcp.TestUi;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UiToolsTest
{
  /**
   * Set in openWindow; the tests read their state to confirm what ui_action changed.
   */
  private static Shell window;
  private static Text name;
  private static Combo city;
  private static Button active;

  @BeforeAll
  static void openWindow() throws Exception
  {
    ui(() ->
    {
      window = new Shell(SWT.SHELL_TRIM);
      window.setText("Müşteri Kartı");
      window.setLayout(new GridLayout(1, false));
      Composite row = new Composite(window, SWT.NONE);
      row.setLayout(new RowLayout());
      new Label(row, SWT.NONE).setText("İşlem Tarihi");
      name = new Text(row, SWT.BORDER);
      Group group = new Group(window, SWT.NONE);
      group.setText("Genel");
      group.setLayout(new RowLayout());
      active = new Button(group, SWT.CHECK);
      // The tree and node lookups keep the caption "&Aktif" with its mnemonic marker, yet the
      // query "aktif" still finds it.
      active.setText("&Aktif");
      active.setSelection(true);
      city = new Combo(group, SWT.READ_ONLY);
      city.setItems("Ankara", "İzmir", "Bursa");
      Button save = new Button(window, SWT.PUSH);
      save.setText("&Kaydet");
      new Button(window, SWT.PUSH).setText("Kaydet ve Kapat");
      Button open = new Button(window, SWT.PUSH);
      open.setText("Onayla");
      // The listener runs its own readAndDispatch loop until the dialog is disposed, as a blocking
      // modal dialog does. actionsOperateTheWidgets closes the dialog through the reported
      // openedHandle, which ends this loop.
      open.addListener(SWT.Selection, event ->
      {
        Shell dialog = new Shell(window, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        dialog.setText("Onay");
        dialog.setLayout(new RowLayout());
        new Button(dialog, SWT.PUSH).setText("Tamam");
        dialog.pack();
        dialog.open();
        while (!dialog.isDisposed())
        {
          if (!dialog.getDisplay().readAndDispatch())
          {
            dialog.getDisplay().sleep();
          }
        }
      });
      window.pack();
      window.open();
      return null;
    });
  }

  @AfterAll
  static void closeWindow() throws Exception
  {
    ui(() ->
    {
      window.dispose();
      return null;
    });
  }

  private static JsonObject tree(JsonObject arguments) throws Exception
  {
    return json(call("ui_tree", arguments));
  }

  /**
   * Finds the node by caption in a fresh tree of the window whose title contains "Müşteri".
   */
  private static String handleOf(String caption) throws Exception
  {
    return node(tree(new JsonObject().add("window", "Müşteri")), caption).getString("handle", null);
  }

  @Test
  void listWindowsGivesHandlesTheOtherToolsTake() throws Exception
  {
    JsonObject listed = null;
    for (JsonValue entry : json(call("ui_list_windows", new JsonObject())).get("windows").asArray())
    {
      if ("Müşteri Kartı".equals(entry.asObject().getString("title", null)))
      {
        listed = entry.asObject();
      }
    }
    assertNotNull(listed);
    assertTrue(listed.getBoolean("visible", false));
    assertFalse(listed.getBoolean("modal", true));
    // The bounds here use the key "w", unlike the "width" that listShells reports.
    assertTrue(listed.get("bounds").asObject().getInt("w", 0) > 0);
    String handle = listed.getString("handle", null);
    // A handle from the window list works both as ui_tree's window argument and as a focus target.
    assertEquals("Müşteri Kartı", tree(new JsonObject().add("window", handle)).getString("caption", null));
    JsonObject focused = json(call("ui_action", new JsonObject().add("handle", handle).add("action", "focus")));
    assertEquals("COMPLETED", focused.getString("status", null));
  }

  @Test
  void treeDescribesTheWindow() throws Exception
  {
    // A lower-case partial title, "müşteri kar", selects the window.
    JsonObject root = tree(new JsonObject().add("window", "müşteri kar"));
    assertEquals("shell", root.getString("role", null));
    JsonObject checkbox = node(root, "&Aktif");
    assertEquals("checkbox", checkbox.getString("role", null));
    assertEquals(ui(() -> active.getSelection()), checkbox.get("checked").asBoolean());
    JsonObject combo = findRole(root, "combo");
    assertEquals(3, combo.get("items").asArray().size());
    assertEquals("text", findRole(root, "text").getString("role", null));
    // The default compact tree omits bounds; compact false includes them.
    assertNull(root.get("bounds"));
    assertEquals("shell", tree(new JsonObject()).getString("role", null));

    // maxDepth 0 is reported as "depth" truncation and maxNodes 2 as "nodes" truncation.
    JsonObject shallow = tree(new JsonObject().add("window", "Müşteri").add("maxDepth", 0));
    assertEquals("depth", shallow.getString("truncated", null));
    JsonObject small = tree(new JsonObject().add("window", "Müşteri").add("maxNodes", 2));
    assertEquals("nodes", small.getString("truncated", null));
    assertNotNull(tree(new JsonObject().add("window", "Müşteri").add("compact", false)).get("bounds"));

    assertTrue(isError(call("ui_tree", new JsonObject().add("window", "Yok Böyle Pencere"))));
    assertTrue(isError(call("ui_tree", new JsonObject().add("window", "e999999"))));
  }

  /**
   * Searches depth first, checking the element before its children in order, and returns the first
   * element with the role, or null. A missing children key is treated as empty.
   */
  private static JsonObject findRole(JsonObject element, String role)
  {
    if (role.equals(element.getString("role", null)))
    {
      return element;
    }
    JsonValue children = element.get("children");
    for (JsonValue child : children == null ? new JsonArray() : children.asArray())
    {
      JsonObject found = findRole(child.asObject(), role);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  private static JsonArray find(JsonObject arguments) throws Exception
  {
    // Adds the window to the caller's object itself, limiting every search to this shell.
    return json(call("ui_find", arguments.add("window", "Müşteri"))).get("matches").asArray();
  }

  @Test
  void findRanksExactOverSubstringOverFuzzy() throws Exception
  {
    // "KAYDET" matches "&Kaydet" exactly. "Kaydet ve Kapat" only contains the query and is left
    // out, although "kayde" returns both. Exact matches carry no "match" key.
    JsonArray exact = find(new JsonObject().add("query", "KAYDET"));
    assertEquals(1, exact.size());
    assertEquals("click", exact.get(0).asObject().getString("action", null));
    assertNull(exact.get(0).asObject().get("match"));

    assertEquals(2, find(new JsonObject().add("query", "kayde")).size());
    // "Onayle" is one letter off "Onayla" and is returned as a fuzzy match.
    JsonObject fuzzy = find(new JsonObject().add("query", "Onayle")).get(0).asObject();
    assertEquals("fuzzy", fuzzy.getString("match", null));
    assertEquals("Onayla", fuzzy.getString("caption", null));
    // The lower-case "işlem tarihi" finds the label "İşlem Tarihi", so Turkish İ/i count as the
    // same letter.
    assertEquals(1, find(new JsonObject().add("query", "işlem tarihi")).size());

    // path is the window title followed by the group text, joined with " > ". A role filter of
    // button excludes the checkbox.
    JsonObject checkbox = find(new JsonObject().add("query", "aktif").add("role", "checkbox")).get(0).asObject();
    assertEquals("Müşteri Kartı > Genel", checkbox.getString("path", null));
    assertEquals(0, find(new JsonObject().add("query", "aktif").add("role", "button")).size());
    assertEquals(1, find(new JsonObject().add("query", "kayde").add("limit", 1)).size());

    // A query that is only whitespace is an error.
    assertTrue(isError(call("ui_find", new JsonObject().add("query", "  "))));
  }

  @Test
  void actionsOperateTheWidgets() throws Exception
  {
    // The click reports the dialog it opened; the second text entry holds that dialog's tree,
    // which contains "Tamam".
    JsonObject opened = call("ui_action", new JsonObject().add("handle", handleOf("Onayla")).add("action", "click"));
    JsonObject status = json(opened);
    assertEquals("OPENED_WINDOW", status.getString("status", null));
    assertEquals("Onay", status.getString("openedTitle", null));
    assertTrue(status.getBoolean("modal", false));
    assertTrue(TestUi.text(opened, 1).contains("Tamam"));
    JsonObject closed = json(call("ui_action", new JsonObject().add("handle", status.getString("openedHandle", null))
        .add("action", "close")));
    assertEquals("COMPLETED", closed.getString("status", null));

    JsonObject saved = json(call("ui_action", new JsonObject().add("handle", handleOf("&Kaydet")).add("action", "click")));
    assertEquals("COMPLETED", saved.getString("status", null));
    // A button with no listener completes without a "changed" report.
    assertNull(saved.get("changed"));

    JsonObject root = tree(new JsonObject().add("window", "Müşteri"));
    call("ui_action", new JsonObject().add("handle", findRole(root, "text").getString("handle", null))
        .add("action", "set_text").add("value", "Ahmet"));
    // "izmir" selects "İzmir", index 1. The check value is the string "false", which clears the
    // checkbox.
    call("ui_action", new JsonObject().add("handle", findRole(root, "combo").getString("handle", null))
        .add("action", "select").add("value", "izmir"));
    call("ui_action", new JsonObject().add("handle", handleOf("&Aktif")).add("action", "check").add("value", "false"));
    // All three values are read in one ui call and joined into one string.
    assertEquals("Ahmet|1|false", ui(() -> name.getText() + "|" + city.getSelectionIndex() + "|" + active.getSelection()));

    // A missing handle and a missing action are both errors.
    assertTrue(isError(call("ui_action", new JsonObject().add("action", "click"))));
    assertTrue(isError(call("ui_action", new JsonObject().add("handle", handleOf("&Kaydet")))));
    JsonObject unknown = call("ui_action", new JsonObject().add("handle", "e999999").add("action", "click"));
    assertTrue(isError(unknown));
    // Even with isError false, json reads the error content as status "ERROR", so the status comes
    // from the content itself.
    assertEquals("ERROR", json(new JsonObject().add("isError", false).add("content", unknown.get("content")))
        .getString("status", null));
    // check on a label is an error.
    assertTrue(isError(call("ui_action", new JsonObject().add("handle", handleOf("İşlem Tarihi")).add("action", "check")
        .add("value", "true"))));
  }
}
