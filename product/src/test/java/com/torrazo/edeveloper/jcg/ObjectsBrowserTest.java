/*
 * Checks ObjectsBrowser.getClassTreeStr, which lists packages and class names as entries separated
 * by the path separator. Each entry is a type letter with a package name, followed by
 * comma-separated class names each prefixed with 'C'. 'A' scans only the given path, 'B' also
 * lists java.class.path and 'C' also the runtime image. The browser's static flags and cached tree
 * are reset before and after each test, because they outlive a single call.
 */
package com.torrazo.edeveloper.jcg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectsBrowserTest {

    @TempDir
    Path dir;

    private String userPath;

    @BeforeEach
    void userClassPath() throws Exception {
        Path classes = dir.resolve("classes");
        Files.createDirectories(classes.resolve("com/torrazo/edeveloper/jcg"));
        // only names count: the browser lists files, it loads them only with loadClasses
        Files.write(classes.resolve("com/torrazo/edeveloper/jcg/PackageNotFoundException.class"), new byte[1]);
        // These one-byte files are not valid class files; with loadClasses off, only their names
        // matter.
        Files.write(classes.resolve("com/torrazo/edeveloper/jcg/Nowhere.class"), new byte[1]);
        Files.write(classes.resolve("Top.class"), new byte[1]);
        File jar = dir.resolve("lib.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("org/sample/Inside.class"));
            out.closeEntry();
        }
        // The user path joins the classes folder and the jar with the platform path separator.
        userPath = classes + File.pathSeparator + jar;
        ObjectsBrowser.reset();
        ObjectsBrowser.loadClasses = false;
        ObjectsBrowser.doLog = false;
    }

    @AfterEach
    void resetStatics() {
        ObjectsBrowser.reset();
        ObjectsBrowser.loadClasses = false;
        ObjectsBrowser.doLog = false;
    }

    private static Set<String> entries(StringBuffer tree) {
        Set<String> set = new HashSet<>();
        for (String entry : tree.toString().split(File.pathSeparator)) {
            String[] parts = entry.split(",");
            // Sorts the class names after the package head, so the browser's listing order does
            // not matter; for example "Ax,CB,CA" becomes "Ax,CA,CB".
            Arrays.sort(parts, 1, parts.length);
            set.add(String.join(",", parts));
        }
        return set;
    }

    @Test
    void partialPathListsThePackagesAndClassesOfTheUserClassPathAndKeepsThemForTheSameType() throws Exception {
        // Classes in the default package get an empty package name, giving the entry "A,CTop".
        assertEquals(Set.of("Acom.torrazo.edeveloper.jcg,CNowhere,CPackageNotFoundException", "A,CTop",
                "Aorg.sample,CInside"), entries(ObjectsBrowser.getClassTreeStr(userPath, 'A')));

        File log = dir.resolve("again.txt").toFile();
        ObjectsBrowser.doLog = true;
        ObjectsBrowser.logFilename = log.getPath();
        assertEquals(3, entries(ObjectsBrowser.getClassTreeStr(userPath, 'A')).size());
        // A second call for the same type returns the cached tree; no log file appears, which
        // shows the path was not scanned again.
        assertTrue(!log.exists(), "the class path is not scanned (nor logged) again");
    }

    @Test
    void fullPathAddsTheSystemClassPathAndJrePathAddsTheRuntimeImage() throws Exception {
        String full = ObjectsBrowser.getClassTreeStr(userPath, 'B').toString();
        assertTrue(full.contains("Bcom.torrazo.edeveloper.jcg,"), "classes of java.class.path are listed");
        assertTrue(full.contains("Aorg.sample,CInside"));
        // The 'B' listing contains no java.lang entry; runtime classes appear only under 'C'.
        assertTrue(!full.contains("java.lang,"), "JRE classes only under 'C'");

        File log = dir.resolve("tree.txt").toFile();
        ObjectsBrowser.doLog = true;
        ObjectsBrowser.logFilename = log.getPath();
        Set<String> javaLang = new HashSet<>();
        for (String entry : ObjectsBrowser.getClassTreeStr(userPath, 'C').toString().split(File.pathSeparator)) {
            if (entry.startsWith("Cjava.lang,")) {
                javaLang.addAll(Arrays.asList(entry.split(",")));
            }
        }
        assertTrue(javaLang.contains("CString"), "java.lang.String is listed under 'C'");
        // With logging on, the log file begins with the requested type.
        assertTrue(Files.readString(log.toPath()).startsWith("Type: C"));
    }

    @Test
    void loadClassesDropsWhatCannotBeLoadedAndAnEmptyPathGivesNothing() throws Exception {
        ObjectsBrowser.loadClasses = true;
        // With loadClasses on, only names that load as classes remain, so Nowhere, Top and the
        // jar's Inside are dropped.
        assertEquals(Set.of("Acom.torrazo.edeveloper.jcg,CPackageNotFoundException"),
                entries(ObjectsBrowser.getClassTreeStr(dir.resolve("classes").toString(), 'A')));
        // reset clears the cached tree, so the empty folder is really scanned; it yields an empty
        // string.
        ObjectsBrowser.reset();
        Files.createDirectories(dir.resolve("empty"));
        assertEquals("", ObjectsBrowser.getClassTreeStr(dir.resolve("empty").toString(), 'A').toString());
    }
}
