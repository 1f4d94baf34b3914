/*
 * Runs on the UI thread after FindWindowTask and returns the pixels to ScreenshotTool, writing the
 * shell title into the caller's one-element array.
 */
package com.quaneria.relax.client.mcp.tools;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Captures the target shell on the UI thread in the requested mode; a failed screen copy falls
 * back to the window render and reports why.
 */
class CaptureWindowTask implements SwtTask<CaptureResult>
{
  private final CaptureTarget target;
  private final String[] capturedFrom;
  private final boolean requestedScreen;

  CaptureWindowTask(CaptureTarget target, String[] capturedFrom, boolean requestedScreen)
  {
    this.target = target;
    this.capturedFrom = capturedFrom;
    this.requestedScreen = requestedScreen;
  }

  @Override
  public CaptureResult run(Display display)
  {
    Shell shell = this.target.shell;
    this.capturedFrom[0] = shell.getText();
    int[] argb = null;
    int w = 0;
    int h = 0;
    String mode = null;
    String fallbackReason = null;
    // Screen mode goes first; any exception from the copy is kept as fallbackReason and leaves
    // argb null.
    if (this.requestedScreen)
    {
      try
      {
        argb = WindowCapture.screenCapture(shell);
        w = shell.getSize().x;
        h = shell.getSize().y;
        mode = "screen";
      }
      catch (Exception e)
      {
        // Fall through to the render path; the result reports the reason.
        fallbackReason = e.toString();
      }
    }
    // Null here either because window mode was asked for or because the screen copy failed; both
    // cases end in the render.
    if (argb == null)
    {
      argb = WindowCapture.renderShell(shell);
      w = shell.getSize().x;
      h = shell.getSize().y;
      mode = "window";
    }
    // renderShell gives null for a minimized, zero-size or unpainted shell, and only then does the
    // task fail.
    if (argb == null)
    {
      throw new IllegalStateException(
          "Window capture failed - the window is minimized or could not be painted");
    }
    return new CaptureResult(w, h, argb, mode, fallbackReason);
  }

}
