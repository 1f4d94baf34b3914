/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: the hook through which the client describes its own controls.
 */
package com.quaneria.swt.inspect;

import org.eclipse.swt.widgets.Widget;

/** Adds knowledge about a custom control to the element the walker built for it. */
public interface UiDescriber
{
  /**
   * @return true when the describer covered the widget's whole subtree, so the walker does not
   *         descend into its children
   */
  boolean describe(Widget widget, UiElementInfo info, UiTreeWalker.WalkContext ctx);
}
