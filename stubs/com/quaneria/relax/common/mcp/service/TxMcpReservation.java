/*
 * Stand-in for the server-side MCP service module (com.quaneria.relax.common.mcp.service), which
 * is not available here: the check of an external-access bearer token.
 */
package com.quaneria.relax.common.mcp.service;

import com.quaneria.exception.MessageException;

import java.util.regex.Pattern;

/** Checks the MCP external-access token. */
public final class TxMcpReservation
{
  /** RFC 6750 token68 characters. */
  private static final Pattern TOKEN68 = Pattern.compile("[A-Za-z0-9\\-._~+/]+=*");

  private static final int MIN_LENGTH = 16;

  private TxMcpReservation()
  {
  }

  /**
   * @return the trimmed token, or null for a blank one (no authentication)
   * @throws MessageException when the token cannot be a bearer credential
   */
  public static String validateToken(String token) throws MessageException
  {
    if (token == null || token.trim().isEmpty())
    {
      return null;
    }
    String trimmed = token.trim();
    if (trimmed.length() < MIN_LENGTH)
    {
      throw new MessageException("The MCP token must have at least " + MIN_LENGTH + " characters");
    }
    if (!TOKEN68.matcher(trimmed).matches())
    {
      throw new MessageException("The MCP token may only hold the characters A-Z a-z 0-9 - . _ ~ + / and trailing =");
    }
    return trimmed;
  }
}
