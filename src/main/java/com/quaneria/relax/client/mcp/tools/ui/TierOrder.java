package com.quaneria.relax.client.mcp.tools.ui;

import java.util.Comparator;

/**
 * Sorts fuzzy-tier matches by edit distance (lower = more likely the intended
 * target). {@code Collections.sort} is stable, so ties keep their original
 * traversal order.
 */
class TierOrder implements Comparator<FindMatch> {
    @Override
    public int compare(FindMatch a, FindMatch b) {
        // Distances are small non-negative edit distances, so this subtraction cannot overflow.
        return a.distance - b.distance;
    }
}
