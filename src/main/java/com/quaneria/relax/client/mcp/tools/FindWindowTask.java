/*
 * Chooses the capture shell on the UI thread through ScreenshotTool.findShell and, if asked,
 * raises it; a missing match fails the whole screenshot call.
 */
package com.quaneria.relax.client.mcp.tools;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Picks (and optionally raises) the capture target on the UI thread.
 */
class FindWindowTask implements SwtTask<CaptureTarget>
{
  private final String query;
  private final boolean bringToFront;

  FindWindowTask(String query, boolean bringToFront)
  {
    this.query = query;
    this.bringToFront = bringToFront;
  }

  @Override
  public CaptureTarget run(Display display)
  {
    Shell shell = ScreenshotTool.findShell(display, this.query);
    if (shell == null)
    {
      throw new IllegalStateException(
          this.query != null
          ? "No visible window whose title contains '" + this.query + "' (use listShells to discover titles)"
          : "No suitable window found to capture");
    }
    boolean raised = false;
    if (this.bringToFront)
    {
      // Un-minimizing comes before activation so the shell can be painted; raised makes
      // ScreenshotTool wait SETTLE_MS before capturing.
      shell.setMinimized(false);
      shell.forceActive();
      raised = true;
    }
    return new CaptureTarget(shell, raised);
  }
}
