package com.zentalin.glue.util.mail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Multipart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Wrapper class of MimeMessage for sending mail.
 * @see javax.mail.internet.MimeMessage
 */
public class PosMailSender {
    /**
     * Read with Boolean.getBoolean, so session debugging is on only when this system property
     * equals "true", ignoring case.
     */
    private static final String DEBUG_PROPERTY = "glue.mail.debug";
    private static final String SMTP_HOST_PROPERTY = "mail.smtp.host";
    /**
     * One message and one multipart at a time. Body parts are only ever added, so a plain send()
     * sends all added so far; a send overload starts the next mail empty.
     */
    private Session session;
    private MimeMessage message;
    private Multipart multipart;
    private boolean htmlType;
    
    /**
     * Constructs PosMailSender instance using default smtp host.
     * The host name is taken from the mail.smtp.host system property
     */
    public PosMailSender() { initSession(defaultProperties()); }
    
    /** 
     * Constructs PosMailSender with option for using HTML Type of mail content. 
     * @param htmlType true means that mail content is HTML Type
     */
    public PosMailSender(boolean htmlType) {
        // this() builds the session before htmlType is set. The flag is read only later, by
        // setContent, so this order is harmless.
        this();
        this.htmlType = htmlType;
    }
    
    /**
     * Constructs PosMailSender using specified smtp host.
     * @param smtpHost A smtp host name
     */
    public PosMailSender(String smtpHost) {
        // defaultProperties returns the JVM-wide system properties object, so the host is put on
        // a copy of it and applies to this sender only. A null smtpHost makes Properties.put throw
        // NullPointerException.
        Properties props = new Properties();
        props.putAll(defaultProperties());
        props.put(SMTP_HOST_PROPERTY, smtpHost);
        initSession(props);
    }
    
    /** 
     * Constructs PosMailSender using specified smtp host and HTML Type option
     * @param smtpHost A smtp host name
     * @param htmlType true means that mail content is HTML Type
     */
    public PosMailSender(String smtpHost, boolean htmlType) {
        this(smtpHost);
        this.htmlType = htmlType;
    }
    
    /**
     * Makes sure mail.smtp.host is non-empty. When it is unset or "", the placeholder
     * "UnknownHost" is written into the system properties. Returns the object from
     * System.getProperties() itself.
     */
    private Properties defaultProperties() {
        Properties props = System.getProperties();
        String server = (String)props.get(SMTP_HOST_PROPERTY);
        if (server == null || server.equals("")) {
            props.put(SMTP_HOST_PROPERTY, "UnknownHost");
        } else { props.put(SMTP_HOST_PROPERTY, server); }
        
        return props;
    }
    
    private void initSession(Properties props) {
        // getInstance creates a session for this instance from the given properties, so each
        // sender uses its own host.
        session = Session.getInstance(props, null);
        session.setDebug(Boolean.getBoolean(DEBUG_PROPERTY));
        
        message = new MimeMessage(session);
        multipart = new MimeMultipart();      // holds content and attached files
    }
    
    /** 
     * Sets HTML Type of mail content.
     * @param htmlType true means that mail content is HTML Type
     */
    public void setHtmlType(boolean htmlType) { this.htmlType = htmlType; }
    
    /**
     * Returns true if mail content is HTML Type
     * @return mail content type
     * @see setHtmlType(boolean)
     */
    public boolean isHtmlType() { return htmlType; }
    
    /**
     * Sends a mail.
     * @exception Exception
     */
    public void send() throws Exception {
        // The multipart is attached only here, after all body parts have been added, and
        // Transport.send then writes the whole message.
        message.setContent(multipart);
        Transport.send(message);
    }

    /** Sends the mail that a send overload built; the next one starts empty. */
    private void sendAndClear() throws Exception {
        try {
            this.send();
        } finally {
            message = new MimeMessage(session);
            multipart = new MimeMultipart();
        }
    }
    
    /** 
     * Sends a mail from a senter to a recipient.
     * For receving one person mail, use this method
     * @param from a sender's email address
     * @param to a recipient's email address
     * @param subject A mail subject
     * @param content A mail content
     * @exception Exception
     */
    public void send(String from, String to, String subject, String content) throws Exception {
        // The null names give bare addresses with no display name.
        setupWithRecipient(from, null, to, null, subject, content);
        sendAndClear();
    }
    
