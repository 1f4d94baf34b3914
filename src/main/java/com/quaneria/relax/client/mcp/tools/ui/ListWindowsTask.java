package com.quaneria.relax.client.mcp.tools.ui;

import com.quaneria.relax.client.mcp.tools.SwtTask;

/** Worker task behind {@code ui_list_windows}. */
class ListWindowsTask implements SwtTask {

    /**
     * A new task is created for each ui_list_windows call and run through SwtUi.sync.
     */
    ListWindowsTask(UiListWindowsTool tool) {
    }

}
