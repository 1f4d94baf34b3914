package com.quaneria.relax.client.mcp;

import com.eclipsesource.json.JsonObject;

/**
 * One MCP tool exposed by the client endpoint.
 */
public interface McpTool {
	/** Tool name as exposed in tools/list. */
	String getName();

	/** Short human-readable description. */
	String getDescription();

	/** JSON Schema object for the "arguments" of tools/call. */
	JsonObject getInputSchema();

	/**
	 * Executes the tool.
	 *
	 * @param arguments the tools/call "arguments" object
	 */
	McpToolResult call(JsonObject arguments) throws Exception;
}
