/*
 * Stand-in for the client's icon packs (com.quaneria.image), which are not available here: the
 * installed packs, each mapping a set of icons, and the active one.
 */
package com.quaneria.image;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The installed icon packs; the active one is named by the system property quaneria.icon.pack. */
public final class IconPacks
{
  /** One installed pack. */
  public static final class Pack
  {
    private final String id;
    private final Set<String> icons;

    Pack(String id, Collection<String> icons)
    {
      this.id = id;
      this.icons = new HashSet<>(icons);
    }

    public String id()
    {
      return this.id;
    }

    /** @param icon "bundle/name" of the icon */
    boolean maps(String icon)
    {
      return this.icons.contains(icon);
    }
  }

  private static final List<Pack> INSTALLED = new CopyOnWriteArrayList<>();

  private IconPacks()
  {
  }

  /** Installs a pack that maps the given icons ("bundle/name", no extension). */
  public static Pack install(String id, Collection<String> icons)
  {
    Pack pack = new Pack(id, icons);
    INSTALLED.add(pack);
    return pack;
  }

  static List<Pack> installed()
  {
    return INSTALLED;
  }

  /** The active pack, or null when the old-style icons are used. */
  public static Pack active()
  {
    String id = System.getProperty("quaneria.icon.pack");
    for (Pack pack : INSTALLED)
    {
      if (pack.id.equals(id))
      {
        return pack;
      }
    }
    return null;
  }
}
