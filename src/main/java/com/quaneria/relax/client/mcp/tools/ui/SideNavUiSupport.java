package com.quaneria.relax.client.mcp.tools.ui;

import com.quaneria.orkestra.swt.controls.OrkestraSideNav;
import com.quaneria.orkestra.swt.controls.SideNavItem;
import com.quaneria.swt.inspect.UiActionHandler;
import com.quaneria.swt.inspect.UiDescriber;
import com.quaneria.swt.inspect.UiElementInfo;
import com.quaneria.swt.inspect.UiTreeWalker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.widgets.Widget;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * UI-inspect support for Orkestra's {@link OrkestraSideNav side navigation menu} – one implementation
 * of both UI-inspect extension interfaces:
 *
 * <ul>
 *   <li>{@link UiDescriber describe}: the flattened row list (captions, enabled state, parent path,
 *       expanded state and the selected marker).</li>
 *   <li>{@link UiActionHandler action}: {@code ui_action} on the side menu opens an entry by
 *       {@code value} = row index, caption or {@code "Parent > Child"} path – captions also match
 *       entries of collapsed branches.</li>
 * </ul>
 */
@Keep
@KeepClassMembers
public final class SideNavUiSupport implements UiDescriber, UiActionHandler {

    /** Caption matching in Turkish locale. */
    private static final Locale TR = new Locale("tr", "TR");
    /** Separator of the {@code rootCaption > childCaption} entry path spelling in {@code value}. */
    private static final String PATH_SEPARATOR = ">";

    // =================================================================================================
    // describe
    // =================================================================================================

    @Override
    public boolean describe(final Widget widget, final UiElementInfo info, final UiTreeWalker.WalkContext ctx) {
        // Any other widget is left to the other describers.
        if (!(widget instanceof OrkestraSideNav)) {
            return false;
        }
        final OrkestraSideNav nav = (OrkestraSideNav) widget;
        info.role = "menu";
        info.caption = "Side menu";
        info.putExtra("kind", "sideNav");
        info.putExtra("hint", "application side menu; open an entry with ui_action "
                + "{handle:<this menu>, action:'run', value:'<row index | caption | Parent > Child>'} "
                + "- a caption also finds entries in collapsed branches; 'expand' opens a branch, "
                + "'select' only highlights");

        // rowCount is the full row count, even when fewer items are listed below.
        final List<SideNavItem> rows = nav.getRows();
        info.putExtra("rowCount", String.valueOf(rows.size()));
        // The listing stops at itemLimit rows or when the walk budget runs out, whichever comes
        // first. Only the itemLimit cap sets the truncated flag below.
        final int count = Math.min(rows.size(), ctx.options.itemLimit);
        for (int i = 0; i < count && ctx.consumeBudget(); i++) {
            final SideNavItem node = rows.get(i);
            final UiElementInfo child = new UiElementInfo();
            child.role = node.isGroupHeader() ? "label" : "row";
            child.caption = node.getCaption();
            child.enabled = node.isEnabled();
            child.visible = true;
            // group headers are plain labels, not selectable rows
            child.selectable = !node.isGroupHeader();
            // The index is the position in getRows, the same number resolve accepts as an
            // all-digit value.
            child.putExtra("index", String.valueOf(i));
            // Together with the caption, this path gives the "Parent > Child" spelling that
            // resolve accepts. It is left out for top-level entries.
            final String path = parentPath(node);
            if (path != null) {
                child.putExtra("path", path);
            }
            // Only branches report an expanded state.
            if (node.hasChildren()) {
                child.putExtra("expanded", String.valueOf(node.isExpanded()));
            }
            // run is offered only where activation can succeed; perform reports disabled entries
            // and group headers as not activatable.
            if (!node.isGroupHeader() && node.isEnabled()) {
                child.preferredAction = "run";
            }
            // Identity comparison: the row counts as selected only if it is the same item object
            // the menu reports as selected.
            if (node == nav.getSelectedItem()) {
                child.putExtra("selected", "true");
            }
            info.addItem(child);
        }
        if (count < rows.size()) {
            info.putExtra("truncated", "items");
        }
        return true;
    }

    // =================================================================================================
    // actions
    // =================================================================================================

