package com.torrazo.xpa.utils.http;

import static com.torrazo.testsupport.TestSupport.answer;
import static com.torrazo.testsupport.TestSupport.body;
import static com.torrazo.testsupport.TestSupport.server;
import static com.torrazo.testsupport.TestSupport.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.torrazo.testsupport.TestSupport;

class HttpClientTest {

    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private HttpServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A server that records the request and answers "echo:" + body, with a header of its own. */
    private void startEchoServer() throws Exception {
        server = server(exchange -> {
            try {
                String body = new String(body(exchange), StandardCharsets.UTF_8);
                seen.put("method", exchange.getRequestMethod());
                seen.put("uri", exchange.getRequestURI().toString());
                seen.put("body", body);
                seen.put("X-One", String.valueOf(exchange.getRequestHeaders().getFirst("X-One")));
                seen.put("X-Two", String.valueOf(exchange.getRequestHeaders().getFirst("X-Two")));
                seen.put("Content-type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-type")));
                exchange.getResponseHeaders().add("X-Answer", "yes");
                answer(exchange, 200, "HEAD".equals(exchange.getRequestMethod()) ? "" : "echo:" + body);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void testerPrintsBodyAndHeadersOfGetAndPost() throws Exception {
        startEchoServer();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            HttpClient.main(new String[] {"request_url", url(server, "/get?a=1")});
            assertEquals("GET", seen.get("method"));
            HttpClient.main(new String[] {"request_url", url(server, "/post"), "request_body", "hello",
                    "request_headers", "X-One: 1"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("response body:\n==============\necho:\n"), text);
        assertTrue(text.contains("echo:hello"), text);
        assertTrue(text.contains("HTTP/1.1 200 OK"), text);
        assertTrue(text.contains("X-answer: yes"), text);
        assertEquals("POST", seen.get("method"));
        assertEquals("1", seen.get("X-One").trim());
    }

    @Test
    void testerDurationModePrintsThroughputAgainstTheRequesterSetting() throws Exception {
        startEchoServer();
        String output = TestSupport.runJava(null,
                List.of("-Dcom.torrazo.xpa.utils.http.requester=" + url(server, "/requester")),
                HttpClient.class.getName(), "duration", "2", "randomise", "N");
        assertTrue(output.matches("(?s).*GET: \\d+ requests, \\d+ MS == throughput \\d+.*"), output);
        assertTrue(seen.get("uri").startsWith("/requester?appname=GSTest"), seen.get("uri"));
    }

    @Test
    void everyRequestKindCarriesItsMethodHeadersAndBody() throws Exception {
        startEchoServer();
        String url = url(server, "/r");
        String headers = "X-One: 1#MG_HDR_SEP#X-Two: 2#MG_HDR_SEP#Content-type: text/plain";
        HttpClient client = new HttpClient();
        HttpRequestBase[] requests = {
            new HttpRequestGet(url, headers, 10),
            new HttpRequestPost(url, "b-post", headers, 10),
            new HttpRequestPut(url, "b-put", headers, 10),
            new HttpRequestPatch(url, "b-patch", headers, 10),
            new HttpRequestHead(url, headers, 10),
            new HttpRequestDelete(url, headers, 10)};
        String[] methods = {"GET", "POST", "PUT", "PATCH", "HEAD", "DELETE"};
        for (int i = 0; i < requests.length; i++) {
            HttpResponse response = client.execute(requests[i]);
            assertEquals(methods[i], seen.get("method"));
            assertEquals("1", seen.get("X-One").trim());
            assertEquals("2", seen.get("X-Two").trim());
            assertTrue(response.getResponseHeaders().startsWith("HTTP/1.1 200 OK"));
            if (i >= 1 && i <= 3) {
                String expected = "b-" + methods[i].toLowerCase();
                assertEquals(expected, seen.get("body"));
                assertEquals("echo:" + expected, new String(response.getResponseBody(), StandardCharsets.UTF_8));
                assertTrue(seen.get("Content-type").startsWith("text/plain"), seen.get("Content-type"));
            }
        }
        // a GET gets only the MIME type of the content type
        client.execute(new HttpRequestGet(url, "Content-type: text/plain#MG_HDR_SEP#charset=UTF-8", 10));
        assertEquals("text/plain", seen.get("Content-type").trim());
    }

    @Test
    void urlEncodedContentTypeEncodesAStringBody() throws Exception {
        startEchoServer();
        String url = url(server, "/form");
        new HttpClient().execute(new HttpRequestPost(url, "a b&c=d/é+#£€",
                "Content-type: application/x-www-form-urlencoded", 10));
        assertEquals("a%20b&c=d/é%2b%23%c2%a3%e2%82%ac", seen.get("body"));
        // any other content type leaves the body as it is
        new HttpClient().execute(new HttpRequestPost(url, "a b", "Content-type: text/plain", 10));
        assertEquals("a b", seen.get("body"));
    }

    @Test
    void userAndPasswordInTheUrlAuthenticate() throws Exception {
        startEchoServer();
        HttpContext secured = server.createContext("/secured", exchange -> answer200(exchange));
        secured.setAuthenticator(new BasicAuthenticator("realm") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "user".equals(user) && "secret".equals(password);
            }
        });
        int port = server.getAddress().getPort();
        HttpResponse ok = new HttpClient().execute(
                new HttpRequestGet("http://user:secret@127.0.0.1:" + port + "/secured", null, 10));
        assertTrue(ok.getResponseHeaders().startsWith("HTTP/1.1 200"), ok.getResponseHeaders());
        HttpResponse refused = new HttpClient().execute(
                new HttpRequestGet("http://127.0.0.1:" + port + "/secured", null, 10));
        assertTrue(refused.getResponseHeaders().startsWith("HTTP/1.1 401"), refused.getResponseHeaders());
    }

    private static void answer200(com.sun.net.httpserver.HttpExchange exchange) {
        try {
            answer(exchange, 200, "inside");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void aServerSlowerThanTheTimeoutGivesNull() throws Exception {
        server = server(exchange -> {
            try {
                Thread.sleep(4000);
                answer(exchange, 200, "late");
            } catch (Exception e) {
                // the client has gone
            }
        });
        assertNull(new HttpClient().execute(new HttpRequestGet(url(server, "/slow"), null, 1)));
    }

    @Test
    void requestsGoThroughTheProxyWithItsCredentialsAndLoopbackGoesDirect() throws Exception {
        startEchoServer();
        Map<String, String> proxied = new ConcurrentHashMap<>();
        HttpServer proxy = server(exchange -> {
            try {
                String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
                if (exchange.getRequestURI().getHost().startsWith("secured") && credentials == null) {
                    exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    answer(exchange, 407, "");
                    return;
                }
                proxied.put("uri", exchange.getRequestURI().toString());
                proxied.put("auth", String.valueOf(credentials));
                answer(exchange, 200, "from proxy");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            String address = "127.0.0.1:" + proxy.getAddress().getPort();
            HttpResponse plain = new HttpClient(address, null).execute(
                    new HttpRequestGet("http://service.invalid/path?q=1", null, 10));
            assertEquals("from proxy", new String(plain.getResponseBody(), StandardCharsets.UTF_8));
            assertTrue(proxied.get("uri").matches("http://service.invalid(:80)?/path\\?q=1"), proxied.get("uri"));

            HttpResponse withCredentials = new HttpClient("puser:ppass@" + address, null).execute(
                    new HttpRequestGet("http://secured.invalid/x", null, 10));
            assertEquals("from proxy", new String(withCredentials.getResponseBody(), StandardCharsets.UTF_8));
            assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("puser:ppass".getBytes()),
                    proxied.get("auth"));

            HttpResponse direct = new HttpClient(address, null).execute(
                    new HttpRequestGet(url(server, "/local"), null, 10));
            assertEquals("echo:", new String(direct.getResponseBody(), StandardCharsets.UTF_8));
            assertEquals("/local", seen.get("uri"));
        } finally {
            proxy.stop(0);
        }
    }
}
