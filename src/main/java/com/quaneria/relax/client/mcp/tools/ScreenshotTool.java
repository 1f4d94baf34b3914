/*
 * Answers the screenshot tool call with a JSON report and a PNG of one client window. call
 * validates the arguments, then makes two bounded hops onto the UI thread: FindWindowTask picks
 * and maybe raises the shell, and after an optional pause CaptureWindowTask captures it into ARGB
 * pixels. Scaling through WindowCapture.scale and PNG encoding then run on the calling thread.
 * findShell is shared with FindWindowTask and is called on the UI thread.
 */
package com.quaneria.relax.client.mcp.tools;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Captures a window of the running Orkestra client as a PNG image. Without arguments it takes the
 * active (else the largest visible) shell.
 *
 * <p>Two capture modes: the default {@code window} mode lets the shell render itself
 * ({@link WindowCapture}), so covering windows do not matter; the opt-in {@code screen} mode copies
 * the on-screen pixels under the shell, covering windows included. If the screen copy fails, the
 * window render is used and the reason is reported.
 */
@Keep
@KeepClassMembers
public class ScreenshotTool implements McpTool
{
  /** Default downscale ceiling in pixels. */
  private static final int DEFAULT_MAX_WIDTH = 1568;
  /**
   * Bounds each of the two UI hops; because SwtUi grants a task already running one more period, a
   * single hop can block the caller up to 30 s.
   */
  private static final long UI_TIMEOUT_MS = 15_000L;
  /** Settle time after raising a window before capturing it. */
  private static final long SETTLE_MS = 200L;

  private static final String MODE_WINDOW = "window";
  private static final String MODE_SCREEN = "screen";

  @Override
  public String getName()
  {
    return "screenshot";
  }

  @Override
  public String getDescription()
  {
    return "Capture a window of the running Orkestra client as a PNG image and return it as image content - "
        + "lets you SEE the client UI exactly as the user does. "
        + "Arguments (all optional): 'window' = a case-insensitive substring of the window title to pick a "
        + "specific shell (default: the focused shell, else the largest visible one; use listShells to "
        + "discover titles); "
        + "'mode' = 'window' (default: the window renders itself, so windows covering it do not matter) or "
        + "'screen' (copy the screen pixels under the window, covering windows included); "
        + "'bringToFront' = raise (and un-minimise) the window before capturing - needed for a minimised "
        + "window, otherwise only useful with mode 'screen'; the window stays raised; "
        + "'maxWidth' = downscale to at most this pixel width (default " + DEFAULT_MAX_WIDTH + ", "
        + "0 or less = full size).";
  }

  @Override
  public JsonObject getInputSchema()
  {
    JsonObject properties = new JsonObject();

    JsonObject window = new JsonObject();
    window.add("type", "string");
    window.add("description",
        "Case-insensitive substring of the target window title; omit for the active window");
    properties.add("window", window);

    JsonObject mode = new JsonObject();
    mode.add("type", "string");
    JsonArray modes = new JsonArray();
    modes.add(MODE_WINDOW);
    modes.add(MODE_SCREEN);
    mode.add("enum", modes);
    mode.add("description", "'window' (default) = the window renders itself, unaffected by covering "
        + "windows; 'screen' = copy the on-screen pixels");
    properties.add("mode", mode);

    JsonObject bringToFront = new JsonObject();
    bringToFront.add("type", "boolean");
    bringToFront.add("description", "Raise and un-minimise the window before capturing (default false)");
    properties.add("bringToFront", bringToFront);

    JsonObject maxWidth = new JsonObject();
    maxWidth.add("type", "integer");
    maxWidth.add("description", "Downscale the image to at most this width in pixels; "
        + "0 disables scaling (default " + DEFAULT_MAX_WIDTH + ")");
    properties.add("maxWidth", maxWidth);

    JsonObject schema = new JsonObject();
    schema.add("type", "object");
    schema.add("properties", properties);
    schema.add("additionalProperties", false);
    return schema;
  }

