/*
 * Signs jar files in place with a key from a keystore, using the jar signing layout: a manifest
 * holding a SHA-256 digest per entry, a .SF file digesting that manifest and its sections, and a
 * PKCS#7 block signing the .SF. The static entry points first create or refresh a self-signed key
 * in a default keystore, then build a Signer from it. signJar(String) writes a signed copy to a
 * temp file through signJar(JarFile, OutputStream) and moves it over the original. Inside that
 * method each step hashes the output of the previous one, so the manifest must be fully digested
 * before the .SF is built, and the .SF before the block.
 */
package com.torrazo.edeveloper.jarsigning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import java.util.Base64;
import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.ManifestDigester;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertInfo;

/**
 * Implemented to self sign the Jars'
 */
public class Signer {
    /**
     * Names the keystore entry and, through its first eight characters upper-cased, the .SF and
     * .DSA entries; it must be at least eight characters long, or signing throws
     * StringIndexOutOfBoundsException.
     */
    private String alias;

    /**
     * Key that signs the .SF bytes; set by loadKeyStore or by the second constructor.
     */
    private PrivateKey privateKey;

    /**
     * Chain stored in the PKCS#7 block; only element 0 supplies the signer's issuer and serial
     * number.
     */
    private X509Certificate[] certChain;

    private String keyStroePath;

    private String password;

    /**
     * Constructor
     * @param alias - Alias key for the keyStoreFile
     * @param keyStroePath - Location of the keyStoreFile
     * @param password - Password for the keyStoreFile
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws MgKeyStoreException
     * @throws UnrecoverableKeyException
     */
    public Signer(String alias, String keyStroePath, String password) throws KeyStoreException, IOException,
            CertificateException, NoSuchAlgorithmException, MgKeyStoreException, UnrecoverableKeyException {
        this.alias = alias;
        this.keyStroePath = keyStroePath;
        this.password = password;

        // Reads the keystore right away, so a missing file, wrong password or unknown alias fails
        // construction rather than the first signing.
        loadKeyStore();
    }

    /**
     * @param alias - Alias key for the keyStoreFile
     * @param privateKey
     * @param certChain
     */
    public Signer(String alias, PrivateKey privateKey, X509Certificate[] certChain) {
        // Uses the given key and chain directly; no keystore is read, and keyStroePath and
        // password stay null.
        this.alias = alias;
        this.privateKey = privateKey;
        this.certChain = certChain;
    }

    /**
     * Returns the folder's entries, or null when the path is not a directory, listing fails or any
     * Throwable is raised; callers must check for null.
     */
    private static File[] getFileList(String path) {
        try {
            File dir = new File(path);
            File[] list = dir.listFiles();
            dir = null;
            return list;
        } catch (Throwable se) {
            return null;
        }
    }

    /**
     * Loops through the 'jarFolder' folder and signs the Jars
     * 
     * @param jarFolder
     *            - path where jars are stored.
     * @param vendorName
     *            - Certificate holder's name.
     * @return the count of jars which were sign
     * @throws Exception
     */
    public static long signJars(String jarFolder, String vendorName) throws Exception {
        // Counts only jars whose signing succeeded; the first failure ends the loop with a
        // SignerException, and jars handled earlier in the listing stay signed.
        long signJarCnt = 0;

        // Creates a KeyStore file with some default values..
        MgKeyTool.genKeyAndCert(SignerConstants.DEFAULT_ALIAS, vendorName, SignerConstants.DEFAULT_KSPATH,
                SignerConstants.DEFAULT_PASSWORD);

        // Creates a jar signer with some default values
        Signer signer = new Signer(SignerConstants.DEFAULT_ALIAS, SignerConstants.DEFAULT_KSPATH,
                SignerConstants.DEFAULT_PASSWORD);

        // Gets the jar file list and signs each jar..
        File[] jarList = getFileList(jarFolder);
        // listFiles gives null for a non-directory path or an I/O error; the folder path is then
        // reported as the failing name.
        if (jarList == null) {
            throw new SignerException(jarFolder);
        }
        for (int i = 0; i < jarList.length; i++) {
            try {
                if (jarList[i].exists() && jarList[i].canRead()) {
                    // Matches any name ending in jar regardless of case, e.g. lib.JAR, and also a
                    // name without a dot such as myjar; subfolders and other files are skipped
                    // without being counted.
                    if (jarList[i].getName().toLowerCase().endsWith("jar")) {
                        signer.signJar(jarList[i].getAbsolutePath());
                        signJarCnt++;
                    }
                }
            } catch (Exception execption) {
                // The cause is dropped; only the jar's absolute path reaches the caller.
                throw new SignerException(jarList[i].getAbsolutePath());
            }
        }
        return signJarCnt;
    }

