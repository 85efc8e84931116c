/*
 * Creates or extends a keystore file with a new self-signed DSA key entry. genKeyAndCert loads the
 * keystore at the given path, or starts an empty one when no file is there. It then generates a
 * key pair and wraps the public key in a one-certificate chain whose name is built from dname.
 * Finally it writes the whole keystore back to the same path under the given password.
 */
package com.torrazo.edeveloper.jarsigning;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/**
 * A separate class for generating the keypair and certs
 */

public class MgKeyTool {
    /**
     * @param alias
     *            - alias in the keystore
     * @param dname
     *            - name of the signer
     * @param keyStroePath
     *            - path of the keySotre
     * @param password
     *            - password for accessing the keystore
     * @throws Exception
     */
    public static void genKeyAndCert(String alias, String dname, String keyStroePath, String password)
            throws Exception {

        // The same password opens the keystore, protects the new key entry and saves the file, so
        // it must match the one an existing keystore was saved with.
        KeyStore ks = getKeyStore(keyStroePath, password);
        CertAndKeyGen keyPair = getKeyPair(ks, alias);
        PrivateKey pk = getPrivateKey(keyPair);
        X509Certificate[] certs = getCertificateChain(keyPair, dname, true);
        storeInKeyStore(keyStroePath, ks, alias, pk, password, certs);
    }

    private static KeyStore getKeyStore(String keyStroePath, String password) throws Exception {
        FileInputStream finks = null;
        File ksFile = new File(keyStroePath);
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        if (ksFile.exists()) {
            finks = new FileInputStream(ksFile);
        }
        try {
            // A null stream, used when the file does not exist, makes load create an empty
            // keystore; a wrong password on an existing file makes load throw instead.
            ks.load(finks, password.toCharArray());
        } finally {
            if (finks != null)
                finks.close();
        }
        return ks;
    }

    private static CertAndKeyGen getKeyPair(KeyStore ks, String alias) throws Exception {
        // A null provider lets the default provider supply the DSA key generator and the
        // SHA256withDSA signer.
        CertAndKeyGen keypair = new CertAndKeyGen(SignerConstants.KEYALGNAME, SignerConstants.SIGNALGNAME, null);
        keypair.generate(SignerConstants.KEYSIZE);
        return keypair;
    }

    private static PrivateKey getPrivateKey(CertAndKeyGen keypair) {
        PrivateKey privKey = keypair.getPrivateKey();
        return privKey;
    }

    private static X509Certificate[] getCertificateChain(CertAndKeyGen keypair, String dname, boolean useDefaultDname)
            throws Exception {
        String fullDname = dname;
        // genKeyAndCert always passes true, so dname is treated as a single name and expanded by
        // getDefaultDname.
        if (useDefaultDname) {
            fullDname = getDefaultDname(dname);
        }

        X500Name x500Name = new X500Name(fullDname);
        // getSelfCertificate takes its validity in seconds, counted from now: 180 days * 24 * 3600
        // = 15,552,000 seconds.
        final X509Certificate[] chain = new X509Certificate[1];
        // Generates a self-signed certificate
        chain[0] = keypair.getSelfCertificate(x500Name, SignerConstants.VALIDITY * 24 * 3600);

        return chain;
    }

    private static String getDefaultDname(String OU) {
        // Example: Vendor gives CN=Vendor, OU=Vendor, O=Vendor, L=Unknown, ST=Unknown, C=Unknown;
        // a name containing a comma or another DN special character changes how X500Name parses it
        // or makes it throw.
        String dname = "CN=" + OU + ", OU=" + OU + ", O=" + OU + ", L=Unknown, ST=Unknown, C=Unknown";
        return dname;
    }

    private static void storeInKeyStore(String keyStorePath, KeyStore ks, String alias, PrivateKey privateKey,
            String password, X509Certificate[] certs) throws Exception {
        // Replaces any entry already stored under alias and keeps the keystore's other entries.
        ks.setKeyEntry(alias, privateKey, password.toCharArray(), certs);
        // Save the new keystore contents
        FileOutputStream fout = new FileOutputStream(keyStorePath);
        // store writes every entry, old and new, over the file at keyStorePath.
        ks.store(fout, password.toCharArray());
        fout.close();
    }
}
