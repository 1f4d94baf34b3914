/*
 * Stand-in for the client's product support (com.quaneria.workbench), which is not available here:
 * the product family taken from the eclipse.product of the running process.
 */
package com.quaneria.workbench;

import com.quaneria.workbench.splashHandlers.ProductFamily;

import java.util.Locale;

/** Facts about the running product. */
public final class ProductSupport
{
  private ProductSupport()
  {
  }

  /** The family whose id the product id names; erp when no product or no family is named. */
  public static ProductFamily currentFamily()
  {
    String product = System.getProperty("eclipse.product", "").toLowerCase(Locale.ROOT);
    for (ProductFamily family : ProductFamily.values())
    {
      if (product.contains(family.getId()))
      {
        return family;
      }
    }
    return ProductFamily.ERP;
  }
}
