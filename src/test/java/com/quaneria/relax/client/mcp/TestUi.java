package com.quaneria.relax.client.mcp;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.quaneria.relax.client.mcp.example.ExampleHost;
import com.quaneria.relax.client.mcp.tools.SwtUi;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.Workbench;

/** Shared test helper: one display thread with the example host on it, tool calls and HTTP posts. */
public final class TestUi
{
  private static Workbench workbench;

  private TestUi()
  {
  }

  /** The example host, built once on a display thread of its own that runs the event loop. */
  public static synchronized Workbench host() throws InterruptedException
  {
    if (workbench == null)
    {
      CountDownLatch ready = new CountDownLatch(1);
      Thread thread = new Thread(() ->
      {
        Display display = new Display();
        workbench = ExampleHost.start(display);
        ready.countDown();
        while (!display.isDisposed())
        {
          if (!display.readAndDispatch())
          {
            display.sleep();
          }
        }
      }, "test-display");
      thread.setDaemon(true);
      thread.start();
      ready.await();
    }
    return workbench;
  }

  /** Runs the task on the display thread. */
  public static <T> T ui(Callable<T> task) throws Exception
  {
    host();
    return SwtUi.sync(task);
  }

  /** Calls a tool through the endpoint's handler from this (non-display) thread; the tools/call result. */
  public static JsonObject call(String tool, JsonObject arguments) throws Exception
  {
    host();
    JsonObject response = McpClientService.getHandler().handle(new JsonObject().add("jsonrpc", "2.0").add("id", 1)
        .add("method", "tools/call").add("params", new JsonObject().add("name", tool).add("arguments", arguments)));
    return response.get("result").asObject();
  }

  /** The text of the result's content item. */
  public static String text(JsonObject result, int index)
  {
    return result.get("content").asArray().get(index).asObject().get("text").asString();
  }

  /** The first text item of a successful result, parsed. */
  public static JsonObject json(JsonObject result)
  {
    if (result.get("isError").asBoolean())
    {
      throw new AssertionError("tool failed: " + text(result, 0));
    }
    return JsonObject.readFrom(text(result, 0));
  }

  public static boolean isError(JsonObject result)
  {
    return result.get("isError").asBoolean();
  }

  /** Depth-first search of a ui_tree element for the first node with the given caption. */
  public static JsonObject node(JsonObject element, String caption)
  {
    if (caption.equals(element.getString("caption", null)))
    {
      return element;
    }
    for (String list : new String[] { "items", "contextMenu", "children" })
    {
      JsonValue nested = element.get(list);
      for (JsonValue child : nested == null ? new JsonArray() : nested.asArray())
      {
        JsonObject found = node(child.asObject(), caption);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  public static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  /** Sends a request to the loopback endpoint; headers are name/value pairs. */
  public static HttpResponse<String> send(int port, String method, String body, String... headers) throws Exception
  {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    for (int i = 0; i < headers.length; i += 2)
    {
      request.header(headers[i], headers[i + 1]);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
