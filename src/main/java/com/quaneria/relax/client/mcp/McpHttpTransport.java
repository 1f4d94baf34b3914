/*
 * Serves one /mcp context on the loopback address through a pool of four daemon threads. Every
 * exchange runs handleSafe, then route, which checks the bearer token and dispatches POST, DELETE
 * or OPTIONS. POST checks the Origin and the version header before reading the body. A request
 * naming the modern version goes through modernPost and handler.handleModern without sessions, and
 * all others go through the session set and process(), which calls handler.handle per message. The
 * session set is shared by all pool threads, hence the concurrent set, and stop() empties it.
 */
package com.quaneria.relax.client.mcp;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Loopback HTTP transport for the MCP endpoint: a client POSTs a JSON-RPC message to
 * {@code /mcp} and gets the JSON-RPC response back as the POST response; messages that
 * yield no response are answered with 202.
 *
 * <p>For the older protocol versions an {@code initialize} POST gets an
 * {@code Mcp-Session-Id} response header, and a presented session id that is not in the
 * live set is refused with 404 so the client re-initializes.
 *
 * <p>Requests declaring {@code MCP-Protocol-Version: 2026-07-28} are handled without
 * sessions. They must be a single JSON-RPC object, and the body's
 * {@code _meta["io.modelcontextprotocol/protocolVersion"]} as well as optional
 * {@code Mcp-Method} / {@code Mcp-Name} headers must agree with the request, otherwise
 * {@code -32020} is answered. An unsupported version header is refused with
 * {@code -32022} (HTTP&nbsp;400).
 *
 * <p>Binds to the loopback address only. When a token is configured every request must
 * present it as a Bearer credential; POSTs carrying a non-local {@code Origin} header are
 * refused, while requests without an Origin are accepted.
 */
@Keep
@KeepClassMembers
public class McpHttpTransport
{
	private static final Logger log = LoggerFactory.getLogger(McpHttpTransport.class);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Header carrying the session id of the older, session-based protocol versions. */
	private static final String SESSION_HEADER = "Mcp-Session-Id";

	/** Request header carrying the MCP protocol version. */
	private static final String PROTOCOL_VERSION_HEADER = "MCP-Protocol-Version";

	/**
	 * Used as given for the bind; getPort() returns this value, not one read back from the socket.
	 */
	private final int port;

	private final McpProtocolHandler handler;

	/**
	 * Expected {@code Authorization} header value ("Bearer " + token), or null when no
	 * credential is demanded.
	 */
	private final byte[] accessToken;

	/**
	 * Live session ids handed out on {@code initialize}; POSTs presenting a session id
	 * that is not in the set are refused with 404, POSTs without the header are accepted.
	 */
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	/**
	 * Non-null while bound; the synchronized start() and stop() test it so that repeated calls are
	 * no-ops.
	 */
	private HttpServer server;

	/**
	 * Owned by this transport and shut down in stop(); the server runs every exchange on it.
	 */
	private ExecutorService executor;

	/** Loopback endpoint without external credential. */
	public McpHttpTransport(int port, McpProtocolHandler handler)
	{
		this(port, handler, null);
	}

	/**
	 * @param externalToken the token an external client must present as a Bearer
	 *                      credential, or null/empty for no authentication
	 */
	public McpHttpTransport(int port, McpProtocolHandler handler, String externalToken)
	{
		this.port = port;
		this.handler = handler;
		// The stored bytes are the whole expected header, e.g. token abc gives "Bearer abc", so
		// authorized() compares a single array; an empty token counts as null and turns the check
		// off.
		this.accessToken = externalToken == null || externalToken.isEmpty() ? null
				: ("Bearer " + externalToken).getBytes(UTF8);
	}

	/**
	 * Binds the endpoint.
	 *
	 * @throws IOException when the port cannot be bound;
	 *                     callers should log and continue, not abort startup
	 */
	public synchronized void start() throws IOException
	{
		if (server != null)
		{
			return;
		}
		// Four threads bound how many exchanges run at once; daemon threads keep the pool from
		// holding the JVM open at exit.
		executor = Executors.newFixedThreadPool(4, (runnable) ->
		{
			Thread daemon = new Thread(runnable, "orkestra-mcp-client");
			daemon.setDaemon(true);
			return daemon;
		});
		// Backlog 0 lets the system pick its default queue length; binding to the loopback address
		// keeps the port off other interfaces.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/mcp", (exchange) -> handleSafe(exchange));
		server.start();
		log.info("Orkestra client MCP endpoint listening on http://127.0.0.1:{}/mcp", port);
	}

