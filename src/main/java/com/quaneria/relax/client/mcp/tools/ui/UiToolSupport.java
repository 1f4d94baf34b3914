package com.quaneria.relax.client.mcp.tools.ui;

import com.quaneria.swt.inspect.UiElementInfo;
import com.quaneria.swt.inspect.UiHandleRegistry;
import com.quaneria.swt.inspect.UiTreeWalker;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/** Display-thread helpers shared by the {@code ui_*} tools. */
final class UiToolSupport {

    private UiToolSupport() {
    }

    /** The compact element tree of the window behind a handle, capped at {@code maxNodes} nodes. */
    static UiElementInfo resolveWindowTree(String handle, int maxNodes) {
        Widget widget = UiHandleRegistry.resolve(handle);
        UiTreeWalker.WalkOptions options = new UiTreeWalker.WalkOptions();
        options.compact = true;
        options.maxNodes = maxNodes;
        return UiTreeWalker.walk(widget instanceof Control ? ((Control) widget).getShell() : widget, options);
    }
}
