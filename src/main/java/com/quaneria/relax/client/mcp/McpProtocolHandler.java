package com.quaneria.relax.client.mcp;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * JSON-RPC 2.0 dispatcher of the client MCP endpoint: answers {@code initialize}, {@code ping},
 * {@code tools/list} and {@code tools/call} for the session-based protocol versions
 * ({@link #handle}) and the stateless 2026-07-28 requests ({@link #handleModern}).
 */
@Keep
@KeepClassMembers
public class McpProtocolHandler
{
	private static final Logger log = LoggerFactory.getLogger(McpProtocolHandler.class);

	/** Session-based protocol versions, newest first. */
	public static final List<String> SUPPORTED_VERSIONS = Collections.unmodifiableList(
			Arrays.asList("2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05"));

	/** The stateless protocol version served by {@link #handleModern}. */
	static final String MODERN_VERSION = "2026-07-28";

	static final String META_VERSION = "io.modelcontextprotocol/protocolVersion";

	private final Map<String, McpTool> tools = new LinkedHashMap<>();

	/** Adds (or replaces) a tool under its {@link McpTool#getName()}. */
	public synchronized void registerTool(McpTool tool)
	{
		tools.put(tool.getName(), tool);
	}

	/**
	 * Handles one session-based JSON-RPC message.
	 *
	 * @return the response, or null for a notification or a client response
	 */
	public JsonObject handle(JsonValue message)
	{
		return dispatch(message, false);
	}

	/**
	 * Handles one stateless 2026-07-28 request: no {@code initialize} handshake,
	 * {@code server/discover} instead, and every result marked {@code "resultType":"complete"}.
	 *
	 * @return the response, or null for a notification
	 */
	public JsonObject handleModern(JsonValue message)
	{
		return dispatch(message, true);
	}

	private JsonObject dispatch(JsonValue message, boolean modern)
	{
		if (message == null || !message.isObject())
		{
			return errorResponse(JsonValue.NULL, -32600, "Invalid Request: a JSON-RPC object is expected");
		}
		JsonObject request = message.asObject();
		JsonValue id = request.get("id");
		JsonValue method = request.get("method");
		if (method == null || !method.isString())
		{
			if (id != null && (request.get("result") != null || request.get("error") != null))
			{
				// a response from the client: nothing to answer
				return null;
			}
			return errorResponse(id == null ? JsonValue.NULL : id, -32600, "Invalid Request: no method");
		}
		if (id == null)
		{
			// notification
			return null;
		}
		JsonValue paramsValue = request.get("params");
		JsonObject params = paramsValue != null && paramsValue.isObject() ? paramsValue.asObject() : new JsonObject();
		try
		{
			JsonObject result = modern ? modern(method.asString(), params) : session(method.asString(), params);
			if (modern)
			{
				result.add("resultType", "complete");
			}
			return new JsonObject().add("jsonrpc", "2.0").add("id", id).add("result", result);
		}
		catch (RpcError e)
		{
			return errorResponse(id, e.code, e.getMessage(), e.data);
		}
	}

	private JsonObject session(String method, JsonObject params)
	{
		if ("initialize".equals(method))
		{
			JsonValue requested = params.get("protocolVersion");
			String version = requested != null && requested.isString()
					&& SUPPORTED_VERSIONS.contains(requested.asString()) ? requested.asString() : SUPPORTED_VERSIONS.get(0);
			return new JsonObject()
					.add("protocolVersion", version)
					.add("capabilities", capabilities())
					.add("serverInfo", serverInfo());
		}
		return common(method, params);
	}

	private JsonObject modern(String method, JsonObject params)
	{
		JsonValue meta = params.get("_meta");
		JsonValue version = meta != null && meta.isObject() ? meta.asObject().get(META_VERSION) : null;
		if (version != null && (!version.isString() || !(MODERN_VERSION.equals(version.asString())
				|| SUPPORTED_VERSIONS.contains(version.asString()))))
		{
			throw new RpcError(-32022, "Unsupported protocol version: " + version,
					new JsonObject().add("supported", supportedVersions()));
		}
		if ("server/discover".equals(method))
		{
			return new JsonObject()
					.add("supportedVersions", supportedVersions())
					.add("capabilities", capabilities())
					.add("serverInfo", serverInfo());
		}
		return common(method, params);
	}

	private JsonObject common(String method, JsonObject params)
	{
		if ("ping".equals(method))
		{
			return new JsonObject();
		}
		if ("tools/list".equals(method))
		{
			JsonArray list = new JsonArray();
			synchronized (this)
			{
				for (McpTool tool : tools.values())
				{
					list.add(new JsonObject()
							.add("name", tool.getName())
							.add("description", tool.getDescription())
							.add("inputSchema", tool.getInputSchema()));
				}
			}
			return new JsonObject().add("tools", list);
		}
		if ("tools/call".equals(method))
		{
			return callTool(params);
		}
		throw new RpcError(-32601, "Method not found: " + method, null);
	}

	private JsonObject callTool(JsonObject params)
	{
		JsonValue name = params.get("name");
		McpTool tool;
		synchronized (this)
		{
			tool = name != null && name.isString() ? tools.get(name.asString()) : null;
		}
		if (tool == null)
		{
			throw new RpcError(-32602, "Unknown tool: " + name, null);
		}
		JsonValue arguments = params.get("arguments");
		try
		{
			return tool.call(arguments != null && arguments.isObject() ? arguments.asObject() : new JsonObject()).toJson();
		}
		catch (Exception e)
		{
			log.warn("MCP tool {} failed", tool.getName(), e);
			return McpToolResult.error(e.getMessage() != null ? e.getMessage() : e.toString()).toJson();
		}
	}

	private static JsonArray supportedVersions()
	{
		JsonArray versions = new JsonArray().add(MODERN_VERSION);
		for (String version : SUPPORTED_VERSIONS)
		{
			versions.add(version);
		}
		return versions;
	}

	private static JsonObject capabilities()
	{
		return new JsonObject().add("tools", new JsonObject());
	}

	private static JsonObject serverInfo()
	{
		String version = McpProtocolHandler.class.getPackage().getImplementationVersion();
		return new JsonObject()
				.add("name", "orkestra-client")
				.add("version", version != null ? version : "dev");
	}

	/** A JSON-RPC error response. */
	public static JsonObject errorResponse(JsonValue id, int code, String message)
	{
		return errorResponse(id, code, message, null);
	}

	/** A JSON-RPC error response carrying {@code data} when it is not null. */
	public static JsonObject errorResponse(JsonValue id, int code, String message, JsonObject data)
	{
		JsonObject error = new JsonObject().add("code", code).add("message", message);
		if (data != null)
		{
			error.add("data", data);
		}
		return new JsonObject().add("jsonrpc", "2.0").add("id", id).add("error", error);
	}

	/** A JSON-RPC error raised while dispatching. */
	private static final class RpcError extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		final int code;
		final JsonObject data;

		RpcError(int code, String message, JsonObject data)
		{
			super(message);
			this.code = code;
			this.data = data;
		}
	}
}
