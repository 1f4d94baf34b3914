package com.quaneria.relax.client.mcp.tools.ui;

import com.eclipsesource.json.JsonObject;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;
import com.quaneria.relax.client.mcp.tools.SwtUi;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * MCP tool {@code ui_list_windows}: lists the open windows (SWT shells) of the
 * running Orkestra client with stable element handles. The caller gets handles
 * here, passes one to {@code ui_tree} to enumerate its contents, and to
 * {@code ui_action} to operate it.
 *
 * <p>The listing is built through {@link SwtUi#sync}.
 */
@Keep
@KeepClassMembers
public class UiListWindowsTool implements McpTool {

    @Override
    public String getName() {
        return "ui_list_windows";
    }

    @Override
    public String getDescription() {
        return "List the open windows (SWT shells) of the running Orkestra client with a stable element handle for each (e.g. 'e12'), plus title, bounds {x,y,w,h}, and visible/modal/active flags. Takes no arguments. Use a handle with ui_tree to see a window's contents, or with ui_action to interact. Handles stay valid while the window is open.";
    }

    @Override
    public JsonObject getInputSchema() {
        // There are no properties and additionalProperties is false, so the schema accepts only an
        // empty argument object.
        JsonObject schema = new JsonObject();
        schema.add("type", "object");
        schema.add("properties", new JsonObject());
        schema.add("additionalProperties", false);
        return schema;
    }

    @Override
    public McpToolResult call(JsonObject args) throws Exception {
        JsonObject result = SwtUi.sync(new ListWindowsTask());
        return McpToolResult.text(result.toString());
    }

}
