/*
 * Stand-in for the client's icon usage recorder (com.quaneria.image), which is not available here:
 * counts the icon requests that the image cache reports while recording is on (system property
 * quaneria.icon.usage=true, read at start).
 */
package com.quaneria.image;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Records which icons are requested, how often and from where. */
public final class IconUsageRecorder
{
  private static final boolean ENABLED = Boolean.getBoolean("quaneria.icon.usage");

  private static final Map<String, Usage> USAGES = new LinkedHashMap<>();

  /** One recorded icon. */
  public static final class Usage
  {
    public final int count;
    public final String bundle;
    public final String name;
    /** Ids of the installed packs that map the icon. */
    public final List<String> mappedIn;
    public final String via;
    public final String firstCaller;

    Usage(int count, String bundle, String name, List<String> mappedIn, String via, String firstCaller)
    {
      this.count = count;
      this.bundle = bundle;
      this.name = name;
      this.mappedIn = mappedIn;
      this.via = via;
      this.firstCaller = firstCaller;
    }

    public boolean isMapped()
    {
      return !this.mappedIn.isEmpty();
    }
  }

  private IconUsageRecorder()
  {
  }

  public static boolean isEnabled()
  {
    return ENABLED;
  }

  /**
   * Called by the image cache for each icon request.
   *
   * @param name bundle-relative, without extension
   * @param via  the image cache entry point that was asked
   */
  public static synchronized void record(String bundle, String name, String via)
  {
    if (!ENABLED)
    {
      return;
    }
    String key = bundle + "/" + name;
    Usage old = USAGES.get(key);
    USAGES.put(key, new Usage(old == null ? 1 : old.count + 1, bundle, name, List.of(), via,
        old == null ? caller() : old.firstCaller));
  }

  /** The recorded icons, most requested first, each with the packs that map it now. */
  public static synchronized List<Usage> snapshot()
  {
    List<Usage> out = new ArrayList<>();
    for (Usage usage : USAGES.values())
    {
      List<String> mappedIn = new ArrayList<>();
      for (IconPacks.Pack pack : IconPacks.installed())
      {
        if (pack.maps(usage.bundle + "/" + usage.name))
        {
          mappedIn.add(pack.id());
        }
      }
      out.add(new Usage(usage.count, usage.bundle, usage.name, mappedIn, usage.via, usage.firstCaller));
    }
    out.sort((a, b) -> b.count - a.count);
    return out;
  }

  public static synchronized void reset()
  {
    USAGES.clear();
  }

  /** The first frame outside this class: the class and method that asked for the icon. */
  private static String caller()
  {
    for (StackTraceElement frame : new Throwable().getStackTrace())
    {
      if (!frame.getClassName().equals(IconUsageRecorder.class.getName()))
      {
        return frame.getClassName() + "." + frame.getMethodName();
      }
    }
    return null;
  }
}
