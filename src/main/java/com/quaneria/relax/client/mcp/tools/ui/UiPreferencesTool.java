package com.quaneria.relax.client.mcp.tools.ui;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;
import com.quaneria.relax.client.mcp.tools.SwtUi;
import com.quaneria.swt.inspect.AsyncUiCommand;
import com.quaneria.workbench.common.AdminAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * The client's preference pages (the Pencere &gt; Tercihler dialog) as an MCP
 * tool.<br>
 * <br>
 * {@code action 'list'} dumps the page tree with ids; {@code action 'open'}
 * opens the preference dialog on a page and hands back the dialog's handle and
 * element tree, so ui_find / ui_action can drive the page controls.<br>
 * <br>
 * Page visibility follows the admin level: the admin page and the hidden
 * Eclipse pages are neither listed nor shown in the opened dialog.
 */
@Keep
@KeepClassMembers
public class UiPreferencesTool implements McpTool {

    /** Opened when 'page' is omitted - the application's root settings page. */
    private static final String ROOT_PAGE = "quaneria.system";

    /** The host-administration page: shown only at admin level. */
    private static final String ADMIN_PAGE = "quaneria.sys";

    /** Eclipse workbench pages hidden from end users, matched by id path. */
    private static final String[] HIDDEN_PAGES = {
            "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Globalization",
            "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Editors",
            "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Workspace",
            "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.ContentTypes",
            "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Views",
            "org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Keys"
    };

    /**
     * Default for 'waitMs'. call() narrows it to int for intArg, and openPage widens it back to
     * long.
     */
    private static final long DEFAULT_WAIT_MS = 4000L;

    /** Turkish casing for label matching. */
    private static final Locale TR = new Locale("tr", "TR");

    @Override
    public String getName() {
        return "ui_preferences";
    }

    @Override
    public String getDescription() {
        return "List or open the preference (settings) pages of the running Orkestra client - the Pencere > Tercihler dialog, which is not reachable through the main menus with ui_action. "
                + "'action':'list' returns every registered page as {id, path, label, parent}. "
                + "'action':'open' opens the modal preference dialog on the page named by 'page' (a page id such as 'quaneria.fs.file', its path 'quaneria.system/quaneria.fs.file', or a label substring such as 'Dosya Sistemi'; omit it for the root page) and returns OPENED_WINDOW with the dialog's "
                + "handle and element tree, exactly like a ui_action click that opened a dialog - drive the page with ui_find/ui_action on that handle (check boxes, fields), then click its 'Apply and Close' / 'Tamam' button. Changes are saved for the signed-in user.";
    }

    @Override
    public JsonObject getInputSchema() {
        JsonObject action = new JsonObject();
        action.add("type", "string");
        JsonArray actions = new JsonArray();
        actions.add("list");
        actions.add("open");
        action.add("enum", actions);
        action.add("description", "'list' the pages or 'open' one of them (default: list).");

        JsonObject page = new JsonObject();
        page.add("type", "string");
        page.add("description",
                "open only: page id, id path, or label substring; omitted = root page.");

        JsonObject waitMs = new JsonObject();
        waitMs.add("type", "integer");
        waitMs.add("description",
                "open only: how long to wait for the dialog to appear (default 4000 ms).");

        JsonObject properties = new JsonObject();
        properties.add("action", action);
        properties.add("page", page);
        properties.add("waitMs", waitMs);

        JsonObject schema = new JsonObject();
        schema.add("type", "object");
        schema.add("properties", properties);
        schema.add("additionalProperties", false);
        return schema;
    }

    @Override
    public McpToolResult call(JsonObject arguments) throws Exception {
        String action = UiTreeTool.stringArg(arguments, "action");
        // A missing, JSON-null or empty action falls back to 'list', as the schema description
        // says.
        if (action == null || action.isEmpty() || "list".equals(action)) {
            return listPages();
        }
        if ("open".equals(action)) {
            // waitMs bounds how long AsyncUiCommand waits for the dialog to appear, not how long
            // the dialog stays open.
            return openPage(UiTreeTool.stringArg(arguments, "page"),
                    UiTreeTool.intArg(arguments, "waitMs", (int) DEFAULT_WAIT_MS));
        }
        return McpToolResult.error("Unknown action '" + action + "'; use 'list' or 'open'.");
    }

