/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: performs ui_action actions on live SWT widgets with the events user input sends.
 */
package com.quaneria.swt.inspect;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/** Runs one action on a widget; must be called on the display thread. */
public final class UiActionDispatcher
{
  private UiActionDispatcher()
  {
  }

  /**
   * A registered {@link UiActionHandler} that supports the widget and action performs it;
   * otherwise the built-in actions of the standard SWT widgets.
   *
   * @return a short message saying what was done
   */
  public static String dispatch(Widget widget, String action, Map<String, String> props) throws Exception
  {
    for (UiActionHandler handler : UiInspectExtensions.actionHandlers())
    {
      if (handler.supports(widget, action))
      {
        Object message = handler.perform(widget, action, props);
        return message == null ? null : message.toString();
      }
    }
    String value = props != null ? props.get("value") : null;
    String role = UiTreeWalker.roleOf(widget);
    // read before the action acts: a click may close the widget's window
    String name = caption(widget);
    switch (action)
    {
      case "click":
        if (click(widget))
        {
          return "clicked " + role + " '" + name + "'";
        }
        break;
      case "run":
        if (widget instanceof Table || widget instanceof Tree || widget instanceof Text || widget instanceof Combo)
        {
          send(widget, SWT.DefaultSelection, null);
          return "ran the default action of " + role;
        }
        if (click(widget))
        {
          return "ran " + role + " '" + name + "'";
        }
        break;
      case "set_text":
        required(value, action);
        if (widget instanceof Text)
        {
          ((Text) widget).setText(value);
        }
        else if (widget instanceof Combo)
        {
          ((Combo) widget).setText(value);
        }
        else if (widget instanceof Spinner)
        {
          ((Spinner) widget).setSelection(Integer.parseInt(value.trim()));
          send(widget, SWT.Modify, null);
          send(widget, SWT.Selection, null);
        }
        else
        {
          break;
        }
        return "set text of " + role + " to '" + value + "'";
      case "select":
        if (select(widget, value, action))
        {
          return "selected '" + value + "' in " + role;
        }
        if (selectItem(widget))
        {
          return "selected " + role + " '" + name + "'";
        }
        break;
      case "activate_tab":
        if ((widget instanceof TabItem || widget instanceof CTabItem) && selectItem(widget))
        {
          return "activated tab '" + name + "'";
        }
        break;
      case "check":
        required(value, action);
        boolean checked = Boolean.parseBoolean(value.trim());
        if (widget instanceof Button && (widget.getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0)
        {
          ((Button) widget).setSelection(checked);
          send(widget, SWT.Selection, null);
        }
        else if (widget instanceof TableItem && (((TableItem) widget).getParent().getStyle() & SWT.CHECK) != 0)
        {
          ((TableItem) widget).setChecked(checked);
          Event event = new Event();
          event.item = widget;
          event.detail = SWT.CHECK;
          ((TableItem) widget).getParent().notifyListeners(SWT.Selection, event);
        }
        else
        {
          break;
        }
        return (checked ? "checked " : "unchecked ") + role + " '" + name + "'";
      case "expand":
        if (widget instanceof TreeItem)
        {
          TreeItem item = (TreeItem) widget;
          Event event = new Event();
          event.item = item;
          item.getParent().notifyListeners(SWT.Expand, event);
          item.setExpanded(true);
          return "expanded '" + item.getText() + "'";
        }
        break;
      case "focus":
        if (widget instanceof Control)
        {
          ((Control) widget).forceFocus();
          return "focused " + role;
        }
        break;
      case "close":
        if (widget instanceof Shell)
        {
          return close((Shell) widget);
        }
        break;
      default:
        break;
    }
    throw new IllegalArgumentException("Action '" + action + "' is not supported on a " + role + " element");
  }

  private static String close(Shell shell)
  {
    if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
        && PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() == shell)
    {
      throw new IllegalStateException("The main workbench window cannot be closed through ui_action");
    }
    for (Shell child : shell.getShells())
    {
      if (child.isVisible() && (child.getStyle() & (SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL | SWT.PRIMARY_MODAL)) != 0)
      {
        throw new IllegalStateException("Window '" + shell.getText() + "' has an open modal dialog '"
            + child.getText() + "'; close that first");
      }
    }
    String title = shell.getText();
    shell.close();
    return shell.isDisposed() ? "closed window '" + title + "'" : "window '" + title + "' did not close";
  }

