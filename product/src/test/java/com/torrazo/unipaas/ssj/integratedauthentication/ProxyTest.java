/*
 * Runs Proxy in its own JVM in front of a loopback HTTP service and sends it raw proxy-style
 * requests. The service echoes method, path and body, answers /fault with a SOAP fault and
 * /chunked with a streamed body. The proxy gets a free port, the JAAS configuration from stubs,
 * debug logging and a temporary folder for its log; each test starts a fresh service and proxy and
 * kills both afterwards.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import static com.torrazo.testsupport.TestSupport.answer;
import static com.torrazo.testsupport.TestSupport.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.torrazo.testsupport.TestSupport;

class ProxyTest {

    private static final String FAULT = "<soap:Envelope><soap:Body><soap:Fault><faultcode>x</faultcode>"
            + "</soap:Fault></soap:Body></soap:Envelope>";

    @TempDir
    Path logs;

    private HttpServer service;
    private Process proxy;
    private int port;

    @BeforeEach
    void start() throws Exception {
        service = TestSupport.server(exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                byte[] in = body(exchange);
                if (path.equals("/fault")) {
                    answer(exchange, 500, FAULT);
                } else if (path.equals("/chunked")) {
                    // A response length of 0 makes the server stream the body in chunks: 3000
                    // writes of 10 bytes, 30000 in all.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 3000; i++) {
                        exchange.getResponseBody().write("0123456789".getBytes());
                    }
                    exchange.close();
                } else {
                    // The echo uses the path only, so GET /service?wsdl comes back as "GET
                    // /service " with the empty body after the space.
                    answer(exchange, 200, exchange.getRequestMethod() + " " + path + " "
                            + new String(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // answer and body declare Exception, which HttpHandler.handle cannot throw, so it
                // is wrapped.
                throw new RuntimeException(e);
            }
        });
        // Binding port 0 finds a free port; the socket is closed again so the proxy can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File jaas = new File(TestSupport.root(), "stubs/src/main/resources/jaas.conf");
        // The temporary folder becomes the proxy's java.io.tmpdir, which is where the test later
        // looks for its log file.
        proxy = TestSupport.startJava(null, List.of("-Djava.security.auth.login.config=" + jaas,
                "-Dcom.torrazo.ssj.integratedauth.debug=true", "-Djava.io.tmpdir=" + logs),
                Proxy.class.getName(), String.valueOf(port));
        BufferedReader reader = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
        // Reading this first line waits until the proxy reports it is ready, so no request is sent
        // too early.
        assertEquals("<Proxy>OK</Proxy>", reader.readLine());
    }

    @AfterEach
    void stop() {
        proxy.destroyForcibly();
        service.stop(0);
    }

    private String send(String method, String path, String body) throws Exception {
        String url = "http://127.0.0.1:" + service.getAddress().getPort() + path;
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // The request line carries the full service URL, as a client talking to a proxy sends
            // it; Content-Length and Content-Type go in only with a body.
            String request = method + " " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (body == null ? "" : "Content-Length: " + body.length() + "\r\nContent-Type: text/xml\r\n")
                    + "\r\n" + (body == null ? "" : body);
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Reads until the proxy closes the connection.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void forwardsGetAndPostAfterTheLoginAndPassesFaultsBack() throws Exception {
        String get = send("GET", "/service?wsdl", null);
        // The proxy's answer separates lines with a single newline, so the status line and the
        // blank line are matched that way.
        assertTrue(get.startsWith("HTTP/1.1 200 OK\n"), get);
        assertTrue(get.endsWith("\n\nGET /service "), get);

        String post = send("POST", "/service", "<soap:Envelope/>");
        assertTrue(post.startsWith("HTTP/1.1 200 OK\n"), post);
        assertTrue(post.endsWith("POST /service <soap:Envelope/>"), post);

        String fault = send("POST", "/fault", "<soap:Envelope/>");
        assertTrue(fault.endsWith(FAULT), fault);

        // A request of only blank lines is sent and drained; the chunked request that follows
        // shows the proxy still serves.
        try (Socket empty = new Socket("127.0.0.1", port)) {
            empty.getOutputStream().write("\r\n\r\n".getBytes());
            empty.getInputStream().readAllBytes();
        }
        String chunked = send("GET", "/chunked", null);
        // All 30000 chunked bytes arrive after the first blank line.
        assertEquals(30000, chunked.substring(chunked.indexOf("\n\n") + 2).length());

        // Debug logging writes exactly one WsInteAuth log file, and it records the login.
        File[] written = logs.toFile().listFiles((d, name) -> name.startsWith("WsInteAuth") && name.endsWith(".log"));
        assertEquals(1, written.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(written[0].toPath())).contains("Logged in successfully"));
    }
}
