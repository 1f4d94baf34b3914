/*
 * Exposes ListShellsTask as the listShells MCP tool: call takes no arguments, runs the task on the
 * SWT UI thread and returns its JSON as a single text result, whose titles the screenshot tool's
 * window argument matches against.
 */
package com.quaneria.relax.client.mcp.tools;

import com.eclipsesource.json.JsonObject;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Lists every open top-level window of the client (SWT shells) so the agent can discover the UI
 * structure and pick a target for {@code screenshot}.
 */
@Keep
@KeepClassMembers
public class ListShellsTool implements McpTool
{
  @Override
  public String getName()
  {
    return "listShells";
  }

  @Override
  public String getDescription()
  {
    return "List the top-level windows (SWT shells) of the running Orkestra client as JSON: for each shell "
        + "its index, title, screen bounds {x,y,width,height}, and visible/enabled/minimized/maximized/"
        + "modal/active flags. 'activeShell' names the window that currently has focus. "
        + "Takes no arguments. Use the titles with the screenshot tool's 'window' parameter.";
  }

  @Override
  public JsonObject getInputSchema()
  {
    // Empty properties with additionalProperties false tells clients the tool takes no arguments;
    // call ignores them.
    JsonObject schema = new JsonObject();
    schema.add("type", "object");
    schema.add("properties", new JsonObject());
    schema.add("additionalProperties", false);
    return schema;
  }

  @Override
  public McpToolResult call(JsonObject arguments) throws Exception
  {
    // The untimed sync waits as long as the UI thread takes, unlike the screenshot tool's bounded
    // hops; an exception from the task is rethrown here.
    JsonObject result = SwtUi.sync(new ListShellsTask());
    return McpToolResult.text(result.toString());
  }

}
