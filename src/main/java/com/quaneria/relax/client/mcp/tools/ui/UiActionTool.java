/*
 * Carries out one ui_action request along one of two paths. Click, run, close and header-menu
 * picks go through AsyncUiCommand, which calls perform and watches for up to waitMs. Its result
 * becomes a JSON status object, and a window it opened gets its element tree as a second text
 * block. Every other action runs perform once on the UI thread through SwtUi.sync and always
 * reports COMPLETED. Both paths end in perform, which turns the handle into a widget through
 * UiHandleRegistry and passes the widget, action name and value map to UiActionDispatcher.
 */
package com.quaneria.relax.client.mcp.tools.ui;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;
import com.quaneria.relax.client.mcp.tools.SwtUi;
import com.quaneria.swt.inspect.AsyncUiCommand;
import com.quaneria.swt.inspect.UiActionDispatcher;
import com.quaneria.swt.inspect.UiElementInfo;
import com.quaneria.swt.inspect.UiHandleRegistry;

import java.util.HashMap;
import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * {@code ui_action} – performs a user interaction on a UI element addressed by its {@code ui_tree} handle.
 *
 * <p>{@code click}, {@code run}, {@code close} and header menu commands run through {@link AsyncUiCommand}
 * and report {@code status} ({@code OPENED_WINDOW}, {@code COMPLETED}, {@code RUNNING} or {@code ERROR}),
 * {@code changed}, {@code message}, the opened window and the time taken; an opened window's element tree is
 * appended as a second text block. All other actions run synchronously on the UI thread and report
 * {@code COMPLETED} with the dispatcher's message.
 */
@Keep
@KeepClassMembers
public class UiActionTool implements McpTool {

    /** Default time to observe an asynchronous action. */
    private static final long DEFAULT_WAIT_MS = 4000;

    @Override
    public String getName() {
        return "ui_action";
    }

    @Override
    public String getDescription() {
        // This text is what the client reads to choose actions and values. Most of the behaviour
        // it promises is carried out by UiActionDispatcher, while this class only picks the sync
        // or async path and shapes the status reply, so keep the text in step with what the
        // dispatcher accepts.
        return "Perform a user interaction on a UI element of the Orkestra client, addressed by its ui_tree handle. "
                + "Actions: 'click' (buttons, tool items, menu items, links; toggles checkables), 'run' (the element's DEFAULT action, "
                + "like double-click or Enter: runs a main-menu entry, opens the editor of a grid's current row, fires DefaultSelection "
                + "on tables/trees; on a commandContainer element value='<cmd>' or '<cmd>:<tag>' executes that toolbar command; "
                + "on a drop-down tool item value='<tag>' or '<caption>' picks that entry of its drop-down menu - ui_tree lists the "
                + "entries under the tool item; "
                + "on a text field value='enter' presses the real Enter key - Traverse RETURN, KeyDown/KeyUp CR, "
                + "DefaultSelection - for fields that react to the key, e.g. a barcode reader panel: set_text the barcode, then run value='enter'), "
                + "'set_text' (text/combo/spinner; 'value' required; fires the same events as typing), "
                + "'select' (combo/list by 'value' index-or-text; table/tree rows by row handle; grid rows by value=<row index> on the grid element), "
                + "'search' (lookup fields: 'value' is the search text, '*' wildcard allowed - returns the matching records as candidates; then pick one with 'select' and that candidate's value), "
                + "'set_cell' (editable grids: 'value' is {\"row\":n,\"column\":\"<index|caption>\",\"value\":\"...\"} - opens the cell's in-place editor, types the value and commits it), "
                + "'edit_cell' (same but only opens the editor and returns its 'editorHandle' so you can drive it yourself, then commit with 'accept_editor' or discard with 'cancel_editor' on the grid), "
                + "'check' ('value' true/false), 'expand' (tree items), 'focus', 'activate_tab' (tab handles; builds lazy tab content), "
                + "'read_bindings' (on an editorForm element, or on a window / container holding one visible form - e.g. a wizard or editor shell: returns every bound bean property with the value its field currently shows, as JSON), "
                + "'load_bindings' (same targets: 'value' is a JSON object {\"property\":\"value\",...} that fills many fields in one call - each value is applied like a user edit so validation runs; the result reports applied/failed counts, per-property failures and validation messages), "
                + "'read_rows' (on a grid, or on a window holding one visible grid: its rows as data - columns {index,caption,property} and per row {index,selected,values[]}; no value = the rows currently on screen, value '{\"offset\":n,\"limit\":m,\"columns\":[index|caption|property,...]}' = any window, max 500. A browser grid loads only a few pages: rowCount is the LOADED count, not the record count. Add \"source\":\"datasource\" to the value to read the FULL data set from the grid's data source (same filters and sort; offset/limit page it, max 5000 per call; rows carry 'position' and 'ref' instead of a selectable index - narrow with 'columns' to keep the payload small). "
                + "'header_menu' (on a grid, or a window holding one: a column header's right-click menu - value '{\"column\":\"<index|caption|property>\"}' lists its entries {caption,tag}, adding \"command\":\"<tag|caption>\" runs that entry exactly like a pick in the menu: sort, hide column, best fit, clear filters, customize columns (opens the dialog), save/copy/paste layout...; a run reports like click), "
                + "'show_column' (on a grid: value = caption or property of one of the grid's 'hiddenColumns' - brings it into view and saves the layout, as the column customization does), "
                + "'hide_column' (on a grid: value = index, caption or property of a visible column - moves it to 'hiddenColumns' and saves the layout, as the header menu's hide does; required columns and the last visible one cannot be hidden - use it to undo a show_column), "
                + "'scroll' (on a grid, or a window holding one: its vertical scrollbar - no value = report {enabled,minimum,maximum,thumb,selection,pageIncrement,rowCount,visibleFirst}; "
                + "value = a thumb position (scrollbar selection), 'NN%' of the scrollable range, or top / bottom / pageup / pagedown / lineup / linedown moves the thumb and fires the event a user drag ends with. A grid that loads rows for the new position does so a moment later: call scroll again without a value to read the settled state. "
                + "Unlike 'select' it moves the view only, not the selected row. "
                + "Two more values send the grid the input itself: 'wheel:N' = N mouse wheel notches (negative = up) and 'key:NAME' = a key press, NAME one of home, end, pageup, pagedown, up, down, optionally 'ctrl+NAME' - these move the focused row like the real input does), "
                + "'close' (on a window handle from ui_list_windows: closes it like its title-bar X - the window's close handling runs, so an editor with unsaved changes may answer with its save prompt (OPENED_WINDOW) instead of closing; refused for the main workbench window and while the window has an open modal dialog - close that dialog first). "
                + "Click/run results: OPENED_WINDOW (a dialog/window/screen opened; its element tree is INCLUDED in this same response - do not call ui_tree again for it), "
                + "COMPLETED (finished; read 'changed' for what it did - when 'changed' is absent the action had no visible effect, so do NOT assume a screen opened), "
                + "RUNNING (still executing; check ui_list_windows later), or ERROR. "
                + "Actions are asynchronous: always trust 'status'/'changed' over your expectation. "
                + "The action runs with the signed-in user's normal permissions on live data.";
    }

