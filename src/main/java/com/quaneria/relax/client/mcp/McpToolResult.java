/*
 * Collects content items into one JSON array plus a single error flag, and toJson() renders them
 * as a tools/call result. Instances come only from the static factories; addText and addImage
 * return this so items can be chained.
 */
package com.quaneria.relax.client.mcp;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * The content of a tools/call response: an array of typed content items (text or
 * image) plus an isError flag.
 */
@Keep
@KeepClassMembers
public final class McpToolResult {

	private final JsonArray content = new JsonArray();
	/**
	 * Set only by error(); chaining further items onto an error result keeps it an error.
	 */
	private boolean error;

	private McpToolResult() {
	}

	/** A successful result carrying a single text item. */
	public static McpToolResult text(String text) {
		return new McpToolResult().addText(text);
	}

	/** An error result (isError true) carrying a single text item. */
	public static McpToolResult error(String message) {
		McpToolResult result = new McpToolResult().addText(message);
		result.error = true;
		return result;
	}

	/** An empty successful result (e.g. for actions with nothing to report). */
	public static McpToolResult empty() {
		return new McpToolResult();
	}

	public McpToolResult addText(String text) {
		// A null text is stored as an empty string, so every text item carries a string value.
		content.add(new JsonObject()
				.add("type", "text")
				.add("text", text == null ? "" : text));
		return this;
	}

	/**
	 * Adds an image content item: base64-encoded data plus its mime type,
	 * e.g. "image/png".
	 */
	public McpToolResult addImage(String base64Data, String mimeType) {
		content.add(new JsonObject()
				.add("type", "image")
				.add("data", base64Data)
				.add("mimeType", mimeType));
		return this;
	}

	public boolean isError() {
		return error;
	}

	/** Builds the tools/call result object: {"content": [...], "isError": bool}. */
	public JsonObject toJson() {
		return new JsonObject()
				.add("content", content)
				.add("isError", error);
	}
}
