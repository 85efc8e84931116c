/*
 * Drives the Axis2 client and service generators with calc.wsdl from the test resources: a client
 * jar built into a temporary folder, the error reported for an unreadable WSDL, a service archive
 * built from WSDL bytes, and the configuration check run in a child JVM without AXIS2_HOME.
 */
package com.torrazo.xpa.axis2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrazo.xpa.axis2.consumer.Axis2ConsumerGenerator;
import com.torrazo.xpa.axis2.provider.ServiceGenerator;

/** Runs with AXIS2_HOME and ANT_HOME set by the build to product/target, whose lib/ holds both. */
class Axis2GeneratorsTest {

    @TempDir
    Path dir;

    /** Surefire's basedir property would become the generated Ant build's base folder. */
    @BeforeAll
    static void noMavenBasedir() {
        System.clearProperty("basedir");
    }

    private static File wsdl() throws Exception {
        return new File(Axis2GeneratorsTest.class.getResource("/calc.wsdl").toURI());
    }

    /**
     * Tells whether any entry of the jar ends with the suffix; the jar is closed after the scan.
     */
    private static boolean holds(String jar, String suffix) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            return file.stream().anyMatch(entry -> entry.getName().endsWith(suffix));
        }
    }

    @Test
    void aClientJarIsBuiltFromAWsdlAndCopiedToTheDestination() throws Exception {
        Axis2ConsumerGenerator generator = new Axis2ConsumerGenerator();
        // The generator's error message is the failure text, so a failing setup shows why.
        assertTrue(generator.isConfiguredProperly(), generator.getErrorMessage());
        // The destination is the folder path ending in the file separator; the built jar must then
        // sit directly in that folder.
        String destination = dir.toString() + File.separator;
        assertTrue(generator.generateJarFromWSDL(wsdl().getPath(), destination), generator.getErrorMessage());
        assertEquals(dir.toString(), new File(generator.getJarFilePath()).getParent());
        assertTrue(holds(generator.getJarFilePath(), "CalcServiceStub.class"));
    }

    @Test
    void aWsdlThatCannotBeReadIsReported() throws Exception {
        Axis2ConsumerGenerator generator = new Axis2ConsumerGenerator();
        // A WSDL path that does not exist makes generation return false, with the Axis2 failure
        // prefix in the message.
        assertFalse(generator.generateJarFromWSDL(dir.resolve("missing.wsdl").toString(), dir + File.separator));
        assertTrue(generator.getErrorMessage().startsWith("Failed to generate java source code using apache axis2 : "),
                generator.getErrorMessage());
    }

    @Test
    void aServiceArchiveHoldsServicesXmlAndTheSkeletonAndBadWsdlGivesNull() throws Exception {
        // buildJar takes the WSDL as bytes and gives the path of the built .aar archive, or null
        // when the bytes are not a WSDL.
        String archive = new ServiceGenerator().buildJar(Files.readAllBytes(wsdl().toPath()));
        assertNotNull(archive);
        assertTrue(archive.endsWith(".aar"), archive);
        assertTrue(holds(archive, "META-INF/services.xml"));
        assertTrue(holds(archive, "CalcServiceSkeleton.class"));
        assertNull(new ServiceGenerator().buildJar("not a wsdl".getBytes()));
    }

    @Test
    void withoutAxis2HomeTheGeneratorIsNotConfigured() throws Exception {
        // A child JVM is used because the running JVM cannot change its own environment; the child
        // gets this JVM's class path and environment minus AXIS2_HOME.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ConfigurationCheck.class.getName());
        builder.environment().remove("AXIS2_HOME");
        Process process = builder.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The child prints the configured flag and the error message, separated by a space.
        assertEquals("false The environment variable \"AXIS2_HOME\" must be defined properly", output.trim());
    }

    /** Runs in a JVM whose environment has no AXIS2_HOME. */
    public static final class ConfigurationCheck {
        public static void main(String[] args) {
            Axis2ConsumerGenerator generator = new Axis2ConsumerGenerator();
            System.out.println(generator.isConfiguredProperly() + " " + generator.getErrorMessage());
        }
    }
}
