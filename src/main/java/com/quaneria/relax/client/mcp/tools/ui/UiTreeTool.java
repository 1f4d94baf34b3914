/*
 * Reads the call arguments into walk options, then resolves the target widget and walks it on the
 * UI thread, rendering the resulting model as JSON text. When the JSON exceeds the soft cap and
 * the node budget is still above the retry budget, the tree is walked a second time with at most
 * 400 nodes and depth at most 6, and the result is prefixed with an explanatory note. The target
 * resolution and argument readers are package-visible statics that the other ui tools call, so
 * their fallback rules apply there too.
 */
package com.quaneria.relax.client.mcp.tools.ui;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;
import com.quaneria.relax.client.mcp.tools.SwtUi;
import com.quaneria.swt.inspect.UiElementInfo;
import com.quaneria.swt.inspect.UiHandleRegistry;
import com.quaneria.swt.inspect.UiTreeWalker;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Describes the UI element tree of a client window (or of a subtree given as a
 * handle) as JSON. The walking itself is done by {@code UiTreeWalker}; this
 * tool resolves the target widget and renders the model to JSON.<br>
 * <br>
 * Oversized results are re-walked once with a reduced node budget and a note.
 */
@Keep
@KeepClassMembers
public class UiTreeTool implements McpTool {

    /** Soft payload cap (UTF-16 chars): above it the walk is re-done with a smaller budget. */
    private static final int PAYLOAD_SOFT_CAP = 400 * 1024;

    /** Node budget used when the first attempt exceeded the payload cap. */
    private static final int RETRY_MAX_NODES = 400;
    /** Node budget for the tree of a window that an action opened. */
    static final int WINDOW_MAX_NODES = 400;
    /**
     * Depth ceiling for the retry walk; it is combined with Math.min, so it can only lower the
     * caller's depth, never raise it.
     */
    private static final int RETRY_MAX_DEPTH = 6;

    @Override
    public String getName() {
        return "ui_tree";
    }

    @Override
    public String getDescription() {
        return "Describe the UI element tree of an Orkestra client window as JSON. "
                + "When you already know what you are looking for, prefer ui_find - it is much cheaper. "
                + "Each node has: 'handle' (use it with ui_action), 'role' (button/checkbox/text/combo/table/tree/grid/"
                + "tabfolder/tab/toolbar/toolitem/menu/menuitem/label/link/shell/composite/...), 'caption', 'tooltip', "
                + "'value', bounds [x,y,w,h], flags (clickable/selectable/editable/checkable+checked; enabled/visible only "
                + "present when false), 'items' (logical children: tabs, menu entries, toolbar buttons, table/grid rows with their column values, exported toolbar commands with extra cmd/tag ids), "
                + "'contextMenu' (right-click entries), and 'children' (structural). "
                + "Elements may carry a 'hint' extra explaining how to operate them (e.g. grids select rows by index; command containers run commands by cmd/tag; command enablement follows the current selection). "
                + "'window' selects the target: an element handle ('e12'), a window-title substring, or omitted for the active window. "
                + "Large trees are truncated (marked 'truncated'); narrow with maxDepth/maxNodes or by re-running on a child handle.";
    }

