/*
 * Stand-in for the company's exception module (com.quaneria.exception), which is not available
 * here.
 */
package com.quaneria.exception;

/** A failure whose message is meant for the user. */
public class MessageException extends Exception
{
  private static final long serialVersionUID = 1L;

  public MessageException(String message)
  {
    super(message);
  }
}
