package com.torrazo.edeveloper.jcg;

/**
 * Exception thrown when a package is not found
 */
public class PackageNotFoundException extends Exception {
    /**
     * Package-private, so only classes in this package can raise it.
     */
    PackageNotFoundException(String message) {
        super(message);
    }

}