    @Override
    public JsonObject getInputSchema() {
        JsonObject window = new JsonObject();
        window.add("type", "string");
        window.add("description", "Target: an element handle from a previous call (walks that subtree), a case-insensitive window-title substring, or omitted for the active window.");
        JsonObject maxDepth = new JsonObject();
        maxDepth.add("type", "integer");
        maxDepth.add("description", "Maximum composite nesting depth to descend (default 12).");
        JsonObject maxNodes = new JsonObject();
        maxNodes.add("type", "integer");
        maxNodes.add("description", "Maximum number of nodes to emit (default 2000).");
        JsonObject includeInvisible = new JsonObject();
        includeInvisible.add("type", "boolean");
        includeInvisible.add("description", "Also describe currently invisible controls (default false).");
        JsonObject expandDynamicMenus = new JsonObject();
        expandDynamicMenus.add("type", "boolean");
        expandDynamicMenus.add("description", "Fire Show/Hide on lazily-populated menus so their entries appear (default false; menu Show handlers may have side effects).");
        JsonObject compact = new JsonObject();
        compact.add("type", "boolean");
        compact.add("description", "Default true: omit bounds/widget classes and flatten layout-only wrappers for a much smaller payload. "
                + "Set false only when debugging pixel positions.");
        JsonObject itemLimit = new JsonObject();
        itemLimit.add("type", "integer");
        itemLimit.add("description", "Cap for logical item lists - grid/table rows, combo options "
                + "(default 25 in compact mode, 100 otherwise). Raise it only when you truly need more rows.");
        JsonObject properties = new JsonObject();
        properties.add("window", window);
        properties.add("maxDepth", maxDepth);
        properties.add("maxNodes", maxNodes);
        properties.add("includeInvisible", includeInvisible);
        properties.add("expandDynamicMenus", expandDynamicMenus);
        properties.add("compact", compact);
        properties.add("itemLimit", itemLimit);
        JsonObject schema = new JsonObject();
        schema.add("type", "object");
        schema.add("properties", properties);
        schema.add("additionalProperties", false);
        return schema;
    }

    @Override
    public McpToolResult call(JsonObject arguments) throws Exception {
        String target = stringArg(arguments, "window");
        UiTreeWalker.WalkOptions opts = new UiTreeWalker.WalkOptions();
        // Missing or JSON-null arguments keep the field initializers of WalkOptions as defaults.
        opts.maxDepth = intArg(arguments, "maxDepth", opts.maxDepth);
        opts.maxNodes = intArg(arguments, "maxNodes", opts.maxNodes);
        opts.includeInvisible = boolArg(arguments, "includeInvisible", false);
        opts.expandDynamicMenus = boolArg(arguments, "expandDynamicMenus", false);
        // ui_tree defaults to compact; an explicit itemLimit still wins.
        opts.compact = boolArg(arguments, "compact", true);
        // Without an explicit itemLimit, compact mode falls to 25 while compact:false keeps the
        // WalkOptions default; an explicit value is used in both modes.
        opts.itemLimit = intArg(arguments, "itemLimit", opts.compact ? 25 : opts.itemLimit);

        String json = walk(target, opts);
        // A walk whose budget is already at or below 400 nodes cannot be shrunk by the retry, so
        // it is returned as is; e.g. maxNodes 300 with a 500,000-char result comes back unchanged.
        if (json.length() <= PAYLOAD_SOFT_CAP || opts.maxNodes <= RETRY_MAX_NODES) {
            return McpToolResult.text(json);
        }
        // Oversized: re-walk with a smaller budget and say so.
        opts.maxNodes = RETRY_MAX_NODES;
        // A caller depth of 12 becomes 6, while a caller depth of 3 stays 3.
        opts.maxDepth = Math.min(opts.maxDepth, RETRY_MAX_DEPTH);
        json = walk(target, opts);
        // The note and the second walk's JSON go out as two separate text parts, the note first.
        return McpToolResult.empty()
                .addText("Note: the full tree was too large; re-walked with maxNodes=" + RETRY_MAX_NODES
                        + ", maxDepth=" + opts.maxDepth
                        + ". Drill into subtrees by calling ui_tree with a child handle as 'window'.")
                .addText(json);
    }

    /** Resolves the target on the SWT thread, walks it and renders it as JSON. */
    private static String walk(String target, UiTreeWalker.WalkOptions opts) throws Exception {
        // Resolution and walk share one sync call, because Display.getCurrent() yields a display
        // only on its UI thread and the widget must be walked on that same thread.
        UiElementInfo root = SwtUi.sync(() -> {
            Widget start = resolveTarget(Display.getCurrent(), target);
            return UiTreeWalker.walk(start, opts);
        });
        // A null walk result is rendered as an empty JSON object rather than an error.
        return root == null ? "{}" : UiJson.element(root).toString();
    }

