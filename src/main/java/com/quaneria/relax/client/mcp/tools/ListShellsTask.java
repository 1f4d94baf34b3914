/*
 * Builds the listShells JSON on the UI thread: one entry per live shell with its title, bounds and
 * state flags, plus the title of the active shell. ListShellsTool runs it through SwtUi.sync.
 */
package com.quaneria.relax.client.mcp.tools;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Enumerates the shells on the SWT UI thread (shell queries must happen there). */
class ListShellsTask implements SwtTask<JsonObject>
{
  @Override
  public JsonObject run(Display display)
  {
    // Read once so every per-shell active flag and activeShell compare against the same shell.
    Shell active = display.getActiveShell();
    JsonArray shells = new JsonArray();
    // Counts only live shells, so index is the position among listed entries, not in getShells;
    // e.g. shells A, disposed B, C give A index 0 and C index 1.
    int index = 0;
    for (Shell shell : display.getShells())
    {
      if (shell.isDisposed())
      {
        continue;
      }
      JsonObject entry = new JsonObject();
      entry.add("index", index++);
      entry.add("title", shell.getText());
      Rectangle b = shell.getBounds();
      JsonObject bounds = new JsonObject();
      bounds.add("x", b.x);
      bounds.add("y", b.y);
      bounds.add("width", b.width);
      bounds.add("height", b.height);
      entry.add("bounds", bounds);
      entry.add("visible", shell.isVisible());
      entry.add("enabled", shell.getEnabled());
      entry.add("minimized", shell.getMinimized());
      entry.add("maximized", shell.getMaximized());
      // Only application-modal shells are flagged; other modal styles read false.
      entry.add("modal", (shell.getStyle() & SWT.APPLICATION_MODAL) != 0);
      entry.add("active", shell == active);
      shells.add(entry);
    }
    JsonObject result = new JsonObject();
    // activeShell is null when no shell is active or the active one is disposed.
    result.add("activeShell", active != null && !active.isDisposed() ? active.getText() : null);
    result.add("shells", shells);
    return result;
  }
}
