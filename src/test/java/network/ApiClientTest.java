/*
 * Checks ApiClient against a loopback HttpServer that logs each request as method, URI and body
 * and always answers 200 with ok. answer() turns the asynchronous handler into a string by idling
 * the main looper, where its callbacks arrive. Each test compares that string and the logged
 * request.
 */
package network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;
import cz.msebera.android.httpclient.Header;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Written by the server's threads and read by the test thread, hence a concurrent list.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private HttpServer server;
  private String baseUrl;

  @Before
  public void startServer() throws Exception {
    // Port 0 picks any free port; the app is sent there through the system property.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
      requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
      byte[] answer = "ok".getBytes(UTF_8);
      ex.sendResponseHeaders(200, answer.length);
      ex.getResponseBody().write(answer);
      ex.close();
    });
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    System.setProperty(ServerConfig.PROPERTY, baseUrl);
  }

  @After
  public void stopServer() {
    server.stop(0);
    System.clearProperty(ServerConfig.PROPERTY);
  }

  private String answer(Consumer<AsyncHttpResponseHandler> call) throws InterruptedException {
    String[] result = new String[1];
    call.accept(new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int status, Header[] headers, byte[] body) {
        result[0] = status + " " + new String(body, UTF_8);
      }

      @Override
      public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
        result[0] = "failed " + status;
      }
    });
    // Polls for up to ten seconds, running main-looper tasks each round; on timeout it returns
    // null, which the caller's assertEquals then reports.
    for (long end = System.currentTimeMillis() + 10000; result[0] == null && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return result[0];
  }

  @Test
  public void postSendsTheDataWithTheAppPackage() throws Exception {
    JSONObject data = new JSONObject().put("launches", 3);
    // post takes a path relative to the configured base URL, while get below is given a full URL.
    assertEquals("200 ok", answer(handler -> ApiClient.post("app-data", data, handler)));
    String request = requests.get(0);
    assertTrue(request, request.startsWith("POST /app-data {"));
    // The body is the JSON after the path: the given data with app set to the package name.
    JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
    assertEquals(context.getPackageName(), body.getString("app"));
    assertEquals(3, body.getInt("launches"));
  }

  @Test
  public void getSendsTheParams() throws Exception {
    assertEquals("200 ok", answer(handler -> ApiClient.get(baseUrl + "trending", new RequestParams("limit", "5"), handler)));
    // A GET has no body, so the logged line ends with the separating space.
    assertEquals("GET /trending?limit=5 ", requests.get(0));
  }

  @Test
  public void networkIsAvailableOnlyWithAnActiveNetwork() {
    // Robolectric starts with an active network; clearing it makes the check false.
    assertTrue(ApiClient.isNetworkAvailable());
    shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(ApiClient.isNetworkAvailable());
  }
}
