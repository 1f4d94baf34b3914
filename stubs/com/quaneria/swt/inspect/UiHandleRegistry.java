/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: stable element handles for live SWT widgets.
 */
package com.quaneria.swt.inspect;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Widget;

/** Hands out a stable handle ("e1", "e2", ...) for each widget, valid for the widget's life. */
public final class UiHandleRegistry
{
  private static final Map<Widget, String> HANDLES = new IdentityHashMap<>();
  private static final Map<String, Widget> WIDGETS = new HashMap<>();
  private static int next;

  private UiHandleRegistry()
  {
  }

  /** The widget's handle, created on first use. Called on the display thread. */
  public static synchronized String acquire(Widget widget)
  {
    String handle = HANDLES.get(widget);
    if (handle == null)
    {
      handle = "e" + (++next);
      HANDLES.put(widget, handle);
      WIDGETS.put(handle, widget);
      String released = handle;
      widget.addListener(SWT.Dispose, event -> release(widget, released));
    }
    return handle;
  }

  /**
   * The widget behind a handle.
   *
   * @throws IllegalArgumentException for an unknown handle or one whose widget is disposed
   */
  public static synchronized Widget resolve(String handle)
  {
    Widget widget = WIDGETS.get(handle);
    if (widget == null || widget.isDisposed())
    {
      throw new IllegalArgumentException("Unknown or stale handle '" + handle
          + "' (the element is gone); call ui_list_windows or ui_tree for current handles.");
    }
    return widget;
  }

  private static synchronized void release(Widget widget, String handle)
  {
    HANDLES.remove(widget);
    WIDGETS.remove(handle);
  }
}