  /** Click semantics: toggles checkables, then sends the Selection event. */
  private static boolean click(Widget widget)
  {
    int style = widget.getStyle();
    if (widget instanceof Button)
    {
      Button button = (Button) widget;
      if ((style & (SWT.CHECK | SWT.TOGGLE)) != 0)
      {
        button.setSelection(!button.getSelection());
      }
      else if ((style & SWT.RADIO) != 0)
      {
        button.setSelection(true);
      }
    }
    else if (widget instanceof ToolItem)
    {
      if ((style & (SWT.CHECK | SWT.RADIO)) != 0)
      {
        ((ToolItem) widget).setSelection(!((ToolItem) widget).getSelection());
      }
    }
    else if (widget instanceof MenuItem)
    {
      if ((style & (SWT.CHECK | SWT.RADIO)) != 0)
      {
        ((MenuItem) widget).setSelection(!((MenuItem) widget).getSelection());
      }
    }
    else if (!(widget instanceof Link))
    {
      return false;
    }
    send(widget, SWT.Selection, null);
    return true;
  }

  /** Selects an option of a combo or list by index or text. */
  private static boolean select(Widget widget, String value, String action)
  {
    String[] items;
    if (widget instanceof Combo)
    {
      items = ((Combo) widget).getItems();
    }
    else if (widget instanceof org.eclipse.swt.widgets.List)
    {
      items = ((org.eclipse.swt.widgets.List) widget).getItems();
    }
    else if (widget instanceof Table && value != null)
    {
      Table table = (Table) widget;
      TableItem row = table.getItem(index(value, table.getItemCount()));
      table.setSelection(row);
      send(table, SWT.Selection, row);
      return true;
    }
    else
    {
      return false;
    }
    required(value, action);
    int index = -1;
    for (int i = 0; i < items.length && index < 0; i++)
    {
      if (items[i].equalsIgnoreCase(value.trim()))
      {
        index = i;
      }
    }
    if (index < 0)
    {
      index = index(value, items.length);
    }
    if (widget instanceof Combo)
    {
      ((Combo) widget).select(index);
    }
    else
    {
      ((org.eclipse.swt.widgets.List) widget).setSelection(index);
    }
    send(widget, SWT.Selection, null);
    return true;
  }

  /** Selects a table row, tree item or tab through its parent, as a user's click does. */
  private static boolean selectItem(Widget widget)
  {
    if (widget instanceof TableItem)
    {
      TableItem row = (TableItem) widget;
      row.getParent().setSelection(row);
      send(row.getParent(), SWT.Selection, row);
    }
    else if (widget instanceof TreeItem)
    {
      TreeItem item = (TreeItem) widget;
      item.getParent().setSelection(item);
      send(item.getParent(), SWT.Selection, item);
    }
    else if (widget instanceof TabItem)
    {
      TabFolder folder = ((TabItem) widget).getParent();
      folder.setSelection((TabItem) widget);
      send(folder, SWT.Selection, widget);
    }
    else if (widget instanceof CTabItem)
    {
      CTabFolder folder = ((CTabItem) widget).getParent();
      folder.setSelection((CTabItem) widget);
      send(folder, SWT.Selection, widget);
    }
    else
    {
      return false;
    }
    return true;
  }

  private static int index(String value, int count)
  {
    int index;
    try
    {
      index = Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("No entry '" + value + "'");
    }
    if (index < 0 || index >= count)
    {
      throw new IllegalArgumentException("Index " + index + " out of range 0.." + (count - 1));
    }
    return index;
  }

  private static void required(String value, String action)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("Action '" + action + "' needs a 'value'");
    }
  }

  private static void send(Widget widget, int type, Widget item)
  {
    Event event = new Event();
    event.item = item;
    widget.notifyListeners(type, event);
  }

  private static String caption(Widget widget)
  {
    String text = widget instanceof Button ? ((Button) widget).getText()
        : widget instanceof org.eclipse.swt.widgets.Item ? ((org.eclipse.swt.widgets.Item) widget).getText()
        : widget instanceof Link ? ((Link) widget).getText() : "";
    return UiTreeWalker.stripMnemonic(text);
  }
}