    /** Dumps the registered page tree, collected on the SWT thread. */
    private McpToolResult listPages() throws Exception {
        // collectPages reads the workbench preference manager, so it runs on the SWT thread
        // through SwtUi.sync.
        List<PageEntry> pages = SwtUi.sync(UiPreferencesTool::collectPages);
        JsonArray list = new JsonArray();
        for (PageEntry e : pages) {
            JsonObject o = new JsonObject();
            o.add("id", e.id);
            o.add("path", e.path);
            // getLabelText may return null; it is emitted as "" so every entry has a label.
            // 'parent' is left out for root pages.
            o.add("label", e.label == null ? "" : e.label);
            if (e.parent != null) {
                o.add("parent", e.parent);
            }
            list.add(o);
        }
        JsonObject payload = new JsonObject();
        payload.add("count", pages.size());
        payload.add("pages", list);
        payload.add("hint", "open one with ui_preferences {action:'open', page:'<id|path|label>'}");
        return McpToolResult.text(payload.toString());
    }

    /**
     * Collects every visible preference page, depth-first, with its path from
     * the root. Must be called on the SWT/UI thread.
     */
    private static List<PageEntry> collectPages() {
        List<PageEntry> out = new ArrayList<PageEntry>();
        PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
        // With no preference manager the list is empty, so 'open' with any non-blank page then
        // reports no match.
        if (manager == null) {
            return out;
        }
        // The host-administration page is hidden below admin level.
        final boolean admin = AdminAccess.level() > 0;
        // A root's path is its own id; each child adds "/" plus its id, e.g.
        // "quaneria.system/quaneria.fs.file".
        for (IPreferenceNode root : manager.getRootSubNodes()) {
            collect(root, root.getId(), null, admin, out);
        }
        return out;
    }

    private static void collect(IPreferenceNode node, String path, String parent,
                                boolean admin, List<PageEntry> out) {
        // Returning here prunes the whole subtree, because the children of a hidden node are never
        // visited.
        if (node == null || isHidden(node.getId(), path, admin)) {
            return;
        }
        PageEntry e = new PageEntry();
        e.id = node.getId();
        e.path = path;
        e.label = node.getLabelText();
        e.parent = parent;
        out.add(e);
        IPreferenceNode[] subs = node.getSubNodes();
        if (subs == null) {
            return;
        }
        for (IPreferenceNode sub : subs) {
            // The child's parent is recorded as this node's label, not its id.
            collect(sub, path + "/" + sub.getId(), e.label, admin, out);
        }
    }

