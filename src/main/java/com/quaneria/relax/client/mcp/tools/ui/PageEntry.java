package com.quaneria.relax.client.mcp.tools.ui;

/**
 * One registered preference page, copied into plain Strings.
 */
final class PageEntry {
    /**
     * Filled on the SWT thread and read after sync returns.
     */
    String id;
    String path;
    String label;
    /**
     * Parent page's label, not its id. It is null for root pages.
     */
    String parent;
}