  @Override
  public McpToolResult call(JsonObject arguments) throws Exception
  {
    String windowQuery = optString(arguments, "window", null);
    boolean bringToFront = optBoolean(arguments, "bringToFront", false);
    int maxWidth = optInt(arguments, "maxWidth", DEFAULT_MAX_WIDTH);
    // An absent or non-string mode falls back to window.
    String mode = optString(arguments, "mode", MODE_WINDOW);
    boolean screenMode;
    // Matching trims and ignores case, so " Screen " selects screen mode; anything else is
    // rejected before any UI work.
    if (mode == null || MODE_WINDOW.equalsIgnoreCase(mode.trim()))
    {
      screenMode = false;
    }
    else if (MODE_SCREEN.equalsIgnoreCase(mode.trim()))
    {
      screenMode = true;
    }
    else
    {
      throw new IllegalArgumentException(
          "Unknown mode '" + mode + "' (use '" + MODE_WINDOW + "' or '" + MODE_SCREEN + "')");
    }

    // Finding and raising happen in one hop and capturing in another, so the pause below runs on
    // this thread and leaves the UI thread free to repaint.
    CaptureTarget target = SwtUi.sync(new FindWindowTask(windowQuery, bringToFront), UI_TIMEOUT_MS);
    if (target.raised)
    {
      // Give the raised window a moment to repaint.
      Thread.sleep(SETTLE_MS);
    }
    // One-element array through which CaptureWindowTask returns the shell title beside its result.
    String[] capturedFrom = new String[1];
    CaptureResult captured = SwtUi.sync(new CaptureWindowTask(target, capturedFrom, screenMode), UI_TIMEOUT_MS);

    int width = captured.width;
    int height = captured.height;
    int[] pixels = captured.pixels;
    // Only images wider than maxWidth shrink; maxWidth 0 or below keeps full size, and a narrow
    // but tall image is never scaled.
    if (maxWidth > 0 && width > maxWidth)
    {
      int newWidth = maxWidth;
      // Height keeps the aspect ratio, computed in long and floored; e.g. 3000x2000 at maxWidth
      // 1568 gives 2000*1568/3000 = 1045. The floor of 1 keeps very flat images valid: 5000x2
      // would give 0.
      int newHeight = (int) Math.max(1L, ((long) height * maxWidth) / width);
      pixels = WindowCapture.scale(pixels, width, height, newWidth, newHeight);
      width = newWidth;
      height = newHeight;
    }
    byte[] png = encodePng(width, height, pixels);

    JsonObject report = new JsonObject();
    report.add("window", capturedFrom[0]);
    report.add("mode", captured.mode);
    if (captured.fallbackReason != null)
    {
      report.add("fallbackReason", captured.fallbackReason);
    }
    report.add("width", width);
    report.add("height", height);
    // originalWidth and originalHeight keep the captured size; divided by width and height they
    // give the scale factor applied.
    report.add("originalWidth", captured.width);
    report.add("originalHeight", captured.height);
    report.add("pngBytes", png.length);

    return McpToolResult.empty()
        .addText(report.toString())
        .addImage(Base64.getEncoder().encodeToString(png), "image/png");
  }

  /**
   * Picks the capture target on the UI thread:
   * <ul>
   * <li>{@code windowQuery} given: first (in list order) visible shell whose title contains it,
   * case-insensitively</li>
   * <li>otherwise: the display's active shell if visible and not minimized, else the largest visible
   * non-minimized shell</li>
   * </ul>
   */
  static Shell findShell(Display display, String windowQuery)
  {
    Shell[] shells = display.getShells();
    if (windowQuery != null)
    {
      // Lower-casing both sides with Locale.ROOT keeps the match independent of the default
      // locale, e.g. of the Turkish dotted and dotless i.
      String query = windowQuery.toLowerCase(Locale.ROOT);
      for (Shell shell : shells)
      {
        if (!shell.isDisposed() && shell.isVisible()
            && shell.getText().toLowerCase(Locale.ROOT).contains(query))
        {
          return shell;
        }
      }
      // A query without a match returns null instead of falling back to the active shell;
      // FindWindowTask turns that into an error.
      return null;
    }
    Shell active = display.getActiveShell();
    // The active shell wins only when it can be seen; a minimized or hidden one falls through to
    // the size search.
    if (active != null && !active.isDisposed() && active.isVisible() && !active.getMinimized())
    {
      return active;
    }
    Shell largest = null;
    // Starting at 0 means zero-area shells never win, and the strict comparison keeps the earlier
    // shell on a tie.
    long largestArea = 0;
    for (Shell shell : shells)
    {
      if (shell.isDisposed() || !shell.isVisible() || shell.getMinimized())
      {
        continue;
      }
      Rectangle b = shell.getBounds();
      long area = (long) b.width * b.height;
      if (area > largestArea)
      {
        largestArea = area;
        largest = shell;
      }
    }
    // Null when no shell is both visible and not minimized.
    return largest;
  }

  private static String optString(JsonObject args, String key, String defaultValue)
  {
    JsonValue value = args.get(key);
    return value != null && value.isString() ? value.asString() : defaultValue;
  }

  private static boolean optBoolean(JsonObject args, String key, boolean defaultValue)
  {
    JsonValue value = args.get(key);
    return value != null && value.isBoolean() ? value.asBoolean() : defaultValue;
  }

  private static int optInt(JsonObject args, String key, int defaultValue)
  {
    JsonValue value = args.get(key);
    if (value == null || !value.isNumber())
    {
      return defaultValue;
    }
    // Clamp numbers outside the int range instead of letting them overflow.
    double asDouble = value.asDouble();
    if (asDouble >= Integer.MAX_VALUE)
    {
      return Integer.MAX_VALUE;
    }
    if (asDouble <= Integer.MIN_VALUE)
    {
      return Integer.MIN_VALUE;
    }
    // Within range the number is rounded half up, e.g. 2.5 gives 3 and -2.5 gives -2; 1e12 was
    // clamped to Integer.MAX_VALUE above.
    return (int) Math.round(asDouble);
  }

  /**
   * Encodes the ARGB pixels as PNG via SWT's {@link ImageLoader} as a 24-bit direct-palette image
   * (red/green/blue masks); the alpha channel is dropped.
   */
  private static byte[] encodePng(int width, int height, int[] argb)
  {
    // Scanline pad 1: SWT's PNG encoder writes 24-bit rows without skipping row padding.
    ImageData data = new ImageData(width, height, 24,
        new PaletteData(0x00FF0000, 0x0000FF00, 0x000000FF), 1, new byte[width * 3 * height]);
    // Each row is read from offset y*width of the row-major array; the 24-bit palette masks take
    // red, green and blue from each int, so the alpha byte is ignored.
    for (int y = 0; y < height; y++)
    {
      data.setPixels(0, y, width, argb, y * width);
    }
    ImageLoader loader = new ImageLoader();
    loader.data = new ImageData[] { data };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    loader.save(out, SWT.IMAGE_PNG);
    return out.toByteArray();
  }
}
