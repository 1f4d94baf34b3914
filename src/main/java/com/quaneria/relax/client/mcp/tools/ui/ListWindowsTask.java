/*
 * Builds the ui_list_windows payload. It emits one JSON entry per shell of the display that is not
 * disposed, with its registry handle, title, bounds, visibility, modality and active flag.
 */
package com.quaneria.relax.client.mcp.tools.ui;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.quaneria.relax.client.mcp.tools.SwtTask;
import com.quaneria.swt.inspect.UiHandleRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Worker task behind {@code ui_list_windows}. */
class ListWindowsTask implements SwtTask<JsonObject> {

    ListWindowsTask() {
    }

    @Override
    public JsonObject run(Display display) {
        Shell active = display.getActiveShell();
        JsonArray windows = new JsonArray();
        for (Shell shell : display.getShells()) {
            // Disposed shells are skipped because reading their bounds or text would throw.
            if (shell.isDisposed()) {
                continue;
            }
            // Bounds are flattened into x, y, w and h fields.
            Rectangle b = shell.getBounds();
            // A shell counts as modal when any of the three SWT modal style bits is set.
            windows.add(new JsonObject()
                    .add("handle", UiHandleRegistry.acquire(shell))
                    .add("title", shell.getText())
                    .add("bounds", new JsonObject().add("x", b.x).add("y", b.y).add("w", b.width).add("h", b.height))
                    .add("visible", shell.isVisible())
                    .add("modal", (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL | SWT.PRIMARY_MODAL)) != 0)
                    .add("active", shell == active));
        }
        return new JsonObject().add("windows", windows);
    }
}
