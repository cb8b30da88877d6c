package com.bradero.ghsdk;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Job 10: Util.sendHttpRequest against a server on 127.0.0.1 that echoes what it got. */
public class HttpTest extends CoreTestBase {
    private HttpServer _server;
    private String _url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /slow waits 1500 ms, which is longer than the 300 ms timeout the failure test uses,
            // so that request must time out first.
            if (path.equals("/slow")) {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
            }
            // getFirst gives null for an absent header, so a bare GET with an empty body echoes
            // "GET null null " with a trailing space.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + new String(Util.readStreamData(exchange.getRequestBody()), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            // For HEAD the length -1 tells the server to send no body; other methods get a
            // fixed-length body, and /missing still carries the echo with its 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _server.start();
        // The chosen port is read back from the bound address because port 0 was requested.
        _url = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        _server.stop(0);
    }

    private static String body(HttpResponse response) {
        return new String(response.getData(), StandardCharsets.UTF_8);
    }

    @Test
    public void sendsEachMethodAndReportsStatusHeadersAndBody() {
        HttpResponse get = Util.sendHttpRequest(_url + "/a", "", Types.HTTPMethod.Get.toInt(), "", 2000);
        assertEquals(200, get.getStatusCode());
        assertEquals("GET null null ", body(get));
        assertTrue(get.getHeaders().toString().contains("text/plain; charset=utf-8"));

        // The header JSON becomes the X-Game header, and the echo shows the request was sent as
        // application/json; charset=UTF-8 with the non-ASCII body intact.
        HttpResponse post = Util.sendHttpRequest(_url + "/a", "{\"name\":\"Zoë €\"}", Types.HTTPMethod.Post.toInt(), "{\"X-Game\":\"g1\"}", 2000);
        assertEquals(200, post.getStatusCode());
        assertEquals("POST application/json; charset=UTF-8 g1 {\"name\":\"Zoë €\"}", body(post));

        // A HEAD with a timeout of -1 still answers 200, with an empty data array.
        HttpResponse head = Util.sendHttpRequest(_url + "/a", "", Types.HTTPMethod.Head.toInt(), "", -1);
        assertEquals(200, head.getStatusCode());
        assertEquals(0, head.getData().length);

        HttpResponse missing = Util.sendHttpRequest(_url + "/missing", "", Types.HTTPMethod.Get.toInt(), "", 2000);
        assertEquals(404, missing.getStatusCode());
        assertEquals("GET null null ", body(missing));
    }

    @Test
    public void unknownMethodGivesNullAndFailuresGiveStatusZero() {
        // Unknown and an out-of-range method code both yield null, not a response object.
        assertNull(Util.sendHttpRequest(_url, "", Types.HTTPMethod.Unknown.toInt(), "", 2000));
        assertNull(Util.sendHttpRequest(_url, "", 9, "", 2000));

        long start = System.nanoTime();
        HttpResponse slow = Util.sendHttpRequest(_url + "/slow", "", Types.HTTPMethod.Get.toInt(), "", 300);
        assertEquals(0, slow.getStatusCode());
        // The elapsed time in milliseconds must stay under 1400, below the handler's 1500 ms
        // sleep, which shows the 300 ms timeout ended the wait.
        assertTrue((System.nanoTime() - start) / 1000000 < 1400);

        // With the server stopped the connection fails, and the result is still a response object:
        // status 0, with null headers and null data.
        _server.stop(0);
        HttpResponse refused = Util.sendHttpRequest(_url, "", Types.HTTPMethod.Get.toInt(), "", 2000);
        assertEquals(0, refused.getStatusCode());
        assertNull(refused.getHeaders());
        assertNull(refused.getData());
    }
}
