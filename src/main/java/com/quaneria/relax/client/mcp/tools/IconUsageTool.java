/*
 * Answers the iconUsage tool call from one IconUsageRecorder snapshot. call reads the optional
 * arguments, passes each recorded icon through the mapped, count and bundle filters, and builds
 * CSV and JSON rows side by side; then it may write the CSV and clear the recorder, and returns
 * the counts, rows and recorder and pack state as JSON text. The reset runs only after the
 * snapshot has been read and the file written.
 */
package com.quaneria.relax.client.mcp.tools;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quaneria.image.IconPacks;
import com.quaneria.image.IconUsageRecorder;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Reads {@link IconUsageRecorder} - the icon names requested through ImageCache since start while
 * recording is enabled - and reports, per icon, how often and from where it was asked, and which
 * installed icon packs map it; {@code unmappedOnly} picks out the names no pack maps yet. The rows
 * can also be written as CSV.
 */
@Keep
@KeepClassMembers
public class IconUsageTool implements McpTool
{
  @Override
  public String getName()
  {
    return "iconUsage";
  }

  @Override
  public String getDescription()
  {
    return "Report the icons the client has requested through ImageCache since start (or the last reset) "
        + "while IconUsageRecorder.isEnabled() is on, with the icon packs that map each one. Rows: count, "
        + "bundle, name (bundle-relative, no extension), mappedIn (pack ids), via (ImageCache entry point) "
        + "and firstCaller (the class/method that first asked for it). "
        + "Arguments (all optional): 'unmappedOnly' (default true), 'bundle' (substring filter), "
        + "'minCount' (default 1), 'limit' (default 500), 'reset' (clear the recording after reading, "
        + "default false), 'saveTo' (also write the rows as CSV to this file path). The navigation tree "
        + "is not recorded: it stays Old Style by design.";
  }

  @Override
  public JsonObject getInputSchema()
  {
    JsonObject properties = new JsonObject();
    // Defaults appear only in these descriptions; call applies the real ones through the opt
    // helpers.
    properties.add("unmappedOnly", prop("boolean", "Only icons no installed pack maps (default true)"));
    properties.add("bundle", prop("string", "Only icons of bundles whose id contains this text"));
    properties.add("minCount", prop("integer", "Only icons requested at least this many times (default 1)"));
    properties.add("limit", prop("integer", "Maximum rows (default 500)"));
    properties.add("reset", prop("boolean", "Clear the recording after reading (default false)"));
    properties.add("saveTo", prop("string", "Also write the rows as CSV to this file"));
    JsonObject schema = new JsonObject();
    schema.add("type", "object");
    schema.add("properties", properties);
    schema.add("additionalProperties", false);
    return schema;
  }

  private static JsonObject prop(String type, String description)
  {
    JsonObject property = new JsonObject();
    property.add("type", type);
    property.add("description", description);
    return property;
  }

  @Override
  public McpToolResult call(JsonObject arguments) throws Exception
  {
    // Absent arguments, or ones of the wrong JSON type, fall back to the defaults; e.g.
    // "limit":"10" given as a string yields 500.
    boolean unmappedOnly = optBoolean(arguments, "unmappedOnly", true);
    String bundleFilter = optString(arguments, "bundle");
    int minCount = optInt(arguments, "minCount", 1);
    int limit = optInt(arguments, "limit", 500);
    String saveTo = optString(arguments, "saveTo");

    // Taken once, so recordedIcons, unmappedIcons and the rows all come from the same list.
    List<IconUsageRecorder.Usage> snapshot = IconUsageRecorder.snapshot();
    JsonArray rows = new JsonArray();
    StringBuilder csv = new StringBuilder("count,bundle,name,mappedIn,via,firstCaller\n");
    int matching = 0;
    int unmappedTotal = 0;

    for (IconUsageRecorder.Usage icon : snapshot)
    {
      // Counted before any filter, so unmappedIcons covers every recorded icon regardless of
      // bundle, minCount or unmappedOnly.
      if (!icon.isMapped())
      {
        unmappedTotal++;
      }
      if (unmappedOnly && icon.isMapped())
      {
        continue;
      }
      // minCount 0 or below lets every count through; e.g. minCount 3 drops an icon requested
      // twice.
      if (icon.count < minCount)
      {
        continue;
      }
      // The filter text is matched case-sensitively, and icons without a bundle never pass a
      // bundle filter.
      if (bundleFilter != null && (icon.bundle == null || !icon.bundle.contains(bundleFilter)))
      {
        continue;
      }
      // Counts every row that passed the filters, including those beyond the limit, so
      // matchingRows can exceed the length of rows.
      matching++;
      // The CSV always receives every matching row, since limit caps only the JSON rows; mappedIn
      // pack ids are joined with '|'.
      csv.append(icon.count).append(',')
          .append(nullToEmpty(icon.bundle)).append(',')
          .append(icon.name).append(',')
          .append(String.join("|", icon.mappedIn)).append(',')
          .append(icon.via).append(',')
          .append(nullToEmpty(icon.firstCaller)).append('\n');
      // limit 0 or below leaves rows empty while matching and the CSV still grow; e.g. 700 matches
      // with limit 500 give 500 rows and matchingRows 700.
      if (rows.size() < limit)
      {
        JsonObject row = new JsonObject();
        row.add("count", icon.count);
        row.add("bundle", nullToEmpty(icon.bundle));
        row.add("name", icon.name);
        JsonArray mapped = new JsonArray();
        for (String pack : icon.mappedIn)
        {
          mapped.add(pack);
        }
        row.add("mappedIn", mapped);
        row.add("via", icon.via);
        row.add("firstCaller", nullToEmpty(icon.firstCaller));
        rows.add(row);
      }
    }

    String savedTo = null;
    // Files.write creates the file or truncates an existing one; an I/O failure throws out of call
    // before the reset, so the recording survives a failed save.
    if (saveTo != null && !saveTo.isEmpty())
    {
      Files.write(new File(saveTo).toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
      savedTo = saveTo;
    }
    if (optBoolean(arguments, "reset", false))
    {
      IconUsageRecorder.reset();
    }

    JsonObject result = new JsonObject();
    result.add("debugging", IconUsageRecorder.isEnabled());
    if (!IconUsageRecorder.isEnabled())
    {
      result.add("hint",
          "IconUsageRecorder.isEnabled() is off, so nothing is recorded; enable it (e.g. through the GokiDebug cascade) and restart.");
    }
    result.add("activePack", IconPacks.active() != null ? IconPacks.active().id() : "old-style");
    result.add("recordedIcons", snapshot.size());
    result.add("unmappedIcons", unmappedTotal);
    result.add("matchingRows", matching);
    result.add("rows", rows);
    if (savedTo != null)
    {
      result.add("savedTo", savedTo);
    }
    return McpToolResult.text(result.toString());
  }

  private static String nullToEmpty(String value)
  {
    return value != null ? value : "";
  }

  private static String optString(JsonObject args, String key)
  {
    JsonValue value = args.get(key);
    // Anything but a JSON string yields null, which call treats as no bundle filter or no file to
    // write.
    return value != null && value.isString() ? value.asString() : null;
  }

  private static boolean optBoolean(JsonObject args, String key, boolean defaultValue)
  {
    JsonValue value = args.get(key);
    return value != null && value.isBoolean() ? value.asBoolean() : defaultValue;
  }

  private static int optInt(JsonObject args, String key, int defaultValue)
  {
    JsonValue value = args.get(key);
    // Only JSON numbers are read; strings, booleans and null give the default.
    return value != null && value.isNumber() ? value.asInt() : defaultValue;
  }
}