    /** 
     * Sends a mail from a senter to a recipient.
     * For receving one person mail, use this method
     * @param from a sender's email address
     * @param to a recipient's email address
     * @param subject A mail subject
     * @param content A mail content
     * @param attachFile An attached file's path
     * @exception Exception
     */
    public void send(
        String from, String to, String subject, String content, String attachFile) 
    throws Exception {
        setupWithRecipient(from, null, to, null, subject, content);
        // Attachments must come after setupWithRecipient, which adds the text part, so the text
        // stays the first body part.
        setFile(attachFile);
        sendAndClear();
    }
    public void send(
        String from, String to, String subject, String content, List files) 
    throws Exception {
        setupWithRecipient(from, null, to, null, subject, content);
        setFiles(files);
        sendAndClear();
    }
    public void send(
        String from, String to, String recipientName, String subject, String content, String attachFile)
    throws Exception {
        setupWithRecipient(from, null, to, recipientName, subject, content);
        setFile(attachFile);
        sendAndClear();
    }
    
    /**
     * Sends a mail form a senter to multiple recipients.
     * Sending one-way mail
     * @param from a sender's email address
     * @param toList recipients' email address list
     * @param subject A mail subject
     * @param content A mail content
     * @exception Exception
     */
    public void send(String from, List toList, String subject, String content) throws Exception {
        setupWithRecipient(from, null, toList, toNames(toList), subject, content);
        sendAndClear();
    }
    
    /**
     * Sends a mail from a sender to multiple recipients
     * @param from a sender's email address
     * @param toList recipients' email address list
     * @param subject A mail subject
     * @param content A mail content
     * @param attachFile An attached file's path
     * @exception Exception
     */
    public void send(
        String from, List toList, String subject, String content, String attachFile) 
    throws Exception {
        setupWithRecipient(from, null, toList, toNames(toList), subject, content);
        setFile(attachFile);
        sendAndClear();
    }
    public void send(
        String from, List toList, String subject, String content, List files) 
    throws Exception {
        setupWithRecipient(from, null, toList, toNames(toList), subject, content);
        setFiles(files);
        sendAndClear();
    }
    /**
     * recipientNames must be as long as toList, or setRecipients throws.
     */
    public void send(
        String from, List toList, List recipientNames, String subject, String content, String attachFile)
    throws Exception {
        setupWithRecipient(from, null, toList, recipientNames, subject, content);
        setFile(attachFile);
        sendAndClear();
    }
    
    /**
     * Sends a mail from a senter to multiple recipients.
     * @param from a sender's email address
     * @param recipientsMap Map object having key(recipient's email address) and key value(recipient's name)
     * @param subject A mail subject
     * @param content A mail content
     * @exception Exception
     */
    public void send(String from, Map recipientsMap, String subject, String content) throws Exception {
        // Map keys are addresses and values are display names, and recipient order follows the
        // map's iteration order. A null or empty map adds no TO address and does not throw.
        setupWithMap(from, null, recipientsMap, subject, content);
        sendAndClear();
    }
    public void send(
        String from, String fromName, Map recipientsMap, String subject, String content)
    throws Exception {
        setupWithMap(from, fromName, recipientsMap, subject, content);
        sendAndClear();
    }
    
    /**
     * Sends a mail from a senter to multiple recipients.
     * @param from a sender's email address
     * @param recipientsMap Map object having key(recipient's email address) and key value(recipient's name)
     * @param subject A mail subject
     * @param content A mail content
     * @param attachFile An attached file's path
     * @exception Exception
     */
    public void send(
        String from, Map recipientsMap, String subject, String content, String attachFile) 
    throws Exception {
        setupWithMap(from, null, recipientsMap, subject, content);
        setFile(attachFile);
        sendAndClear();
    }
    public void send(
        String from, String fromName, Map recipientsMap, String subject, String content, String attachFile)
    throws Exception {
        setupWithMap(from, fromName, recipientsMap, subject, content);
        setFile(attachFile);
        sendAndClear();
    }
    public void send(
        String from, Map recipientsMap, String subject, String content, List files) 
    throws Exception {
        setupWithMap(from, null, recipientsMap, subject, content);
        setFiles(files);
        sendAndClear();
    }
    public void send(
        String from, String fromName, Map recipientsMap, String subject, String content, List files)
    throws Exception {
        setupWithMap(from, fromName, recipientsMap, subject, content);
        setFiles(files);
        sendAndClear();
    }
    
