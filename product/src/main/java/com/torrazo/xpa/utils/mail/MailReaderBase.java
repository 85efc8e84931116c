/*
 * Reads mail from a JavaMail store through a folder held open read-only. A subclass's Connect sets
 * the store and opens a folder through SetMailBox, and disconnect closes both. Every per-message
 * method takes a 1-based index and first calls updateCurMsg, which resolves the index and caches
 * the message in currentMsg. The header, body and attachment methods then read from that cached
 * message. Delete and DeleteAll briefly reopen the folder read-write, expunge, reopen it read-only
 * and clear the cache. Errors are rethrown as a plain Exception that carries only the message
 * text.
 */
package com.torrazo.xpa.utils.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public abstract class MailReaderBase {
  
  /**
   * Set by the subclass's Connect; SetMailBox asks it for folders and disconnect closes it.
   */
  protected Store    store;
  /**
   * The folder that all message indexes refer to; it is open read-only except inside Delete and
   * DeleteAll.
   */
  protected Folder   emailFolder;
  /**
   * 1-based index of the message held in currentMsg, or -1 when none is cached; updateCurMsg
   * compares against it so it can skip fetching again.
   */
  private int        curMsgIndx = -1;
  protected Message  currentMsg;
  
  /**
   * Matched as a substring of the lowercased content type, so both "multipart/mixed" and
   * "multipart/alternative" qualify.
   */
  private final static String MULTIPART = "multipart";
  
  /**
   * Only the value 2 selects HTML; any other mailFormat, including 0 or 1, makes the body methods
   * look for text/plain.
   */
  private final static int MAIL_FORMAT_HTML  = 2;
  private final static int MAIL_FORMAT_PLAIN = 1;
  
  /**
   * Must set store and open a folder (Pop3Client opens INBOX through SetMailBox); the other
   * methods assume this has run.
   */
  protected abstract boolean Connect(String serverAddress, int port, String userName, String password, int protocol) throws Exception;
  protected abstract String GetMessageId(int mailIdx) throws Exception;
  
  /**
   * Returns false without throwing when the folder does not exist; emailFolder then refers to that
   * closed folder, so later message calls fail with "Email folder is not open."
   */
  protected boolean SetMailBox(String mailBox) throws Exception {  
    boolean result = false;
    try {
        if (emailFolder != null && emailFolder.isOpen()) { // if another folder is open then close it
          emailFolder.close();
        }

        emailFolder = store.getFolder(mailBox); // gets the mail folder.
        curMsgIndx = -1; // the cached message belongs to the previous folder.
        currentMsg = null;
        if (emailFolder.exists()) {
              emailFolder.open(Folder.READ_ONLY);  // open the folder only for reading.
          result = true;
        }
    } catch (Exception ex) {
        // Rethrows only the message, dropping the original exception type and cause; the other
        // methods here do the same.
        throw new Exception(ex.getMessage());
    }
    return result;    
  }

  /**
   * A null or closed folder is reported as an exception rather than as a count of zero.
   */
  protected int GetMessageCount() throws Exception { 
    int totalMessages = 0;
    try {           
        if (emailFolder != null && emailFolder.isOpen()) {   
          totalMessages = emailFolder.getMessageCount();
        } else {
            throw new Exception("Email folder is not open.");
        }
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
    return totalMessages;
  }

  protected String GetMessageHeaders(int mailIdx) throws Exception { 
    String headerValues = "";
    updateCurMsg(mailIdx);
    try {   
        if (currentMsg != null && emailFolder.isOpen()) {
              StringBuilder bldr = new StringBuilder();
              Enumeration<javax.mail.Header> allHeaders = currentMsg.getAllHeaders();
              while (allHeaders.hasMoreElements()) {
              Header header = allHeaders.nextElement();
              bldr.append(header.getName());
              bldr.append(":");
              bldr.append(header.getValue());
              bldr.append("\n");            
              }
            headerValues = bldr.toString();
          }    
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
    return headerValues;
  }
  
  /**
   * Returns the first header whose name matches ignoring case, undecoded, or "" when the message
   * has no such header.
   */
  protected String GetHeaderValue(int mailIdx, String headerFieldKey) throws Exception {
    String headerValue = "";
    updateCurMsg(mailIdx);
    try {
        if (currentMsg != null && emailFolder.isOpen()) {
              Enumeration<Header> allHeaders = currentMsg.getAllHeaders();
              while (allHeaders.hasMoreElements()) {
                  Header header = allHeaders.nextElement();
                  if (header.getName().equalsIgnoreCase(headerFieldKey)) {
                    headerValue = header.getValue();
                    break;
                  }
              }
          }
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
    return headerValue;
  }
  
  /**
   * Address fields go through MimeUtility.decodeText, so encoded words become readable text; an id
   * with no case here, such as 8 or 9, throws "Invalid header field id."
   */
  protected String GetHeaderValue(int mailIdx, int headerFieldId) throws Exception  {
    
    String headerFieldValue = "";
    StringBuilder bldr = new StringBuilder();
    updateCurMsg(mailIdx);
    
    try {
    if (currentMsg != null && emailFolder.isOpen()) {
        
          switch (headerFieldId) {  
              case 1: // message id
                  headerFieldValue = GetMessageId(mailIdx);
                  break;
              case 2: // to
                  Address[] addrTo = currentMsg.getRecipients(Message.RecipientType.TO);
                  if (addrTo != null) {
                    for (int j = 0; j < addrTo.length; j++){
                        bldr.append(javax.mail.internet.MimeUtility.decodeText(addrTo[j].toString()));
                        bldr.append(",");
                    }
                    headerFieldValue = bldr.toString();  
                  }
                  break;
              case 5: // from
                  Address[] addrFrom = currentMsg.getFrom();
                  // Only the first From address is returned.
                  headerFieldValue = javax.mail.internet.MimeUtility.decodeText(addrFrom[0].toString());
                  break;
              case 3: // cc
                  Address[] addrCc = currentMsg.getRecipients(Message.RecipientType.CC);
                  if (addrCc != null) {
                    for (int j = 0; j < addrCc.length; j++){
                        bldr.append(javax.mail.internet.MimeUtility.decodeText(addrCc[j].toString()));
                        bldr.append(",");
                    }
                    headerFieldValue = bldr.toString();
                  }
                  break;
              case 4: // bcc
                  Address[] addrBcc = currentMsg.getRecipients(Message.RecipientType.BCC);
                  if (addrBcc != null) {
                    for (int j = 0; j < addrBcc.length; j++) {
                        bldr.append(javax.mail.internet.MimeUtility.decodeText(addrBcc[j].toString()));
                        bldr.append(",");
                    }
                    headerFieldValue = bldr.toString();
                  }
                  break;
              case 6: // subject
                  headerFieldValue = currentMsg.getSubject();
                  break;
              case 10: // reply-to
                  Address[] addrReplyTo = currentMsg.getReplyTo();
                  if (addrReplyTo != null) {
                      for (int j = 0; j < addrReplyTo.length; j++){
                          if (j > 0) bldr.append(",");
                          bldr.append(javax.mail.internet.MimeUtility.decodeText(addrReplyTo[j].toString()));
                      }
                    headerFieldValue = bldr.toString();
                  }
                  break;
              case 7: // sent date
                  Date date = currentMsg.getSentDate();                                   
                  // Date.toString renders in the JVM's default time zone, not in the form the
                  // header was sent in.
                  headerFieldValue = date.toString();
                  break;
              default:
                throw new Exception("Invalid header field id.");
          }
      }
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
    return headerFieldValue;     
  }
  
  /**
   * When the message itself has the wanted type, its whole content is returned. A multipart
   * message is searched part by part. A single-part message of the other type throws "Mail format
   * mismatch."
   */
  protected String GetMessgeBody(int mailIdx, int mailFormat) throws Exception  {
    String messgeBody = "";
    updateCurMsg(mailIdx);
    
    try {
      if (currentMsg != null && emailFolder.isOpen()) {
            // Format 2 wants text/html; every other value wants text/plain.
            if (((mailFormat != MAIL_FORMAT_HTML) && currentMsg.isMimeType("text/plain")) ||
                    (mailFormat == MAIL_FORMAT_HTML && currentMsg.isMimeType("text/html")))  {
                  messgeBody = currentMsg.getContent().toString();
            } else if (currentMsg.isMimeType("multipart/*")) {
                messgeBody = getBodyTextFromMimeMultipart((MimeMultipart) currentMsg.getContent(), mailFormat);
            } else {
                  throw new Exception("Mail format mismatch.");
            }
      }
  } catch (Exception ex) {
      throw new Exception(ex.getMessage());
  }
    return messgeBody;                    
  }
  
  /**
   * Walks the parts in order and skips those with disposition "attachment" and those of the other
   * type. The first part of the wanted type replaces anything gathered so far and ends the search.
   * Text from nested multiparts is appended. With no part of the wanted type it throws "Mail format
   * mismatch."
   */
  private String getBodyTextFromMimeMultipart(MimeMultipart multipart, int mailFormat) throws Exception {
      
      String result = "";
      boolean found = false;
      int count = multipart.getCount();

      for (int i = 0; i < count; i++) {
          BodyPart bodyPart = multipart.getBodyPart(i);
          // Parts with no disposition or an "inline" disposition are still searched; only explicit
          // attachments are skipped.
          if (!"attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
              if (((mailFormat != MAIL_FORMAT_HTML) && bodyPart.isMimeType("text/plain")) ||
                    (mailFormat == MAIL_FORMAT_HTML && bodyPart.isMimeType("text/html"))) {
                  result = bodyPart.getContent().toString();
                  found = true;
                  break;
              } else if (bodyPart.getContent() instanceof MimeMultipart){
                  // If the nested multipart holds no part of the wanted type, the recursive call
                  // throws. That ends the whole search, even when a later sibling part would have
                  // matched.
                  result += getBodyTextFromMimeMultipart((MimeMultipart) bodyPart.getContent(), mailFormat);
                  found = true;
              }
          }
      }
      if (!found) {
          throw new Exception("Mail format mismatch.");
      }
      return result;
  }
  
  /**
   * Counts only what getAttachmentsList finds, which is top-level parts with disposition
   * "attachment"; a single-part message gives 0.
   */
  protected int GetAttachmentCount(int mailIdx) throws Exception  {
    
    int attachmentFileCount = 0;
    List<String> attachedFilesList = new ArrayList<String>();    
    updateCurMsg(mailIdx);
    
    try {
        attachedFilesList = getAttachmentsList();
        if (!(attachedFilesList.isEmpty())) {  
            attachmentFileCount = attachedFilesList.size();
        }
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
    return attachmentFileCount;        
  }
  
  /**
   * Valid fileIdx runs from 1 to the attachment count; 0, negatives, values past the end and
   * messages without attachments all throw "Specified file index - N does not exist."
   */
  protected String GetAttachmentFileName(int mailIdx, int fileIdx) throws Exception  {    
    
    String attachedFileName = "";
    List<String> attacheFilesList = new ArrayList<String>();    
    updateCurMsg(mailIdx);
    
    try {
        attacheFilesList = getAttachmentsList();
        if (!(attacheFilesList.isEmpty()) && (fileIdx > 0) && (attacheFilesList.size() >= fileIdx)) {  
            attachedFileName = attacheFilesList.get(fileIdx-1); // indexing starts with 1 in Magic
        } else {
             throw new Exception(String.format("Specified file index - %d does not exist.", fileIdx));
        }        
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
    return attachedFileName;    
  }
  
  private List<String> getAttachmentsList() throws Exception 
  {
      List<String> list = new ArrayList<String>();        
      
      try {
          if (currentMsg != null && emailFolder.isOpen()) {
              
                 String contentType = currentMsg.getContentType().toLowerCase();  
                 // Only top-level parts are inspected, so attachments inside an inner multipart
                 // are not listed.
                 if(contentType.contains(MULTIPART)) {
                     MimeMultipart multipart = (MimeMultipart) currentMsg.getContent();
                     for (int i = 0; i < multipart.getCount(); i++) {
                         MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
                         if ("attachment".equalsIgnoreCase(part.getDisposition())) {                            
                             // The decoded name is cut to its last path component, so a name sent
                             // as "docs/report.pdf" is listed as "report.pdf".
                             list.add(GetFileName(javax.mail.internet.MimeUtility.decodeText(part.getFileName())));
                         }
                     }
                 }
            }
      } catch (Exception ex) {
          throw new Exception(ex.getMessage());
      }       
      return list;
  }
  
  /**
   * Strips any directory part according to the platform's File name rules.
   */
  private String GetFileName(String fullPath) {
      File file = new File(fullPath);
      return file.getName();
  }

  /**
   * Saves every top-level attachment and returns true if at least one was written. Returns false
   * when there are none or the message is not multipart. The first attachment that may not be
   * written throws, and files saved before it stay on disk.
   */
  protected boolean SaveAttachedFiles(int mailIdx, String downloadPath, boolean overwriteFileIfExist) throws Exception {
      
    boolean result = false;
    updateCurMsg(mailIdx);
    try {
        if (currentMsg != null && emailFolder.isOpen()) {
            
              String contentType = currentMsg.getContentType().toLowerCase();
              
              if (contentType.contains(MULTIPART)) {
                  MimeMultipart multipart = (MimeMultipart) currentMsg.getContent();
                  for (int i = 0; i < multipart.getCount(); i++) {
                      MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
                      if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                          // getFullPath decides whether downloadPath is a directory to save into
                          // or the target file itself.
                          String filePath = getFullPath(downloadPath, javax.mail.internet.MimeUtility.decodeText(part.getFileName()));   
                          if(shouldSaveFile(filePath, overwriteFileIfExist)) {
                              part.saveFile(filePath);
                              result = true;
                          } else {                              
                              throw new Exception("Can not write the files.");                              
                          }                            
                      }
                  }
              }
        }
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }       
    return result;
  }

  /**
   * An existing directory "/tmp" with name "a/b.pdf" gives "/tmp/b.pdf". An empty path gives
   * "b.pdf", relative to the working directory. Any other path is taken as the target file itself,
   * and the attachment name is ignored.
   */
  private String getFullPath(String downloadPath, String fileName) {
      
      String filePath;

      if(!downloadPath.isEmpty() && new File(downloadPath).isDirectory()) {    
           filePath = String.format("%s/%s", downloadPath, GetFileName(fileName));
      } else if (downloadPath.isEmpty()) {
            filePath = GetFileName(fileName);
      } else {
          filePath = downloadPath;
      }
      return filePath;
  }
  
 private boolean shouldSaveFile(String path, boolean overwriteFileIfExist) {
      boolean result = false;      
      // True when overwriting is allowed or nothing exists at the path yet; with overwrite false
      // and an existing file, the callers throw.
      if(((overwriteFileIfExist == true) || ((overwriteFileIfExist == false) && (isFileExist(path) == false)))) {
         result = true;   
      } 
      return result;
  }
  
 /**
  * Saves only the fileIdx-th attachment, counted from 1 in the same order as getAttachmentsList,
  * and returns true once it is written.
  */
 protected boolean SaveAttachedFile(int mailIdx, int fileIdx, String downloadPath, boolean overwriteFileIfExist) throws Exception {  
     boolean result = false; 
     try {
             updateCurMsg(mailIdx);         
             if (currentMsg != null && emailFolder.isOpen()) {
                    // The index is unchanged, so GetAttachmentCount reuses the cached message;
                    // out-of-range values reach the else branch.
                    if ((fileIdx > 0) && (fileIdx <= GetAttachmentCount(mailIdx))) {
                        String contentType = currentMsg.getContentType().toLowerCase();
                        if(contentType.contains(MULTIPART)) {
                            MimeMultipart multipart = (MimeMultipart) currentMsg.getContent();
                            int attachmentIndex = 0;
                            for (int i = 0; i < multipart.getCount(); i++) {
                                MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
                                if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                                    // Pre-increment numbers the first attachment 1, so fileIdx 2
                                    // matches the second part whose disposition is "attachment",
                                    // skipping body parts in between.
                                    if(fileIdx == ++attachmentIndex) {
                                        // saving the specified file.
                                        String filePath = getFullPath(downloadPath, javax.mail.internet.MimeUtility.decodeText(part.getFileName()));
                                        if(shouldSaveFile(filePath, overwriteFileIfExist)) {
                                             part.saveFile(filePath);
                                             result = true;
                                             break;
                                        } else {                              
                                            throw new Exception("Can not write the file.");                              
                                        }
                                    }
                                }
                            }
                        }
                   } else {
                       throw new Exception(String.format("Specified file index - %d does not exist.", fileIdx));
                   }
             }      
     } catch (Exception ex) {
        throw new Exception(ex.getMessage());
     }       
     return result;
  }
  
  private boolean isFileExist(String path) { 
      return new File(path).exists();
  }
  
  /**
   * Fetches from the folder only when the index differs from curMsgIndx. Valid indexes run from 1
   * to the folder's message count. An index of 0, a negative one or one past the count clears the
   * cache and throws.
   */
  protected void updateCurMsg(int index) throws Exception { 
    
    try {
        if (emailFolder != null && emailFolder.isOpen()) {
            
            if ((index > 0) && (index <= emailFolder.getMessageCount())) {
                
                if (curMsgIndx != index) {
                    
                    if (index  <= emailFolder.getMessageCount()) {  
                        curMsgIndx = index;
                        currentMsg = emailFolder.getMessage(curMsgIndx);  
                    }
                }
            } else {
                curMsgIndx = -1;
                currentMsg = null;
                
                throw new Exception(String.format("Specified mail index - %d does not exist.", index));
            }
        } else {
            throw new Exception("Email folder is not open.");
        }
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }      
  }
  
  /**
   * SetMailBox opened the folder read-only, so it is closed and reopened read-write to allow
   * setting the DELETED flag.
   */
  protected boolean Delete(int mailIdx) throws Exception { 
    
    boolean result = false;
    
    try {        
        emailFolder.close();    
        emailFolder.open(Folder.READ_WRITE);
        if (emailFolder.isOpen()) {
            if ((mailIdx > 0) && (mailIdx <= emailFolder.getMessageCount())) {
                Message msg = emailFolder.getMessage(mailIdx);
                // mark for deletion.
                msg.setFlag(Flags.Flag.DELETED, true);
                result = true;
            } else {
                throw new Exception(String.format("Could not delete mail with index - %d.", mailIdx));
            }
        }
        // The expunge method of class Folder Delete the messages that have been marked deleted.
        emailFolder.close(true);// the initial flag for EXPUNGE passed as 'true'.
        // After the expunge, messages past the deleted one move down by one: deleting 2 of 5
        // leaves 4, and the old message 3 becomes index 2.
        emailFolder.open(Folder.READ_ONLY);// open the folder after delete to reflect the changes after deletion.
        curMsgIndx = -1; // the cached message may be gone or moved to another index.
        currentMsg = null;
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
    return result;        
  }
  
  /**
   * Runs the same close, reopen, flag, expunge and reopen sequence as Delete, applied to every
   * message from 1 to the count read after reopening; an empty folder is simply reopened
   * read-only.
   */
  protected void DeleteAll() throws Exception {
    try{      
        emailFolder.close();    
        emailFolder.open(Folder.READ_WRITE);
        if (emailFolder.isOpen()) {
            int messageCount = emailFolder.getMessageCount();
             // iterates and mark all the messages for deletion.
            for (int mailIdx = 1; mailIdx <= messageCount; mailIdx++) {
                Message msg = emailFolder.getMessage(mailIdx);
                msg.setFlag(Flags.Flag.DELETED, true);
            }    
        }
        // The expunge method of class Folder Delete the messages that have been marked deleted.
        emailFolder.close(true); // the initial flag for EXPUNGE passed as 'true'.    
        emailFolder.open(Folder.READ_ONLY);
        curMsgIndx = -1;
        currentMsg = null;
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
  }
  
  /**
   * Once this has run the folder is closed, so message methods fail until Connect is called again.
   */
  protected void disconnect() throws Exception { 
    try {
        if (emailFolder == null || store == null) {
            throw new Exception("Unable to disconnect because, connection is not established.");
        }
        if (emailFolder.isOpen()) {
            emailFolder.close();
        }
        store.close();       
        
        // reset the current message index.
        curMsgIndx = -1;  
    } catch (Exception ex) {
        throw new Exception(ex.getMessage());
    }
  }  
}