    /**
     * Mirrors the opened dialog's visibility: the hidden Eclipse pages (matched
     * by exact id path) and the admin page below admin level.
     */
    private static boolean isHidden(String id, String path, boolean admin) {
        // The admin page is matched by id at any depth. The Eclipse pages need an exact full path,
        // so the same id under another parent stays visible.
        if (!admin && ADMIN_PAGE.equals(id)) {
            return true;
        }
        for (String hiddenPath : HIDDEN_PAGES) {
            if (hiddenPath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the requested page and reports what opened: OPENED_WINDOW plus the
     * dialog's tree (its handle is then drivable by ui_find/ui_action). An
     * unmatched page is reported as an error instead of opening the root page.
     */
    private McpToolResult openPage(String page, long waitMs) throws Exception {
        // The match runs over the same filtered list that 'list' shows, so hidden pages cannot be
        // opened by id, path or label.
        PageEntry target = SwtUi.sync(() -> resolve(page, collectPages()));
        // Only a non-blank query that matches nothing is an error. A blank query leaves target
        // null and opens ROOT_PAGE.
        if (page != null && !page.trim().isEmpty() && target == null) {
            return McpToolResult.error("No preference page matches '" + page
                    + "'. Use ui_preferences {action:'list'} to see the ids and labels.");
        }
        final String pageId = target == null ? ROOT_PAGE : target.id;
        AsyncUiCommand.Result res = AsyncUiCommand.execute(
                () -> openDialog(pageId), waitMs);

        JsonObject root = new JsonObject();
        root.add("status", res.status);
        root.add("page", pageId);
        if (target != null && target.label != null) {
            root.add("pageLabel", target.label);
        }
        if (res.change != null) {
            root.add("changed", res.change);
        }
        if (res.message != null) {
            root.add("message", res.message);
        }
        if (res.openedHandle != null) {
            root.add("openedHandle", res.openedHandle);
            root.add("openedTitle", res.openedTitle == null ? "" : res.openedTitle);
            root.add("modal", res.modal);
        }
        if (res.tookMs > 0) {
            root.add("tookMs", res.tookMs);
        }
        // An ERROR status is returned as a tool error that carries the same JSON payload.
        if ("ERROR".equals(res.status)) {
            return McpToolResult.error(root.toString());
        }
        McpToolResult out = McpToolResult.text(root.toString());
        if (res.openedHandle != null) {
            // When a dialog handle came back, its element tree is appended as a second text block.
            String desc = UiActionTool.describeOpened(res.openedHandle);
            if (desc != null) {
                out.addText(desc);
            }
        }
        return out;
    }

    /**
     * Opens the Eclipse {@code PreferenceDialog} on the given page, parented to
     * the active workbench window, with the admin page (below admin level) and
     * the hidden Eclipse pages removed.
     */
    private static void openDialog(String pageId) {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
                parentShell(), pageId, null, null);
        if (dialog == null) {
            throw new IllegalStateException("Preference page '" + pageId + "' could not be opened");
        }
        PreferenceManager pm = dialog.getPreferenceManager();
        // Pages are removed from the dialog's own manager before create() and open(), which build
        // the page tree from it.
        if (AdminAccess.level() <= 0) {
            pm.remove(ADMIN_PAGE);
        }
        // Remove the Eclipse pages hidden from end users.
        for (String hiddenPath : HIDDEN_PAGES) {
            // PreferenceManager.remove takes an id path here, matching the "parent/child" form of
            // HIDDEN_PAGES.
            pm.remove(hiddenPath);
        }
        // create() is skipped when a live shell already exists. The tree viewer used below must
        // exist before open().
        if (dialog.getShell() == null || dialog.getShell().isDisposed()) {
            dialog.create();
        }
        // Expand the whole page tree so every page is visible.
        dialog.getTreeViewer().expandAll();
        dialog.open();
    }

    private static Shell parentShell() {
        // The active workbench window's shell is the preferred parent. Otherwise the display's
        // active shell is used, or null, which leaves the dialog unparented.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null && window.getShell() != null && !window.getShell().isDisposed()) {
            return window.getShell();
        }
        // Display.getCurrent() is null off the UI thread, which also gives a null parent.
        Display display = Display.getCurrent();
        return display != null ? display.getActiveShell() : null;
    }

    /**
     * Finds the requested page: exact id or path, then exact label, then a
     * unique label or id substring. An ambiguous substring resolves to null
     * (reported as not found) instead of silently picking one page.
     */
    private static PageEntry resolve(String query, List<PageEntry> entries) {
        if (query == null || query.trim().isEmpty()) {
            return null; // root page
        }
        String q = query.trim();
        // Exact id or path wins first, and it is case-sensitive. An exact label comes next, and a
        // unique substring last.
        for (PageEntry e : entries) {
            if (q.equals(e.id) || q.equals(e.path)) {
                return e;
            }
        }
        // Turkish lower-casing maps 'I' to dotless 'ı', so labels fold as Turkish text expects.
        // Ids are folded the same way below.
        String lq = q.toLowerCase(TR);
        for (PageEntry e : entries) {
            if (e.label != null && e.label.toLowerCase(TR).equals(lq)) {
                return e;
            }
        }
        PageEntry partial = null;
        for (PageEntry e : entries) {
            boolean hit = (e.label != null && e.label.toLowerCase(TR).contains(lq))
                    || e.id.toLowerCase(TR).contains(lq);
            if (hit) {
                if (partial != null) {
                    // Two substring hits make the match ambiguous. It resolves to null and is
                    // reported as no match, rather than taking the first hit.
                    return null; // ambiguous substring
                }
                partial = e;
            }
        }
        return partial;
    }
}
