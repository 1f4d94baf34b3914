package com.quaneria.relax.client.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class McpClientServiceTest
{
  @AfterEach
  void clearToken()
  {
    System.clearProperty("quaneria.mcp.client.token");
  }

  @Test
  void staysOffWhileTheLicenceFeatureIsOff() throws Exception
  {
    assertFalse(McpClientService.ensureStarted());
    assertFalse(McpClientService.ensureStarted(TestUi.freePort(), null));
    assertFalse(McpClientService.isRunning());
    assertEquals(0, McpClientService.getPort());
  }

  @Test
  void externalAccessTokenFromTheSystemProperty()
  {
    System.setProperty("quaneria.mcp.client.token", "  abcdefghijklmnopqrstuvwxyz012345  ");
    assertEquals("abcdefghijklmnopqrstuvwxyz012345", McpClientService.externalAccessToken());
    System.setProperty("quaneria.mcp.client.token", "bad token with spaces");
    assertNull(McpClientService.externalAccessToken());
  }

  @Test
  void registeredToolIsListed()
  {
    McpClientService.registerTool(new McpTool()
    {
      @Override
      public String getName()
      {
        return "extraTool";
      }

      @Override
      public String getDescription()
      {
        return "registered by a test";
      }

      @Override
      public JsonObject getInputSchema()
      {
        return new JsonObject();
      }

      @Override
      public McpToolResult call(JsonObject arguments)
      {
        return McpToolResult.text("done");
      }
    });
    JsonObject response = McpClientService.getHandler().handle(new JsonObject().add("jsonrpc", "2.0").add("id", 1)
        .add("method", "tools/list"));
    assertTrue(response.toString().contains("\"extraTool\""));
  }
}
