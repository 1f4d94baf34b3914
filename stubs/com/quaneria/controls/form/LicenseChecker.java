/*
 * Stand-in for the client's licence check (com.quaneria.controls.form), which is not available
 * here. The licence cannot be verified here, so it refuses every feature.
 */
package com.quaneria.controls.form;

import com.quaneria.bui.reader.LicenseReader;

/** Tells whether a feature is licensed. */
public class LicenseChecker
{
  public LicenseChecker(LicenseReader reader)
  {
  }

  /** Always false: no feature is licensed. */
  public boolean isLicensed(String feature)
  {
    return false;
  }
}
