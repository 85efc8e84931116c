/*
 * Tests for JarFile.extractIntoFolder that build a small jar in a JUnit temporary folder and
 * extract it into the "out" subfolder. The first test checks that directory and file entries come
 * out with the right nested paths and contents. The second test checks that an entry naming a path
 * above the target folder makes extraction report false and writes nothing there.
 */
package com.torrazo.xpa.utils.jar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarFileTest {

    @TempDir
    Path dir;

    /**
     * Takes name/content pairs in order. A null content gives an entry with no data. An odd number
     * of arguments makes namesAndContents[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private String jar(String... namesAndContents) throws Exception {
        Path jar = dir.resolve("in.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new JarEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    out.write(namesAndContents[i + 1].getBytes());
                }
                out.closeEntry();
            }
        }
        return jar.toString();
    }

    @Test
    void extractIntoFolderWritesEveryFileEntry() throws Exception {
        // The "a/" directory entry has no content, and "a/b/one.txt" sits two levels down, so its
        // parent folders must be created during extraction.
        String jar = jar("a/", null, "a/b/one.txt", "one", "two.txt", "two");
        Path target = dir.resolve("out");
        assertTrue(new JarFile(jar).extractIntoFolder(target.toString()));
        assertEquals("one", Files.readString(target.resolve("a/b/one.txt")));
        assertArrayEquals("two".getBytes(), Files.readAllBytes(target.resolve("two.txt")));
    }

    @Test
    void anEntryLeadingOutsideTheFolderIsNotWritten() throws Exception {
        // Resolved against dir/out, "../escaped.txt" lands at dir/escaped.txt, which is the path
        // checked below.
        String jar = jar("../escaped.txt", "bad", "fine.txt", "ok");
        Path target = dir.resolve("out");
        assertFalse(new JarFile(jar).extractIntoFolder(target.toString()));
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
    }
}
