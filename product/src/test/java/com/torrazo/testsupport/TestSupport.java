package com.torrazo.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Shared test helpers: a loopback HTTP server and a program run as its users start it. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A started server on a free loopback port, answering every path with the handler. */
    public static HttpServer server(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static byte[] body(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    public static void answer(HttpExchange exchange, int status, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** The project's root folder (the one holding product/ and stubs/). */
    public static File root() {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        return new File(dir, "stubs").isDirectory() ? dir : dir.getParentFile();
    }

    /** Starts a JVM on the test class path in dir (null: this one); the caller waits for it or reads its output. */
    public static Process startJava(File dir, List<String> jvmArgs, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(jvmArgs);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    }

    /** Runs a program to its end and gives what it printed on stdout and stderr. */
    public static String runJava(File dir, List<String> jvmArgs, String mainClass, String... args) throws Exception {
        Process process = startJava(dir, jvmArgs, mainClass, args);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