    /** Sets a sender's address */
    public void setFrom(String from) throws Exception {
        setFrom(from, null);
    }
    
    /** 
     * Sets a sender's address with a sender's name 
     * @param from A sender's email address
     * @param fromPsn A sender's name
     * @exception Exception
     */
    public void setFrom(String from, String fromPsn) throws Exception {
        // A null fromPsn gives a bare address; a non-null name is encoded as UTF-8 in the header.
        InternetAddress address = 
            new InternetAddress(from, fromPsn, "UTF-8");
        message.setFrom(address);
    }
    
    /** Sets a recipient's address */
    public void setRecipient(String to) throws Exception {
        setRecipient(to, null);
    }
    
    /**
     * Sets a recipient's address with a recipient's name
     * @param to recipient's email address
     * @param toPsn recipient's name
     * @exception Exception
     */
    public void setRecipient(String to, String toPsn) throws Exception {
        InternetAddress[] addresses = 
            new InternetAddress[]{new InternetAddress(to, toPsn, "UTF-8")};
        // Replaces any TO addresses set before.
        message.setRecipients(Message.RecipientType.TO, addresses);
    }
    /**
     * Sets recipients' addresses with personal names
     * @param resultMap HashMap object which key value (recipient's name)
     * for a key (recipient's email address)
     * @exception Exception
     */
    public void setRecipients(Map resultMap) throws Exception {
        // Unlike the other recipient setters, this adds to the TO addresses already on the message
        // rather than replacing them.
        addRecipientsFromMap(resultMap, Message.RecipientType.TO);
    }
    /**
     * Sets recipeints' addresses with their personal names
     * @param addresses recipients' email addresses
     * @param names recipients' names
     * @exception Exception
     */
    public void setRecipients(List addresses, List names) throws Exception {
        // Both lists must be non-empty and equal in size, with index i of names naming address i.
        // A null name gives a bare address, and a null list throws NullPointerException.
        if (addresses.size() != 0 && addresses.size() == names.size()) {
            InternetAddress[] recipients = new InternetAddress[addresses.size()];
            
            for (int i = 0; i < addresses.size(); i++)
                recipients[i] = new InternetAddress(
                    (String)addresses.get(i), (String)names.get(i), "UTF-8");
            
            message.setRecipients(Message.RecipientType.TO, recipients);
        } else { throw new Exception("Incorrect recipient information. Plz check address and name"); }
    }
    
    /** Sets a mail subject */
    public void setSubject(String subject) throws Exception {
        // A null subject keeps whatever subject the message already has.
        if (subject != null)
            message.setSubject(subject, "UTF-8");
    }
    
    /** 
     * Sets mail content.
     * Allows to use TextType content or Html type
     */
    public void setContent(String content) throws Exception {
        // htmlType is read at this moment, so setHtmlType must be called before any send overload
        // that passes content.
        if (this.htmlType)
            setHtmlContent(content);
        else
            setTextContent(content);
    }
    
    /** 
     * Sets a mail text content.
     * If you want to use HTML content, use setHtmlContent method.
     * Only setContent method can choose a mail type without user awareness.
     */
    public void setTextContent(String content) throws Exception {
        MimeBodyPart body = new MimeBodyPart();
        
        body.setText(content, "UTF-8");
        // Overrides the type that setText sets. In setHtmlContent the same step turns the part
        // into text/html.
        body.setHeader("Content-Type", "text/plain;charset=UTF-8");
        // 8bit sends the UTF-8 bytes as they are, without base64 or quoted-printable encoding of
        // the body.
        body.setHeader("Content-Transfer-Encoding", "8bit");
        // Each call adds a further body part, so calling it twice gives two text parts.
        multipart.addBodyPart(body);
    }
    public void setHtmlContent(String content) throws Exception {
        MimeBodyPart body = new MimeBodyPart();
        
        body.setText(content, "UTF-8");
        body.setHeader("Content-Type", "text/html;charset=UTF-8");
        body.setHeader("Content-Transfer-Encoding", "8bit");
        multipart.addBodyPart(body);
    }
    
