/*
 * Tests ImapClient and Pop3Client against a GreenMail server started on its test ports before each
 * test and stopped after it. Each test begins with a mailbox holding two messages: message 1 is
 * plain text, and message 2 is HTML with two attachments, a.txt and b.txt. The tests connect with
 * the reader account and check numbered header fields, body format matching, 1-based attachment
 * indexing, saving with and without overwrite, deletion with renumbering, mailbox switching, and
 * argument errors raised by Connect and disconnect.
 */
package com.torrazo.xpa.utils.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

class MailClientsTest {

    /**
     * The value 0 is passed both as the Connect protocol (0 is plain in the error text checked
     * below) and as the body format for GetMessgeBody.
     */
    private static final int PLAIN = 0;
    private static final int HTML = 2;

    @TempDir
    Path dir;

    private GreenMail mail;
    private GreenMailUser user;

    @BeforeEach
    void start() throws Exception {
        mail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        mail.start();
        // The user logs in as "reader" with password "secret", and the two deliveries make message
        // 1 the plain one and message 2 the multipart one.
        user = mail.setUser("reader@localhost", "reader", "secret");
        user.deliver(plainMessage());
        user.deliver(multipartMessage());
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    /**
     * Builds the shared headers: two To recipients, one CC, one Reply-To, a custom header and a
     * fixed sent date, which the header checks below compare against.
     */
    private static MimeMessage message(String subject) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress("sender@localhost"));
        message.setRecipients(Message.RecipientType.TO, "reader@localhost, other@localhost");
        message.setRecipients(Message.RecipientType.CC, "copy@localhost");
        message.setReplyTo(InternetAddress.parse("answer@localhost"));
        message.setSubject(subject);
        // A fixed date, so the expected Date.toString value can be built the same way in the
        // assertion.
        message.setSentDate(new Date(1_600_000_000_000L));
        message.setHeader("X-Custom", "custom value");
        return message;
    }

    private static MimeMessage plainMessage() throws Exception {
        MimeMessage message = message("plain one");
        message.setText("just text");
        message.saveChanges();
        return message;
    }

    private static MimeMessage multipartMessage() throws Exception {
        MimeMessage message = message("with files");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<b>rich</b>", "text/html");
        multipart.addBodyPart(html);
        for (String name : new String[] {"a.txt", "b.txt"}) {
            MimeBodyPart file = new MimeBodyPart();
            file.setText("content of " + name);
            file.setFileName(name);
            file.setDisposition(MimeBodyPart.ATTACHMENT);
            multipart.addBodyPart(file);
        }
        message.setContent(multipart);
        // saveChanges brings the MIME headers in line with the new multipart content before the
        // message is delivered.
        message.saveChanges();
        return message;
    }

    @Test
    void imapReadsHeadersBodiesAndAttachments() throws Exception {
        ImapClient imap = new ImapClient(10, 10);
        assertTrue(imap.Connect("127.0.0.1", ServerSetupTest.IMAP.getPort(), "reader", "secret", PLAIN));
        assertEquals(2, imap.GetMessageCount());

        assertTrue(imap.GetMessageHeaders(1).contains("Subject:plain one\n"));
        assertEquals("custom value", imap.GetHeaderValue(1, "x-custom"));
        assertEquals("", imap.GetHeaderValue(1, "X-Missing"));
        // Field 1 of message 1 must parse as a positive long, and for message 2 it must equal
        // GetMessageId.
        assertTrue(Long.parseLong(imap.GetHeaderValue(1, 1)) > 0);
        assertEquals(imap.GetMessageId(2), imap.GetHeaderValue(2, 1));
        // Address lists in field 2 (To) and field 3 (CC) end each address with a comma. The
        // Reply-To list checked later has no trailing comma.
        assertEquals("reader@localhost,other@localhost,", imap.GetHeaderValue(1, 2));
        assertEquals("copy@localhost,", imap.GetHeaderValue(1, 3));
        assertEquals("sender@localhost", imap.GetHeaderValue(1, 5));
        assertEquals("plain one", imap.GetHeaderValue(1, 6));
        assertEquals(new Date(1_600_000_000_000L).toString(), imap.GetHeaderValue(1, 7));
        assertEquals("answer@localhost", imap.GetHeaderValue(1, 10));
        // Field 8 is rejected with this message.
        assertEquals("Invalid header field id.", assertThrows(Exception.class, () -> imap.GetHeaderValue(1, 8)).getMessage());

        assertEquals("just text", imap.GetMessgeBody(1, PLAIN));
        // Asking a plain message for its HTML body, or an HTML message for its plain body, throws
        // rather than returning an empty string.
        assertEquals("Mail format mismatch.", assertThrows(Exception.class, () -> imap.GetMessgeBody(1, HTML)).getMessage());
        assertEquals("<b>rich</b>", imap.GetMessgeBody(2, HTML));
        assertEquals("Mail format mismatch.", assertThrows(Exception.class, () -> imap.GetMessgeBody(2, PLAIN)).getMessage());

        assertEquals(0, imap.GetAttachmentCount(1));
        assertEquals(2, imap.GetAttachmentCount(2));
        // Attachment indexes start at 1, so index 2 is b.txt and index 3 is out of range.
        assertEquals("b.txt", imap.GetAttachmentFileName(2, 2));
        assertThrows(Exception.class, () -> imap.GetAttachmentFileName(2, 3));
        assertEquals("Specified mail index - 3 does not exist.",
                assertThrows(Exception.class, () -> imap.GetAttachmentCount(3)).getMessage());
        imap.disconnect();
    }

    @Test
    void attachmentsAreSavedIntoAFolderOrOntoAPathAndNotOverwrittenUnlessAsked() throws Exception {
        ImapClient imap = new ImapClient();
        imap.Connect("127.0.0.1", ServerSetupTest.IMAP.getPort(), "reader", "secret", PLAIN);
        String folder = dir.toString();
        assertTrue(imap.SaveAttachedFiles(2, folder, false));
        assertEquals("content of a.txt", Files.readString(dir.resolve("a.txt")));
        assertEquals("content of b.txt", Files.readString(dir.resolve("b.txt")));
        // With overwrite false, a second save into the same folder throws because a.txt and b.txt
        // already exist. With overwrite true it succeeds, and a message with no attachments
        // returns false.
        assertEquals("Can not write the files.",
                assertThrows(Exception.class, () -> imap.SaveAttachedFiles(2, folder, false)).getMessage());
        assertTrue(imap.SaveAttachedFiles(2, folder, true));
        assertFalse(imap.SaveAttachedFiles(1, folder, true));

        File target = dir.resolve("second.bin").toFile();
        // A single attachment can be written under any file name. Here b.txt is saved as
        // second.bin.
        assertTrue(imap.SaveAttachedFile(2, 2, target.getPath(), false));
        assertEquals("content of b.txt", Files.readString(target.toPath()));
        assertEquals("Can not write the file.",
                assertThrows(Exception.class, () -> imap.SaveAttachedFile(2, 2, target.getPath(), false)).getMessage());
        assertThrows(Exception.class, () -> imap.SaveAttachedFile(2, 3, folder, true));
        imap.disconnect();
    }

    @Test
    void deleteAndDeleteAllRemoveMessages() throws Exception {
        ImapClient imap = new ImapClient();
        imap.Connect("127.0.0.1", ServerSetupTest.IMAP.getPort(), "reader", "secret", PLAIN);
        assertEquals("plain one", imap.GetHeaderValue(1, 6));
        // After deleting message 1, the remaining message is renumbered to 1.
        assertTrue(imap.Delete(1));
        assertEquals(1, imap.GetMessageCount());
        assertEquals("with files", imap.GetHeaderValue(1, 6));
        assertThrows(Exception.class, () -> imap.Delete(5));
        // A message delivered after connecting also counts, and DeleteAll must remove it too,
        // leaving the count at 0.
        user.deliver(plainMessage());
        imap.DeleteAll();
        assertEquals(0, imap.GetMessageCount());
        imap.disconnect();
    }

    @Test
    void alternativeMessageGivesBothBodiesReplyToListIsSeparatedAndAnotherMailboxIsRead() throws Exception {
        MimeMessage message = message("alternative");
        message.setReplyTo(InternetAddress.parse("first@localhost, second@localhost"));
        // An alternative multipart holds both a plain and an HTML part, so either format can be
        // read from the same message.
        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("plain side");
        alternative.addBodyPart(plain);
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<i>html side</i>", "text/html");
        alternative.addBodyPart(html);
        message.setContent(alternative);
        message.saveChanges();
        user.deliver(message);

        ImapClient imap = new ImapClient();
        imap.Connect("127.0.0.1", ServerSetupTest.IMAP.getPort(), "reader", "secret", PLAIN);
        assertEquals("first@localhost,second@localhost", imap.GetHeaderValue(3, 10));
        assertEquals("<i>html side</i>", imap.GetMessgeBody(3, HTML));
        assertEquals("plain side", imap.GetMessgeBody(3, PLAIN));

        // Stores a copy of the multipart message in a new Archive mailbox. The client keeps
        // reading the inbox until SetMailBox switches it.
        mail.getManagers().getImapHostManager().createMailbox(user, "Archive").store(multipartMessage());
        assertEquals("plain one", imap.GetHeaderValue(1, 6));
        assertTrue(imap.SetMailBox("Archive"));
        assertEquals("with files", imap.GetHeaderValue(1, 6));
        imap.disconnect();
    }

    @Test
    void pop3ReadsUidBodyAndDeletes() throws Exception {
        Pop3Client pop3 = new Pop3Client(10, 10);
        assertTrue(pop3.Connect("127.0.0.1", ServerSetupTest.POP3.getPort(), "reader", "secret", PLAIN));
        assertEquals(2, pop3.GetMessageCount());
        // Over POP3, field 1 is checked only for being non-empty.
        assertFalse(pop3.GetHeaderValue(1, 1).isEmpty());
        assertEquals("plain one", pop3.GetHeaderValue(1, 6));
        // The POP3 body is compared after trim, so surrounding whitespace such as a trailing line
        // break does not count.
        assertEquals("just text", pop3.GetMessgeBody(1, PLAIN).trim());
        assertEquals("a.txt", pop3.GetAttachmentFileName(2, 1));
        assertTrue(pop3.Delete(1));
        assertEquals(1, pop3.GetMessageCount());
        pop3.disconnect();
    }

    @Test
    void connectRefusesTlsAndUnknownProtocolsAndDisconnectNeedsAConnection() throws Exception {
        assertEquals("TLS is not supported for IMAP.",
                assertThrows(Exception.class, () -> new ImapClient().Connect("127.0.0.1", 1, "u", "p", 1)).getMessage());
        assertEquals("TLS is not supported for POP3.",
                assertThrows(Exception.class, () -> new Pop3Client().Connect("127.0.0.1", 1, "u", "p", 1)).getMessage());
        assertEquals("Invalid argument for protocol(0-Plain / 1-TLS / 2-SSL).",
                assertThrows(Exception.class, () -> new ImapClient().Connect("127.0.0.1", 1, "u", "p", 3)).getMessage());
        assertThrows(Exception.class, () -> new Pop3Client().Connect("127.0.0.1", 1, "u", "p", 3));
        // disconnect on a client that never connected throws.
        assertThrows(Exception.class, () -> new ImapClient().disconnect());
    }
}
