/*
 * Stand-in for the client's sign-in and licence access (com.quaneria.workbench.common), which is
 * not available here: no licence is read, and the admin level of the signed-in user is 0 unless
 * the system property quaneria.admin.level raises it.
 */
package com.quaneria.workbench.common;

import com.quaneria.bui.reader.LicenseReader;

/** The signed-in user's admin level and the licence of the session. */
public final class AdminAccess
{
  private AdminAccess()
  {
  }

  /** The admin level of the signed-in user: 0 for a plain user. */
  public static int level()
  {
    return Integer.getInteger("quaneria.admin.level", 0);
  }

  /** The licence of the session: none here. */
  public static LicenseReader licenseReader()
  {
    return null;
  }
}
