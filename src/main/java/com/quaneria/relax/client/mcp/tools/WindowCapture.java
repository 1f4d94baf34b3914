/*
 * Turns a shell into opaque 0xAARRGGBB pixels in row-major order, either by letting the shell
 * print itself into an image or by copying the screen area under it, and scales such arrays down.
 * Both capture methods create SWT images and GCs, dispose them in finally blocks, and are called
 * on the UI thread by CaptureWindowTask; toArgb converts the resulting image data whatever its
 * palette. scale is plain computation that ScreenshotTool calls off the UI thread.
 */
package com.quaneria.relax.client.mcp.tools;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Captures client shells as ARGB pixel arrays ({@code 0xAARRGGBB}, opaque) and scales them down
 * for {@link ScreenshotTool}.
 */
final class WindowCapture
{
  /** Win32 GDI functions through JNA. */
  interface Gdi32Lib extends StdCallLibrary {
    Gdi32Lib INSTANCE = Native.load("gdi32", Gdi32Lib.class);

    Pointer CreateDC(String driver, String device, String output, Pointer initData);

    Pointer CreateCompatibleDC(Pointer hdc);

    Pointer CreateDIBSection(Pointer hdc, Pointer bmi, int usage, Pointer[] bits, Pointer section, int offset);

    boolean BitBlt(Pointer hdcDest, int dx, int dy, int w, int h, Pointer hdcSrc, int sx, int sy, int rop);

    Pointer SelectObject(Pointer hdc, Pointer obj);

    boolean DeleteDC(Pointer hdc);

    boolean DeleteObject(Pointer obj);
  }

  /** Win32 User32 window functions through JNA. */
  interface User32Lib extends StdCallLibrary {
    User32Lib INSTANCE = Native.load("user32", User32Lib.class);

    boolean GetWindowRect(Pointer hwnd, int[] rect);

    boolean PrintWindow(Pointer hwnd, Pointer hdcDest, int flags);

    boolean IsWindowVisible(Pointer hwnd);

    int GetClientRect(Pointer hwnd, int[] rect);

    int MapWindowPoints(Pointer hwndFrom, Pointer hwndTo, int[] points, int numPoints);
  }

  /** Desktop Window Manager functions through JNA. */
  interface DwmapiLib extends StdCallLibrary {
    DwmapiLib INSTANCE = Native.load("dwmapi", DwmapiLib.class);

    int DwmGetWindowAttribute(Pointer hwnd, int attribute, int[] value, int valueSize);
  }

  /**
   * Lets the shell paint itself into an image, so windows covering it do not matter. Returns null
   * for a minimized or empty shell, or when the shell could not be painted.
   */
  static int[] renderShell(Shell shell)
  {
    // A minimized shell has nothing to print; null here makes CaptureWindowTask fail with its
    // minimized message.
    if (shell.getMinimized())
    {
      return null;
    }
    Rectangle b = shell.getBounds();
    if (b.width <= 0 || b.height <= 0)
    {
      return null;
    }
    // Sized to the full bounds, trim included, matching the size CaptureWindowTask reports from
    // getSize.
    Image image = new Image(shell.getDisplay(), b.width, b.height);
    try
    {
      GC gc = new GC(image);
      boolean painted;
      try
      {
        painted = shell.print(gc);
      }
      finally
      {
        // The GC is disposed before the image data is read, and the image in the outer finally, so
        // neither leaks on a failed print.
        gc.dispose();
      }
      return painted ? toArgb(image.getImageData()) : null;
    }
    finally
    {
      image.dispose();
    }
  }

  /**
   * Copies the shell's on-screen rectangle from the screen under it (covering windows included).
   */
  static int[] screenCapture(Shell shell)
  {
    Display display = shell.getDisplay();
    Rectangle b = shell.getBounds();
    Image image = null;
    try
    {
      image = new Image(display, new Rectangle(0, 0, b.width, b.height));
      GC gc = new GC(display);
      try
      {
        // Copies the rectangle starting at the shell's screen position b.x, b.y; any exception
        // here reaches CaptureWindowTask and becomes a fallback to renderShell.
        gc.copyArea(image, b.x, b.y);
      }
      finally
      {
        gc.dispose();
      }
      return toArgb(image.getImageData());
    }
    finally
    {
      if (image != null)
      {
        image.dispose();
      }
    }
  }

  /**
   * Downscales ARGB pixels by averaging each source block that falls onto one target pixel.
   */
  static int[] scale(int[] argb, int width, int height, int newWidth, int newHeight)
  {
    int[] scaled = new int[newWidth * newHeight];
    for (int y = 0; y < newHeight; y++)
    {
      // Each target pixel averages a block of source rows and columns; e.g. 3000 columns into 1568
      // give x=0 column 0 alone and x=1 columns 1 and 2. The max keeps each block at least one
      // pixel wide, so count is never 0; newWidth and newHeight must be positive.
      int y0 = (int) ((long) y * height / newHeight);
      int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * height / newHeight));
      for (int x = 0; x < newWidth; x++)
      {
        int x0 = (int) ((long) x * width / newWidth);
        int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * width / newWidth));
        long red = 0;
        long green = 0;
        long blue = 0;
        int count = 0;
        for (int sy = y0; sy < y1; sy++)
        {
          for (int sx = x0; sx < x1; sx++)
          {
            // Shifts with masks read each channel; the source alpha is not used.
            int pixel = argb[sy * width + sx];
            red += (pixel >> 16) & 0xFF;
            green += (pixel >> 8) & 0xFF;
            blue += pixel & 0xFF;
            count++;
          }
        }
        // Integer division floors each channel average and alpha is forced to 0xFF; e.g. reds 10
        // and 13 average to 11.
        scaled[y * newWidth + x] = 0xFF000000 | ((int) (red / count) << 16)
            | ((int) (green / count) << 8) | (int) (blue / count);
      }
    }
    return scaled;
  }

  /** Converts SWT image data of any palette into opaque ARGB pixels. */
  private static int[] toArgb(ImageData data)
  {
    int[] argb = new int[data.width * data.height];
    PaletteData palette = data.palette;
    for (int y = 0; y < data.height; y++)
    {
      for (int x = 0; x < data.width; x++)
      {
        // getRGB resolves both direct and indexed palettes, so image data of any depth converts
        // the same way.
        RGB rgb = palette.getRGB(data.getPixel(x, y));
        argb[y * data.width + x] = 0xFF000000 | (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
      }
    }
    return argb;
  }

}
