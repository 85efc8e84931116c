/*
 * Stand-in for the SSJ deploy tool (a host product that no registry serves). There is no server to
 * deploy to: it checks that the jar is a service package (holds the descriptor) and that the
 * target is an http(s) URL, and says that nothing was deployed; otherwise it writes why to
 * System.err and exits with 1, as the command-line tool does.
 */
package com.idoox.wasp.tools.deployment.deploytool;

import java.io.File;
import java.util.jar.JarFile;

import com.idoox.wasp.tools.deployment.packagemaker.CmdPackageTool;

public final class CmdDeployTool {
    private CmdDeployTool() {
    }

    public static void main(String[] args) {
        String target = null;
        String jar = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--target")) {
                target = args[++i];
            } else if (args[i].equals("-j")) {
                jar = args[++i];
            }
        }
        String problem = null;
        if (target == null || !target.matches("(?i)https?://[^/\\s]+.*")) {
            problem = "Invalid target server URL: " + target;
        } else if (jar == null || !new File(jar).isFile()) {
            problem = "Package not found: " + jar;
        } else {
            try (JarFile file = new JarFile(jar)) {
                if (file.getEntry(CmdPackageTool.DESCRIPTOR) == null) {
                    problem = jar + " is not a service package: it has no " + CmdPackageTool.DESCRIPTOR;
                }
            } catch (Exception e) {
                problem = jar + " is not a service package: " + e.getMessage();
            }
        }
        if (problem != null) {
            System.err.println(problem);
            System.exit(1);
        }
        System.out.println("Package " + new File(jar).getName() + " and target " + target
                + " checked; nothing deployed (no SSJ server here)");
    }
}
