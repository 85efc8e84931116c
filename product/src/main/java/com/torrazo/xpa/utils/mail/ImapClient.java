/*
 * Connects to a mail server over plain IMAP or SSL using JavaMail properties built for each
 * protocol, then selects the inbox through the base class and reads message UIDs. Timeouts given
 * in seconds are stored in milliseconds and set only when positive, so the no-argument constructor
 * keeps the JavaMail defaults. Connect must succeed before GetMessageId, which relies on the
 * inherited folder and current-message state.
 */
package com.torrazo.xpa.utils.mail;

import com.sun.mail.imap.IMAPFolder;

import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Session;
import javax.mail.UIDFolder;

public class ImapClient extends MailReaderBase {

	private int connectionTimeout;
	private int readOperationTimeout;
	
	private static final int PLAIN	= 0;
	private static final int TLS	= 1;
	private static final int SSL	= 2;
	
	ImapClient () {
    }
	
	ImapClient (int conTimeout, int operationTimeout) {
		// Seconds become milliseconds, so 30 becomes 30000. A result of zero or less leaves the
		// matching property unset in Connect.
		connectionTimeout	= conTimeout * 1000;
		readOperationTimeout	= operationTimeout * 1000;
    }
	
	@Override
	public boolean Connect (String serverAddress, int port, String userName, String password, int protocol) throws Exception {
		
		boolean result = false;
		
		Properties props = new Properties();
		
		switch(protocol){
		case PLAIN:
			props.setProperty("mail.store.protocol", "imap");
			props.setProperty("mail.imap.host", serverAddress);
			props.setProperty("mail.imap.port", Integer.toString(port));
			
			if (connectionTimeout > 0)
				props.setProperty("mail.imap.connectiontimeout", Integer.toString(connectionTimeout));
			if (readOperationTimeout > 0)
				props.setProperty("mail.imap.timeout", Integer.toString(readOperationTimeout));
			
			break;
		case TLS:
			  // TLS fails before any session or store is created.
			  throw new Exception("TLS is not supported for IMAP.");
		case SSL:
			// Set property values
			props.setProperty("mail.store.protocol", "imaps");
			props.setProperty("mail.imaps.host", serverAddress);
			props.setProperty("mail.imaps.port", Integer.toString(port));
			props.setProperty("mail.imaps.auth", "true"); // To Enable Authentication 

			if (connectionTimeout > 0)
				props.setProperty("mail.imaps.connectiontimeout", Integer.toString(connectionTimeout));
			if (readOperationTimeout > 0)
				props.setProperty("mail.imaps.timeout", Integer.toString(readOperationTimeout));
			
			break;
		default:
			throw new Exception("Invalid argument for protocol(0-Plain / 1-TLS / 2-SSL).");
		}
		
		try {
			Session session = Session.getInstance(props);
			
			// Only PLAIN and SSL reach this point, because every other code throws in the switch
			// above.
			if (protocol == SSL)
				store = session.getStore("imaps");
			else if (protocol == PLAIN)
				store = session.getStore("imap");
			
			
			store.connect(serverAddress, userName, password);
			
			
			SetMailBox("INBOX"); // retrieve only inbox messages. 
			result = true;
		}catch (Exception ex) {
			// Only the message is kept, so callers lose the original exception type and cause.
			throw new Exception(ex.getMessage());
		}
		
		// This is always true here, since every failure throws instead.
		return result;
	}

	@Override
	public String GetMessageId(int mailIdx) throws Exception {
		String messageId = "";

		 
		updateCurMsg(mailIdx);
		try {
			if (currentMsg != null && emailFolder.isOpen()) 
			{				                 
				FetchProfile fp = new FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                // UIDs are fetched for every message in the folder, and then the UID of the
                // current message is read.
                emailFolder.fetch(emailFolder.getMessages(), fp); 
                Long msgId = ((IMAPFolder)emailFolder).getUID(currentMsg);
                messageId = Long.toString(msgId);
			}
		}catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
		return messageId;
	}

}
