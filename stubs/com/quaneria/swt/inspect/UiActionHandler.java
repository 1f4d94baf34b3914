/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: the hook through which the client operates its own controls.
 */
package com.quaneria.swt.inspect;

import java.util.Map;

import org.eclipse.swt.widgets.Widget;

/** Performs ui_action actions on custom controls; asked before the built-in actions. */
public interface UiActionHandler
{
  boolean supports(Widget widget, String action);

  /** Runs on the display thread; returns a short message. */
  Object perform(Widget widget, String action, Map<String, String> params) throws Exception;
}
