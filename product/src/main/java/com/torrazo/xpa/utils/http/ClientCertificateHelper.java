/*
 * Keeps one in-memory PKCS12 key store that collects client certificates loaded from PKCS12 files,
 * and separately checks whether such a file opens with a given password. The constructor loads the
 * shared store empty before addCertificate writes into it, and getKeyStore hands out that same
 * store. isValid is static and uses no shared state: it tries a load and turns the outcome into an
 * integer code.
 */
package com.torrazo.xpa.utils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;

public class ClientCertificateHelper {

	private KeyStore magicKeystore;
	
	/**
	 * Integer codes returned by isValid, from 0 to 4; callers see only these numbers, so changing
	 * a value changes what they compare against.
	 */
	private enum ClientCertificateErrorCode{
		
		NOT_IN_PFXFORMAT(0),
		INVALID_PASSWORD(1),
		INVALID(2),
		NOT_EXISTS(3),
		SUCCESSFULL(4);
		
		private final int retCode;
		
		public int getValue(){
			return retCode;
		}
		
		private ClientCertificateErrorCode(int retCode){
			this.retCode = retCode;
		}
	}
	
	public ClientCertificateHelper() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		magicKeystore = KeyStore.getInstance("PKCS12");
		
		// Loading with a null stream creates an empty store; a KeyStore must be loaded before
		// setKeyEntry or any other access, or it throws KeyStoreException.
		magicKeystore.load(null, null); //Initialize
	}
	

	public void addCertificate(String clientCertificatePath, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException
	{
		FileInputStream instream = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			File filePath = new File(clientCertificatePath);
			instream = new FileInputStream( filePath );
			ks.load(instream, password.toCharArray());
			
			// Only the first alias in the file is copied, and any further entries in it are
			// ignored.
			String alias =  ks.aliases().nextElement();
			// The file path serves as the alias, so adding the same path again overrides the
			// earlier entry.
			magicKeystore.setKeyEntry(clientCertificatePath, ks.getKey(alias, password.toCharArray()), null, ks.getCertificateChain(alias));
		} finally {
            try {
                if (instream != null) {
                	instream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
	public static int isValid(String clientCertificatePath, String password)
	{
		ClientCertificateErrorCode clientCertificateErrorCode = ClientCertificateErrorCode.SUCCESSFULL;
		
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			File filePath = new File(clientCertificatePath);
			FileInputStream inputStream = new FileInputStream( filePath );
			ks.load(inputStream, password.toCharArray());
		} catch (KeyStoreException e) {
			clientCertificateErrorCode = ClientCertificateErrorCode.INVALID;
		}  catch (FileNotFoundException e) {
			// There is no such file
			clientCertificateErrorCode = ClientCertificateErrorCode.NOT_EXISTS;
		}
		catch (NoSuchAlgorithmException e) {
			
			// There is a file, but it is not in PFX format.
			clientCertificateErrorCode = ClientCertificateErrorCode.NOT_IN_PFXFORMAT;
		} catch (CertificateException e) {
			clientCertificateErrorCode = ClientCertificateErrorCode.INVALID;
		}  catch (IOException e) {  // from ks::load
			
			// Classes are compared exactly, so a subclass of either cause falls through to
			// INVALID. For example, a wrong password makes load throw an IOException caused by
			// UnrecoverableKeyException or BadPaddingException, and isValid then returns 1.
			if ((e.getCause() != null && e.getCause().getClass() == UnrecoverableKeyException.class) 
					|| (e.getCause() != null && e.getCause().getClass() == BadPaddingException.class))
			{
				clientCertificateErrorCode = ClientCertificateErrorCode.INVALID_PASSWORD;
			}
			else if (e.getCause() == null)
			{
				// There is a file, but it is not in PFX format.
				clientCertificateErrorCode = ClientCertificateErrorCode.NOT_IN_PFXFORMAT;
			}
			else
			{
				//Something is wrong
				clientCertificateErrorCode = ClientCertificateErrorCode.INVALID;
			}
		}  
		
		return clientCertificateErrorCode.getValue();
	}
	
	public KeyStore getKeyStore()
	{
		return magicKeystore;
	}
}
