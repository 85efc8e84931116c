/*
 * Holds the fixed values the signer uses: the default alias, keystore path and password,
 * certificate validity, DSA key size, algorithm names, the per-entry digest header and the
 * exception messages.
 */
package com.torrazo.edeveloper.jarsigning;

/**
 * Constants used in signing the Jars'
 */
public interface SignerConstants {
    String DEFAULT_ALIAS = "selfsigned1alias";

    /**
     * A relative path, so the keystore is read and written in the process's working directory.
     */
    String DEFAULT_KSPATH = "edev_selfsigned_keys_";

    String DEFAULT_PASSWORD = "swordfish";

    /**
     * Counted in days; MgKeyTool multiplies it by 24 * 3600 to get seconds.
     */
    long VALIDITY = 180;

    int KEYSIZE = 2048;

    String KEYALGNAME = "DSA";

    String SIGNALGNAME = "SHA256withDSA";

    String DIGESTALGNAME = "SHA-256";

    /**
     * Must equal DIGESTALGNAME followed by -Digest to match the .SF header names.
     */
    String SHA256_DIGEST = "SHA-256-Digest";

    /* Messages */
    String EXCEPTION_ALIAS_EXISTS_STR = "Alias already exist in key store.";

    String EXCEPTION_FAILD_MF_MAIN_ATTR_STR = "Failed to create " + "Manifest-Main-Attribute entry";

    String EXCEPTION_UNKNOWN_ALIAS_STR = "<alais> is unknown in keystore";

    String EXCEPTION_ALIAS_NO_ACCESS_STR = "<alais> could not be accessed";

    String EXCEPTION_TMP_FILE_CREATE_STR = "Can not create temporary file";

    String EXCEPTION_RENAME_FILE_STR = "Failed to rename signed file.";

}
