/*
 * Declares a public class with no fields or methods, so its instances hold no state.
 */
package com.quaneria.relax.client.mcp.ui;

public class McpClientPreferenceEditor {
}
