/*
 * Stand-in for the SSJ package tool (a host product that no registry serves): writes the service
 * package, a jar at --output holding every file under --classpath and the --dd descriptor as
 * META-INF/package.xml. The other options describe the service and are checked for a value only.
 */
package com.idoox.wasp.tools.deployment.packagemaker;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CmdPackageTool {
    /** The descriptor's place in the package. */
    public static final String DESCRIPTOR = "META-INF/package.xml";

    private CmdPackageTool() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--force")) {
                options.put("--force", "");
            } else if (args[i].startsWith("-") && i + 1 < args.length) {
                options.put(args[i], args[++i]);
            } else {
                throw new IllegalArgumentException("Unexpected argument: " + args[i]);
            }
        }
        for (String required : new String[] {"--classpath", "--dd", "--output"}) {
            if (options.get(required) == null) {
                throw new IllegalArgumentException("Missing option " + required);
            }
        }
        File output = new File(options.get("--output"));
        if (output.exists() && !options.containsKey("--force")) {
            throw new IllegalStateException(output + " exists; use --force to replace it");
        }
        Path classpath = new File(options.get("--classpath")).toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classpath)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        if (output.getAbsoluteFile().getParentFile() != null) {
            output.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(output))) {
            jar.putNextEntry(new JarEntry(DESCRIPTOR));
            jar.write(Files.readAllBytes(new File(options.get("--dd")).toPath()));
            for (Path file : files) {
                jar.putNextEntry(new JarEntry(classpath.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
            }
        }
    }
}
