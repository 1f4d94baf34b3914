/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: walks live SWT widgets into a UiElementInfo tree.
 */
package com.quaneria.swt.inspect;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/** Describes a widget and its descendants; must run on the display thread. */
public final class UiTreeWalker
{
  /** What a walk covers. */
  public static class WalkOptions
  {
    public int maxDepth = 12;
    public int maxNodes = 2000;
    public boolean includeInvisible;
    /** Fire Show/Hide on menus so lazily filled entries appear. */
    public boolean expandDynamicMenus;
    /** Drop bounds and widget classes and flatten layout-only composites. */
    public boolean compact;
    /** Cap for each logical item list (rows, options, entries). */
    public int itemLimit = 100;
  }

  /** The state of one walk, handed to the describers. */
  public static class WalkContext
  {
    public final WalkOptions options;
    private int nodes;

    WalkContext(WalkOptions options)
    {
      this.options = options;
    }

    /** Counts one more node; false once the node budget is spent. */
    public boolean consumeBudget()
    {
      if (this.nodes >= this.options.maxNodes)
      {
        return false;
      }
      this.nodes++;
      return true;
    }
  }

  private UiTreeWalker()
  {
  }

  public static UiElementInfo walk(Widget start, WalkOptions options)
  {
    WalkContext ctx = new WalkContext(options);
    ctx.consumeBudget();
    return describe(start, ctx, 0);
  }

