package com.torrazo.edeveloper.jarsigning;

/**
 * Keystore errors met while loading the signing key (see AliasException)
 */
public class MgKeyStoreException extends Exception {

    static final long serialVersionUID = 1L;

    public MgKeyStoreException() {
        super();
    }

    public MgKeyStoreException(String message) {
        super(message);
    }
}