    /** Sets multiple file attachment */
    public void setFiles(List files) throws Exception {
        // A null or empty list adds nothing. Every element must be a String path, and setFile
        // skips null elements.
        if (files != null && files.size() > 0) {
            int fileListSize = files.size();
            for (int i = 0; i < fileListSize; i++)
                setFile((String)files.get(i));
        }
    }
    
    /** Sets file attachment */
    public void setFile(String file) throws Exception {
        // A null path adds nothing. The file is not opened here, so a missing file only shows up
        // as an error during send.
        if (file != null) {
            MimeBodyPart body = new MimeBodyPart();
            FileDataSource fileDataSource = new FileDataSource(file);
            body.setDataHandler(new DataHandler(fileDataSource));
            // Only the file's own name is used, without its directory. encodeText leaves an
            // all-ASCII name as is and otherwise turns it into a UTF-8 base64 encoded-word.
            body.setFileName(MimeUtility.encodeText(fileDataSource.getName(), "UTF-8", "B"));
            
            multipart.addBodyPart(body);
        }
    }
    
    /* private methods */
    private void setupWithMap(
        String from, String fromPsn, Map recipientsMap, String subject, String content)
    throws Exception {
        // Content is added before the caller attaches any files, so it becomes the first body
        // part.
        setFrom(from, fromPsn);
        setRecipients(recipientsMap);
        setSubject(subject);
        setContent(content);
    }
    private void setupWithRecipient(
        String from, String fromPsn, Object to, Object toPsn, String subject, String content)
    throws Exception {
        setFrom(from, fromPsn);
        // to and toPsn must be a String with an optional String name, or two Lists. Anything else,
        // such as a List with null names, throws.
        if (to instanceof String) {
            if (toPsn != null) { setRecipient((String)to, (String)toPsn); }
            else { setRecipient((String)to, null); }
        } else if (to instanceof List && toPsn instanceof List) {
            setRecipients((List)to, (List)toPsn);
        } else { throw new Exception("Incorrect recipient information."); }
        setSubject(subject);
        setContent(content);
    }
    private List toNames(List addressList) {
        List names = new ArrayList(addressList.size());
        int listSize =  addressList.size();
        for (int i = 0; i < listSize; i++) {
            // Takes everything before the first '@'. An address with no '@' is used whole, and a
            // null element throws NullPointerException.
            String name = ((String)addressList.get(i)).split("@")[0];
            names.add(name);
        }
        return names;
    }
    
    /**
     * CC and BCC addresses are added to the message until a send overload sends it. Every send overload sends at once,
     * so they must be set before that call. Display names come from toNames.
     */
    public void setCC(List cc) throws Exception {
        addRecipientsFromList(cc, Message.RecipientType.CC);
    }
    private void addRecipientsFromList(List recipients, Message.RecipientType type) throws Exception {
        if (recipients != null && recipients.size() != 0) {
            int recipientSize = recipients.size();
            List names = toNames(recipients);
            InternetAddress[] addresses = new InternetAddress[recipientSize];
            for (int i = 0; i < recipientSize; i++)
                addresses[i] = new InternetAddress(
                    (String)recipients.get(i), (String)names.get(i), "UTF-8");
            message.addRecipients(type, addresses);
        }
    }
    public void setCC(Map cc) throws Exception {
        addRecipientsFromMap(cc, Message.RecipientType.CC);
    }
    
    /**
     * The array is sized from size() and filled in keySet order.
     */
    private void addRecipientsFromMap(Map recipients, Message.RecipientType type) throws Exception {
        if (recipients != null && recipients.size() != 0) {
            int i = 0, recipientsSize = recipients.size();
            String nextToKey;
            String nextToValue = null;
            InternetAddress[] addresses = new InternetAddress[recipientsSize];
            for (Iterator keys = recipients.keySet().iterator(); keys.hasNext();) {
                nextToKey = (String)keys.next();
                nextToValue = (String)recipients.get(nextToKey);
                addresses[i++] = new InternetAddress(
                    nextToKey, nextToValue, "UTF-8");
            }
            
            message.addRecipients(type, addresses);
        }
    }
    
    public void setBCC(List bcc) throws Exception {
        addRecipientsFromList(bcc, Message.RecipientType.BCC);
    }
    public void setBCC(Map bcc) throws Exception {
        addRecipientsFromMap(bcc, Message.RecipientType.BCC);
    }
}
