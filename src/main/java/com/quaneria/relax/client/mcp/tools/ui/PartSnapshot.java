package com.quaneria.relax.client.mcp.tools.ui;

import java.util.HashSet;
import java.util.Set;

/** The part state compared across an action; {@code describeChange} diffs two of these. */
final class PartSnapshot {
    /**
     * Keys from WorkbenchPartProbe.key; editors and views share one set.
     */
    final Set<String> keys = new HashSet<String>();
    String activeTitle;
}
