/*
 * Declares a public class with no members, constructible only through the implicit no-argument
 * constructor.
 */
package com.quaneria.relax.client.mcp.ui;

public class McpClientUiHolder {
}
