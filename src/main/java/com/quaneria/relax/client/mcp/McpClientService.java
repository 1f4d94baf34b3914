/*
 * Keeps one process-wide protocol handler and at most one loopback HTTP transport in static
 * fields, guarded by the class lock. The handler is built lazily with the built-in tools, and
 * tools registered later land on the same instance, so a running transport serves them without a
 * restart. ensureStarted() reads the port and bearer token from system properties or the
 * environment, checks the feature flag and the enable switch, and only then binds. stop() drops
 * the transport but keeps the handler, so a later start reuses every registered tool.
 */
package com.quaneria.relax.client.mcp;

import com.quaneria.base.acl.ApplicationConfiguration;
import com.quaneria.exception.MessageException;
import com.quaneria.relax.client.mcp.tools.GetClientInfoTool;
import com.quaneria.relax.client.mcp.tools.IconUsageTool;
import com.quaneria.relax.client.mcp.tools.ListShellsTool;
import com.quaneria.relax.client.mcp.tools.ScreenshotTool;
import com.quaneria.relax.client.mcp.tools.ui.ClientUiTools;
import com.quaneria.relax.common.mcp.service.TxMcpReservation;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * Lifecycle holder for the <em>client-side</em> Model Context Protocol endpoint: a
 * JVM-wide {@link McpProtocolHandler} and the loopback {@link McpHttpTransport} serving it.
 *
 * <p>The endpoint is only started when the {@code McpClient} feature is enabled and it is
 * not switched off via {@code -Dquaneria.mcp.client.enabled=false}; its loopback port defaults
 * to 13316 and can be changed with {@code -Dquaneria.mcp.client.port=<port>}.
 */
@Keep
@KeepClassMembers
public final class McpClientService {

	private static final Logger log = LoggerFactory.getLogger(McpClientService.class);

	/**
	 * Created once by getHandler() and never reset, not even by stop().
	 */
	private static McpProtocolHandler handler;
	/**
	 * Non-null exactly while a started transport is owned here.
	 */
	private static McpHttpTransport transport;

	private McpClientService() {
	}

	/**
	 * Returns the JVM-wide handler, creating it on first use with the built-in
	 * {@link GetClientInfoTool}, {@link ListShellsTool}, {@link ScreenshotTool} and
	 * {@link IconUsageTool} plus the tools registered by {@link ClientUiTools}.
	 */
	public static synchronized McpProtocolHandler getHandler() {
		// Lazy creation under the class lock gives concurrent first callers one handler, with the
		// built-in tools registered exactly once.
		if (handler == null) {
			handler = new McpProtocolHandler();
			handler.registerTool(new GetClientInfoTool());
			handler.registerTool(new ListShellsTool());
			handler.registerTool(new ScreenshotTool());
			handler.registerTool(new IconUsageTool());
			ClientUiTools.registerAll(handler);
		}
		return handler;
	}

	/** Registers an additional {@link McpTool} against the shared handler. */
	public static void registerTool(McpTool tool) {
		getHandler().registerTool(tool);
	}

	/**
	 * Starts the loopback MCP endpoint on the configured port when enabled. Returns true
	 * when it is (or already was) running, false when disabled or the port cannot be
	 * bound — startup failure must never abort application launch.
	 */
	public static synchronized boolean ensureStarted() {
		// Integer.getInteger falls back to 13316 both when the property is absent and when it does
		// not parse as an integer.
		int port = Integer.getInteger("quaneria.mcp.client.port", 13316);
		try {
			// The token is read on every call but only takes effect when this call actually binds;
			// a running transport keeps its earlier token.
			return ensureStarted(port, externalAccessToken());
		} catch (IOException e) {
			log.error("Client MCP server could not bind 127.0.0.1:{} "
					+ "(already running elsewhere? override with -D{}=<port>)", port, "quaneria.mcp.client.port", e);
			return false;
		}
	}

	/**
	 * Binds the loopback transport when not running yet. A non-empty
	 * {@code externalToken} must then be presented as a Bearer credential by every
	 * client; a null/empty token leaves the endpoint without authentication.
	 * Nothing is started while the {@code McpClient} feature is off or the endpoint is
	 * disabled via {@code -Dquaneria.mcp.client.enabled=false}.
	 *
	 * @return true when the transport is running.
	 * @throws IOException when the port cannot be bound.
	 */
	public static synchronized boolean ensureStarted(int port, String externalToken) throws IOException {
		// Checked first, so an already running endpoint reports true even if the feature or the
		// enable switch has since been turned off.
		if (transport != null) {
			return true;
		}
		if (!ApplicationConfiguration.mcpClientFeature) {
			log.info("Client MCP server not started: the McpClient feature is off " +
					"(license mcp-client; server.xml features.mcp-client without LicenseModuleCheck)");
			return false;
		}
		// Any value other than a case-insensitive "true", e.g. "off", disables the endpoint,
		// because Boolean.parseBoolean reads it as false.
		if (!Boolean.parseBoolean(System.getProperty("quaneria.mcp.client.enabled", "true"))) {
			log.info("Client MCP server disabled via -D{}=false", "quaneria.mcp.client.enabled");
			return false;
		}
		McpHttpTransport bound = new McpHttpTransport(port, getHandler(), externalToken);
		bound.start();
		// Assigned only after start() returns, so a failed bind leaves the field null and a later
		// call retries.
		transport = bound;
		return true;
	}

	/**
	 * External-access token for the loopback transport, taken from
	 * {@code -Dquaneria.mcp.client.token} or, when that is blank, from the
	 * {@code ORKESTRA_MCP_TOKEN} environment variable and checked by
	 * {@link TxMcpReservation}. A rejected token is logged and null is returned.
	 */
	public static String externalAccessToken() {
		String configured = System.getProperty("quaneria.mcp.client.token");
		String source = "-Dquaneria.mcp.client.token";
		// A whitespace-only property counts as unset; the source label follows so the warning
		// names where a rejected value came from.
		if (configured == null || configured.trim().isEmpty()) {
			configured = System.getenv("ORKESTRA_MCP_TOKEN");
			source = "ORKESTRA_MCP_TOKEN";
		}
		try {
			return TxMcpReservation.validateToken(configured);
		} catch (MessageException e) {
			log.warn("Ignoring the external MCP bearer token from {}: {}", source, e.getMessage());
			// With null, ensureStarted binds the transport without a bearer check instead of
			// refusing to start.
			return null;
		}
	}

	/** @return true when the loopback MCP endpoint is running. */
	public static synchronized boolean isRunning() {
		return transport != null;
	}

	/** @return the bound port, or 0 when not running. */
	public static synchronized int getPort() {
		return transport != null ? transport.getPort() : 0;
	}

	/** Stops the endpoint (no-op when not running). */
	public static synchronized void stop() {
		if (transport != null) {
			// Clearing the field lets a later ensureStarted() build and bind a fresh transport
			// with the current port and token.
			transport.stop();
			transport = null;
		}
	}
}
