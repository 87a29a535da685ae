/*
 * Each test starts a fresh GreenMail SMTP server on a free loopback port and points mail.smtp.port
 * at it. Both mail.smtp.host and mail.smtp.port are saved first and restored afterwards, so the
 * system properties end as they began. The tests send through PosMailSender's constructors and
 * send overloads. They then inspect the received MimeMessages: subject, recipients, body parts,
 * and attachment names and contents.
 */
package com.zentalin.glue.util.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mail with attachments through PosMailSender, received by an SMTP server on loopback. */
public class PosMailSenderTest {

    private GreenMail server;
    private String oldHost;
    private String oldPort;

    @Before
    public void startServer() throws Exception {
        // Binding port 0 asks the system for a free port, which is released again for GreenMail to
        // bind.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
        // Saved before any test changes them; null means the property was unset.
        oldHost = System.getProperty("mail.smtp.host");
        oldPort = System.getProperty("mail.smtp.port");
        System.setProperty("mail.smtp.port", String.valueOf(port));
    }

    @After
    public void stopServer() {
        server.stop();
        restore("mail.smtp.host", oldHost);
        restore("mail.smtp.port", oldPort);
    }

    private static void restore(String key, String value) {
        // A null old value clears the property, since System.setProperty throws
        // NullPointerException on a null value.
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    private static File file(String name, String text) throws Exception {
        // The unique temp name is deleted and made into a directory, so the file inside can carry
        // exactly the name given as the attachment name.
        File f = File.createTempFile("glue-mail", "");
        f.delete();
        f.mkdir();
        File file = new File(f, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        file.deleteOnExit();
        f.deleteOnExit();
        return file;
    }

    private MimeMessage only() throws Exception {
        // Waits up to 5 s for at least one message and returns the first one received.
        assertTrue(server.waitForIncomingEmail(5000, 1));
        return server.getReceivedMessages()[0];
    }

    @Test
    public void htmlMailToAListWithCcBccAndTwoFiles() throws Exception {
        File report = file("report.txt", "line 1");
        File korean = file("\uBCF4\uACE0\uC11C.txt", "\uC548\uB155");
        // Built with the host and the flag true; in this test the body part comes out as
        // text/html.
        PosMailSender sender = new PosMailSender("127.0.0.1", true);
        sender.setCC(Arrays.asList(new String[] {"cc@example.com"}));
        // BCC is given as a map from address to display name.
        Map bcc = new LinkedHashMap();
        bcc.put("hidden@example.com", "Hidden");
        sender.setBCC(bcc);
        List files = new ArrayList();
        files.add(report.getPath());
        files.add(korean.getPath());
        sender.send("plant@example.com", Arrays.asList(new String[] {"kim@example.com", "lee@example.com"}),
                "\uC77C\uC77C \uBCF4\uACE0", "<b>done</b>", files);

        // One message per recipient: TO, TO, CC and BCC.
        assertTrue(server.waitForIncomingEmail(5000, 4));
        MimeMessage m = server.getReceivedMessages()[0];
        assertEquals("\uC77C\uC77C \uBCF4\uACE0", m.getSubject());
        // This GreenMail appends every envelope recipient to the To header; the sender's own two come first.
        InternetAddress[] to = (InternetAddress[]) m.getRecipients(Message.RecipientType.TO);
        assertEquals("kim", to[0].getPersonal());
        assertEquals("lee@example.com", to[1].getAddress());
        assertEquals("cc@example.com", ((InternetAddress) m.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        // The blind copy was delivered, yet no Bcc header appears in the message.
        assertEquals(null, m.getHeader("Bcc"));
        Multipart parts = (Multipart) m.getContent();
        // Three parts: the HTML body, then the two files in the order they were listed.
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(0).getContentType(), parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<b>done</b>", parts.getBodyPart(0).getContent());
        assertEquals(Part.ATTACHMENT, parts.getBodyPart(1).getDisposition());
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("line 1", parts.getBodyPart(1).getContent());
        // The non-ASCII file name arrives encoded, and decodeText restores it.
        assertEquals("\uBCF4\uACE0\uC11C.txt", MimeUtility.decodeText(parts.getBodyPart(2).getFileName()));
        assertEquals("\uC548\uB155", parts.getBodyPart(2).getContent());
    }

    @Test
    public void textMailToAStringAndToAMap() throws Exception {
        // The no-argument constructor is used with mail.smtp.host set just before the call.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        // Arguments: sender, one recipient address with its display name, subject, text, and one
        // attachment path.
        new PosMailSender().send("plant@example.com", "park@example.com", "Park", "shift", "plain text",
                file("a.txt", "x").getPath());
        MimeMessage m = only();
        assertEquals("Park", ((InternetAddress) m.getRecipients(Message.RecipientType.TO)[0]).getPersonal());
        Multipart parts = (Multipart) m.getContent();
        // The text goes 8bit as UTF-8 (this GreenMail reads an 8bit body as ASCII, so the text here is ASCII).
        assertEquals("text/plain;charset=UTF-8", parts.getBodyPart(0).getContentType());
        assertEquals("plain text", parts.getBodyPart(0).getContent());
        assertEquals("a.txt", parts.getBodyPart(1).getFileName());

        Map to = new LinkedHashMap();
        to.put("choi@example.com", "\uCD5C");
        PosMailSender mapSender = new PosMailSender("127.0.0.1");
        // The map gives recipient address to display name, and "Plant" becomes the sender's
        // display name.
        mapSender.send("plant@example.com", "Plant", to, "map", "body");
        assertTrue(server.waitForIncomingEmail(5000, 2));
        MimeMessage second = server.getReceivedMessages()[1];
        assertEquals("\uCD5C", ((InternetAddress) second.getRecipients(Message.RecipientType.TO)[0]).getPersonal());
        assertEquals("Plant", ((InternetAddress) second.getFrom()[0]).getPersonal());
        // This send has no attachment, so the message holds only the body part.
        assertEquals(1, ((Multipart) second.getContent()).getCount());

        // the same sender's next mail carries nothing of the one before
        mapSender.send("plant@example.com", "lee@example.com", "again", "once");
        assertTrue(server.waitForIncomingEmail(5000, 3));
        assertEquals(1, ((Multipart) server.getReceivedMessages()[2].getContent()).getCount());
    }

    @Test(expected = Exception.class)
    public void namesAndAddressesOfDifferentLengthAreRefused() throws Exception {
        // One address against an empty list of names; the mismatch is expected to throw.
        new PosMailSender("127.0.0.1").send("plant@example.com", Arrays.asList(new String[] {"a@example.com"}),
                new ArrayList(), "s", "c", (String) null);
    }
}
