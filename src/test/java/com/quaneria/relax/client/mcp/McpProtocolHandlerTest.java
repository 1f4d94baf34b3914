package com.quaneria.relax.client.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import org.junit.jupiter.api.Test;

class McpProtocolHandlerTest
{
  private final McpProtocolHandler handler = new McpProtocolHandler();

  private static JsonObject request(String method, JsonObject params)
  {
    return new JsonObject().add("jsonrpc", "2.0").add("id", 7).add("method", method).add("params", params);
  }

  private static int code(JsonObject response)
  {
    return response.get("error").asObject().getInt("code", 0);
  }

  @Test
  void initializeFallsBackToTheNewestVersion()
  {
    JsonObject result = handler.handle(request("initialize", new JsonObject().add("protocolVersion", "2030-01-01")))
        .get("result").asObject();
    assertEquals("2025-11-25", result.getString("protocolVersion", null));
    assertTrue(result.get("capabilities").asObject().get("tools").isObject());
  }

  @Test
  void malformedMessagesAndNotifications()
  {
    assertEquals(-32600, code(handler.handle(new JsonArray())));
    assertEquals(-32600, code(handler.handle(new JsonObject().add("jsonrpc", "2.0").add("id", 1))));
    assertNull(handler.handle(new JsonObject().add("jsonrpc", "2.0").add("id", 1).add("result", new JsonObject())));
    assertNull(handler.handle(new JsonObject().add("jsonrpc", "2.0").add("method", "notifications/initialized")));
    assertEquals(-32601, code(handler.handle(request("resources/list", new JsonObject()))));
  }

  @Test
  void toolCallErrors()
  {
    handler.registerTool(new McpTool()
    {
      @Override
      public String getName()
      {
        return "failing";
      }

      @Override
      public String getDescription()
      {
        return "always fails";
      }

      @Override
      public JsonObject getInputSchema()
      {
        return new JsonObject();
      }

      @Override
      public McpToolResult call(JsonObject arguments) throws Exception
      {
        throw new IllegalStateException("broken on purpose");
      }
    });
    JsonObject failed = handler.handle(request("tools/call", new JsonObject().add("name", "failing")))
        .get("result").asObject();
    assertTrue(failed.get("isError").asBoolean());
    assertEquals("broken on purpose", TestUi.text(failed, 0));
    assertEquals(-32602, code(handler.handle(request("tools/call", new JsonObject().add("name", "missing")))));
  }

  @Test
  void statelessPath()
  {
    JsonObject ping = handler.handleModern(request("ping", new JsonObject()));
    assertEquals("complete", ping.get("result").asObject().getString("resultType", null));
    assertEquals(-32601, code(handler.handleModern(request("initialize", new JsonObject()))));
    JsonObject unsupported = handler.handleModern(request("tools/list", new JsonObject().add("_meta",
        new JsonObject().add("io.modelcontextprotocol/protocolVersion", "2030-01-01"))));
    assertEquals(-32022, code(unsupported));
    assertTrue(unsupported.get("error").asObject().get("data").asObject().get("supported").asArray().values()
        .contains(JsonValue.valueOf("2026-07-28")));
    assertNull(handler.handleModern(new JsonObject().add("jsonrpc", "2.0").add("method", "notifications/cancelled")));
  }
}