	/** Stops the endpoint (no-op when not running). */
	public synchronized void stop()
	{
		if (server != null)
		{
			// Delay 0 closes the listener without waiting for open exchanges to finish.
			server.stop(0);
			server = null;
		}
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
		// Dropping the ids means a client still holding one gets 404 after a restart and must
		// initialize again.
		sessions.clear();
	}

	public int getPort()
	{
		return port;
	}

	/** Routes one exchange, answering any failure with a JSON-RPC internal error. */
	private void handleSafe(HttpExchange exchange)
	{
		try
		{
			// Any exception from routing, including one from the handler, is answered as HTTP 500
			// with a JSON-RPC -32603 error and a null id.
			route(exchange);
		}
		catch (Exception e)
		{
			log.error("MCP HTTP exchange failed", e);
			try
			{
				respondJson(exchange, 500, McpProtocolHandler.errorResponse(
						JsonValue.NULL, -32603, "Internal error: " + e));
			}
			catch (IOException ioe)
			{
				// response already started or connection gone — nothing more to do
			}
		}
		finally
		{
			// Closing in finally releases the exchange on every path, including the 202, 204 and
			// 405 answers that send no body.
			exchange.close();
		}
	}

	private void route(HttpExchange exchange) throws IOException
	{
		// The token check comes before method dispatch, so OPTIONS and DELETE also need the
		// credential.
		if (!authorized(exchange))
		{
			// WWW-Authenticate announces the Bearer scheme on the 401
			exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
			respondJson(exchange, 401, McpProtocolHandler.errorResponse(
					JsonValue.NULL, -32600, "Unauthorized: missing or wrong bearer token"));
			return;
		}
		String method = exchange.getRequestMethod();
		if ("POST".equalsIgnoreCase(method))
		{
			post(exchange);
		}
		else if ("DELETE".equalsIgnoreCase(method))
		{
			// client closes its session
			delete(exchange);
		}
		else if ("OPTIONS".equalsIgnoreCase(method))
		{
			exchange.getResponseHeaders().add("Allow", "POST, DELETE, OPTIONS");
			// Length -1 tells the server there is no response body.
			exchange.sendResponseHeaders(204, -1);
		}
		else
		{
			exchange.getResponseHeaders().add("Allow", "POST, DELETE, OPTIONS");
			// Any other method, e.g. GET, gets 405 with the same Allow list.
			exchange.sendResponseHeaders(405, -1);
		}
	}

	private void post(HttpExchange exchange) throws IOException
	{
		// The Origin check applies to POST only; DELETE is not subject to it.
		if (!originAllowed(exchange))
		{
			respondJson(exchange, 403, McpProtocolHandler.errorResponse(
					JsonValue.NULL, -32600, "Forbidden: non-local Origin"));
			return;
		}
		// A version header this server does not speak is refused before the body is
		// parsed: -32022 with HTTP 400 and the list of supported versions.
		String version = exchange.getRequestHeaders().getFirst(PROTOCOL_VERSION_HEADER);
		// Only the exact modern string takes the sessionless path; a missing header, or one listed
		// in SUPPORTED_VERSIONS, takes the session path.
		boolean modern = McpProtocolHandler.MODERN_VERSION.equals(version);
		// Example: a header naming a version in neither set is answered here with HTTP 400 and
		// data {"supported": [...]}, before any body bytes are read.
		if (version != null && !modern && !McpProtocolHandler.SUPPORTED_VERSIONS.contains(version))
		{
			JsonArray supported = new JsonArray();
			for (String v : McpProtocolHandler.SUPPORTED_VERSIONS)
			{
				supported.add(v);
			}
			respondJson(exchange, 400, McpProtocolHandler.errorResponse(
					JsonValue.NULL, -32022, "Unsupported protocol version: " + version,
					new JsonObject().add("supported", supported)));
			return;
		}
		byte[] body = readAll(exchange.getRequestBody());
		JsonValue message;
		try
		{
			// The whole body is decoded as UTF-8 and parsed at once; any parser exception becomes
			// -32700.
			message = JsonValue.readFrom(new String(body, UTF8));
		}
		catch (Exception e)
		{
			// malformed JSON cannot be tied to a request id, so the id is null
			respondJson(exchange, 400, McpProtocolHandler.errorResponse(
					JsonValue.NULL, -32700, "Parse error: " + e.getMessage()));
			return;
		}
		if (modern)
		{
			modernPost(exchange, message, version);
			return;
		}
		// For a batch, any initialize element counts, so the whole batch gets a new session id.
		boolean initialize = isInitialize(message);
		// A session id that is not live is refused with 404 so the client re-initializes;
		// a POST without the header is accepted.
		String sessionId = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
		// An initialize skips this check, so a client with a stale id can still re-initialize; a
		// POST without the header is never refused here.
		if (sessionId != null && !initialize && !sessions.contains(sessionId))
		{
			respondJson(exchange, 404, McpProtocolHandler.errorResponse(
					JsonValue.NULL, -32600, "Unknown MCP session; re-initialize"));
			return;
		}
		if (initialize)
		{
			// A new random id per initialize, made live before processing, so it stays in the set
			// even if the handler answers initialize with an error.
			String newSession = UUID.randomUUID().toString();
			sessions.add(newSession);
			exchange.getResponseHeaders().add(SESSION_HEADER, newSession);
		}
		JsonValue response = process(message);
		// process() returns null when nothing in the body needs an answer.
		if (response == null)
		{
			// only notifications / pure responses in the body -> no response body
			exchange.sendResponseHeaders(202, -1);
		}
		else
		{
			respondJson(exchange, 200, response);
		}
	}

