/*
 * Defines a public class with no members, so it offers nothing beyond what Object provides.
 */
package com.quaneria.relax.client.mcp.ui;

public class McpClientUiSupport {
}
