/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: the hook that reports workbench changes an action caused.
 */
package com.quaneria.swt.inspect;

/** Compares the host's state before and after an action; all calls run on the display thread. */
public interface WorkbenchProbe
{
  /** A snapshot of the state, or null when there is none. */
  Object capture();

  /** What changed since the snapshot, or null for nothing visible. */
  String describeChange(Object before);

  /** The handle of a screen opened since the snapshot, or null. */
  String acquireNewEditorHandle(Object before);
}