    /**
     * Every argument is a string except waitMs. Payloads for set_cell, load_bindings, read_rows
     * and header_menu travel as JSON text inside the single value string.
     */
    @Override
    public JsonObject getInputSchema() {
        final JsonObject handleProp = new JsonObject();
        handleProp.add("type", "string");
        handleProp.add("description", "Element handle from ui_tree / ui_list_windows (e.g. 'e42').");

        final JsonObject actionProp = new JsonObject();
        actionProp.add("type", "string");
        // The enum only informs the client. call does not check the action against it and passes
        // any name other than click, run or close straight to the dispatcher.
        final JsonArray actions = new JsonArray();
        actions.add("click");
        actions.add("run");
        actions.add("set_text");
        actions.add("select");
        actions.add("search");
        actions.add("set_cell");
        actions.add("edit_cell");
        actions.add("accept_editor");
        actions.add("cancel_editor");
        actions.add("check");
        actions.add("expand");
        actions.add("focus");
        actions.add("activate_tab");
        actions.add("read_bindings");
        actions.add("load_bindings");
        actions.add("read_rows");
        actions.add("header_menu");
        actions.add("show_column");
        actions.add("hide_column");
        actions.add("scroll");
        actions.add("close");
        actionProp.add("enum", actions);

        final JsonObject valueProp = new JsonObject();
        valueProp.add("type", "string");
        valueProp.add("description",
                "Action payload: the text for set_text, index-or-text for select, true/false for check, "
                        + "'arrow' to open a toolbar drop-down on click, '<cmd>' or '<cmd>:<tag>' to run a command on a commandContainer, "
                        + "a JSON object of property/value pairs for load_bindings.");

        // Only the asynchronous path reads waitMs; synchronous actions ignore it.
        final JsonObject waitProp = new JsonObject();
        waitProp.add("type", "integer");
        waitProp.add("description", "How long to observe a click for opened windows/completion (default 4000 ms).");

        final JsonObject properties = new JsonObject();
        properties.add("handle", handleProp);
        properties.add("action", actionProp);
        properties.add("value", valueProp);
        properties.add("waitMs", waitProp);

        final JsonObject schema = new JsonObject();
        schema.add("type", "object");
        schema.add("properties", properties);
        // handle and action are declared required, yet call still checks both itself and returns
        // an error result when either is missing or empty.
        final JsonArray required = new JsonArray();
        required.add("handle");
        required.add("action");
        schema.add("required", required);
        schema.add("additionalProperties", false);
        return schema;
    }

