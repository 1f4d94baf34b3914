package com.quaneria.relax.client.mcp.registry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of MCP remote packages: package id, URL, package token and, for a
 * cluster-managed entry, its cluster id. A package is registered programmatically and
 * removed again through the {@link RegistryHandle} it was registered with.
 */
public final class McpRemoteRegistry
{
  /** The identity of a remote package. */
  public static final class PackageId
  {
    private final String id;

    public PackageId(String id)
    {
      this.id = id;
    }

    @Override
    public boolean equals(Object other)
    {
      return other instanceof PackageId && ((PackageId) other).id.equals(this.id);
    }

    @Override
    public int hashCode()
    {
      return this.id.hashCode();
    }

    @Override
    public String toString()
    {
      return this.id;
    }
  }

  private final Map<PackageId, RegistryEntry> entries = new LinkedHashMap<>();

  /** Registers (or replaces) a package; closing the returned handle removes it. */
  public synchronized RegistryHandle register(PackageId packageId, String url, String token, String clusterId)
  {
    this.entries.put(packageId, new RegistryEntry(packageId, url, token, clusterId));
    return new RegistryHandle(this, packageId);
  }

  /** @return the registered entry, or null when the package is not registered */
  public synchronized RegistryEntry get(PackageId packageId)
  {
    return this.entries.get(packageId);
  }

  synchronized void remove(PackageId packageId)
  {
    this.entries.remove(packageId);
  }
}
