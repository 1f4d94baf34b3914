/*
 * Lets code that registered a package remove it later through close, which removes it at most once
 * per handle.
 */
package com.quaneria.relax.client.mcp.registry;

/**
 * Programmatic registration handle; {@link #close()} removes the package once and is idempotent.
 */
public final class RegistryHandle
{
  private final McpRemoteRegistry registry;
  private final McpRemoteRegistry.PackageId packageId;
  private boolean closed;

  RegistryHandle(McpRemoteRegistry registry, McpRemoteRegistry.PackageId packageId)
  {
    this.registry = registry;
    this.packageId = packageId;
  }

  McpRemoteRegistry.PackageId getPackageId()
  {
    return this.packageId;
  }

  public void close()
  {
    // Locks the registry rather than the handle, so the closed check and the removal are one step
    // against any code holding that same lock; later calls find closed set and do nothing.
    synchronized (this.registry)
    {
      if (!this.closed)
      {
        this.closed = true;
        this.registry.remove(this.packageId);
      }
    }
  }
}
