/*
 * Stand-in for the client's licence reader (com.quaneria.bui.reader), which is not available here.
 * No licence is read here, so nothing implements it.
 */
package com.quaneria.bui.reader;

import java.util.Map;

/** The entries of a read licence. */
public interface LicenseReader
{
  /** The entry key under which a licensed feature is listed. */
  static String featureKey(String feature)
  {
    return "feature." + feature;
  }

  /** All licence entries, by key. */
  Map<String, String> entries();
}
