/*
 * Stand-in for the client's product families (com.quaneria.workbench.splashHandlers), which are
 * not available here.
 */
package com.quaneria.workbench.splashHandlers;

/** The product line a client installation belongs to. */
public enum ProductFamily
{
  RITIM("ritim"), MAESTRO("maestro"), ERP("erp");

  private final String id;

  ProductFamily(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return this.id;
  }
}