    /**
     * Signs the specified file.
     * 
     * @param jarFilePath - path of the Jar file which needs to be signed.
     * @param vendorName   - Certificate holder's name.
     * @throws Exception
     */
    public static void signJar(String jarFilePath, String vendorName) throws Exception {
        // Silently does nothing when the file is missing, unreadable or not named ...jar; failures
        // in key generation or keystore loading propagate unchanged, and only a signing failure
        // becomes a SignerException.
        File jarFile = new File(jarFilePath);
        if (jarFile.exists() && jarFile.canRead()) {
            // Every call generates a new key pair and certificate under the default alias,
            // replacing the previous entry, so jars signed by separate calls carry different
            // certificates.
            if (jarFile.getName().toLowerCase().endsWith("jar")) {
                // Creates a KeyStore file with some default values..
                MgKeyTool.genKeyAndCert(SignerConstants.DEFAULT_ALIAS, vendorName, SignerConstants.DEFAULT_KSPATH,
                        SignerConstants.DEFAULT_PASSWORD);

                // Creates a jar signer with some default values
                Signer signer = new Signer(SignerConstants.DEFAULT_ALIAS, SignerConstants.DEFAULT_KSPATH,
                        SignerConstants.DEFAULT_PASSWORD);

                try {
                    signer.signJar(jarFilePath);
                } catch (Exception execption) {
                    throw new SignerException(jarFilePath);
                }
            }
        }
    }

    /**
     * Returns an empty Manifest when the jar has no manifest entry, so the later steps always have
     * a manifest to fill in.
     */
    private Manifest getManifestFile(JarFile jarFile) throws IOException {
        JarEntry je = getManiFestJarEntry(jarFile);
        Manifest manifest = new Manifest();
        if (je != null) {
            manifest.read(jarFile.getInputStream(je));
        }
        return manifest;
    }

