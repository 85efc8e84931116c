/*
 * Signs small jars built in a temporary folder in three ways: through Signer's main in a child
 * JVM, through the static signJars and signJar, and through a Signer made from a PKCS12 keystore.
 * Each result is then opened with verification on. verify reads every entry before asking for the
 * code signers, and returns the subject name of the first certificate so that the vendor name can
 * be checked in the CN.
 */
package com.torrazo.edeveloper.jarsigning;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrazo.testsupport.TestSupport;

class SignerTest {

    /**
     * The child JVM gets the internal sun.security packages x509, tools.keytool, pkcs and util
     * exported to class-path code.
     */
    private static final String EXPORTS = "--add-exports=java.base/sun.security.";

    @TempDir
    Path dir;

    /**
     * Each jar holds a directory entry and one text entry whose content names the jar, so verify
     * can confirm that each jar kept its own content after signing.
     */
    private File jar(String name) throws Exception {
        File jar = dir.resolve(name).toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("pkg/"));
            out.closeEntry();
            out.putNextEntry(new JarEntry("pkg/A.txt"));
            out.write(("content of " + jar.getName()).getBytes());
            out.closeEntry();
        }
        return jar;
    }

    /** Opens the jar as Java does, verification on, reading every entry; gives the signer's name. */
    private static String verify(File file) throws Exception {
        try (JarFile jar = new JarFile(file, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // JarFile checks signatures only as entries are read, and getCodeSigners stays
                // null for an entry until it has been read completely.
                jar.getInputStream(entry).readAllBytes();
            }
            JarEntry entry = jar.getJarEntry("pkg/A.txt");
            assertArrayEquals(("content of " + file.getName()).getBytes(), jar.getInputStream(entry).readAllBytes());
            assertNotNull(entry.getCodeSigners(), "pkg/A.txt is signed");
            // Gives the subject DN of the signer's first certificate in RFC 2253 form, for example
            // "CN=Acme,OU=Acme,O=Acme,...".
            return ((X509Certificate) entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0))
                    .getSubjectX500Principal().getName();
        }
    }

    @Test
    void theProgramSignsEveryJarInTheFolder() throws Exception {
        Path jars = Files.createDirectories(dir.resolve("jars"));
        File one = jar("jars/one.jar");
        File two = jar("jars/two.jar");
        Files.writeString(jars.resolve("notes.txt"), "left alone");
        // the signed copies are written on another file system, where there is one
        String tmp = Files.isDirectory(Path.of("/dev/shm")) ? "/dev/shm" : dir.toString();
        String output = TestSupport.runJava(dir.toFile(), List.of("-Djava.io.tmpdir=" + tmp, EXPORTS + "x509=ALL-UNNAMED",
                EXPORTS + "tools.keytool=ALL-UNNAMED", EXPORTS + "pkcs=ALL-UNNAMED", EXPORTS + "util=ALL-UNNAMED"),
                Signer.class.getName(), jars.toString(), "Acme");
        // A successful run prints nothing.
        assertEquals("", output);
        assertTrue(verify(one).startsWith("CN=Acme,OU=Acme,O=Acme"));
        assertTrue(verify(two).startsWith("CN=Acme"));
        // Files in the folder other than jars are left as they were.
        assertEquals("left alone", Files.readString(jars.resolve("notes.txt")));

        // With only the folder argument, the program prints its usage line instead of signing.
        String usage = TestSupport.runJava(dir.toFile(), List.of(), Signer.class.getName(), jars.toString());
        assertEquals("com.torrazo.edeveloper.jarsigning.Signer JarsFolderName VendorName", usage.trim());
    }

    @Test
    void signJarsCountsAndSignJarSignsOne() throws Exception {
        // The static methods sign with the keystore at DEFAULT_KSPATH; it is deleted in finally
        // whether or not the assertions pass.
        File keys = new File(SignerConstants.DEFAULT_KSPATH);
        try {
            jar("a.jar");
            jar("b.jar");
            // signJars returns the number of jars it signed: a.jar and b.jar in this fresh folder.
            assertEquals(2, Signer.signJars(dir.toString(), "Counted"));
            File single = dir.resolve("single.jar").toFile();
            Files.move(jar("tmp.jar").toPath(), single.toPath());
            Signer.signJar(single.getPath(), "Single");
            // The vendor name given to signJars appears as the CN of a.jar's signer.
            assertTrue(verify(new File(dir.toFile(), "a.jar")).startsWith("CN=Counted"));
        } finally {
            keys.delete();
        }
    }

    @Test
    void aSignerMadeFromAKeystoreSignsAndAnUnknownAliasIsRefused() throws Exception {
        String keystore = dir.resolve("keys.p12").toString();
        MgKeyTool.genKeyAndCert("mykeyalias", "Vendor", keystore, "password");
        File jar = jar("own.jar");
        new Signer("mykeyalias", keystore, "password").signJar(jar.getPath());
        try (JarFile signed = new JarFile(jar, false)) {
            // The signature file is named after the alias, upper-cased and cut to eight
            // characters: "mykeyalias" becomes MYKEYALI.SF.
            assertTrue(signed.getEntry("META-INF/MYKEYALI.SF") != null);
        }
        // An alias missing from the keystore is refused when the Signer is constructed, before any
        // jar is touched.
        AliasException refused = assertThrows(AliasException.class, () -> new Signer("otheralias", keystore, "password"));
        assertEquals(SignerConstants.EXCEPTION_UNKNOWN_ALIAS_STR, refused.getMessage());
    }
}
