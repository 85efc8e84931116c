package com.torrazo.edeveloper.jcg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Class for retrieving information about available classes
 */
public class ObjectsBrowser {
    private final static String CLASS_EXT = ".class";

    /**
     * Cache of scan results, keyed by scan-type char plus package name (e.g. "Acom.foo"). Each
     * value maps class name to type char plus class name. It stays until reset() or a change of
     * type.
     */
    private static Hashtable objectsTab = null; // used in getClasses[Tree]Str
    private static StringBuffer objectsTreeStr = null;
    private static FileWriter fw = null;

    private static char prevType = 0;
    public static boolean doLog = false;
    public static String logFilename = "c:\\temp\\objectstreestr.txt";
    public static boolean loadClasses = false;

    /**
     * PARTIAL_PATH
     * - getClassTreeStr('A') : classes relevant to the current classpath setting.
     */
    /**
     * FULL_PATH
     * - getClassTreeStr('B') : All classes in current classpath and java.class.path
     */
    /**
     * FULL_PATH_JRE
     * - getClassTreeStr('C') : All classes in current classpath and java.class.path and in JRE folder
     */
    public final static char PARTIAL_PATH = 'A';
    public final static char FULL_PATH = 'B';
    public final static char FULL_PATH_JRE = 'C';

    /*
     * Close writer
     */
    private static void closeLog() {
        if (doLog) {
            try {
                if (fw != null) {
                    fw.close();
                }
            }
            catch (IOException e) {
            }
        }
    }

    /*
     * Write to file
     */
    private static void log(String s) {
        if (doLog) {
            try {
                if (fw == null) {
                    // Opened lazily on the first write; FileWriter overwrites an existing file.
                    fw = new FileWriter(logFilename);
                }
                fw.write(s);
                fw.flush();
            }
            catch (IOException e) {
            }
        }
    }

    /*
     * Set to null global objects
     */
    public static void reset() {
        objectsTab = null;
        objectsTreeStr = null;
    }

    /**
     * Get all files and directories inside input directory
     * @param dir
     * @return array of File object for sub-directories and files (whose names end with ".class")
     */
    private static File[] getClassesAndDirs(File dir) {
        String list[] = dir.list();
        Vector foundedFiles = new Vector(list.length);

        for (int i = 0; i < list.length; i++) {
            File file = new File(dir, list[i]);
            if (file.isDirectory()) {
                foundedFiles.addElement(file);
            } else if (file.getName().endsWith(CLASS_EXT)) {
                foundedFiles.addElement(file);
            }
        }

        File[] fileList = new File[foundedFiles.size()];
        foundedFiles.copyInto(fileList);
        return fileList;
    }

    /*
     * Get all classes under requested package (input argument)
     * Save the result into input argument 'classes'
     */
    private static void getClasses(String referencedPackageName, StringBuffer classes) throws PackageNotFoundException {
        Hashtable h = (Hashtable) objectsTab.get(referencedPackageName);
        if (h == null) {
            throw new PackageNotFoundException("Package not found: " + referencedPackageName + '!');
        }
        // Each class is appended as ",<type><name>" after the key the caller already wrote.
        Enumeration keys = h.elements();
        while (keys.hasMoreElements()) {
            classes.append(',');
            classes.append((String) keys.nextElement());
        }
    }

    /**
     * Scan all files (classes) into this directory, then scan directory's sub-folders using 'scanSubDirs' reentrant
     * @param dir - directory to scan
     * @param packageName - package name always includes also the parent folders
     * @param path - indicates type of class (under class-path set by user / under all system class-path)
     */
    private static void scanSubDirs(File dir, String packageName, char path) {
        String curDirectory = dir.getPath();

        File[] classAndDirsList = getClassesAndDirs(dir);

        int i = 0;
        // 1st - scan only files and save their names in objectsTab
        for (i = 0; i < classAndDirsList.length; i++) {
            if (classAndDirsList[i].isFile()) {
                String className = classAndDirsList[i].getName();
                className = getQualifiedName(className);
                char type = classType(packageName, className);
                if (type != 0) {
                    addClass(path, packageName, className, type);
                }
                // Marks the file as handled, so the second loop sees only directories.
                classAndDirsList[i] = null;
            }

        }

        // 2nd - scan only directories, construct their '.' separated package name
        // and call to scanSubDirs reentrant
        for (i = 0; i < classAndDirsList.length; i++) {
            if (classAndDirsList[i] != null) {
                String subDir = classAndDirsList[i].getPath();
                // The last path segment becomes the next package component, e.g. "com" then
                // "com.foo".
                subDir = subDir.substring(subDir.lastIndexOf(File.separator) + 1);

                if (packageName.length() > 0) {
                    subDir = packageName + "." + subDir;
                }
                scanSubDirs(classAndDirsList[i], subDir, path);
            }
        }

    }

