package com.torrazo.xpa.utils.jar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;

/**
 * Extracts the file entries of one jar into a folder. The entries are enumerated once and the jar
 * is closed at the end, so an instance extracts only once.
 */
public class JarFile {
	
	private java.util.jar.JarFile jarFile;
    private Enumeration<java.util.jar.JarEntry> enumEntries;

    public JarFile(String jarFileName) throws IOException{
    	jarFile = new java.util.jar.JarFile(jarFileName);
    	enumEntries = jarFile.entries();
    }
    
    public boolean extractIntoFolder(String targetFolderName) {
    	
    	try {
    		ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    		
    		// Once a failure is recorded, no further entries are submitted, but tasks already
    		// queued still run.
    		while (enumEntries.hasMoreElements() && extractedOk) {
        		
        		final JarEntry jarEntry = enumEntries.nextElement();

        		if (!jarEntry.isDirectory()) {
            		/* Add file entry to thread pool for execution */
        			/* It involves - reading entry from jar and storing it into specified location (disk space) */
        			executor.submit(() -> {
                        try {
                        	Path outputPath = Paths.get(targetFolderName, jarEntry.getName());
                        	// reject entries whose names lead outside the target folder
                        	if (!outputPath.toAbsolutePath().normalize().startsWith(Paths.get(targetFolderName).toAbsolutePath().normalize()))
                        		throw new IOException("Entry outside of target folder: " + jarEntry.getName());
            				// Parent folders are created for each entry because directory entries
            				// are skipped.
            				Files.createDirectories(outputPath.getParent());
            	    		try (InputStream is = jarFile.getInputStream(jarEntry)) {
                        		Files.copy(is, outputPath, StandardCopyOption.REPLACE_EXISTING);
                        	}
                        } catch (Exception e) {
                    		e.printStackTrace();
                    		extractedOk = false; // not possible to access JAR entry or STORE entry into disk
                        }
                    });
        		}
    		}
        	
    		executor.shutdown();
    		// Waits with no practical limit, so the jar is closed only after every task has
    		// finished reading from it.
    		executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        	jarFile.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			extractedOk = false; // not possible to close JAR file
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			extractedOk = false; // interrupted while waiting for the extraction to finish
		}
    	
    	return extractedOk;
    }

	/**
	 * Set to false by a failed entry, a failed close or an interrupted wait.
	 */
	private volatile boolean extractedOk = true;
}
