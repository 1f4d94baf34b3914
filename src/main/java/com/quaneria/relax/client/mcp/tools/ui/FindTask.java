/*
 * Runs a ui_find search on the display thread and returns the JSON result. It walks the target
 * window's element tree in compact form and folds the query the same way captions are folded. It
 * then collects every scoring element through UiFindTool.collect and keeps only the best tier,
 * capped at the limit. Each surviving match becomes one JSON entry.
 */
package com.quaneria.relax.client.mcp.tools.ui;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.quaneria.relax.client.mcp.tools.SwtTask;
import com.quaneria.swt.inspect.UiElementInfo;
import com.quaneria.swt.inspect.UiTreeWalker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.widgets.Display;

/** Display-thread task behind {@code ui_find}. */
class FindTask implements SwtTask<JsonObject> {

    /**
     * Must fold exactly as UiFindTool does, or a query containing "İ" would never equal a caption
     * folded there.
     */
    private static final Locale TR = new Locale("tr", "TR");

    private final String window;
    private final String query;
    private final String role;
    private final int limit;

    FindTask(String window, String query, String role, int limit) {
        this.window = window;
        this.query = query;
        this.role = role;
        this.limit = limit;
    }

    @Override
    public JsonObject run(Display display) {
        UiTreeWalker.WalkOptions options = new UiTreeWalker.WalkOptions();
        options.compact = true;
        UiElementInfo root = UiTreeWalker.walk(UiTreeTool.resolveTarget(display, window), options);
        // The query is folded as UiFindTool folds the captions.
        String folded = UiTreeWalker.stripMnemonic(query.trim()).toLowerCase(TR);
        List<FindMatch> all = new ArrayList<FindMatch>();
        // The walk starts with an empty caption path and no parent handle, so the root can only
        // carry its own handle.
        UiFindTool.collect(root, new ArrayList<String>(), null, folded, role, all);
        // Keeps only the strongest tier that matched; fuzzy results arrive sorted by distance
        // before the limit cuts them.
        List<FindMatch> best = UiFindTool.selectTier(all, limit);
        JsonArray matches = new JsonArray();
        for (FindMatch m : best) {
            UiElementInfo e = m.element;
            JsonObject o = new JsonObject();
            o.add("handle", m.handle);
            o.add("role", e.role);
            // A missing caption is written as an empty string rather than left out.
            o.add("caption", e.caption != null ? e.caption : "");
            if (m.path != null) {
                o.add("path", m.path);
            }
            // Only fuzzy matches are marked; exact and substring matches carry no "match" key.
            if (m.tier == UiFindTool.TIER_FUZZY) {
                o.add("match", "fuzzy");
            }
            if (e.preferredAction != null) {
                o.add("action", e.preferredAction);
                // An element without a handle of its own is operated through its container: the
                // side menu takes the row index as value.
                String index = e.extra != null ? e.extra.get("index") : null;
                // The index is sent only when the element has no handle of its own, since the
                // reported handle is then its container's.
                if (e.handle == null && index != null) {
                    o.add("value", index);
                }
            }
            matches.add(o);
        }
        // "count" is the number of matches returned after the limit, not the number found.
        return new JsonObject().add("query", query).add("count", best.size()).add("matches", matches);
    }
}
