/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: one described UI element, with the members the client code uses.
 */
package com.quaneria.swt.inspect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One UI element as described by {@link UiTreeWalker}. */
public class UiElementInfo
{
  public String handle;
  public String role;
  public String caption;
  public String tooltip;
  public String value;
  /** The action that operates the element in one step, e.g. "run"; null when there is none. */
  public String preferredAction;
  public boolean enabled = true;
  public boolean visible = true;
  public int x;
  public int y;
  public int w;
  public int h;
  public boolean clickable;
  public boolean selectable;
  public boolean editable;
  public boolean checkable;
  public boolean checked;
  public Map<String, String> extra;
  public List<UiElementInfo> items;
  public List<UiElementInfo> contextMenu;
  public List<UiElementInfo> children;

  public void putExtra(String key, String value)
  {
    if (this.extra == null)
    {
      this.extra = new LinkedHashMap<>();
    }
    this.extra.put(key, value);
  }

  public void addItem(UiElementInfo item)
  {
    if (this.items == null)
    {
      this.items = new ArrayList<>();
    }
    this.items.add(item);
  }

  void addChild(UiElementInfo child)
  {
    if (this.children == null)
    {
      this.children = new ArrayList<>();
    }
    this.children.add(child);
  }
}
