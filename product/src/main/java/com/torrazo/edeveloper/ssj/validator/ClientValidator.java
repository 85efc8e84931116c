/*
 * Builds a per-call WS-Security configuration for an incoming message from a security helper
 * stored in the current call context. If the helper enables signature or encryption checks, the
 * code finds the security token referenced by the first signature or first encrypted key. It gives
 * each found token one shared type and a fixed id and registers them as external tokens. It sets
 * the certificate-check and timestamp-expiry flags and stores the configuration back in the call
 * context.
 */
package com.torrazo.edeveloper.ssj.validator;

import com.torrazo.edeveloper.ssj.utils.SsjSecurityHelper;

import org.idoox.config.Configurator;
import org.systinet.wasp.security.ws.IncomingValidator;
import org.systinet.wasp.security.ws.WSSecurityException;
import org.systinet.wasp.security.ws.conf.EncryptedKeyConf;
import org.systinet.wasp.security.ws.conf.ExternalSecurityTokensConf;
import org.systinet.wasp.security.ws.conf.MessageConf;
import org.systinet.wasp.security.ws.conf.SecurityTokenConf;
import org.systinet.wasp.security.ws.conf.SignatureConf;
import org.systinet.wasp.security.ws.conf.WSSEConf;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;

public class ClientValidator implements IncomingValidator {
	
	/**
	 * Fixed wsu id given to every matched token, replacing the id the token carried in the
	 * message.
	 */
	public static final String EXT_TOKEN_SERVER="MG_EncryptSecurityToken_1";
    public void validate(MessageConf messageConf) throws WSSecurityException {
    	
    	CallContext context = Current.getCallContext();    	
        // When no helper is stored under this key, validate returns without building or storing
        // any configuration.
        SsjSecurityHelper secInfo = (SsjSecurityHelper)context.getContextData().get(new String("MG_RESPONSE_SECURITY_INFO")); 
        if (secInfo != null) { 
        	 WSSEConf wsseConf = (WSSEConf)Configurator.newRuntimeConfigurable().narrow(WSSEConf.class);
             ExternalSecurityTokensConf extToken = wsseConf.newExternalSecurityTokens();
             SecurityTokenConf signedStc = null;
             SecurityTokenConf encryptedStc = null;
             
             SignatureConf[] signatures = null; 
             EncryptedKeyConf[] encryptedKeys = null;
             // Slot 0 gets the signing token, or the encryption token when no signing token was
             // found; slot 1 is used only when both are found; unfilled slots stay null.
             SecurityTokenConf[] secToken = new SecurityTokenConf[2];
             
             String type = null;
             
             if(secInfo.EnableSignatureCheck()){ 
             	signatures = messageConf.getSignatures(); 
             	if(signatures == null){
             		throw WSSecurityException.SECURITY_TOKEN_UNAVAILABLE;
             	}
             	// Only the first signature's key reference is used; if no message token has a
             	// matching wsu id, signedStc stays null and nothing is registered for signing.
             	String secTokenId = signatures[0].getKeyInfo().getSecurityTokenId();
             	 
             	
             	SecurityTokenConf[] tokens = messageConf.getSecurityTokens();
             	
             	for(int i=0;i< tokens.length;i++){            		
            		 if(tokens[i].getWsuId().equals(secTokenId)){            			 
            			 signedStc = tokens[i]; 
            			 break;
            		 }
            	}
             	type="X509v3";
             }
             if(secInfo.EnableEncryptionCheck()) {            	 
          	      encryptedKeys   = messageConf.getEncryptedKeys();
          	      if(encryptedKeys == null){
          	      	throw WSSecurityException.SECURITY_TOKEN_UNAVAILABLE;
          	      }
          	      String secTokenId = encryptedKeys[0].getKeyInfo().getSecurityTokenId();
          	      
          		  SecurityTokenConf[] tokens = messageConf.getSecurityTokens();
                  	
                  	for(int i=0;i< tokens.length;i++){            		
                 		 if(tokens[i].getWsuId().equals(secTokenId)){            			 
                 			 encryptedStc = tokens[i]; 
                 			 break;
                 		 }
                 	}
          		  type="X509v3";
             }  
             
            // Runs after both X509 checks, so "SymmetricKey" overrides "X509v3" whenever this
            // check is enabled.
            if(secInfo.EnableSymmetricEncryptionCheck()){
            	wsseConf.setDisableCertCheck(new Boolean(true));
            	type="SymmetricKey";            	
            }
          		
          	 // Types are applied only after all checks. For example, with signature and symmetric
          	 // checks both enabled, the signing token gets type "SymmetricKey".
          	 if(signedStc != null) {
          		signedStc.setType(type);
          		signedStc.setWsuId(EXT_TOKEN_SERVER); 
         		secToken[0] = signedStc;
          	 }
     		 if(encryptedStc != null) { 
     			encryptedStc.setType(type);
     			encryptedStc.setWsuId(EXT_TOKEN_SERVER); 
     			if(signedStc == null)
     				secToken[0] = encryptedStc;
     			else
     				secToken[1] = encryptedStc;
     		 }
     		if(secInfo.IsSecuritySet() == false){//disable certification
     			wsseConf.setDisableCertCheck(new Boolean(true));
     			
     		}
         
          	extToken.setSecurityTokens(secToken);	
          	// Timestamp expiration is ignored exactly when the helper reports that no timestamp is
          	// included.
          	wsseConf.setIgnoreTimestampHeaderExpiration(new Boolean(!secInfo.IsIncludeTimeStamp()));
           	wsseConf.setExternalSecurityTokens(extToken);
            context.getContextData().put("securityConfiguration",wsseConf);  	 
            
       }
       
       
    }
}
