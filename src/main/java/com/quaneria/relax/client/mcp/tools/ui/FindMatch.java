package com.quaneria.relax.client.mcp.tools.ui;

import com.quaneria.swt.inspect.UiElementInfo;

/**
 * One match recorded during the depth-first traversal in {@code UiFindTool}:
 * the element, its nearest handle, its ancestor caption path, the match tier
 * and the fuzzy edit distance.
 */
final class FindMatch {
    UiElementInfo element;
    String handle;
    String path;
    /**
     * The tier is TIER_EXACT, TIER_SUBSTRING or TIER_FUZZY. The distance stays 0 outside the fuzzy
     * tier.
     */
    int tier;
    int distance;
}
