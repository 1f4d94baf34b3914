/*
 * Stand-in for the client's application configuration (com.quaneria.base.acl), which is not
 * available here. It holds the licence flags the endpoint reads; the licence is not read here, so
 * both stay false and nothing sets them.
 */
package com.quaneria.base.acl;

/** Licence-derived flags of the running client. */
public final class ApplicationConfiguration
{
  /** The McpClient licence feature: the client MCP endpoint may only run when it is on. */
  public static final boolean mcpClientFeature = false;

  /** True only in an unprotected build that enforces no licence. */
  public static final boolean unprotected = false;

  private ApplicationConfiguration()
  {
  }
}