  /** Removes the mnemonic markers: a single '&' goes, "&&" stands for a literal '&'. */
  public static String stripMnemonic(String text)
  {
    if (text == null || text.indexOf('&') < 0)
    {
      return text;
    }
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '&' && i + 1 < text.length())
      {
        c = text.charAt(++i);
      }
      else if (c == '&')
      {
        continue;
      }
      out.append(c);
    }
    return out.toString();
  }

  /** The role name of a widget, as ui_tree reports it. */
  static String roleOf(Widget w)
  {
    if (w instanceof Button)
    {
      int style = w.getStyle();
      return (style & SWT.CHECK) != 0 ? "checkbox" : (style & SWT.RADIO) != 0 ? "radio" : "button";
    }
    if (w instanceof TabFolder || w instanceof CTabFolder)
    {
      return "tabfolder";
    }
    if (w instanceof TabItem || w instanceof CTabItem)
    {
      return "tab";
    }
    if (w instanceof TableItem)
    {
      return "row";
    }
    if (w instanceof Group || w instanceof Shell || w instanceof Text || w instanceof Combo
        || w instanceof Table || w instanceof Tree || w instanceof Label || w instanceof Link
        || w instanceof Spinner || w instanceof org.eclipse.swt.widgets.List || w instanceof ToolBar
        || w instanceof ToolItem || w instanceof Menu || w instanceof MenuItem || w instanceof TreeItem)
    {
      return w.getClass().getSimpleName().toLowerCase();
    }
    return w instanceof Composite ? "composite" : w.getClass().getSimpleName().toLowerCase();
  }

  private static UiElementInfo describe(Widget w, WalkContext ctx, int depth)
  {
    UiElementInfo info = new UiElementInfo();
    info.handle = UiHandleRegistry.acquire(w);
    info.role = roleOf(w);
    fill(w, info, ctx);
    boolean covered = false;
    for (UiDescriber describer : UiInspectExtensions.describers())
    {
      if (describer.describe(w, info, ctx))
      {
        covered = true;
        break;
      }
    }
    if (!(w instanceof Control))
    {
      return info;
    }
    Control control = (Control) w;
    info.enabled = control.getEnabled();
    info.visible = control.getVisible();
    info.tooltip = control.getToolTipText();
    if (!ctx.options.compact)
    {
      Rectangle b = control.getBounds();
      info.x = b.x;
      info.y = b.y;
      info.w = b.width;
      info.h = b.height;
      info.putExtra("class", w.getClass().getName());
    }
    if (control.getMenu() != null)
    {
      info.contextMenu = menuEntries(control.getMenu(), ctx, info);
    }
    if (w instanceof Shell && ((Shell) w).getMenuBar() != null)
    {
      UiElementInfo bar = new UiElementInfo();
      bar.role = "menubar";
      bar.handle = UiHandleRegistry.acquire(((Shell) w).getMenuBar());
      bar.items = menuEntries(((Shell) w).getMenuBar(), ctx, bar);
      info.addChild(bar);
    }
    if (covered || !(w instanceof Composite) || ((Composite) w).getChildren().length == 0)
    {
      return info;
    }
    if (depth >= ctx.options.maxDepth)
    {
      info.putExtra("truncated", "depth");
      return info;
    }
    for (Control child : ((Composite) w).getChildren())
    {
      if (!ctx.options.includeInvisible && !child.getVisible())
      {
        continue;
      }
      if (!ctx.consumeBudget())
      {
        info.putExtra("truncated", "nodes");
        break;
      }
      UiElementInfo element = describe(child, ctx, depth + 1);
      if (ctx.options.compact && child.getClass() == Composite.class && element.caption == null
          && element.items == null && element.contextMenu == null)
      {
        // layout-only wrapper: its children stand in its place
        if (element.children != null)
        {
          for (UiElementInfo grandChild : element.children)
          {
            info.addChild(grandChild);
          }
        }
        if (element.extra != null && element.extra.containsKey("truncated"))
        {
          info.putExtra("truncated", element.extra.get("truncated"));
        }
      }
      else
      {
        info.addChild(element);
      }
    }
    return info;
  }

  /** Caption, value, flags and logical items of the standard widgets. */
  private static void fill(Widget w, UiElementInfo info, WalkContext ctx)
  {
    int limit = ctx.options.itemLimit;
    if (w instanceof Shell)
    {
      info.caption = ((Shell) w).getText();
    }
    else if (w instanceof Button)
    {
      Button button = (Button) w;
      info.caption = button.getText();
      info.clickable = true;
      info.preferredAction = "click";
      if ((w.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0)
      {
        info.checkable = true;
        info.checked = button.getSelection();
      }
    }
    else if (w instanceof Label)
    {
      info.caption = ((Label) w).getText();
    }
    else if (w instanceof Group)
    {
      info.caption = ((Group) w).getText();
    }
    else if (w instanceof Link)
    {
      info.caption = ((Link) w).getText().replaceAll("<[^>]*>", "");
      info.clickable = true;
      info.preferredAction = "click";
    }
    else if (w instanceof Text)
    {
      Text text = (Text) w;
      info.value = (w.getStyle() & SWT.PASSWORD) != 0 ? null : text.getText();
      info.caption = text.getMessage().isEmpty() ? null : text.getMessage();
      info.editable = text.getEditable();
    }
    else if (w instanceof Spinner)
    {
      info.value = ((Spinner) w).getText();
      info.editable = true;
    }
    else if (w instanceof Combo)
    {
      Combo combo = (Combo) w;
      info.value = combo.getText();
      info.editable = (w.getStyle() & SWT.READ_ONLY) == 0;
      info.selectable = true;
      options(info, combo.getItems(), combo.getSelectionIndex(), limit);
    }
    else if (w instanceof org.eclipse.swt.widgets.List)
    {
      org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) w;
      info.selectable = true;
      info.value = String.join(", ", list.getSelection());
      options(info, list.getItems(), list.getSelectionIndex(), limit);
    }
    else if (w instanceof Table)
    {
      Table table = (Table) w;
      List<String> columns = new ArrayList<>();
      for (TableColumn column : table.getColumns())
      {
        columns.add(column.getText());
      }
      if (!columns.isEmpty())
      {
        info.putExtra("columns", String.join(" | ", columns));
      }
      info.putExtra("rowCount", String.valueOf(table.getItemCount()));
      int count = Math.min(table.getItemCount(), limit);
      for (int i = 0; i < count && ctx.consumeBudget(); i++)
      {
        TableItem row = table.getItem(i);
        UiElementInfo item = item(row, row.getText(), ctx);
        item.selectable = true;
        item.preferredAction = "select";
        item.putExtra("index", String.valueOf(i));
        if (columns.size() > 1)
        {
          List<String> values = new ArrayList<>();
          for (int c = 0; c < columns.size(); c++)
          {
            values.add(row.getText(c));
          }
          item.value = String.join(" | ", values);
        }
        if ((table.getStyle() & SWT.CHECK) != 0)
        {
          item.checkable = true;
          item.checked = row.getChecked();
        }
        if (table.isSelected(i))
        {
          item.putExtra("selected", "true");
        }
        info.addItem(item);
      }
      if (count < table.getItemCount())
      {
        info.putExtra("truncated", "items");
      }
    }
    else if (w instanceof Tree)
    {
      treeItems(info, ((Tree) w).getItems(), ((Tree) w).getSelection(), ctx, new int[] { limit });
    }
    else if (w instanceof TabFolder)
    {
      TabFolder folder = (TabFolder) w;
      for (TabItem tab : folder.getItems())
      {
        tab(info, item(tab, tab.getText(), ctx), folder.getSelection().length > 0 && folder.getSelection()[0] == tab);
      }
    }
    else if (w instanceof CTabFolder)
    {
      CTabFolder folder = (CTabFolder) w;
      for (CTabItem tab : folder.getItems())
      {
        tab(info, item(tab, tab.getText(), ctx), folder.getSelection() == tab);
      }
    }
    else if (w instanceof ToolBar)
    {
      for (ToolItem tool : ((ToolBar) w).getItems())
      {
        if ((tool.getStyle() & SWT.SEPARATOR) != 0)
        {
          continue;
        }
        UiElementInfo item = item(tool, tool.getText(), ctx);
        item.tooltip = tool.getToolTipText();
        item.enabled = tool.getEnabled();
        item.clickable = true;
        item.preferredAction = "click";
        if ((tool.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
        {
          item.checkable = true;
          item.checked = tool.getSelection();
        }
        info.addItem(item);
      }
    }
  }

  private static UiElementInfo item(Item widget, String caption, WalkContext ctx)
  {
    UiElementInfo item = new UiElementInfo();
    item.handle = UiHandleRegistry.acquire(widget);
    item.role = roleOf(widget);
    item.caption = caption;
    return item;
  }

  private static void tab(UiElementInfo folder, UiElementInfo tab, boolean selected)
  {
    tab.selectable = true;
    tab.preferredAction = "activate_tab";
    if (selected)
    {
      tab.putExtra("selected", "true");
    }
    folder.addItem(tab);
  }

  private static void options(UiElementInfo info, String[] options, int selected, int limit)
  {
    for (int i = 0; i < options.length && i < limit; i++)
    {
      UiElementInfo option = new UiElementInfo();
      option.role = "option";
      option.caption = options[i];
      option.putExtra("index", String.valueOf(i));
      if (i == selected)
      {
        option.putExtra("selected", "true");
      }
      info.addItem(option);
    }
    if (options.length > limit)
    {
      info.putExtra("truncated", "items");
    }
  }

  private static void treeItems(UiElementInfo parent, TreeItem[] items, TreeItem[] selection, WalkContext ctx,
      int[] left)
  {
    for (TreeItem treeItem : items)
    {
      if (left[0] <= 0 || !ctx.consumeBudget())
      {
        parent.putExtra("truncated", "items");
        return;
      }
      left[0]--;
      UiElementInfo item = item(treeItem, treeItem.getText(), ctx);
      item.selectable = true;
      for (TreeItem selected : selection)
      {
        if (selected == treeItem)
        {
          item.putExtra("selected", "true");
        }
      }
      if (treeItem.getItemCount() > 0)
      {
        item.putExtra("expanded", String.valueOf(treeItem.getExpanded()));
        if (treeItem.getExpanded())
        {
          treeItems(item, treeItem.getItems(), selection, ctx, left);
        }
      }
      parent.addItem(item);
    }
  }

  private static List<UiElementInfo> menuEntries(Menu menu, WalkContext ctx, UiElementInfo owner)
  {
    if (ctx.options.expandDynamicMenus)
    {
      menu.notifyListeners(SWT.Show, null);
    }
    List<UiElementInfo> entries = new ArrayList<>();
    for (MenuItem menuItem : menu.getItems())
    {
      if ((menuItem.getStyle() & SWT.SEPARATOR) != 0)
      {
        continue;
      }
      if (entries.size() >= ctx.options.itemLimit || !ctx.consumeBudget())
      {
        owner.putExtra("truncated", "items");
        break;
      }
      UiElementInfo entry = item(menuItem, menuItem.getText(), ctx);
      entry.enabled = menuItem.getEnabled();
      entry.clickable = true;
      if ((menuItem.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
      {
        entry.checkable = true;
        entry.checked = menuItem.getSelection();
      }
      if (menuItem.getMenu() != null)
      {
        entry.items = menuEntries(menuItem.getMenu(), ctx, entry);
      }
      else
      {
        entry.preferredAction = "click";
      }
      entries.add(entry);
    }
    if (ctx.options.expandDynamicMenus)
    {
      menu.notifyListeners(SWT.Hide, null);
    }
    return entries;
  }
}
