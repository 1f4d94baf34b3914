package com.quaneria.relax.client.mcp.tools.ui;

import com.quaneria.relax.client.mcp.tools.SwtTask;

/** Display-thread task behind {@code ui_find}. */
class FindTask implements SwtTask {

    /**
     * The caller has rejected only a blank query. Window and role may be null.
     */
    FindTask(UiFindTool tool, String window, String query, String role, int limit) {
    }

}
