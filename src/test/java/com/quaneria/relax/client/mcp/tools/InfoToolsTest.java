/*
 * Checks the client info tools (getClientInfo, listShells, screenshot and iconUsage) by calling
 * each by name through TestUi.call with JSON arguments and reading the report back through json.
 * The expected values come from the running JVM, the main "Orkestra" window and a window the test
 * opens itself. The screenshot helper decodes the base64 PNG in the second content entry and keeps
 * it in a static field, so any pixel check must follow the screenshot call it belongs to.
 */
package com.quaneria.relax.client.mcp.tools;

import static com.quaneria.relax.client.mcp.TestUi.call;
import static com.quaneria.relax.client.mcp.TestUi.isError;
import static com.quaneria.relax.client.mcp.TestUi.json;
import static com.quaneria.relax.client.mcp.TestUi.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class InfoToolsTest
{
  @Test
  void clientInfoReportsTheRunningJvmAndTheLicenceView() throws Exception
  {
    // The JVM and OS values are compared with this process's own system properties, so the test
    // holds on any machine.
    JsonObject info = json(call("getClientInfo", new JsonObject()));
    assertEquals(System.getProperty("java.version"), info.get("java").asObject().getString("version", null));
    assertEquals(System.getProperty("os.arch"), info.get("os").asObject().getString("arch", null));
    assertTrue(info.get("memory").asObject().getLong("maxMb", 0) > 0);
    // Only the pid prefix of jvmName is checked: with pid 4321, any name starting "4321@" passes.
    assertTrue(info.get("process").asObject().getString("jvmName", "").startsWith(ProcessHandle.current().pid() + "@"));
    JsonObject license = info.get("license").asObject();
    assertTrue(license.getBoolean("enforced", false));
    assertEquals("erp", license.getString("family", null));
    assertTrue(license.get("features").asArray().isEmpty());
  }

  @Test
  void listShellsGivesEveryWindow() throws Exception
  {
    JsonObject listed = json(call("listShells", new JsonObject()));
    JsonObject main = null;
    for (JsonValue shell : listed.get("shells").asArray())
    {
      // The main window is picked by exact title; if no shell matches, main stays null and the
      // width check fails with a NullPointerException rather than an assertion message.
      if ("Orkestra".equals(shell.asObject().getString("title", null)))
      {
        main = shell.asObject();
      }
    }
    assertEquals(900, main.get("bounds").asObject().getInt("width", 0));
    assertTrue(main.getBoolean("visible", false));
    // Only the presence of the activeShell key is checked, not its value.
    assertTrue(listed.names().contains("activeShell"));
  }

  /**
   * The image decoded by the last screenshot call; each call overwrites it, and the pixel checks
   * read it after the call.
   */
  private static BufferedImage image;

  /**
   * Returns the report parsed from the result and writes the decoded width and height into
   * decodedSize[0] and [1], so one array can be reused across calls. Content entry 1 must carry
   * the PNG as base64 in "data".
   */
  private static JsonObject screenshot(JsonObject arguments, int[] decodedSize) throws Exception
  {
    JsonObject result = call("screenshot", arguments);
    JsonObject report = json(result);
    String png = result.get("content").asArray().get(1).asObject().getString("data", null);
    image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
    decodedSize[0] = image.getWidth();
    decodedSize[1] = image.getHeight();
    return report;
  }

  @Test
  void screenshotCapturesAWindow() throws Exception
  {
    int[] size = new int[2];
    // "orkestra" in lower case still finds the "Orkestra" window. An unscaled capture is 900 wide
    // and exactly originalHeight tall.
    JsonObject full = screenshot(new JsonObject().add("window", "orkestra"), size);
    assertEquals("window", full.getString("mode", null));
    assertEquals(900, size[0]);
    assertEquals(full.getInt("originalHeight", 0), size[1]);

    // maxWidth 300 scales the 900-wide window by one third. The height is allowed one pixel of
    // rounding: with an original height of 701, both 233 and 234 pass.
    screenshot(new JsonObject().add("window", "Orkestra").add("maxWidth", 300), size);
    assertEquals(300, size[0]);
    assertEquals(full.getInt("originalHeight", 0) / 3, size[1], 1);

    // With no arguments a capture is still made. For mode "screen", either a screen capture or a
    // reported fallbackReason is accepted.
    screenshot(new JsonObject(), size);
    assertTrue(size[0] > 0);
    JsonObject screen = screenshot(new JsonObject().add("window", "Orkestra").add("mode", "screen"), size);
    assertTrue("screen".equals(screen.getString("mode", null)) || screen.get("fallbackReason") != null);

    // The shell has known pixels: a white 100x100 composite at the left over a red background, 201
    // wide. It is minimized right after opening, so the capture must restore it.
    Shell small = ui(() ->
    {
      Shell shell = new Shell();
      shell.setText("Küçük Pencere");
      shell.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
      new Composite(shell, SWT.NONE).setBounds(0, 0, 100, 100);
      shell.getChildren()[0].setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
      shell.setSize(201, 100);
      shell.open();
      shell.setMinimized(true);
      return shell;
    });
    try
    {
      // "küçük" matches the title "Küçük Pencere" regardless of case, Turkish letters included.
      screenshot(new JsonObject().add("window", "küçük").add("bringToFront", true), size);
      assertEquals(201, size[0]);
      // an odd width: the white/red edge at x=100 stays put from the top row down to the middle one
      for (int y : new int[] { 0, size[1] / 2 })
      {
        // x=95 and x=105 lie five pixels either side of the white/red edge, so a small shift of
        // the edge still passes.
        assertEquals(0xFFFFFF, image.getRGB(95, y) & 0xFFFFFF, "row " + y);
        assertEquals(0xFF0000, image.getRGB(105, y) & 0xFFFFFF, "row " + y);
      }
      // After the capture with bringToFront the shell is no longer minimized.
      assertFalse(ui(() -> small.getMinimized()));
    }
    finally
    {
      // Disposed in finally so that a failed assertion does not leave the extra window open for
      // later tests.
      ui(() ->
      {
        small.dispose();
        return null;
      });
    }

    // An unknown window title and an unknown mode both give error results instead of a capture.
    assertTrue(isError(call("screenshot", new JsonObject().add("window", "Yok Böyle Pencere"))));
    assertTrue(isError(call("screenshot", new JsonObject().add("mode", "desktop"))));
  }

  @Test
  void iconUsageReportsTheRecordedIcons() throws Exception
  {
    JsonObject unmapped = json(call("iconUsage", new JsonObject()));
    // Recording must be on and no icon pack active for these expectations.
    assertTrue(unmapped.getBoolean("debugging", false));
    assertEquals("old-style", unmapped.getString("activePack", null));
    int recorded = unmapped.getInt("recordedIcons", 0);
    // With default arguments only unmapped icons count as matching rows. Exactly one recorded icon
    // is mapped by some pack, so with 5 recorded both counts are 4.
    assertEquals(recorded - 1, unmapped.getInt("matchingRows", 0));
    assertEquals(recorded - 1, unmapped.getInt("unmappedIcons", 0));

    JsonObject all = json(call("iconUsage", new JsonObject().add("unmappedOnly", false)));
    assertEquals(recorded, all.get("rows").asArray().size());
    // The one mapped icon is listed as mapped in the pack "flat".
    assertTrue(all.toString().contains("\"mappedIn\":[\"flat\"]"));
    JsonObject row = all.get("rows").asArray().get(0).asObject();
    assertEquals("com.quaneria.orkestra", row.getString("bundle", null));
    assertTrue(row.getString("firstCaller", "").contains("ExampleHost"));

    // No icon was recorded for "other.bundle", and no icon was requested twice, so minCount 2
    // matches nothing.
    assertEquals(0, json(call("iconUsage", new JsonObject().add("bundle", "other.bundle"))).getInt("matchingRows", -1));
    assertEquals(0, json(call("iconUsage", new JsonObject().add("minCount", 2))).getInt("matchingRows", -1));
    assertEquals(1, json(call("iconUsage", new JsonObject().add("limit", 1))).get("rows").asArray().size());

    Path csv = Files.createTempFile("icons", ".csv");
    // The saved CSV is one header line plus one line per unmapped row: with 5 recorded, 1 + 4 = 5
    // lines. reset clears the recorder after saving, so this call must come after every count
    // above.
    json(call("iconUsage", new JsonObject().add("saveTo", csv.toString()).add("reset", true)));
    assertEquals(recorded, Files.readAllLines(csv).size());
    assertTrue(Files.readAllLines(csv).get(0).startsWith("count,bundle,name"));
    Files.delete(csv);
    assertEquals(0, json(call("iconUsage", new JsonObject())).getInt("recordedIcons", -1));
  }
}
