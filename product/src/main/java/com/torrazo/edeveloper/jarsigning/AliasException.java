/*
 * Signals a keystore alias that is unknown or whose key cannot be read, carrying a message.
 */
package com.torrazo.edeveloper.jarsigning;

/**
 * Alias <alais> Errors
 */
class AliasException extends MgKeyStoreException {

    static final long serialVersionUID = 1L;

    public AliasException() {
        super();
    }

    public AliasException(String message) {
        super(message);
    }
}
