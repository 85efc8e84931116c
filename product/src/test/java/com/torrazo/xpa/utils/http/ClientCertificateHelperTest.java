/*
 * Checks ClientCertificateHelper with PKCS12 files made by keytool in a temporary folder:
 * isValid's result code for a good file, a wrong password, an absent file and plain text, and a
 * TLS handshake with an HTTPS server that demands a client certificate. The server trusts only the
 * client's certificate, while the client trusts the server through the default trust store pointed
 * at the server's file; those system properties are cleared afterwards.
 */
package com.torrazo.xpa.utils.http;

import static com.torrazo.testsupport.TestSupport.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

class ClientCertificateHelperTest {

    @TempDir
    Path dir;

    private File pfx(String name, String password) throws Exception {
        File file = dir.resolve(name + ".pfx").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", password).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    private static KeyStore load(File file, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    @Test
    void isValidTellsEachKindOfFile() throws Exception {
        File good = pfx("client", "secret");
        // The text file exists but is not a PKCS12 store, which isValid tells apart from an absent
        // file.
        File text = dir.resolve("plain.txt").toFile();
        Files.writeString(text.toPath(), "not a certificate");
        assertEquals(4, ClientCertificateHelper.isValid(good.getPath(), "secret"));          // SUCCESSFULL
        assertEquals(1, ClientCertificateHelper.isValid(good.getPath(), "wrong"));           // INVALID_PASSWORD
        assertEquals(3, ClientCertificateHelper.isValid(dir.resolve("none.pfx").toString(), "x")); // NOT_EXISTS
        assertEquals(0, ClientCertificateHelper.isValid(text.getPath(), "secret"));          // NOT_IN_PFXFORMAT
    }

    @Test
    void theHelpersKeyStoreLetsTheClientPassAServerThatWantsACertificate() throws Exception {
        File serverPfx = pfx("server", "serverpw");
        File clientPfx = pfx("client", "clientpw");

        // The server presents its own key pair from the server file.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(serverPfx, "serverpw"), "serverpw".toCharArray());
        // An empty in-memory store holding only the client certificate, so the server accepts just
        // that client.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("client", load(clientPfx, "clientpw").getCertificate("client"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext serverContext = SSLContext.getInstance("TLSv1.2");
        serverContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The configurator demands a client certificate on every connection; without one the
        // handshake fails.
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = serverContext.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            try {
                answer(exchange, 200, "hello certificate");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // the client checks the server with the default trust managers
        System.setProperty("javax.net.ssl.trustStore", serverPfx.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "serverpw");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            ClientCertificateHelper helper = new ClientCertificateHelper();
            // The helper loads the client file into its key store, which the HttpClient presents
            // when the server asks for a certificate.
            helper.addCertificate(clientPfx.getPath(), "clientpw");
            String url = "https://localhost:" + server.getAddress().getPort() + "/";
            HttpResponse response = new HttpClient("", helper.getKeyStore()).execute(new HttpRequestGet(url, null, 10));
            assertEquals("hello certificate", new String(response.getResponseBody(), StandardCharsets.UTF_8));

            HttpResponse refused = null;
            try {
                // A client without the key store has no certificate to show; the failed handshake
                // surfaces as an IOException and leaves refused null.
                refused = new HttpClient().execute(new HttpRequestGet(url, null, 10));
            } catch (java.io.IOException e) {
                // the handshake failed
            }
            assertNull(refused, "a client without the certificate is refused");
        } finally {
            // The trust store properties are cleared even when the test fails, so later tests in
            // the same JVM do not inherit them.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            server.stop(0);
        }
    }
}
