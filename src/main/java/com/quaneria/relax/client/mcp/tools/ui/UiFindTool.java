package com.quaneria.relax.client.mcp.tools.ui;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.quaneria.relax.client.mcp.McpToolResult;
import com.quaneria.relax.client.mcp.McpTool;
import com.quaneria.relax.client.mcp.tools.SwtUi;
import com.quaneria.swt.inspect.UiElementInfo;
import com.quaneria.swt.inspect.UiTreeWalker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * MCP tool {@code ui_find}: locates UI elements by text without returning the
 * whole tree. Each match records its nearest handle and a {@code path} of up
 * to three ancestor captions.
 *
 * <p>Matching is a tiered cascade: exact (case-insensitive) beats substring
 * beats fuzzy (bounded Levenshtein with a threshold of one third of the query
 * length). Only the best tier found is returned.
 */
@Keep
@KeepClassMembers
public class UiFindTool implements McpTool {

    /** Default cap on returned matches, overridable via the {@code limit} arg. */
    private static final int DEFAULT_LIMIT = 20;

    /**
     * Locale for case-folding. Captions are Turkish UI text: without it a
     * dotted capital I ("İ", U+0130) does not lowercase to a bare "i",
     * silently missing exact/substring matches against Turkish input.
     */
    private static final Locale TR = new Locale("tr", "TR");

    /**
     * Cap on how many leading characters of a haystack string a fuzzy
     * comparison considers, keeping per-comparison cost bounded regardless of
     * how long the element text is.
     */
    private static final int FUZZY_MAX_CHARS = 64;

    // Best tier a match fell into; lower wins, and only the best tier found
    // is ever returned.
    private static final int TIER_EXACT = 0;
    private static final int TIER_SUBSTRING = 1;
    static final int TIER_FUZZY = 2;

    @Override
    public String getName() {
        return "ui_find";
    }

    @Override
    public String getDescription() {
        return "Find UI elements in an Orkestra client window by text, WITHOUT reading the whole tree - much faster than ui_tree when you know what you are looking for (a button caption, a menu entry, a toolbar command, a field label). Matches caption/tooltip/value: EXACT text first; if none, substring; if still none, the closest fuzzy candidates (marked \"match\":\"fuzzy\") - check a fuzzy caption before acting on it. Every match has a 'handle', and actionable matches also carry ready-to-use 'action' (+'value' when needed): call ui_action with EXACTLY those fields to operate the element in one shot - e.g. a toolbar command match {handle:'e7',action:'run',value:'4'} is executed as ui_action {handle:'e7',action:'run',value:'4'}. Args: 'query' (required), 'window' (handle or title substring; default active window), 'role' (optional filter: button/menuitem/command/field/row/...), 'limit' (default 20). Prefer ui_find + ui_action over ui_tree whenever possible.";
    }

    @Override
    public JsonObject getInputSchema() {
        JsonObject queryProp = new JsonObject();
        queryProp.add("type", "string");
        queryProp.add("description", "Text matched against caption, tooltip and value: exact first, then substring, then fuzzy. Case-insensitive, Turkish-aware.");
        JsonObject windowProp = new JsonObject();
        windowProp.add("type", "string");
        windowProp.add("description", "Element handle or window-title substring; omitted = active window.");
        JsonObject roleProp = new JsonObject();
        roleProp.add("type", "string");
        roleProp.add("description", "Only elements of this role (button, menuitem, field, row, combo, ...).");
        JsonObject limitProp = new JsonObject();
        limitProp.add("type", "integer");
        limitProp.add("description", "Maximum matches to return (default " + DEFAULT_LIMIT + ").");
        JsonObject properties = new JsonObject();
        properties.add("query", queryProp);
        properties.add("window", windowProp);
        properties.add("role", roleProp);
        properties.add("limit", limitProp);
        JsonObject schema = new JsonObject();
        schema.add("type", "object");
        schema.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("query");
        schema.add("required", required);
        schema.add("additionalProperties", false);
        return schema;
    }

