/*
 * Stand-in for the client's side navigation control (com.quaneria.orkestra.swt.controls), which is
 * not available here: one entry of the menu.
 */
package com.quaneria.orkestra.swt.controls;

import java.util.ArrayList;
import java.util.List;

/** An entry of an {@link OrkestraSideNav}: a leaf, a branch with sub entries or a group header. */
public class SideNavItem
{
  private final SideNavItem parent;
  private final String caption;
  private final List<SideNavItem> children = new ArrayList<>();
  private boolean enabled = true;
  private boolean groupHeader;
  private boolean expanded;

  /** A top-level entry of the menu. */
  public SideNavItem(OrkestraSideNav nav, String caption)
  {
    this.parent = null;
    this.caption = caption;
    nav.addRootItem(this);
  }

  /** A sub entry of a branch. */
  public SideNavItem(SideNavItem parent, String caption)
  {
    this.parent = parent;
    this.caption = caption;
    parent.children.add(this);
  }

  public String getCaption()
  {
    return this.caption;
  }

  public SideNavItem getParent()
  {
    return this.parent;
  }

  public List<SideNavItem> getChildren()
  {
    return this.children;
  }

  public boolean hasChildren()
  {
    return !this.children.isEmpty();
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /** A group header only titles the entries below it; it cannot be activated. */
  public boolean isGroupHeader()
  {
    return this.groupHeader;
  }

  public void setGroupHeader(boolean groupHeader)
  {
    this.groupHeader = groupHeader;
  }

  public boolean isExpanded()
  {
    return this.expanded;
  }

  /** Takes effect on the screen with {@link OrkestraSideNav#refresh()}. */
  public void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
  }
}
