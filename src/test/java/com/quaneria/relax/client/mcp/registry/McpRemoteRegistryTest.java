package com.quaneria.relax.client.mcp.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class McpRemoteRegistryTest
{
  @Test
  void handleRemovesItsPackageOnce()
  {
    McpRemoteRegistry registry = new McpRemoteRegistry();
    McpRemoteRegistry.PackageId id = new McpRemoteRegistry.PackageId("sales");
    RegistryHandle handle = registry.register(id, "http://127.0.0.1:9000/mcp", "package-token", null);
    assertEquals("http://127.0.0.1:9000/mcp", registry.get(new McpRemoteRegistry.PackageId("sales")).url);
    assertEquals("package-token", registry.get(id).token);

    handle.close();
    assertNull(registry.get(id));

    registry.register(id, "http://127.0.0.1:9001/mcp", "other-token", "cluster-1");
    handle.close();
    assertEquals("http://127.0.0.1:9001/mcp", registry.get(id).url);
  }
}