	/**
	 * The 2026-07-28 request path. Only a single JSON-RPC object is accepted. The
	 * {@code _meta} protocol version and the {@code Mcp-Method}/{@code Mcp-Name} headers,
	 * when present, must agree with the request ({@code -32020}). Requests without a
	 * response answer 202, others get the handler's response.
	 */
	private void modernPost(HttpExchange exchange, JsonValue body, String headerVersion) throws IOException
	{
		// Arrays (batches) and scalars are refused on this path with -32600.
		if (body == null || !body.isObject())
		{
			respondJson(exchange, 400, McpProtocolHandler.errorResponse(
					JsonValue.NULL, -32600, "2026-07-28 requests must be a single JSON-RPC object"));
			return;
		}
		JsonObject message = body.asObject();
		JsonValue id = message.get("id");
		String method = stringMember(message, "method");
		JsonValue params = message.get("params");
		String mismatch = findHeaderMismatch(exchange, headerVersion, method,
				params != null && params.isObject() ? params.asObject() : null);
		if (mismatch != null)
		{
			respondJson(exchange, 400, McpProtocolHandler.errorResponse(
					id == null ? JsonValue.NULL : id, -32020, mismatch));
			return;
		}
		// The header checks have all passed by this point; the original JsonValue is handed on
		// whole.
		JsonObject response = handler.handleModern(body);
		if (response == null)
		{
			exchange.sendResponseHeaders(202, -1);
		}
		else
		{
			// The status comes from the response's error code, so an unknown method answers 404
			// while other errors stay at 200.
			respondJson(exchange, statusForModern(response), response);
		}
	}

	/**
	 * Returns the mismatch diagnostic when the protocol version in {@code _meta} or the
	 * {@code Mcp-Method}/{@code Mcp-Name} headers contradict the body, or {@code null}
	 * when everything agrees or a value is absent.
	 */
	private static String findHeaderMismatch(HttpExchange exchange, String headerVersion, String method,
		JsonObject params)
	{
		if (params != null)
		{
			JsonValue meta = params.get("_meta");
			if (meta != null && meta.isObject())
			{
				String bodyVersion = stringMember(meta.asObject(), McpProtocolHandler.META_VERSION);
				// A _meta version is compared only when it is a string; a body without one never
				// mismatches.
				if (bodyVersion != null && !bodyVersion.equals(headerVersion))
				{
					return "MCP-Protocol-Version header '" + headerVersion
							+ "' does not match body _meta protocol version '" + bodyVersion + "'";
				}
			}
		}
		String mcpMethod = exchange.getRequestHeaders().getFirst("Mcp-Method");
		// Mcp-Method is compared only when both the header and the body method are present.
		if (mcpMethod != null && method != null && !mcpMethod.equals(method))
		{
			return "Mcp-Method header '" + mcpMethod + "' does not match body method '" + method + "'";
		}
		String mcpName = exchange.getRequestHeaders().getFirst("Mcp-Name");
		if (mcpName != null && method != null && params != null)
		{
			// Which identifier the name header mirrors depends on the method.
			String bodyName = null;
			// Methods outside these three leave bodyName null, so Mcp-Name is not checked for
			// them.
			if ("tools/call".equals(method) || "prompts/get".equals(method))
			{
				bodyName = stringMember(params, "name");
			}
			else if ("resources/read".equals(method))
			{
				bodyName = stringMember(params, "uri");
			}
			// The header may carry the value base64-wrapped; it is unwrapped before comparing with
			// the raw body string.
			if (bodyName != null && !decodeSentinel(mcpName).equals(bodyName))
			{
				return "Mcp-Name header does not match the body value '" + bodyName + "'";
			}
		}
		return null;
	}

