/*
 * Stand-in for the client's side navigation control (com.quaneria.orkestra.swt.controls), which is
 * not available here: an SWT control that draws the visible rows of a menu tree.
 */
package com.quaneria.orkestra.swt.controls;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * The application's side menu. Activating a leaf tells the {@code SWT.Selection} listeners, with the
 * entry as the event's {@code data}; activating a branch opens or closes it.
 */
public class OrkestraSideNav extends Canvas
{
  private static final int ROW_HEIGHT = 22;
  private static final int INDENT = 14;

  private final List<SideNavItem> roots = new ArrayList<>();
  private SideNavItem selected;

  public OrkestraSideNav(Composite parent, int style)
  {
    super(parent, style | SWT.DOUBLE_BUFFERED);
    addListener(SWT.Paint, event -> paint(event.gc));
    addListener(SWT.MouseUp, event ->
    {
      List<SideNavItem> rows = getRows();
      int index = event.y / ROW_HEIGHT;
      if (index >= 0 && index < rows.size())
      {
        activate(rows.get(index));
      }
    });
  }

  void addRootItem(SideNavItem item)
  {
    this.roots.add(item);
    refresh();
  }

  public List<SideNavItem> getRootItems()
  {
    return this.roots;
  }

  /** The rows on screen, in order: top-level entries and the entries of expanded branches. */
  public List<SideNavItem> getRows()
  {
    List<SideNavItem> rows = new ArrayList<>();
    addRows(this.roots, rows);
    return rows;
  }

  private static void addRows(List<SideNavItem> items, List<SideNavItem> rows)
  {
    for (SideNavItem item : items)
    {
      rows.add(item);
      if (item.isExpanded())
      {
        addRows(item.getChildren(), rows);
      }
    }
  }

  public SideNavItem getSelectedItem()
  {
    return this.selected;
  }

  /** Highlights the entry, first revealing it when {@code reveal} is set. */
  public void select(SideNavItem item, boolean reveal)
  {
    if (reveal)
    {
      reveal(item);
    }
    this.selected = item;
    redraw();
  }

  /** Expands the entry's ancestors so that it is on screen. */
  public void reveal(SideNavItem item)
  {
    for (SideNavItem up = item.getParent(); up != null; up = up.getParent())
    {
      up.setExpanded(true);
    }
    refresh();
  }

  /**
   * Activates the entry as a click does: a branch opens or closes, a leaf is selected and its
   * listeners are told.
   *
   * @return false for a disabled entry or a group header, which cannot be activated
   */
  public boolean activate(SideNavItem item)
  {
    if (!item.isEnabled() || item.isGroupHeader())
    {
      return false;
    }
    if (item.hasChildren())
    {
      item.setExpanded(!item.isExpanded());
      refresh();
      return true;
    }
    select(item, true);
    Event event = new Event();
    event.data = item;
    notifyListeners(SWT.Selection, event);
    return true;
  }

  /** Lays the rows out again after entries changed. */
  public void refresh()
  {
    getParent().layout(true);
    redraw();
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed)
  {
    return new Point(wHint == SWT.DEFAULT ? 200 : wHint,
        hHint == SWT.DEFAULT ? Math.max(ROW_HEIGHT, getRows().size() * ROW_HEIGHT) : hHint);
  }

  private void paint(GC gc)
  {
    int y = 0;
    for (SideNavItem item : getRows())
    {
      int depth = 0;
      for (SideNavItem up = item.getParent(); up != null; up = up.getParent())
      {
        depth++;
      }
      if (item == this.selected)
      {
        gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
        gc.fillRectangle(0, y, getSize().x, ROW_HEIGHT);
      }
      gc.setForeground(getDisplay().getSystemColor(!item.isEnabled() ? SWT.COLOR_WIDGET_DISABLED_FOREGROUND
          : item == this.selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_WIDGET_FOREGROUND));
      String marker = item.hasChildren() ? (item.isExpanded() ? "- " : "+ ") : "";
      gc.drawText(marker + (item.isGroupHeader() ? item.getCaption().toUpperCase() : item.getCaption()),
          4 + depth * INDENT, y + 3, true);
      y += ROW_HEIGHT;
    }
  }
}
