/*
 * Connects to a POP3 server over plain or SSL connections and provides the two POP3-specific
 * methods that MailReaderBase needs. Connect builds JavaMail session properties from the chosen
 * protocol and optional timeouts, connects the store and opens INBOX. GetMessageId returns the
 * server-assigned UID of the cached message. All reading, attachment and delete methods come from
 * the base class and act on the INBOX folder opened here.
 */
package com.torrazo.xpa.utils.mail;

import com.sun.mail.pop3.POP3Folder;

import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Session;
import javax.mail.UIDFolder;

public class Pop3Client  extends MailReaderBase {
    
    /**
     * In milliseconds; at 0 Connect sets no timeout property, leaving JavaMail's default.
     */
    private int connectionTimeout;
    private int readOperationTimeout;
    
    /**
     * Values accepted by Connect's protocol argument; TLS is rejected there.
     */
    private static final int PLAIN = 0;
    private static final int TLS = 1;
    private static final int SSL = 2;
    
    Pop3Client(){} 
    
    /**
     * Takes seconds and stores milliseconds, the unit JavaMail's timeout properties use; 30
     * becomes 30000.
     */
    Pop3Client(int conTimeout, int operationTimeout) {
        connectionTimeout = conTimeout * 1000;
        readOperationTimeout = operationTimeout * 1000;
    }  
    
    @Override
    public boolean Connect(String serverAddress, int port, String userName, String password, int protocol) throws Exception
    {
        boolean result = false;
        
        Properties props = new Properties();
        
        switch (protocol) {
            case PLAIN:
                props.setProperty("mail.store.protocol", "pop3");
                props.setProperty("mail.pop3.host", serverAddress);
                props.setProperty("mail.pop3.port", Integer.toString(port));
                if(connectionTimeout > 0) {
                    props.setProperty("mail.pop3.connectiontimeout", Integer.toString(connectionTimeout));
                }   
                if(readOperationTimeout > 0) {
                    props.setProperty("mail.pop3.timeout", Integer.toString(readOperationTimeout)); 
                }    
                break;
                
            case TLS:
                // Throws before any session or store is created.
                throw new Exception("TLS is not supported for POP3.");
                
            case SSL:    
                props.setProperty("mail.store.protocol", "pop3s");
                props.setProperty("mail.pop3s.host", serverAddress);
                props.setProperty("mail.pop3s.port", Integer.toString(port));
                props.setProperty("mail.pop3s.auth","true"); 
                if(connectionTimeout > 0) {
                    props.setProperty("mail.pop3s.connectiontimeout", Integer.toString(connectionTimeout));
                }   
                if(readOperationTimeout > 0) {
                    props.setProperty("mail.pop3s.timeout", Integer.toString(readOperationTimeout)); 
                }  
                break;

            default:
                throw new Exception("Invalid argument for protocol(0-Plain / 1-TLS / 2-SSL).");
        }
        try {
            // A new session is built from these properties on each call.
            Session session = Session.getInstance(props);
            if(protocol == SSL) {
                store = session.getStore("pop3s");
            } else if(protocol == PLAIN) {
                store = session.getStore("pop3");
            }
            // This overload takes no port, so JavaMail uses the mail.pop3.port or mail.pop3s.port
            // property set above.
            store.connect(serverAddress, userName, password);
            // Opens INBOX read-only so message methods can be used right after Connect.
            SetMailBox("INBOX");
            result = true;
        } catch (Exception ex) {
             throw new Exception(ex.getMessage()); 
        }         
        return result;
    }
    
    @Override
    public String GetMessageId(int mailIdx) throws Exception {
        String messageId = "";
        updateCurMsg(mailIdx);
        try {
            if (currentMsg != null && emailFolder.isOpen()) {
                // Loads UIDs for every message in the folder on each call. The cast to POP3Folder
                // holds for the pop3 and pop3s stores that Connect opens.
                FetchProfile fp = new FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                emailFolder.fetch(emailFolder.getMessages(), fp);
                messageId = ((POP3Folder) emailFolder).getUID(currentMsg);

            }
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
        return messageId;
      }
}