    private static void addClass(char path, String packageName, String className, char type) {
        // The char is concatenated before the package, so one package found by two scans gets two
        // separate entries.
        String mapKeyName = path + packageName;
        if (objectsTab == null) {
            objectsTab = new Hashtable();
        }
        Hashtable h = (Hashtable) objectsTab.get(mapKeyName);
        if (h == null) {
            h = new Hashtable();
            objectsTab.put(mapKeyName, h);
        }

        if (!h.contains(className)) {
            // The stored value prefixes the type char, e.g. 'C' + "Bar" gives "CBar", which is
            // what appears in the tree string.
            h.put(className, type + className);
        }
    }

    /*
     * zip version scanSubDirs
     */
    private static void scanZipFile(File zipFile, char path) {
        ZipFile zFile = null;
        try {
            // An unreadable or non-archive file is skipped silently; the finally still closes any
            // opened ZipFile.
            zFile = new ZipFile(zipFile);

            Enumeration entries = zFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                }
                else {
                    String entryName = entry.getName();
                    if (entryName.endsWith(CLASS_EXT)) {
                        String className;
                        String packageName;
                        // Zip entry names always use '/', whatever the platform:
                        // "com/foo/Bar.class" gives package "com.foo" and class "Bar".
                        int lastPathIdx = entryName.lastIndexOf('/');
                        if (lastPathIdx >= 0) {
                            className = entryName.substring(lastPathIdx + 1);
                            className = getQualifiedName(className);
                            packageName = entryName.substring(0, lastPathIdx);
                            packageName = packageName.replace('/', '.');
                        }
                        else {
                            className = getQualifiedName(entryName);
                            packageName = "";
                        }
                        char type = classType(packageName, className);
                        if (type != 0) {
                            addClass(path, packageName, className, type);
                        }
                    }
                }
            }

        }
        catch (ZipException ex) {
        }
        catch (IOException ex) {
        }
        finally {
            try {
                if (zFile != null) {
                    zFile.close();
                }
            }
            catch (IOException e) {
            }
        }
    }

    /*
     * run-time image version of scanZipFile, for a JRE without rt.jar (Java 9 and later):
     * "/modules/java.base/java/lang/String.class" gives package "java.lang" and class "String".
     */
    private static void scanRuntimeImage(char path) {
        try (Stream<Path> files = Files.walk(FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules"))) {
            files.filter(file -> file.getNameCount() > 3 && file.toString().endsWith(CLASS_EXT)).forEach(file -> {
                String entryName = file.subpath(2, file.getNameCount()).toString();
                int lastPathIdx = entryName.lastIndexOf('/');
                String className = getQualifiedName(entryName.substring(lastPathIdx + 1));
                String packageName = entryName.substring(0, lastPathIdx).replace('/', '.');
                char type = classType(packageName, className);
                if (type != 0) {
                    addClass(path, packageName, className, type);
                }
            });
        }
        catch (IOException | UncheckedIOException ex) {
            log("JRE classes not found");
        }
    }

    /*
     * Get all not scanned yet class-paths from input classPath string (separated by File.pathSeparator) using
     * method scanSubDirs(file,"",path);
     * Input arguments :- 1. type of the scan (user / system)
     *                    2. class-path string
     *                    3. hashtable for flags - already scanned class-path ?
     */
    private static void getGroupClasses(char type, String classPath, Hashtable scanTab) {
        StringTokenizer pathStrTok = new StringTokenizer(classPath, File.pathSeparator);
        while (pathStrTok.hasMoreTokens()) {
            String curPath = pathStrTok.nextToken();

            // Trailing separators are stripped so "lib\" and "lib" give equal File keys in
            // scanTab.
            while (curPath.endsWith(File.separator)) {
                curPath = curPath.substring(0, curPath.length() - 1);
            }

            File curFile = new File(curPath);

            // scanTab is shared by the user, system and JRE passes. An entry already scanned keeps
            // the key prefix of the first pass and is not rescanned.
            if (!scanTab.containsKey(curFile)) {
                scanTab.put(curFile, curFile);

                if (curFile.isDirectory()) {
                    scanSubDirs(curFile, "", type);
                }
                else {
                    String name = curFile.getName().toUpperCase();
                    // Extension match ignores case. Plain files with other extensions are ignored.
                    if (name.endsWith(".JAR") || name.endsWith(".ZIP") || name.endsWith(".CAB")) {
                        scanZipFile(curFile, type);
                    }
                }
                System.gc();
            }
        }

    }

    /*
     * Remove ".class" from class name
     */
    private static String getQualifiedName(String className) {
        // Expects a name ending in ".class" (both callers filter for it): "Bar.class" gives "Bar".
        className = className.substring(0, className.length() - CLASS_EXT.length());

        return className;
    }

    /* 
     * Get classes hashtable as String buffer of classes (separated with commas)
     *@param userClassPath  class-path set by user
     *@param type  PARTIAL_PATH, FULL_PATH or FULL_PATH_JRE
     */
    public static StringBuffer getClassTreeStr(String userClassPath, char type) throws PackageNotFoundException {
        String classPath = "";
        String currPath = "";
        char classPathType = 0;

        String systemClassPath = System.getProperty("java.class.path");

        // Closed and dropped so a call that logs opens a new writer, which truncates the log file
        // rather than appending to the previous run.
        closeLog();
        fw = null;

        // A cache built for one type lacks or adds scans for another, so it cannot be reused
        // across types.
        if (type != prevType) {
            reset();
        }
        prevType = type;

        // The class path is scanned only when there is no cache; otherwise just the string is
        // rebuilt or returned.
        if (objectsTab == null) { // objectsTab = null , when :- type was change or reset() called

            log("Type: " + type + "\n\n");

            Properties prop = System.getProperties();
            Hashtable scanTab = new Hashtable();

            // A blank user class path skips the user scan, leaving only the system and JRE scans
            // for types 'B' and 'C'.
            userClassPath = userClassPath.trim();

            if (userClassPath.length() > 0) {
                log("User class path:\n" + userClassPath + "\n\n");

                // user class-path :-

                prop.remove("java.class.path");
                // java.class.path holds the path being scanned for the duration of each scan and
                // is put back to the startup value afterwards.
                prop.put("java.class.path", userClassPath);

                System.setProperties(prop);
                getGroupClasses(PARTIAL_PATH, userClassPath, scanTab);
            }

            if (type == FULL_PATH || type == FULL_PATH_JRE) {
                log("System class path:\n" + systemClassPath + "\n\n");

                // system class-path :-

                prop.remove("java.class.path");
                prop.put("java.class.path", systemClassPath);

                System.setProperties(prop);
                getGroupClasses(FULL_PATH, systemClassPath, scanTab);
            }

            if (type == FULL_PATH_JRE) {

                // JRE
                classPath = System.getProperty("java.home");
                while (classPath.endsWith(File.separator)) {
                    classPath = classPath.substring(0, classPath.length() - 1);
                }
                currPath = classPath;

                // Tries <java.home>/jre/lib/rt.jar first, then <java.home>/lib/rt.jar. If neither
                // exists, the JRE classes are taken from the run-time image (jrt:/).
                classPath = classPath + File.separator + "jre" + File.separator + "lib" + File.separator + "rt.jar";

                File rtfile = new File(classPath);
                if (!rtfile.exists()) // in case that JRE is root folder
                {
                    classPath = currPath;
                    classPath = classPath + File.separator + "lib" + File.separator + "rt.jar";
                    rtfile = new File(classPath);
                }

                if (!rtfile.exists()) {
                    log("JRE class path:\njrt:/modules\n\n");
                    scanRuntimeImage(FULL_PATH_JRE);
                } else {
                    log("JRE class path:\n" + classPath + "\n\n");

                    // JRE class path :-

                    prop.remove("java.class.path");
                    prop.put("java.class.path", classPath);

                    System.setProperties(prop);
                    getGroupClasses(FULL_PATH_JRE, classPath, scanTab);
                }
            }

            // Back to original property
            prop.remove("java.class.path");
            prop.put("java.class.path", systemClassPath);
            System.setProperties(prop);

        }

        // Format: entries joined by File.pathSeparator, each "key,typeName,typeName...". On
        // Windows: "Acom.foo,CBar,CBaz;B,CMain". An empty package gives a key of just the type
        // char.
        if (objectsTreeStr == null) {
            objectsTreeStr = new StringBuffer();
            Enumeration keys = (objectsTab == null) ? new Hashtable().keys() : objectsTab.keys();
            while (keys.hasMoreElements()) {
                if (objectsTreeStr.length() > 0) {
                    objectsTreeStr.append(File.pathSeparator);
                }
                String referencedPackageName = (String) keys.nextElement();
                objectsTreeStr.append(referencedPackageName);
                // Cannot throw here, because the key comes from objectsTab itself.
                getClasses(referencedPackageName, objectsTreeStr);
            }

            log(objectsTreeStr.toString());

        }

        closeLog();

        return objectsTreeStr;
    }

    private static char classType(String packageName, String className) {
        // Without loadClasses every class gets 'C'. Which scan found it shows only in the map key.
        char type = FULL_PATH_JRE;

        // Class.forName initializes the class, so static initializers run. A class that fails to
        // load yields 0 and is dropped; errors not caught below propagate to the caller.
        if (loadClasses)
        {
            type = 0;

            String qualifedName;
            if (packageName.length() > 0) {
                qualifedName = packageName + '.' + className;
            } else {
                qualifedName = className;
            }

            try {
                Class.forName(qualifedName);
                type = FULL_PATH_JRE;
            }
            catch (ClassNotFoundException e) {
                log("ClassNotFoundException: " + e.getMessage() + " :: " + qualifedName + "\n");
            }
            catch (NoSuchMethodError e) {
                log("NoSuchMethodError: " + e.getMessage() + " :: " + qualifedName + "\n");
            }
            catch (NoClassDefFoundError e) {
                log("NoClassDefFoundError: " + e.getMessage() + " :: " + qualifedName + "\n");
            }
        }
        return type;
    }
}
