package com.quaneria.relax.client.mcp;

import static com.quaneria.relax.client.mcp.TestUi.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class McpHttpTransportTest
{
  private static final String TOKEN = "test-token-0123456789";
  private static final String[] AUTH = { "Authorization", "Bearer " + TOKEN };
  private static final String MODERN = "2026-07-28";

  private static McpHttpTransport transport;
  private static int port;

  @BeforeAll
  static void start() throws Exception
  {
    TestUi.host();
    port = TestUi.freePort();
    transport = new McpHttpTransport(port, McpClientService.getHandler(), TOKEN);
    transport.start();
  }

  @AfterAll
  static void stop()
  {
    transport.stop();
  }

  private static String request(int id, String method, JsonObject params)
  {
    return new JsonObject().add("jsonrpc", "2.0").add("id", id).add("method", method).add("params", params).toString();
  }

  private static HttpResponse<String> post(String body, String... headers) throws Exception
  {
    String[] all = new String[headers.length + 2];
    System.arraycopy(AUTH, 0, all, 0, 2);
    System.arraycopy(headers, 0, all, 2, headers.length);
    return send(port, "POST", body, all);
  }

  private static int errorCode(HttpResponse<String> response)
  {
    return JsonObject.readFrom(response.body()).get("error").asObject().getInt("code", 0);
  }

  @Test
  void sessionBasedExchange() throws Exception
  {
    HttpResponse<String> init = post(request(1, "initialize", new JsonObject().add("protocolVersion", "2025-06-18")));
    assertEquals(200, init.statusCode());
    assertEquals("2025-06-18", JsonObject.readFrom(init.body()).get("result").asObject().getString("protocolVersion", null));
    String session = init.headers().firstValue("Mcp-Session-Id").orElseThrow();

    String notification = new JsonObject().add("jsonrpc", "2.0").add("method", "notifications/initialized").toString();
    assertEquals(202, post(notification, "Mcp-Session-Id", session).statusCode());

    HttpResponse<String> list = post(request(2, "tools/list", new JsonObject()), "Mcp-Session-Id", session);
    List<String> names = new ArrayList<>();
    for (JsonValue tool : JsonObject.readFrom(list.body()).get("result").asObject().get("tools").asArray())
    {
      names.add(tool.asObject().getString("name", null));
    }
    assertTrue(names.containsAll(List.of("getClientInfo", "listShells", "screenshot", "iconUsage", "ui_list_windows",
        "ui_tree", "ui_find", "ui_action", "ui_preferences")), names.toString());

    HttpResponse<String> call = post(request(3, "tools/call", new JsonObject().add("name", "listShells")),
        "Mcp-Session-Id", session);
    JsonObject result = JsonObject.readFrom(call.body()).get("result").asObject();
    assertTrue(TestUi.text(result, 0).contains("\"Orkestra\""), call.body());

    String batch = "[" + request(4, "ping", new JsonObject()) + "," + notification + ","
        + request(5, "tools/list", new JsonObject()) + "]";
    assertEquals(2, JsonValue.readFrom(post(batch, "Mcp-Session-Id", session).body()).asArray().size());

    assertEquals(404, post(request(6, "ping", new JsonObject()), "Mcp-Session-Id", "no-such-session").statusCode());
    assertEquals(200, send(port, "DELETE", null, AUTH[0], AUTH[1], "Mcp-Session-Id", session).statusCode());
    assertEquals(404, post(request(7, "ping", new JsonObject()), "Mcp-Session-Id", session).statusCode());
  }

  @Test
  void refusals() throws Exception
  {
    String ping = request(1, "ping", new JsonObject());
    assertEquals(401, send(port, "POST", ping).statusCode());
    assertEquals(401, send(port, "POST", ping, "Authorization", "Bearer wrong-token-0123456789").statusCode());
    assertEquals(403, post(ping, "Origin", "http://example.org").statusCode());
    assertEquals(200, post(ping, "Origin", "http://localhost:6274").statusCode());

    HttpResponse<String> malformed = post("{\"jsonrpc\":");
    assertEquals(400, malformed.statusCode());
    assertEquals(-32700, errorCode(malformed));

    HttpResponse<String> version = post(ping, "MCP-Protocol-Version", "1999-01-01");
    assertEquals(400, version.statusCode());
    assertEquals(-32022, errorCode(version));
    assertTrue(version.body().contains("2025-11-25"));

    assertEquals(405, send(port, "GET", null, AUTH).statusCode());
  }

  @Test
  void statelessRequests() throws Exception
  {
    HttpResponse<String> discover = post(request(1, "server/discover", new JsonObject()), "MCP-Protocol-Version", MODERN);
    assertEquals(200, discover.statusCode());
    JsonObject result = JsonObject.readFrom(discover.body()).get("result").asObject();
    assertEquals("complete", result.getString("resultType", null));
    assertTrue(result.get("supportedVersions").asArray().values().contains(JsonValue.valueOf(MODERN)));

    String call = request(2, "tools/call", new JsonObject().add("name", "getClientInfo")
        .add("_meta", new JsonObject().add("io.modelcontextprotocol/protocolVersion", MODERN)));
    HttpResponse<String> info = post(call, "MCP-Protocol-Version", MODERN, "Mcp-Method", "tools/call",
        "Mcp-Name", "=?base64?Z2V0Q2xpZW50SW5mbw==?=");
    assertEquals(200, info.statusCode());
    assertNotNull(TestUi.json(JsonObject.readFrom(info.body()).get("result").asObject()).get("java"));

    HttpResponse<String> otherVersion = post(call.replace(MODERN, "2025-06-18"), "MCP-Protocol-Version", MODERN);
    assertEquals(400, otherVersion.statusCode());
    assertEquals(-32020, errorCode(otherVersion));
    HttpResponse<String> method = post(call, "MCP-Protocol-Version", MODERN, "Mcp-Method", "tools/list");
    assertEquals(-32020, errorCode(method));
    HttpResponse<String> name = post(call, "MCP-Protocol-Version", MODERN, "Mcp-Name", "listShells");
    assertEquals(400, name.statusCode());
    assertEquals(-32020, errorCode(name));

    HttpResponse<String> unknown = post(request(3, "initialize", new JsonObject()), "MCP-Protocol-Version", MODERN);
    assertEquals(404, unknown.statusCode());
    assertEquals(-32601, errorCode(unknown));
  }
}
