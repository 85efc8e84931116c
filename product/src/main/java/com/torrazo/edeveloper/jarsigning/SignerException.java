/*
 * Carries the path of the jar or folder that could not be signed, and no cause. getMessage and
 * toString both return only that path, so printStackTrace starts with the bare path and not the
 * class name.
 */
package com.torrazo.edeveloper.jarsigning;

/**
 * Thrown when a jar file cannot be signed
 */
public class SignerException extends Exception {
    private String jarFileName = null;

    static final long serialVersionUID = 1L;

    public SignerException(String jarFileName) {
        this.jarFileName = jarFileName;
    }

    public String getJarFileName() {
        return jarFileName;
    }

    /**
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        return jarFileName;
    }

    /**
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {
        return jarFileName;
    }
}