    /**
     * Looks up META-INF/MANIFEST.MF, then scans all entries and returns the first whose name
     * matches it ignoring case; returns null when the lookup misses or the scan finds no match.
     */
    private JarEntry getManiFestJarEntry(JarFile jarFile) throws IOException {
        JarEntry je = jarFile.getJarEntry(JarFile.MANIFEST_NAME);
        if (je != null) {
            Enumeration entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                je = (JarEntry) entries.nextElement();
                if (JarFile.MANIFEST_NAME.equalsIgnoreCase(je.getName())) {
                    return je;
                }
                je = null;
            }
        }
        return je;
    }

    /**
     * Removes, from the manifest's own section map, each section naming a path that is absent from
     * the jar, so stale sections are neither kept nor digested; the returned map is that same live
     * map.
     */
    private Map validateManifest(Manifest manifest, JarFile jarFile) throws IOException {
        Map map = manifest.getEntries();
        Iterator elements = map.keySet().iterator();
        while (elements.hasNext()) {
            String element = (String) elements.next();
            if (jarFile.getEntry(element) == null) {
                elements.remove();
            }
        }
        return map;
    }

    private Map createEntries(Manifest manifest, JarFile jarFile) throws IOException {
        Map entries = null;
        // A manifest that already has sections keeps its main attributes as they are; only a
        // manifest without sections gets Manifest-Version 1.0 and Created-By from the running JVM.
        if (manifest.getEntries().size() > 0) {
            entries = validateManifest(manifest, jarFile);
        } else {
            Attributes attributes = manifest.getMainAttributes();
            attributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
            attributes.putValue("Created-By", System.getProperty("java.version") + " (" + System.getProperty("java.vendor")
                    + ")");
            // Returns the manifest's live map, so entries added later land in the manifest itself.
            entries = manifest.getEntries();
        }
        return entries;
    }

    /**
     * Hashes the whole stream in 2048-byte chunks, closes it and returns the standard Base64 of
     * the result; digest() also resets the MessageDigest, so one instance can be reused entry
     * after entry.
     */
    private String updateDigest(MessageDigest digest, InputStream inputStream) throws IOException {
        Base64.Encoder b64Encoder = Base64.getEncoder();
        byte[] buffer = new byte[2048];
        int read = 0;
        while ((read = inputStream.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
        }
        inputStream.close();
        return b64Encoder.encodeToString(digest.digest());
    }

    private Map updateManifestDigest(Manifest manifest, JarFile jarFile, MessageDigest messageDigest, Map entries)
            throws IOException {
        Enumeration jarElements = jarFile.entries();
        while (jarElements.hasMoreElements()) {
            JarEntry jarEntry = (JarEntry) jarElements.nextElement();
            // Entries whose names start with META-INF are skipped, so the manifest, the signature
            // files and anything else under that prefix get no digest section; the test is
            // case-sensitive.
            if (jarEntry.getName().startsWith("META-INF")) {
                continue;
            }
            // An existing section has its SHA256_DIGEST attribute replaced and keeps its other attributes.
            if (manifest.getAttributes(jarEntry.getName()) != null) {
                Attributes attributes = manifest.getAttributes(jarEntry.getName());
                attributes.putValue(SignerConstants.SHA256_DIGEST,
                        updateDigest(messageDigest, jarFile.getInputStream(jarEntry)));
            } else if (!jarEntry.isDirectory()) {
                Attributes attributes = new Attributes();
                attributes.putValue(SignerConstants.SHA256_DIGEST,
                        updateDigest(messageDigest, jarFile.getInputStream(jarEntry)));
                // entries is the manifest's own map (see createEntries), so this put adds the
                // section to the manifest that is written out.
                entries.put(jarEntry.getName(), attributes);
            }
        }
        return entries;
    }

    /**
     * Returns the bytes Manifest.write produces; the same method feeds the digester and the
     * written MANIFEST.MF and .SF entries, so the digests cover exactly the stored bytes.
     */
    private byte[] serialiseManifest(Manifest manifest) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        manifest.write(baos);
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    // manifest should be the manifest file of the original jar
    private Manifest createSignatureFile(Manifest manifest, MessageDigest messageDigest) throws IOException {
        // Builds the .SF contents. Header names come from the digest algorithm, so "SHA-256" gives
        // SHA-256-Digest-Manifest and SHA-256-Digest.
        Manifest sigFileManifest = new Manifest();

        // The manifest must already hold every per-entry digest, because these bytes are what the
        // .SF digests.
        byte[] manifestBytes = serialiseManifest(manifest);

        String version = System.getProperty("java.version");
        String javaVendor = System.getProperty("java.vendor");

        Base64.Encoder encoder = Base64.getEncoder();
        ManifestDigester manifestDigester = new ManifestDigester(manifestBytes);

        // main attributes
        Attributes mattr = sigFileManifest.getMainAttributes();
        mattr.putValue(Attributes.Name.SIGNATURE_VERSION.toString(), "1.0");
        mattr.putValue("Created-By", version + " (" + javaVendor + ")");
        // Digest of the complete serialised manifest, standard Base64 encoded.
        mattr.putValue(messageDigest.getAlgorithm() + "-Digest-Manifest", encoder.encodeToString(manifestDigester
                .manifestDigest(messageDigest)));

        // main attribs of the original manifest
        ManifestDigester.Entry mde = manifestDigester.get("Manifest-Main-Attributes", false);
        // ManifestDigester files the main section under the name Manifest-Main-Attributes; without
        // it the .SF cannot be built and signing stops.
        if (mde != null) {
            mattr.putValue(messageDigest.getAlgorithm() + "-Digest-Manifest-Main-Attributes", encoder.encodeToString(mde
                    .digest(messageDigest)));
        } else {
            throw new IllegalStateException(SignerConstants.EXCEPTION_FAILD_MF_MAIN_ATTR_STR);
        }

        // step through the entries...
        Map entries = sigFileManifest.getEntries();
        // Each manifest section gets a .SF section of the same name holding the digest of that
        // section's raw bytes; a name the digester cannot find is left out of the .SF.
        Iterator mit = manifest.getEntries().entrySet().iterator();
        while (mit.hasNext()) {
            Map.Entry e = (Map.Entry) mit.next();
            String name = (String) e.getKey();
            mde = manifestDigester.get(name, false);
            if (mde != null) {
                Attributes attr = new Attributes();
                attr
                        .putValue(messageDigest.getAlgorithm() + "-Digest", encoder
                                .encodeToString(mde.digest(messageDigest)));
                entries.put(name, attr);
            }
        }
        return sigFileManifest;
    }

    /**
     * Copies one entry's bytes unchanged into the new jar, reusing the original entry's name and
     * metadata.
     */
    private void writeJarEntry(JarEntry je, JarFile jarFile, JarOutputStream jos) throws IOException {
        je.setCompressedSize(-1); // the content is compressed again, maybe to another size
        jos.putNextEntry(je);
        byte[] buffer = new byte[2048];
        int read = 0;
        InputStream is = jarFile.getInputStream(je);
        while ((read = is.read(buffer)) > 0) {
            jos.write(buffer, 0, read);
        }
        jos.closeEntry();
    }

    private byte[] getSignatureBlock(PrivateKey priv, X509Certificate[] certs, Manifest signatureFile)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, CertificateException {

        // The digest algorithm recorded in the block names the hash that SIGNALGNAME uses, so the
        // two must stay paired.
        AlgorithmId digestAlgorithmId = AlgorithmId.get(SignerConstants.DIGESTALGNAME);
        Principal issuerName = certs[0].getIssuerDN();
        // getIssuerDN may return a Principal that is not an X500Name; the SignerInfo below needs
        // an X500Name, so the issuer is then decoded from the certificate's TBS bytes.
        if (!(issuerName instanceof X500Name)) {
            // take the issuer DN from the encoded TBS certificate
            X509CertInfo tbsCert = new X509CertInfo(certs[0].getTBSCertificate());
            issuerName = (Principal) tbsCert.get("issuer.dname");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Manifest.write on the unchanged .SF manifest yields the same bytes that
        // serialiseManifest later stores as the .SF entry, and a verifier checks the signature
        // against those bytes.
        signatureFile.write(baos);
        byte[] contents = baos.toByteArray();

        Signature signer = Signature.getInstance(SignerConstants.SIGNALGNAME);
        signer.initSign(priv);
        signer.update(contents);
        byte[] signature = signer.sign();

        // The issuer and serial of certs[0] identify the signer certificate inside the block, so
        // the chain must start with the certificate belonging to priv.
        BigInteger serial = certs[0].getSerialNumber();

        // contentInfo is null as the content is detached
        ContentInfo contentInfo = new ContentInfo(ContentInfo.DATA_OID, null);
        // This SignerInfo carries no signed attributes, so its signature value is the plain
        // signature over the .SF bytes computed above.
        SignerInfo signerInfo = new SignerInfo((X500Name) issuerName, serial, digestAlgorithmId, AlgorithmId
                .get(SignerConstants.KEYALGNAME), signature);
        SignerInfo[] signerInfos = {signerInfo};

        AlgorithmId[] algorithms = {digestAlgorithmId};
        // Holds one digest algorithm, the certificate chain and one signer; encodeSignedData
        // writes the DER SignedData that becomes the .DSA entry.
        PKCS7 p7 = new PKCS7(algorithms, contentInfo, certs, signerInfos);

        // Write out the PKCS7 to a byte[]
        ByteArrayOutputStream p7out = new ByteArrayOutputStream();
        p7.encodeSignedData(p7out);

        return p7out.toByteArray();
    }

    private void loadKeyStore() throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException,
            MgKeyStoreException, UnrecoverableKeyException {

        X509Certificate x509;

        // Uses the platform default keystore type; the file must exist and open with password, or
        // load throws.
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(keyStroePath)) {
            keystore.load(in, password.toCharArray());
        }
        if (keystore.isKeyEntry(alias)) {
            Certificate[] certs = keystore.getCertificateChain(alias);
            certChain = new X509Certificate[certs.length];

            // Chain elements that are not X509Certificate stay null in certChain.
            for (int i = 0; i < certs.length; i++) {
                if (certs[i] instanceof X509Certificate) {
                    certChain[i] = (X509Certificate) certs[i];
                }
            }
        } else if (keystore.isCertificateEntry(alias)) {
            // A certificate-only entry yields a one-element chain; KeyStore.getKey returns null
            // for an alias without a key, so this path reaches the no-access AliasException below.
            Certificate cert = keystore.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                x509 = (X509Certificate) cert;
                certChain = new X509Certificate[] {x509};
            }

        } else {
            throw new AliasException(SignerConstants.EXCEPTION_UNKNOWN_ALIAS_STR);
        }

        // The key is recovered with the keystore password, so the entry's key password must equal
        // it; a different one makes getKey throw UnrecoverableKeyException.
        privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
        if (privateKey == null) {
            throw new AliasException(SignerConstants.EXCEPTION_ALIAS_NO_ACCESS_STR);
        }
    }

    private void signJar(JarFile jarFile, OutputStream outputStream) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, IOException, CertificateException {
        boolean timeZoneUpdated = false;
        // If no timezone is set, use GMT while signing and reset it at the end
        if (System.getProperty("user.timezone").length() == 0) {
            timeZoneUpdated = true;
            System.setProperty("user.timezone", "GMT");
        }

        Manifest manifest = getManifestFile(jarFile);
        Map entries = createEntries(manifest, jarFile);

        MessageDigest messageDigest = MessageDigest.getInstance(SignerConstants.DIGESTALGNAME);

        // Fills in the manifest in place; entries is the manifest's own section map, so the
        // returned value is the same object.
        entries = updateManifestDigest(manifest, jarFile, messageDigest, entries);

        Manifest signatureFile = createSignatureFile(manifest, messageDigest);
        byte[] signatureBlock = getSignatureBlock(privateKey, certChain, signatureFile);

        String manifestFileName = JarFile.MANIFEST_NAME;
        // The JarOutputStream is finished but not closed below, so the caller keeps ownership of
        // outputStream and must close it.
        JarOutputStream jos = new JarOutputStream(outputStream);

        // MANIFEST.MF is written first, then the .SF and the block, ahead of all other entries;
        // JarInputStream only finds a manifest placed at the front.
        JarEntry manifestFile = new JarEntry(manifestFileName);
        jos.putNextEntry(manifestFile);
        byte[] manifestBytes = serialiseManifest(manifest);
        jos.write(manifestBytes, 0, manifestBytes.length);
        jos.closeEntry();

        // With the default alias selfsigned1alias this gives META-INF/SELFSIGN.SF, and the block
        // below becomes META-INF/SELFSIGN.DSA.
        String signatureFileName = "META-INF/" + alias.substring(0, 8).toUpperCase() + ".SF";
        JarEntry signatureFileEntry = new JarEntry(signatureFileName);
        jos.putNextEntry(signatureFileEntry);
        byte[] signatureBytes = serialiseManifest(signatureFile);
        jos.write(signatureBytes, 0, signatureBytes.length);
        jos.closeEntry();

        String signatureBlockName = "META-INF/" + alias.substring(0, 8).toUpperCase() + ".DSA";
        JarEntry signatureBlockEntry = new JarEntry(signatureBlockName);
        jos.putNextEntry(signatureBlockEntry);
        jos.write(signatureBlock, 0, signatureBlock.length);
        jos.closeEntry();

        // Copies the remaining META-INF entries and skips, ignoring case, the three names just
        // written so an older file with the same name is not duplicated; signature files of other
        // signers are kept.
        Enumeration metaEntries = jarFile.entries();
        while (metaEntries.hasMoreElements()) {
            JarEntry metaEntry = (JarEntry) metaEntries.nextElement();
            if (metaEntry.getName().startsWith("META-INF") && !manifestFileName.equalsIgnoreCase(metaEntry.getName())
                    && !signatureFileName.equalsIgnoreCase(metaEntry.getName())
                    && !signatureBlockName.equalsIgnoreCase(metaEntry.getName())) {
                writeJarEntry(metaEntry, jarFile, jos);
            }
        }

        // This second pass copies every entry outside META-INF, so the output order is manifest,
        // signature files, other META-INF entries, then content.
        Enumeration allEntries = jarFile.entries();
        while (allEntries.hasMoreElements()) {
            JarEntry entry = (JarEntry) allEntries.nextElement();
            if (!entry.getName().startsWith("META-INF")) {
                writeJarEntry(entry, jarFile, jos);
            }
        }

        jos.flush();
        jos.finish();
        // The source JarFile is closed here, so signJar(String) can then replace the file it read.
        jarFile.close();

        // Restores an empty user.timezone only when this call set it to GMT above.
        if (timeZoneUpdated) {
            System.setProperty("user.timezone", "");
        }
    }

    /**
     * Throws IOException when srcFile is not a regular file, or when no free name is found before
     * the counter reaches Integer.MAX_VALUE.
     */
    private String getTmpSignedFileName(File srcFile) throws IOException {
        String tmpDir = System.getProperty("java.io.tmpdir");
        String fileSep = System.getProperty("file.separator");
        String prefix = "Signed_";
        int count = 1;
        String tmpSignedFileName = null;
        if (srcFile.isFile()) {
            tmpSignedFileName = tmpDir + fileSep + prefix + srcFile.getName();
            // Find a name which does not exist
            File tmpSignedFile = new File(tmpSignedFileName);
            // Example for app.jar: tries <tmpdir>/Signed_app.jar, then Signed_2app.jar,
            // Signed_3app.jar and so on until a name is free; the counter goes right before the
            // original name.
            while (tmpSignedFile.exists() && count < Integer.MAX_VALUE) {
                ++count;
                tmpSignedFileName = tmpDir + fileSep + prefix + count + srcFile.getName();

                tmpSignedFile = new File(tmpSignedFileName);
            }

            if (count != Integer.MAX_VALUE) {
                tmpSignedFileName = tmpSignedFile.getAbsolutePath();
            } else {
                throw new IOException(SignerConstants.EXCEPTION_TMP_FILE_CREATE_STR);
            }
        } else {
            throw new IOException(srcFile.getAbsolutePath() + " is not file");
        }

        return tmpSignedFileName;
    }

    /**
     * Writes the signed copy to signedJarFilePath and leaves the source jar as it is; the output
     * stream is closed after signJar has finished the jar.
     */
    private void signJarTo(String jarFilePath, String signedJarFilePath) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, IOException, CertificateException {
        File jarFile = new File(jarFilePath);
        JarFile jf = new JarFile(jarFile);
        FileOutputStream fout = new FileOutputStream(signedJarFilePath);

        signJar(jf, fout);

        fout.close();
    }

    /**
     * Signs into a fresh temp file first, so the original is only touched by the final move.
     */
    public void signJar(String jarFilePath) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            IOException, CertificateException {
        File jarFile = new File(jarFilePath);
        JarFile jf = new JarFile(jarFile);

        // We store the signed jar into tmp folder and later replace the
        // original file
        String tmpSignedJarName = getTmpSignedFileName(jarFile);
        FileOutputStream fout = new FileOutputStream(tmpSignedJarName);

        signJar(jf, fout);

        fout.close();

        // Replacing the original file with the signed Jar
        File tmpSignedJar = new File(tmpSignedJarName);
        // When the original is not writable or the temp copy is not readable, no move happens and
        // no error is raised: the original stays unsigned and the signed copy remains in the temp
        // folder.
        if (jarFile.canWrite() && tmpSignedJar.canRead()) {
            // The JarFile was already closed inside signJar(jf, fout). The signed copy replaces the
            // original, also from another file system; if that fails the original is kept.
            try {
                Files.move(tmpSignedJar.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveFailed) {
                throw new IOException(SignerConstants.EXCEPTION_RENAME_FILE_STR);
            }
        }
    }

    private void changeKeyStore(String alias, String keyStroePath, String password) throws KeyStoreException,
            IOException, CertificateException, NoSuchAlgorithmException, MgKeyStoreException, UnrecoverableKeyException {
        // Acts only when a keystore path is already set and the new one differs from it ignoring
        // case; it then clears the key and the chain's slots and loads the keystore at the new
        // path.
        if (this.keyStroePath.length() > 0 && this.keyStroePath.compareToIgnoreCase(keyStroePath) != 0) {
            alias = "";
            privateKey = null;
            for (int i = 0; i < certChain.length; i++) {
                certChain[i] = null;
            }

            this.keyStroePath = keyStroePath;
            this.loadKeyStore();
        }
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        // Expects the jar folder and the vendor name; with fewer arguments only the usage line is
        // printed.
        if (args.length < 2) {
            System.out.println("com.torrazo.edeveloper.jarsigning.Signer JarsFolderName VendorName");
        } else {
            try {
                Signer.signJars(args[0], args[1]);
            } catch (SignerException execption) {
                // A SignerException's message is only the path, so this line names the jar or
                // folder that failed before the trace.
                System.out.println(execption.getJarFileName() + " cannot be signed:");
                execption.printStackTrace();
            } catch (Exception execption) {
                execption.printStackTrace();
            }
        }
    }
}
