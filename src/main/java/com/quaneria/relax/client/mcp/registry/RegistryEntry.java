/*
 * Holds one registered package: its id, token and URL, plus an optional cluster id whose presence
 * makes isCluster true.
 */
package com.quaneria.relax.client.mcp.registry;

/**
 * One registered MCP remote package: the package id, its URL and its package token.
 */
public final class RegistryEntry
{
  final McpRemoteRegistry.PackageId packageId;
  final String token;
  /**
   * The only mutable field; volatile so a replaced URL is seen by other threads without a lock.
   */
  volatile String url;
  /** Non-null marks a cluster-managed entry. */
  final String clusterId;

  RegistryEntry(McpRemoteRegistry.PackageId packageId, String url, String token, String clusterId)
  {
    this.packageId = packageId;
    this.url = url;
    this.token = token;
    this.clusterId = clusterId;
  }

  boolean isCluster()
  {
    return clusterId != null;
  }
}