    /**
     * Resolves the 'window' argument to a walk start: a handle-shaped argument
     * goes to the handle registry, otherwise a title substring, otherwise the
     * active window.
     *
     * @throws IllegalStateException when no window matches
     */
    static Widget resolveTarget(Display display, String target) {
        // A handle is 'e' followed by one or more digits, 20 chars at most: "e12" goes to the
        // registry, while "editor" or a bare "e" fall through to title matching. A window whose
        // title is itself handle-shaped cannot be selected by title.
        if (target != null && !target.isEmpty()
                && target.charAt(0) == 'e' && target.length() <= 20 && isHandleLike(target)) {
            // Whatever the registry returns is handed back directly, with no fallback to a shell.
            return UiHandleRegistry.resolve(target);
        }
        Shell shell = findShell(display, target);
        if (shell == null) {
            // The message differs for a failed title search versus no usable window at all.
            throw new IllegalStateException(target != null && !target.isEmpty()
                    ? "No window title contains '" + target + "'; call ui_list_windows for the open windows."
                    : "No visible window found.");
        }
        return shell;
    }

    private static boolean isHandleLike(String s) {
        // Starts at index 1 because the caller has already checked the leading 'e'.
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        // Requires at least one digit, so "e" alone is not treated as a handle.
        return s.length() > 1;
    }

    /**
     * The shell whose title contains the (case-insensitive) query, else the
     * active shell, else the largest visible shell.
     */
    static Shell findShell(Display display, String hint) {
        Shell[] shells = display.getShells();
        if (hint != null && !hint.isEmpty()) {
            // Lowercasing uses the default locale on both sides, so matching is case-insensitive
            // under that locale's rules.
            String needle = hint.toLowerCase();
            for (Shell s : shells) {
                // Only visible, undisposed shells are searched, and the first match in getShells()
                // order wins.
                if (!s.isDisposed() && s.isVisible()) {
                    String text = s.getText();
                    if (text != null && text.toLowerCase().contains(needle)) {
                        return s;
                    }
                }
            }
            // With a query given there is no fallback to the active shell; null here makes
            // resolveTarget throw.
            return null;
        }
        Shell active = display.getActiveShell();
        // The active shell is taken without a visibility check, unlike the title search and the
        // area fallback.
        if (active != null && !active.isDisposed()) {
            return active;
        }
        Shell best = null;
        // Starting at -1 lets a visible shell of zero area still be chosen; with no visible shells
        // the result is null.
        long bestArea = -1;
        for (Shell s : shells) {
            if (s.isDisposed() || !s.isVisible()) {
                continue;
            }
            // Multiplying as long keeps a large width times height from overflowing int.
            long area = (long) s.getBounds().width * s.getBounds().height;
            if (area > bestArea) {
                bestArea = area;
                best = s;
            }
        }
        return best;
    }

    static String stringArg(JsonObject arguments, String name) {
        JsonValue v = arguments.get(name);
        // Absent and JSON null are both treated as not given; any other value goes straight to
        // asString without conversion, so a non-string value raises instead.
        return v == null || v.isNull() ? null : v.asString();
    }

    static int intArg(JsonObject arguments, String name, int fallback) {
        JsonValue v = arguments.get(name);
        // Falls back only when absent or null; a non-numeric value makes asInt raise rather than
        // use the fallback.
        return v == null || v.isNull() ? fallback : v.asInt();
    }

    static boolean boolArg(JsonObject arguments, String name, boolean fallback) {
        JsonValue v = arguments.get(name);
        // Same rule as the other readers: only absent or null values take the fallback.
        return v == null || v.isNull() ? fallback : v.asBoolean();
    }
}
