/*
 * Hands the shell chosen by FindWindowTask to the capture step; raised tells the caller to pause
 * before capturing.
 */
package com.quaneria.relax.client.mcp.tools;

import org.eclipse.swt.widgets.Shell;

/** Result of selecting (and possibly raising) the capture target. */
final class CaptureTarget
{
  final Shell shell;
  final boolean raised;

  CaptureTarget(Shell shell, boolean raised)
  {
    this.shell = shell;
    this.raised = raised;
  }
}
