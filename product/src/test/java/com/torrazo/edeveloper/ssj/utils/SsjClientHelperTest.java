package com.torrazo.edeveloper.ssj.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.idoox.transport.client.Endpoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;
import com.torrazo.testsupport.TestSupport;

class SsjClientHelperTest {

    @TempDir
    Path dir;

    private final PrintStream err = System.err;

    @AfterEach
    void restoreErr() {
        System.setErr(err);
    }

    private File jar(Path path, String... namesAndContents) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(path.toFile()))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new JarEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
        return path.toFile();
    }

    private static int code(Exception e) {
        return ((SsjClientHelper.HelperException) e).getCode();
    }

    @Test
    void putJarEntryReplacesOrAddsAndGetJarEntryReadsBack() throws Exception {
        String jar = jar(dir.resolve("a.jar"), "one.txt", "1", "two.txt", "2").getPath();
        SsjClientHelper.putJarEntry(jar, "one.txt", "uno".getBytes());
        SsjClientHelper.putJarEntry(jar, "three.txt", "3".getBytes());
        assertArrayEquals("uno".getBytes(), SsjClientHelper.getJarEntry(jar, "one.txt"));
        assertArrayEquals("2".getBytes(), SsjClientHelper.getJarEntry(jar, "two.txt"));
        assertArrayEquals("3".getBytes(), SsjClientHelper.getJarEntry(jar, "three.txt"));
        assertEquals(3, code(assertThrows(Exception.class, () -> SsjClientHelper.getJarEntry(jar, "none.txt"))));
        assertEquals(1, code(assertThrows(Exception.class,
                () -> SsjClientHelper.getJarEntry(dir.resolve("missing.jar").toString(), "one.txt"))));
        assertEquals(1, code(assertThrows(Exception.class,
                () -> SsjClientHelper.putJarEntry(dir.resolve("missing.jar").toString(), "one.txt", new byte[1]))));
    }

    /** A WASP home whose lib/wasp.jar is the stand-in of the SSJ runtime. */
    private String waspHome() throws Exception {
        Path lib = Files.createDirectories(dir.resolve("wasp/lib"));
        Path stubs = Path.of(Endpoint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isRegularFile(stubs)) {
            Files.copy(stubs, lib.resolve("wasp.jar"));
        } else {
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(lib.resolve("wasp.jar").toFile()));
                    Stream<Path> files = Files.walk(stubs)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    out.putNextEntry(new JarEntry(stubs.relativize(file).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(file));
                }
            }
        }
        return dir.resolve("wasp").toString();
    }

    @Test
    void compileWsdlGeneratesAndCompilesAClientAlsoFromAUrlWithCredentials() throws Throwable {
        String wsdl = new File(getClass().getResource("/clock.wsdl").toURI()).getPath();
        String waspHome = waspHome();
        Path first = Files.createDirectories(dir.resolve("first"));
        SsjClientHelper.compileWsdl(first.toString(), wsdl, "com.client", waspHome, null, false);
        assertTrue(Files.isRegularFile(first.resolve("com/client/ClockPortType.class")));
        assertSame(err, System.err);

        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        server.createContext("/", exchange -> {
            try {
                TestSupport.answer(exchange, 200, Files.readString(Path.of(wsdl)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).setAuthenticator(new BasicAuthenticator("wsdl") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("user") && password.equals("secret");
            }
        });
        try {
            Path second = Files.createDirectories(dir.resolve("second"));
            String url = "http://user:secret@127.0.0.1:" + server.getAddress().getPort() + "/clock?wsdl";
            SsjClientHelper.compileWsdl(second.toString(), url, "client", waspHome, "ClockPort", false);
            assertTrue(Files.isRegularFile(second.resolve("client/ClockPortType.class")));

            Path third = Files.createDirectories(dir.resolve("third"));
            String refused = "http://user:wrong@127.0.0.1:" + server.getAddress().getPort() + "/clock?wsdl";
            assertEquals(7, code(assertThrows(Exception.class,
                    () -> SsjClientHelper.compileWsdl(third.toString(), refused, "client", waspHome, null, false))));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void compileErrorsAreReportedAsParseFailures() throws Exception {
        String wsdl = new File(getClass().getResource("/clock.wsdl").toURI()).getPath();
        Path folder = Files.createDirectories(dir.resolve("nolib"));
        Exception failed = assertThrows(Exception.class,
                () -> SsjClientHelper.compileWsdl(folder.toString(), wsdl, "client", dir.resolve("empty").toString(), null, false));
        assertEquals(7, code(failed));
        assertTrue(failed.getMessage().contains("WSDL2JAVA.log"), failed.getMessage());
        assertTrue(Files.readString(folder.resolve("WSDL2JAVA.log")).contains("xsdbuiltin"));
    }

    @Test
    void makePackageRunsThePackageToolWithDollarSeparatedArguments() throws Exception {
        Path classes = Files.createDirectories(dir.resolve("classes/pkg"));
        Files.writeString(classes.resolve("A.class"), "x");
        Path descriptor = Files.writeString(dir.resolve("package.xml"), "<package/>");
        Path output = dir.resolve("out/service.jar");
        SsjClientHelper.makePackage("--classpath$$" + dir.resolve("classes") + "$$--dd$$" + descriptor + "$$--output$$" + output);
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(output.toFile())) {
            assertTrue(jar.getEntry("pkg/A.class") != null && jar.getEntry("META-INF/package.xml") != null);
        }
        assertEquals(11, code(assertThrows(Exception.class,
                () -> SsjClientHelper.makePackage("--classpath$$" + dir + "$$--output$$" + output))));
    }
}
