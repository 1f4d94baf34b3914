/*
 * Answers the getClientInfo tool call with one JSON text result built from JVM system properties,
 * Runtime and RuntimeMXBean figures, the Eclipse launch properties and the session's license
 * state. call gathers each group into its own object; licenseInfo reads the product family and the
 * license reader, and the small helpers convert bytes to megabytes and skip unset properties.
 * Nothing is cached: each call reads current values, so memory and uptime differ between calls.
 */
package com.quaneria.relax.client.mcp.tools;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.quaneria.base.acl.ApplicationConfiguration;
import com.quaneria.bui.reader.LicenseReader;
import com.quaneria.controls.form.LicenseChecker;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;
import com.quaneria.workbench.common.AdminAccess;
import com.quaneria.workbench.splashHandlers.ProductFamily;
import com.quaneria.workbench.ProductSupport;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Static facts about the running Orkestra client process: JVM, OS, memory, process timing, the
 * Eclipse product identity and the license view of the session.
 */
@Keep
@KeepClassMembers
public class GetClientInfoTool implements McpTool
{
  @Override
  public String getName()
  {
    return "getClientInfo";
  }

  @Override
  public String getDescription()
  {
    // The description names the same groups that call builds below, including the license family
    // and feature keys.
    return "Report static facts about the running Orkestra ERP desktop client process as JSON: "
        + "Java version/vendor/home, OS name/version/arch and JVM bitness, heap usage (max/total/free MB), "
        + "process start time and uptime, the JVM process id, user and working directory, locale/timezone, "
        + "and the Eclipse product/application/workspace identity, plus the license view of this session: "
        + "product family (ritim/maestro/erp) and the licensed sub-features (e.g. crm.sfa, comm.sms). Screens "
        + "of sub-features not listed are not available. "
        + "Takes no arguments. Call this first to learn what kind of client you are talking to.";
  }

  @Override
  public JsonObject getInputSchema()
  {
    // Empty properties with additionalProperties false declares that the tool takes no arguments;
    // call never reads them.
    JsonObject schema = new JsonObject();
    schema.add("type", "object");
    schema.add("properties", new JsonObject());
    schema.add("additionalProperties", false);
    return schema;
  }

  @Override
  public McpToolResult call(JsonObject arguments)
  {
    Runtime rt = Runtime.getRuntime();
    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

    JsonObject java = new JsonObject();
    java.add("version", System.getProperty("java.version", ""));
    java.add("vendor", System.getProperty("java.vendor", ""));
    java.add("home", System.getProperty("java.home", ""));
    // "?" marks a JVM that does not set this property, unlike the empty default of the others.
    java.add("bits", System.getProperty("sun.arch.data.model", "?"));

    JsonObject os = new JsonObject();
    os.add("name", System.getProperty("os.name", ""));
    os.add("version", System.getProperty("os.version", ""));
    os.add("arch", System.getProperty("os.arch", ""));

    JsonObject memory = new JsonObject();
    memory.add("maxMb", mb(rt.maxMemory()));
    memory.add("totalMb", mb(rt.totalMemory()));
    memory.add("freeMb", mb(rt.freeMemory()));
    // usedMb is computed from bytes, so it can be one less than totalMb minus freeMb; e.g. 512.5
    // MB total and 200.7 MB free give 311, not 312.
    memory.add("usedMb", mb(rt.totalMemory() - rt.freeMemory()));

    JsonObject process = new JsonObject();
    process.add("jvmName", runtime.getName());
    // Start time is milliseconds since the epoch; uptime is milliseconds since that start.
    process.add("startTimeMs", runtime.getStartTime());
    process.add("uptimeMs", runtime.getUptime());
    process.add("userName", System.getProperty("user.name", ""));
    process.add("workingDir", System.getProperty("user.dir", ""));
    process.add("locale", Locale.getDefault().toString());
    process.add("timezone", TimeZone.getDefault().getID());

    JsonObject eclipse = new JsonObject();
    // Unset or empty properties are left out, so the eclipse object is empty when none of these
    // properties is set.
    addIfSet(eclipse, "product", System.getProperty("eclipse.product"));
    addIfSet(eclipse, "application", System.getProperty("eclipse.application"));
    addIfSet(eclipse, "buildId", System.getProperty("eclipse.buildId"));
    addIfSet(eclipse, "instanceArea", System.getProperty("osgi.instance.area"));

    JsonObject result = new JsonObject();
    result.add("java", java);
    result.add("os", os);
    result.add("memory", memory);
    result.add("process", process);
    result.add("eclipse", eclipse);
    result.add("license", licenseInfo());

    return McpToolResult.text(result.toString());
  }

  /**
   * The license view of this session: product family plus the licensed feature keys, with the
   * feature key prefix stripped (e.g. "crm.sfa", "comm.sms"). {@code enforced=false} means an
   * unprotected build.
   */
  private static JsonObject licenseInfo()
  {
    JsonObject license = new JsonObject();
    license.add("enforced", !ApplicationConfiguration.unprotected);
    ProductFamily family = ProductSupport.currentFamily();
    // A null family omits the key instead of writing null.
    if (family != null)
    {
      license.add("family", family.getId());
    }
    JsonArray features = new JsonArray();
    // Without a license reader the features array stays empty but is still reported.
    LicenseReader access = AdminAccess.licenseReader();
    if (access != null)
    {
      LicenseChecker checker = new LicenseChecker(access);
      // featureKey("") yields the prefix shared by the feature keys; e.g. with prefix P, an entry
      // P+"crm.sfa" is reported as "crm.sfa" only if the checker licenses "crm.sfa".
      String marker = LicenseReader.featureKey("");
      // Copying the keys into a TreeSet sorts them, so features come out in alphabetical order on
      // every call.
      for (String key : new TreeSet<>(access.entries().keySet()))
      {
        if (key.startsWith(marker) && checker.isLicensed(key.substring(marker.length())))
        {
          features.add(key.substring(marker.length()));
        }
      }
    }
    license.add("features", features);
    return license;
  }

  private static long mb(long bytes)
  {
    // Integer division truncates: 1,572,864 bytes (1.5 MB) gives 1.
    return bytes / (1024 * 1024);
  }

  private static void addIfSet(JsonObject target, String field, String value)
  {
    if (value != null && !value.isEmpty())
    {
      target.add(field, value);
    }
  }
}