	/**
	 * HTTP status for a 2026-07-28 response object: 404 for "method not found"
	 * ({@code -32601}), 400 for header mismatch ({@code -32020}) and unsupported
	 * protocol version ({@code -32022}), 200 otherwise.
	 */
	private static int statusForModern(JsonObject response)
	{
		JsonValue error = response.get("error");
		if (error == null || !error.isObject())
		{
			return 200;
		}
		JsonValue code = error.asObject().get("code");
		// A missing or non-numeric code becomes 0 and falls through to 200.
		int errorCode = code != null && code.isNumber() ? code.asInt() : 0;
		if (errorCode == -32601)
		{
			return 404;
		}
		if (errorCode == -32020
				|| errorCode == -32022)
		{
			return 400;
		}
		return 200;
	}

	/** {@code =?base64?...?=} unwrapping for the {@code Mcp-Name} header. */
	private static String decodeSentinel(String headerValue)
	{
		// Values without both markers pass through unchanged; a length of at least 12 leaves at
		// least one payload character between the 9-character prefix and the 2-character suffix.
		if (headerValue == null || !headerValue.startsWith("=?base64?")
				|| !headerValue.endsWith("?=")
				|| headerValue.length() < 12)
		{
			return headerValue;
		}
		try
		{
			// Example: a 15-character value yields substring(9, 13), the four characters between
			// the markers.
			return new String(Base64.getDecoder().decode(headerValue.substring(
					9,
					headerValue.length() - 2)), UTF8);
		}
		catch (Exception e)
		{
			// An undecodable payload falls back to comparing the raw header value.
			return headerValue;
		}
	}

	private static String stringMember(JsonObject object, String name)
	{
		JsonValue value = object.get(name);
		// Non-string members, e.g. a numeric method, read as null and so skip the checks that need
		// them.
		return value != null && value.isString() ? value.asString() : null;
	}

	/** DELETE = client-initiated session close; drop the id if known. */
	private void delete(HttpExchange exchange) throws IOException
	{
		String sessionId = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
		if (sessionId != null)
		{
			sessions.remove(sessionId);
		}
		// DELETE answers 200 whether or not an id was present or known.
		exchange.sendResponseHeaders(200, -1);
	}

	/** Handles a single envelope or a JSON-RPC batch array; null = no response body. */
	private JsonValue process(JsonValue message)
	{
		// Example: a batch [request, notification] yields a one-element array; [notification] or
		// [] yields an empty batch, so null, answered with 202.
		if (message != null && message.isArray())
		{
			// JSON-RPC batch: dispatch each element, drop the notifications/responses
			// (handle -> null), answer the rest in one array. An all-notification batch
			// yields no body at all.
			JsonArray batch = new JsonArray();
			for (JsonValue element : message.asArray())
			{
				JsonObject reply = handler.handle(element);
				if (reply != null)
				{
					batch.add(reply);
				}
			}
			return batch.isEmpty() ? null : batch;
		}
		return handler.handle(message);
	}

	private static boolean isInitialize(JsonValue message)
	{
		if (message == null)
		{
			return false;
		}
		if (message.isArray())
		{
			for (JsonValue element : message.asArray())
			{
				if (isInitialize(element))
				{
					return true;
				}
			}
			return false;
		}
		if (!message.isObject())
		{
			return false;
		}
		JsonValue method = message.asObject().get("method");
		return method != null && method.isString() && "initialize".equals(method.asString());
	}

	private boolean authorized(HttpExchange exchange)
	{
		if (accessToken == null)
		{
			// no credential configured
			return true;
		}
		String presented = exchange.getRequestHeaders().getFirst("Authorization");
		// The presented header is trimmed but otherwise compared byte for byte, so the scheme must
		// be written exactly "Bearer" with one space; MessageDigest.isEqual returns false when the
		// lengths differ.
		return presented != null && MessageDigest.isEqual(accessToken, presented.trim().getBytes(UTF8));
	}

	/** Allows absent or "null" Origin and loopback web origins only. */
	private static boolean originAllowed(HttpExchange exchange)
	{
		String origin = exchange.getRequestHeaders().getFirst("Origin");
		// A missing Origin, an empty one or the literal "null" is let through.
		if (origin == null || origin.isEmpty() || "null".equalsIgnoreCase(origin))
		{
			return true;
		}
		try
		{
			String host = new URI(origin).getHost();
			return host != null
					&& ("localhost".equalsIgnoreCase(host)
							|| "127.0.0.1".equals(host)
							|| "::1".equals(host)
							|| "[::1]".equals(host));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static void respondJson(HttpExchange exchange, int status, JsonValue body) throws IOException
	{
		// The content length is the UTF-8 byte count, so it matches what is written even for
		// non-ASCII text.
		byte[] bytes = body.toString().getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.flush();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int read;
		// Reads until end of stream, holding the whole body in memory.
		while ((read = in.read(chunk)) > 0)
		{
			buffer.write(chunk, 0, read);
		}
		return buffer.toByteArray();
	}
}