    @Override
    public McpToolResult call(final JsonObject arguments) throws Exception {
        final String handle = UiTreeTool.stringArg(arguments, "handle");
        final String action = UiTreeTool.stringArg(arguments, "action");
        // A missing waitMs falls back to DEFAULT_WAIT_MS, narrowed to int for intArg and widened
        // back to long.
        final long waitMs = UiTreeTool.intArg(arguments, "waitMs", (int) DEFAULT_WAIT_MS);

        // This map is the params argument the dispatcher receives. It only ever holds the key
        // value, and the key is left out entirely when no value was given.
        final Map<String, String> props = new HashMap<>();
        final String value = UiTreeTool.stringArg(arguments, "value");
        if (value != null) {
            props.put("value", value);
        }

        // The required arguments are checked before any UI-thread work, so a bad request never
        // reaches the dispatcher.
        if (handle == null || handle.isEmpty()) {
            return McpToolResult.error("Parameter 'handle' is required (from ui_tree output).");
        }
        if (action == null || action.isEmpty()) {
            return McpToolResult.error("Parameter 'action' is required.");
        }

        // Actions that can open a window run asynchronously and are observed for up to waitMs;
        // all other actions complete synchronously below.
        if ("click".equals(action) || "run".equals(action) || "close".equals(action)
                || isHeaderMenuPick(action, value)) {
            // The lambda captures handle, action and props, so perform runs inside AsyncUiCommand,
            // which decides the status from what happens within waitMs. Taking longer yields
            // RUNNING, not a failure of this call.
            final AsyncUiCommand.Result result = AsyncUiCommand.execute(() -> perform(handle, action, props), waitMs);

            final JsonObject json = new JsonObject();
            json.add("status", result.status);
            // changed and message are added only when present. An absent changed key therefore
            // tells the client that the action had no visible effect.
            if (result.change != null) {
                json.add("changed", result.change);
            }
            if (result.message != null) {
                json.add("message", result.message);
            }
            if (result.openedHandle != null) {
                json.add("openedHandle", result.openedHandle);
                // A null title becomes an empty string, so openedHandle, openedTitle and modal
                // always appear together.
                json.add("openedTitle", result.openedTitle == null ? "" : result.openedTitle);
                json.add("modal", result.modal);
            }
            // tookMs is left out when it is zero or less.
            if (result.tookMs > 0) {
                json.add("tookMs", result.tookMs);
            }

            // The ERROR result still carries the full JSON, so the client sees the message and any
            // partial fields in an error response.
            if ("ERROR".equals(result.status)) {
                return McpToolResult.error(json.toString());
            }
            // On success, an opened window's element tree follows as a second text block.
            final McpToolResult out = McpToolResult.text(json.toString());
            if (result.openedHandle != null) {
                // describeOpened returns null on any failure. The tree block is then simply left
                // out, and the response still succeeds with its status JSON.
                final String treeJson = describeOpened(result.openedHandle);
                if (treeJson != null) {
                    out.addText(treeJson);
                }
            }
            return out;
        }

        // Synchronous actions: perform on the UI thread and report.
        final String message = SwtUi.sync(() -> perform(handle, action, props));
        final JsonObject json = new JsonObject();
        json.add("status", "COMPLETED");
        if (message != null) {
            json.add("message", message);
        }
        return McpToolResult.text(json.toString());
    }

    /**
     * A header_menu call whose value names a non-empty {@code command} runs a menu entry, so it takes the
     * asynchronous path like a click.
     */
    private static boolean isHeaderMenuPick(final String action, final String value) {
        // Example: value {"column":"Name"} has no command, so the call returns false and the entry
        // list is read synchronously. {"column":"Name","command":"sort"} returns true and takes
        // the asynchronous path.
        if (!"header_menu".equals(action) || value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            // Input that is not a JSON object makes readFrom throw a RuntimeException, which the
            // catch below turns into false.
            final JsonValue command = JsonObject.readFrom(value).get("command");
            // command.toString() yields JSON text, so quotes are stripped before the emptiness
            // test. "command":"" becomes "\"\"", then an empty string, and counts as no pick,
            // while a number such as 3 becomes "3" and counts.
            return command != null && !command.isNull()
                    && !command.toString().replace("\"", "").trim().isEmpty();
        } catch (final RuntimeException bad) {
            // not JSON: handled by the synchronous path
            return false;
        }
    }

    /**
     * Reads the element tree of a window the action opened, serialized to a compact JSON line.
     * Returns {@code null} if the tree could not be read.
     */
    static String describeOpened(final String openedHandle) {
        // Any exception is swallowed here because the action itself has already finished. A failed
        // tree read must not turn a successful result into an error.
        try {
            // The tree is read on the UI thread and capped at UiTreeTool.WINDOW_MAX_NODES nodes,
            // which keeps the second text block bounded for large windows.
            final UiElementInfo tree = SwtUi.sync(() -> UiToolSupport.resolveWindowTree(openedHandle, UiTreeTool.WINDOW_MAX_NODES));
            if (tree == null) {
                return null;
            }
            return UiJson.element(tree).toString();
        } catch (final Exception e) {
            return null;
        }
    }

    /** Performs an action on the element behind the handle; returns a short human-readable message. */
    static String perform(final String handle, final String action, final Map<String, String> props) throws Exception {
        // The handle is resolved only at dispatch time, inside the async command or the SwtUi.sync
        // call. Any failure to resolve or perform therefore shows up on that path as an ERROR
        // status or a thrown exception, never earlier.
        return UiActionDispatcher.dispatch(UiHandleRegistry.resolve(handle), action, props);
    }

}