    @Override
    public boolean supports(final Widget widget, final String action) {
        if (!(widget instanceof OrkestraSideNav)) {
            return false;
        }
        // These four actions match the branches of perform; click is handled like run.
        return "run".equals(action) || "click".equals(action) || "select".equals(action) || "expand".equals(action);
    }

    @Override
    public Object perform(final Widget widget, final String action, final Map<String, String> params) throws Exception {
        // The cast relies on supports having accepted this widget.
        final OrkestraSideNav nav = (OrkestraSideNav) widget;
        final String spec = params != null ? params.get("value") : null;
        // A missing or blank value is rejected before any lookup. The spec is trimmed, so " 3 "
        // resolves as row index 3.
        if (spec == null || spec.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "side menu: pass value = row index, caption or 'Parent > Child' path of the entry");
        }
        final SideNavItem node = resolve(nav, spec.trim());

        if ("select".equals(action)) {
            // Only highlights the entry; nothing is run.
            nav.select(node, true);
            return "selected side menu entry '" + node.getCaption() + "'";
        }
        if ("expand".equals(action)) {
            if (!node.hasChildren()) {
                throw new IllegalArgumentException("side menu entry '" + node.getCaption() + "' has no sub entries");
            }
            // The entry is revealed first. Expansion and refresh happen only when the branch is
            // still collapsed, so a second expand is a no-op apart from the reveal.
            nav.reveal(node);
            if (!node.isExpanded()) {
                node.setExpanded(true);
                nav.refresh();
            }
            return "expanded side menu entry '" + node.getCaption() + "'";
        }
        // run / click: bring the entry into view, then activate it
        nav.reveal(node);
        // When activation is refused, nothing else changes and the caller gets an error.
        if (!nav.activate(node)) {
            throw new IllegalStateException(
                    "side menu entry '" + node.getCaption() + "' cannot be activated (disabled or a group header)");
        }
        // For a branch, activation toggles it. The state is read after activate, so the message
        // reports the new state.
        if (node.hasChildren()) {
            return "toggled side menu branch '" + node.getCaption() + "' (now "
                    + (node.isExpanded() ? "expanded" : "collapsed") + ")";
        }
        return "ran side menu entry '" + node.getCaption() + "'";
    }

    // =================================================================================================
    // resolution (index | caption | "Parent > Child" path)
    // =================================================================================================

    /**
     * Resolves a menu entry: an all-digit spec is a visible row index; otherwise a caption or
     * {@code "Parent > Child"} path matched over the visible rows and then over every entry
     * (children of collapsed branches included).
     *
     * @throws IllegalArgumentException if the index is out of range, nothing matches or the match is ambiguous
     */
    static SideNavItem resolve(final OrkestraSideNav nav, final String spec) {
        final List<SideNavItem> rows = nav.getRows();
        // An all-digit spec is always treated as an index, so a caption made only of digits can
        // only be reached as part of a path. The index counts rows from getRows only, so entries
        // in collapsed branches cannot be reached this way.
        if (spec.matches("\\d+")) {
            // Digits beyond int range make parseInt throw NumberFormatException, which is itself
            // an IllegalArgumentException.
            final int index = Integer.parseInt(spec);
            // Only the upper bound can fail, because the spec holds digits only. With no rows, the
            // message reads "0..-1".
            if (index < 0 || index >= rows.size()) {
                throw new IllegalArgumentException("side menu row index " + index + " out of range 0.."
                        + (rows.size() - 1));
            }
            return rows.get(index);
        }
        // Every entry in depth-first order (parent before its children), including those inside
        // collapsed branches.
        final List<SideNavItem> all = new ArrayList<>();
        for (final SideNavItem root : nav.getRootItems()) {
            collect(root, all);
        }
        final String[] path = splitPath(spec);
        // exact caption matches first, then substring matches
        SideNavItem hit = match(rows, path, true);
        if (hit == null) {
            hit = match(all, path, true);
        }
        if (hit == null) {
            hit = match(rows, path, false);
        }
        if (hit == null) {
            hit = match(all, path, false);
        }
        if (hit == null) {
            throw new IllegalArgumentException("no side menu entry matches '" + spec + "'");
        }
        return hit;
    }

    /**
     * Finds ONE entry whose path suffix matches {@code path} (last segment = the entry itself).
     * Group headers never match; among several matches a single leaf wins, otherwise the match is
     * reported as ambiguous with up to ten candidates.
     */
    private static SideNavItem match(final List<SideNavItem> entries, final String[] path, final boolean exact) {
        final List<SideNavItem> hits = new ArrayList<>();
        for (final SideNavItem node : entries) {
            // An entry listed twice in the input counts as one hit.
            if (node.isGroupHeader() || hits.contains(node)) {
                continue;
            }
            if (matchesPath(node, path, exact)) {
                hits.add(node);
            }
        }
        if (hits.isEmpty()) {
            return null;
        }
        if (hits.size() == 1) {
            return hits.get(0);
        }
        // ambiguous: a unique leaf decides
        final List<SideNavItem> leaves = new ArrayList<>();
        for (final SideNavItem node : hits) {
            if (!node.hasChildren()) {
                leaves.add(node);
            }
        }
        // Example: "Reports" matches a branch and a single leaf, so the leaf wins. Two leaves, or
        // only branches, give the ambiguity error.
        if (leaves.size() == 1) {
            return leaves.get(0);
        }
        final StringBuilder message = new StringBuilder(
                "ambiguous side menu entry; use a 'Parent > Child' path or a row index. Candidates: ");
        // The message lists at most ten candidates, each as its full path.
        for (int i = 0; i < hits.size() && i < 10; i++) {
            if (i > 0) {
                message.append(" | ");
            }
            final String pathText = parentPath(hits.get(i));
            message.append(pathText != null ? pathText + " > " : "").append(hits.get(i).getCaption());
        }
        throw new IllegalArgumentException(message.toString());
    }

    /**
     * @return true when the last {@code path.length} captions from {@code node} upward match the path
     */
    private static boolean matchesPath(SideNavItem node, final String[] path, final boolean exact) {
        // Segments are compared from the last one upward through the parents, so "Sales > Orders"
        // also matches Root > Sales > Orders. Running out of parents before the segments are used
        // up means no match. In substring mode, every segment only has to be contained.
        for (int i = path.length - 1; i >= 0; i--) {
            if (node == null || !textMatches(node.getCaption(), path[i], exact)) {
                return false;
            }
            node = node.getParent();
        }
        return true;
    }

    private static boolean textMatches(final String caption, final String wanted, final boolean exact) {
        final String a = fold(caption);
        // Both sides are folded the same way, so case, surrounding blanks and mnemonics do not
        // matter.
        final String b = fold(wanted);
        return exact ? a.equals(b) : a.contains(b);
    }

    /**
     * Splits {@code "Parent > Child"} by the separator, ignoring empty segments; no segment left yields the
     * whole spec.
     */
    private static String[] splitPath(final String spec) {
        // split takes a regex; ">" has no special meaning there. Blank segments are dropped: "A >>
        // B" gives [A, B].
        final String[] raw = spec.split(PATH_SEPARATOR);
        final List<String> segments = new ArrayList<>(raw.length);
        for (final String segment : raw) {
            if (!segment.trim().isEmpty()) {
                segments.add(segment.trim());
            }
        }
        // A spec made only of separators, for example ">", is kept as a single segment holding the
        // whole spec.
        return segments.isEmpty() ? new String[]{spec} : segments.toArray(new String[segments.size()]);
    }

    private static void collect(final SideNavItem node, final List<SideNavItem> out) {
        out.add(node);
        for (final SideNavItem sub : node.getChildren()) {
            // Recursion depth equals the menu's nesting depth.
            collect(sub, out);
        }
    }

    /**
     * @return the menu path above the entry ({@code "Root > Parent"}), or null for top level
     */
    private static String parentPath(final SideNavItem node) {
        final List<String> parts = new ArrayList<>();
        SideNavItem up = node.getParent();
        while (up != null) {
            // Captions are inserted at the front, so the root comes first, as in "Root > Parent".
            parts.add(0, up.getCaption());
            up = up.getParent();
        }
        return parts.isEmpty() ? null : String.join(" " + PATH_SEPARATOR + " ", parts);
    }

    private static String fold(final String caption) {
        // Lowercasing in the Turkish locale maps "I" to dotless "ı" and "İ" to "i". So "IADE"
        // folds to "ıade" and does not equal "iade", while "İADE" does.
        return caption == null ? "" : UiTreeWalker.stripMnemonic(caption).trim().toLowerCase(TR);
    }
}