    @Override
    public McpToolResult call(JsonObject args) throws Exception {
        // Only a blank query is rejected. A missing window or role arrives as null, and a missing
        // limit falls back to DEFAULT_LIMIT.
        String query = UiTreeTool.stringArg(args, "query");
        String window = UiTreeTool.stringArg(args, "window");
        String role = UiTreeTool.stringArg(args, "role");
        int limit = UiTreeTool.intArg(args, "limit", DEFAULT_LIMIT);
        if (query == null || query.trim().isEmpty()) {
            return McpToolResult.error("Parameter 'query' is required.");
        }
        // The search runs inside FindTask through SwtUi.sync, and the task's result is returned as
        // its JSON text.
        return McpToolResult.text(SwtUi.sync(new FindTask(window, query, role, limit)).toString());
    }

    /**
     * Keeps only the lowest-numbered tier that produced any match - a weaker
     * tier is only ever shown when no stronger one matched at all. A fuzzy-only
     * result set is sorted so the closest candidates come first before
     * {@code limit} is applied.
     */
    static List<FindMatch> selectTier(List<FindMatch> matches, int limit) {
        // With no matches, bestTier stays at MAX_VALUE, the filter keeps nothing, and an empty
        // list is returned.
        int bestTier = Integer.MAX_VALUE;
        for (FindMatch match : matches) {
            bestTier = Math.min(bestTier, match.tier);
        }
        List<FindMatch> best = new ArrayList<FindMatch>();
        for (FindMatch match : matches) {
            if (match.tier == bestTier) {
                best.add(match);
            }
        }
        // Exact and substring matches keep their depth-first traversal order. Only fuzzy matches
        // are ranked, so the closest survive the limit cut.
        if (bestTier == TIER_FUZZY) {
            Collections.sort(best, new TierOrder());
        }
        return best.size() > limit ? best.subList(0, limit) : best;
    }

    /** Depth-first walk over items, context menu and children, tracking the ancestor caption path. */
    static void collect(UiElementInfo element, List<String> captions, String parentHandle, String query, String role, List<FindMatch> results) {
        // An element without its own handle reports the nearest ancestor's handle, so every match
        // can still be addressed.
        String handle = element.handle != null ? element.handle : parentHandle;
        // The role filter only decides whether this element is scored. Its descendants are still
        // visited either way.
        if (role == null || role.equalsIgnoreCase(element.role)) {
            int[] scored = score(element, query);
            if (scored != null) {
                FindMatch match = new FindMatch();
                match.element = element;
                match.handle = handle;
                match.path = join(captions);
                match.tier = scored[0];
                match.distance = scored[1];
                results.add(match);
            }
        }
        // The caption is pushed after this element is scored, so an element's own caption never
        // appears in its own path.
        boolean pushed = false;
        if (element.caption != null && !element.caption.isEmpty()) {
            captions.add(element.caption);
            pushed = true;
        }
        try {
            visitAll(element.items, captions, handle, query, role, results);
            visitAll(element.contextMenu, captions, handle, query, role, results);
            visitAll(element.children, captions, handle, query, role, results);
        } finally {
            // Popping in finally keeps the shared caption stack balanced even if a nested visit
            // throws.
            if (pushed) {
                captions.remove(captions.size() - 1);
            }
        }
    }

    private static void visitAll(List<UiElementInfo> elements, List<String> captions, String parentHandle, String query, String role, List<FindMatch> results) {
        if (elements == null) {
            return;
        }
        for (UiElementInfo element : elements) {
            collect(element, captions, parentHandle, query, role, results);
        }
    }

    /**
     * Scores an element against {@code query} by matching its folded
     * caption/tooltip/value against each tier in order. Returns the best
     * [tier, distance] pair found (distance is only meaningful for
     * {@link #TIER_FUZZY}), or {@code null} if nothing matched at all.
     */
    private static int[] score(UiElementInfo info, String query) {
        int best = Integer.MAX_VALUE;
        int bestDistance = 0;
        for (String raw : new String[] { info.caption, info.tooltip, info.value }) {
            if (raw == null || raw.isEmpty()) {
                continue;
            }
            String folded = fold(raw);
            // An exact hit on any field ends the search at once, since no tier can beat it.
            if (folded.equals(query)) {
                return new int[] { TIER_EXACT, 0 };
            }
            // Once a substring hit is recorded, the remaining fields are only checked for an exact
            // match. Fuzzy scoring is skipped for them.
            if (best > TIER_SUBSTRING && folded.contains(query)) {
                best = TIER_SUBSTRING;
                bestDistance = 0;
                continue;
            }
            if (best > TIER_SUBSTRING) {
                int distance = fuzzyDistance(folded, query);
                // A fuzzy score replaces an earlier fuzzy one only when its distance is strictly
                // smaller.
                if (distance >= 0 && (best > TIER_FUZZY || distance < bestDistance)) {
                    best = TIER_FUZZY;
                    bestDistance = distance;
                }
            }
        }
        return best == Integer.MAX_VALUE ? null : new int[] { best, bestDistance };
    }

