package com.quaneria.relax.client.mcp.tools.ui;

import com.quaneria.relax.client.mcp.McpProtocolHandler;
import com.quaneria.swt.inspect.UiInspectExtensions;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Registers the client UI-inspector tool family with the MCP protocol handler: the workbench state probe,
 * the side menu support (describer and action handler) and the {@code ui_*} tools.
 */
@Keep
@KeepClassMembers
public final class ClientUiTools {

    /**
     * Holds only the static registerAll, so it is never instantiated.
     */
    private ClientUiTools() {
    }

    /**
     * Registers the state probe, the SideNavUiSupport-backed extensions and all {@code ui_*} tools.
     *
     * @param protocolHandler the server's {@link McpProtocolHandler}
     */
    public static void registerAll(final McpProtocolHandler protocolHandler) {
        // State probe for workbench parts.
        UiInspectExtensions.addStateProbe(new WorkbenchPartProbe());

        // SideNavUiSupport implements both the describer and the action handler, so the single instance
        // is handed to both hooks.
        final SideNavUiSupport sideNav = new SideNavUiSupport();
        UiInspectExtensions.addDescriber(sideNav);
        UiInspectExtensions.addActionHandler(sideNav);

        // Each tool is known to clients by its getName, for example ui_action for UiActionTool.
        protocolHandler.registerTool(new UiListWindowsTool());
        protocolHandler.registerTool(new UiTreeTool());
        protocolHandler.registerTool(new UiFindTool());
        protocolHandler.registerTool(new UiActionTool());
        protocolHandler.registerTool(new UiPreferencesTool());
    }
}
