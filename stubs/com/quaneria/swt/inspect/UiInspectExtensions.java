/*
 * Stand-in for the company's UI-inspection library (com.quaneria.swt.inspect), which is not
 * available here: the registry of the hooks the client installs.
 */
package com.quaneria.swt.inspect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The installed state probes, describers and action handlers. */
public final class UiInspectExtensions
{
  private static final List<WorkbenchProbe> PROBES = new CopyOnWriteArrayList<>();
  private static final List<UiDescriber> DESCRIBERS = new CopyOnWriteArrayList<>();
  private static final List<UiActionHandler> HANDLERS = new CopyOnWriteArrayList<>();

  private UiInspectExtensions()
  {
  }

  public static void addStateProbe(WorkbenchProbe probe)
  {
    PROBES.add(probe);
  }

  public static void addDescriber(UiDescriber describer)
  {
    DESCRIBERS.add(describer);
  }

  public static void addActionHandler(UiActionHandler handler)
  {
    HANDLERS.add(handler);
  }

  static List<WorkbenchProbe> stateProbes()
  {
    return PROBES;
  }

  static List<UiDescriber> describers()
  {
    return DESCRIBERS;
  }

  static List<UiActionHandler> actionHandlers()
  {
    return HANDLERS;
  }
}
