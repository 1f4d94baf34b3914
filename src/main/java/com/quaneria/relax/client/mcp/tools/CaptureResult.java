/*
 * Carries a capture from CaptureWindowTask to ScreenshotTool: width times height opaque ARGB
 * pixels row by row, the mode actually used ("screen" or "window"), and the screen-copy error text
 * when the window render replaced it, else null.
 */
package com.quaneria.relax.client.mcp.tools;

/** Pixel result and mode/fallback details from the capture phase. */
final class CaptureResult
{
  final int width;
  final int height;
  final int[] pixels;
  final String mode;
  final String fallbackReason;

  CaptureResult(int width, int height, int[] argb, String mode, String fallbackReason)
  {
    this.width = width;
    this.height = height;
    this.pixels = argb;
    this.mode = mode;
    this.fallbackReason = fallbackReason;
  }
}