    /**
     * Finds the smallest bounded edit distance between {@code query} and the
     * whole {@code folded} text or any of its whitespace-separated words, so a
     * short query embedded in a multi-word caption can still match. The
     * threshold scales with {@code query.length()}.
     */
    private static int fuzzyDistance(String folded, String query) {
        // The allowed edits are a third of the query length, but at least one. A 7-character query
        // allows 2 edits, and a 2-character query allows 1.
        int max = Math.max(1, query.length() / 3);
        int distance = boundedLevenshtein(folded, query, max);
        // Each word is also compared on its own, so a one-word query can fuzzy-match a single word
        // inside a longer caption.
        if (folded.indexOf(' ') >= 0) {
            for (String word : folded.split("\\s+")) {
                int candidate = boundedLevenshtein(word, query, max);
                if (candidate >= 0 && (distance < 0 || candidate < distance)) {
                    distance = candidate;
                }
            }
        }
        return distance;
    }

    /**
     * Bounded Levenshtein (edit) distance using two reused DP rows. The text
     * is cut to {@link #FUZZY_MAX_CHARS} characters first.
     *
     * <p>Returns the distance only if it is {@code <= max}; otherwise returns
     * {@code -1}. Bails out as soon as a whole row's minimum exceeds
     * {@code max}, since later rows cannot go below it.
     */
    private static int boundedLevenshtein(String text, String pattern, int max) {
        if (text.length() > FUZZY_MAX_CHARS) {
            text = text.substring(0, FUZZY_MAX_CHARS);
        }
        // Edit distance is never smaller than the length difference, so "abcdefgh" against "abc"
        // with max 2 is rejected without building the table.
        if (Math.abs(text.length() - pattern.length()) > max) {
            return -1;
        }
        int[] prev = new int[pattern.length() + 1];
        int[] curr = new int[pattern.length() + 1];
        for (int col = 0; col <= pattern.length(); col++) {
            prev[col] = col;
        }
        for (int row = 1; row <= text.length(); row++) {
            curr[0] = row;
            // The first column counts as well, so the row's minimum covers deleting every text
            // character read so far.
            int rowMin = curr[0];
            for (int col = 1; col <= pattern.length(); col++) {
                int cost = text.charAt(row - 1) == pattern.charAt(col - 1) ? 0 : 1;
                curr[col] = Math.min(Math.min(curr[col - 1] + 1, prev[col] + 1), prev[col - 1] + cost);
                rowMin = Math.min(rowMin, curr[col]);
            }
            if (rowMin > max) {
                return -1;
            }
            int[] swap = prev;
            prev = curr;
            curr = swap;
        }
        // After the final swap, prev holds the last computed row.
        return prev[pattern.length()] <= max ? prev[pattern.length()] : -1;
    }

    private static String fold(String s) {
        // Mnemonic markers are stripped before lowercasing, so a caption's accelerator marker does
        // not break text matching.
        return UiTreeWalker.stripMnemonic(s).toLowerCase(TR);
    }

    /** Joins the last three ancestor captions with " > ", or returns null when there are none. */
    private static String join(List<String> captions) {
        if (captions.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // For captions [A, B, C, D], only the last three are kept, giving "B > C > D".
        int from = Math.max(0, captions.size() - 3);
        for (int i = from; i < captions.size(); i++) {
            if (sb.length() > 0) {
                sb.append(" > ");
            }
            sb.append(captions.get(i));
        }
        return sb.toString();
    }
}
