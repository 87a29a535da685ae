package com.zentalin.glue.util.mail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 전자메일 전송을 위한 유틸리티 클래스
 *  
 */

public class PosMailSender {

    /**
     * One charset is used for the subject, the display names, the body text and the encoded
     * attachment names.
     */
    private static final String ENCODING                = "UTF-8";
    /**
     * Boolean.getBoolean reads this JVM system property; only the value "true" (any case) turns on
     * session debug output.
     */
    private static final String DEBUG_PROPERTY          = "glue.mail.debug";
    private static final String SMTP_HOST_PROPERTY      = "mail.smtp.host";
    private static final String DEFAULT_SMTP_HOST       = "mailrelay.example";  

    private Session session;
    private MimeMessage message;
    private Multipart multipart;
    private boolean htmlType;

    /**
     * Default(Text 타입)으로 생성하는 생성자.
     */
    public PosMailSender() {
        // Every constructor starts a new message and an empty multipart, and each send overload
        // starts the next one.
        setVariables(getProperties());
    }
    
    /**
     * 메일 컨텐츠 타입을 설정할 수 있는 생성자
     * 
     * @param htmlTypeFlag  메일 타입에 대한 flag(true:Html Type, false:Text Type)
     */
    public PosMailSender(boolean htmlTypeFlag) {
        this();
        // htmlType is read only when content is set, so assigning it after the delegated
        // constructor still takes effect.
        this.htmlType = htmlTypeFlag;
    }
    
    /**
     * Default 값을 변경하고자 할 때 사용되는 생성자(Default Text Type)
     *
     * @param smtpHost  SMTP 서버 ip address
     */    
    public PosMailSender(String smtpHost) {
        Properties props = new Properties(getProperties());
        // The properties object is a per-sender view over the system property set, so this host
        // applies to this sender only.
        props.put(SMTP_HOST_PROPERTY, smtpHost);
        setVariables(props);
    }
    
    /**
     * 메일 컨텐츠 타입을 설정할 수 있는 생성자
     *
     * @param smtpHost  SMTP 서버 ip address
     * @param htmlTypeFlag  메일 타입에 대한 flag(true:Html Type, false:Text Type)
     */    
    public PosMailSender(String smtpHost, boolean htmlTypeFlag) {
        this(smtpHost);
        this.htmlType = htmlTypeFlag;
    }
    
    /**
     * property 값을 가져오기 위한 메소드
     * 
     * @return properties
     */    
    private Properties getProperties() {
        // This is the live system property set, not a copy; anything put here stays for the whole
        // JVM.
        Properties props = System.getProperties();
        String smtpHost = (String) props.get(SMTP_HOST_PROPERTY);        
        // An unset or empty host is replaced with a fixed name, so the property is never null or
        // empty after this call.
        if (smtpHost == null || smtpHost.equals("")) {
            props.put(SMTP_HOST_PROPERTY, "UnknownHost");
        } else {
            props.put(SMTP_HOST_PROPERTY, smtpHost);            
        }
        return props;
    }
    
    /**
     * Session 및 메시지 객체를 생성한다.
     * 
     * @param props  properties 객체    
     */
    private void setVariables(Properties props) {
        // getInstance creates a session of this sender's own, built on the given properties.
        session = Session.getInstance(props, null);
        session.setDebug(Boolean.getBoolean(DEBUG_PROPERTY));
        
        message = new MimeMessage(session);
        multipart = new MimeMultipart();
    }
    
    /**
     * 메일 컨텐츠를 HTML로 할지 아닌 지를 설정하기 위한 메소드
     * @param bool
     */
    public void setHtmlType(boolean bool) {
    	this.htmlType = bool;
    }
    
    /**
     * 메일 컨텐츠 타입이 Html type 인지에 대한 boolean 값
     * <br>true: Html Type
     * <br>false: Text Type 
     */
    public boolean isHtmlType() {
    	return htmlType;
    }
    
    /**
     * 메일을 전송한다.
     *         
     * @throws Exception
     */
    public void send() throws Exception {
        // Body parts pile up in the one multipart until a send overload has sent it, so a plain
        // send transmits every part added so far.
        this.message.setContent(multipart);
        // Opens the transport, sends to every recipient on the message, and throws if delivery
        // fails.
        Transport.send(message);
    }

    /** Sends the mail that a send overload built; the next one starts empty. */
    private void sendAndClear() throws Exception {
        try {
            send();
        } finally {
            message = new MimeMessage(session);
            multipart = new MimeMultipart();
        }
    }

    /**
     * To에 한명만 보내는 send
     * 
     * @param from 보내는 사람
     * @param to 받는 사람
     * @param subject 메일제목
     * @param content 메일내용
     * @throws Exception
     */
    public void send(String from, String to, String subject, String content)
            throws Exception {
        // A null name gives a bare address with no display name.
        setCommonInfo(from, null, to, null, subject, content);
        sendAndClear();
    }

    /**
     * To에 한명만 보내는 send
     * 
     * @param from 보내는 사람
     * @param to 받는 사람
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePath 첨부파일 경로
     * @throws Exception
     */
    public void send(String from, String to, String subject, String content,
            String filePath) throws Exception {
        setCommonInfo(from, null, to, null, subject, content);
        setFile(filePath);
        sendAndClear();
    }

    /**
     * To에 한명만 보내는 send
     * 
     * @param from 보내는 사람
     * @param to 받는 사람
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePaths 첨부파일 경로 리스트
     * @throws Exception
     */
    public void send(String from, String to, String subject, String content,
            List filePaths) throws Exception {
        setCommonInfo(from, null, to, null, subject, content);
        setFiles(filePaths);
        sendAndClear();
    }

    /**
     * To에 한명만 보내는 send
     * 
     * @param from 보내는 사람
     * @param to 받는 사람
     * @param toName 받는사람이름
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePath 첨부파일 경로
     * @throws Exception
     */
    public void send(String from, String to, String toName, String subject,
            String content, String filePath) throws Exception {
        setCommonInfo(from, null, to, toName, subject, content);
        setFile(filePath);
        sendAndClear();
    }

    /**
     * To에 여러명을 보내는 send
     * 
     * @param from 보내는 사람
     * @param to 받는 사람(리스트)
     * @param subject 메일제목
     * @param content 메일내용
     * @throws Exception
     */
    public void send(String from, List to, String subject, String content)
            throws Exception {
        setCommonInfo(from, null, to, getDefaultAlias(to), subject, content);
        sendAndClear();
    }

    /**
     * List로 다수의 받는이를 지정하는 send
     * 
     * @param from 보내는 사람
     * @param to 받는 사람(리스트)
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePath 첨부파일 경로
     * @throws Exception
     */
    public void send(String from, List to, String subject, String content,
            String filePath) throws Exception {
        setCommonInfo(from, null, to, getDefaultAlias(to), subject, content);
        setFile(filePath);
        sendAndClear();
    }

    /**
     * List로 다수의 받는이를 지정하는 send
     * 
     * @param from 보내는 사람
     * @param to 받는 사람(리스트)
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePaths 첨부파일 경로 리스트
     * @throws Exception
     */
    public void send(String from, List to, String subject, String content,
            List filePaths) throws Exception {
        setCommonInfo(from, null, to, getDefaultAlias(to), subject, content);
        setFiles(filePaths);
        sendAndClear();
    }

    /**
     * List로 다수의 받는이를 지정하는 send
     * 
     * @param from 보내는 사람
     * @param to 받는 사람 주소(리스트)
     * @param toName 받는 사람 이름(리스트)
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePath 첨부파일 경로
     * @throws Exception
     */
    public void send(String from, List to, List toName, String subject,
            String content, String filePath) throws Exception {
        setCommonInfo(from, null, to, toName, subject, content);
        setFile(filePath);
        sendAndClear();
    }

    /**
     * Map으로 다수의 받는이를 지정하는 경우 사용하는 send 주소를 Key로 한다.
     * 
     * @param from 보내는 사람
     * @param to 받는 사람(맵) -> key값은 address, value 는 받는이 이름
     * @param subject 메일제목
     * @param content 메일내용
     * @throws Exception
     */
    public void send(String from, Map to, String subject, String content)
            throws Exception {
        // The map keys are the addresses and the values are the names; these recipients are added
        // to any existing TO list rather than replacing it.
        setCommonInfo(from, null, to, subject, content);
        sendAndClear();
    }

    public void send(String from, String fromName, Map to, String subject,
            String content) throws Exception {
        setCommonInfo(from, fromName, to, subject, content);
        sendAndClear();
    }

    /**
     * Map으로 다수의 받는이를 지정하는 경우 사용하는 send 주소를 Key로 한다.
     * 
     * @param from 보내는 사람
     * @param to 받는 사람
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePath 첨부파일 경로
     */
    public void send(String from, Map to, String subject, String content,
            String filePath) throws Exception {
        setCommonInfo(from, null, to, subject, content);
        setFile(filePath);
        sendAndClear();
    }

    /**
     * Map으로 다수의 받는이를 지정하는 경우 사용하는 send 주소를 Key로 한다.
     * 
     * @param from 보내는 사람
     * @param fromName 보내는 사람 이름
     * @param to 받는 사람
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePath 첨부파일 경로
     */
    public void send(String from, String fromName, Map to, String subject,
            String content, String filePath) throws Exception {
        setCommonInfo(from, fromName, to, subject, content);
        setFile(filePath);
        sendAndClear();
    }

    /**
     * Map으로 다수의 받는이를 지정하는 경우 사용하는 send 주소를 Key로 한다.
     * 
     * @param from 보내는 사람
     * @param to 받는 사람(맵)
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePaths 첨부파일 경로 리스트
     */
    public void send(String from, Map to, String subject, String content,
            List filePaths) throws Exception {
        setCommonInfo(from, null, to, subject, content);
        setFiles(filePaths);
        sendAndClear();
    }

    /**
     * Map으로 다수의 받는이를 지정하는 경우 사용하는 send 주소를 Key로 한다.
     * 
     * @param from 보내는 사람
     * @param fromName 보내는 사람 이름
     * @param to 받는 사람(맵)
     * @param subject 메일제목
     * @param content 메일내용
     * @param filePaths 첨부파일 경로 리스트
     */
    public void send(String from, String fromName, Map to, String subject,
            String content, List filePaths) throws Exception {
        setCommonInfo(from, fromName, to, subject, content);
        setFiles(filePaths);
        sendAndClear();
    }

    /**
     * 전송하는 이를 설정한다.
     *          
     * @param from
     * @throws Exception
     */ 
    public void setFrom(String from) throws Exception {
        setFrom(from, null);
    }
    
    /**
     * 전송하는 이와 전송하는 이의 컨텐츠 속성명를 설정한다.
     * 
     * @param from 보내는 사람의 주소
     * @param fromName 보내는 사람
     * @throws Exception
     */
    public void setFrom(String from, String fromName) throws Exception {
        // The display name is encoded in UTF-8, so non-ASCII names survive in the header; a null
        // name leaves only the address.
        InternetAddress fromAddress = new InternetAddress(from, fromName,
                ENCODING);
        message.setFrom(fromAddress);
    }

    /**
     * 받는 이를 설정한다.
     * 
     * @param to 받는 사람
     * @throws Exception
     */
    public void setRecipient(String to) throws Exception {
    	setRecipient(to, null);
    }
    
    /**
     * 받는 이와 받는 사람의 컨텐츠 속성명을 설정한다.
     * 
     * @param to 받는 사람 주소
     * @param toName 받는 사람 이름
     * @throws Exception
     */
    public void setRecipient(String to, String toName) throws Exception {
        // To : 수신 대상자
        InternetAddress[] addressTo = { new InternetAddress(to, toName,
                ENCODING) };
        // Replaces any TO recipients already set on the message.
        message.setRecipients(Message.RecipientType.TO, addressTo);
    }

    /**
     * 받는 이들을 설정한다.
     * 
     * @param toMap 받는 사람들
     * @throws Exception
     */    
    public void setRecipients(Map toMap) throws Exception {
        // Adds to the TO list instead of replacing it, unlike setRecipient and the list-based
        // setRecipients.
        addRecipients(toMap, Message.RecipientType.TO);
    }

    /**
     * Recipients를 설정하기 위한 메소드
     * 
     * @param toList
     *            받는 이들 주소
     * @param toNameList
     *            받는 이들 이름
     * @throws Exception
     */
    public void setRecipients(List toList, List toNameList) throws Exception {
        // Both lists must be non-empty and of equal length, because address i is paired with name
        // i.
        if (toList.size() != 0 && toList.size() == toNameList.size()) {
            InternetAddress[] addressTo = new InternetAddress[toList.size()];
            for (int i = 0; i < toList.size(); i++) {
                addressTo[i] = new InternetAddress((String) toList.get(i),
                        (String) toNameList.get(i), ENCODING);
            }
            message.setRecipients(Message.RecipientType.TO, addressTo);
        } else {
            // Nothing is set on the message when the lists are empty or their sizes differ.
            throw new Exception("Incorrect recipient information. "
                    + "Plz check address and name");
        }
    }

    /**
     * 메일 제목을 설정한다.
     * 
     * @param subject 메일 제목
     * @throws Exception
     */    
    public void setSubject(String subject) throws Exception {
        // A null subject leaves the Subject header as it was.
        if (subject != null) {
            message.setSubject(subject, ENCODING);
        }
    }

    /**
     * 메일 컨텐츠를 설정하기 위한 메소드. 
     * <br>html type인지 text type인지에 따라
     * <br>컨텐츠 타입을 다르게 설정하고 이에 따라 메일 컨텐츠를 설정한다. 
     * @param content 컨텐츠 내용
     * @throws Exception
     */
    public void setContent(String content) throws Exception {
    	// The flag is read at this call, so changing it afterwards does not affect parts already
    	// added.
    	if (htmlType) {
    		setHtmlContent(content);
    	} else {
    		setTextContent(content);
    	}
    }

    /**
     * Text 타입의 경우 메일 컨텐츠를 설정하기 위한 메소드
     * @param content 컨텐츠 내용
     * @throws Exception
     */    
    public void setTextContent(String content) throws Exception {
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(content, ENCODING);
        // Overrides the content type that setText gave the part; it must follow setText, or
        // setText would replace it.
        messageBodyPart.setHeader("Content-Type", "text/plain;charset=" + ENCODING);
        // 8bit sends the UTF-8 bytes without base64 or quoted-printable encoding.
        messageBodyPart.setHeader("Content-Transfer-Encoding", "8bit");
        multipart.addBodyPart(messageBodyPart);
    }

    /**
     * HTML 타입의 경우 메일 컨텐츠를 설정하기 위한 메소드
     * @param htmlBody 컨텐츠 내용
     * @throws Exception
     */    
    public void setHtmlContent(String htmlBody) throws Exception {
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(htmlBody, ENCODING);
        // This header is what makes the part HTML; setText on its own marks it as plain text.
        messageBodyPart.setHeader("Content-Type", "text/html;charset=" + ENCODING);
        messageBodyPart.setHeader("Content-Transfer-Encoding", "8bit");
        multipart.addBodyPart(messageBodyPart);
    }

    /**
     * Multiple File Attachment를 위한 메소드.
     * 
     * @param filePathList 파일패스 리스트
     * @throws Exception
     */    
    public void setFiles(List filePathList) throws Exception {
        // A null or empty list attaches nothing and is not an error.
        if (filePathList == null || filePathList.size() == 0) {
            return;
        }
        int size = filePathList.size();
        for (int i = 0; i < size; i++) {
            setFile((String) filePathList.get(i));
        }
    }

    /**
     * File Attachment를 위한 메소드.
     * 
     * @param filePath 패일 경로
     * @throws Exception
     */            
    public void setFile(String filePath) throws Exception {
        // Attachment part
        if (filePath != null) {
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // The file is opened only when the message is written, so a missing path fails in
            // send() rather than here.
            DataSource source = new FileDataSource(filePath);
            messageBodyPart.setDataHandler(new DataHandler(source));

            // Only the file name is used, with no directory, e.g. "/tmp/report.pdf" gives
            // "report.pdf".
            String fileName = source.getName();
            // "B" produces a base64 encoded-word, so non-ASCII file names can be carried in the
            // header.
            messageBodyPart.setFileName(MimeUtility.encodeText(fileName,
                    ENCODING, "B"));
            multipart.addBodyPart(messageBodyPart);
        }
    }

    /**
     * 메일 전송을 위한 공통 정보를 설정한다
     * 
     * @param from 보내는 사람 주소
     * @param fromName 보내는 사람 이름
     * @param toMap 받는 사람 맵(key:주소, value:이름)
     * @param subject 메일제목
     * @param content 메일 컨텐츠 내용
     * @throws Exception
     */
    private void setCommonInfo(String from, String fromName, Map toMap,
            String subject, String content) throws Exception {
        // From : 보내는 사람
        setFrom(from, fromName);
        // To : 받는 사람
        setRecipients(toMap);
        // Subject : 메일 제목
        setSubject(subject);
        // Body : 메일 내용
        setContent(content);
    }

    /**
     * 메일을 전송하기 위한 공통정보를 설정
     * 
     * @param from 보내는 사람 주소
     * @param fromName 보내는 사람 이름 
     * @param to 받는 사람 주소 or 주소 리스트
     * @param toName 받는 사람 이름 or 이름 리스트
     * @param subject 메일 제목
     * @param content 메일 내용
     * @throws Exception
     */
    private void setCommonInfo(String from, String fromName, Object to,
            Object toName, String subject, String content) throws Exception {
        // From : 보내는 사람
        setFrom(from, fromName);

        // To : 받는 사람
        if (to instanceof String) {
            // Both branches give the same result, because setRecipient also accepts a null name.
            if (toName != null) {
                setRecipient((String) to, (String) toName);
            } else {
                setRecipient((String) to, null);
            }
        } else if (to instanceof List && toName instanceof List) {
            // A list of addresses must come with a list of names; a list paired with anything else
            // throws below.
            setRecipients((List) to, (List) toName);
        } else {
            // A Map, or a mismatched pair of types, ends up here; maps go through the other
            // setCommonInfo overload.
            throw new Exception("Incorrect recipient information.");
        }
        // Subject : 메일 제목
        setSubject(subject);
        // Body : 메일 내용
        setContent(content);
    }    
    
    /**
     * 받는 이의 default alias 생성
     * 
     * @param toList
     *            받는 이들의 주소(리스트)
     * @return 받는 이들 default alias 리스트
     */
    private List getDefaultAlias(List toList) {
        List toNameList = new ArrayList(toList.size());
        int size = toList.size();
        for (int i = 0; i < size; i++) {
            // An address with no "@" keeps the whole string as its name.
            String tmpName = ((String) toList.get(i)).split("@")[0]; 
            toNameList.add(tmpName);
        }
        return toNameList;
    }    

    /**
     * CC 받는 이를 설정하기 위한 메소드
     * 
     * @param listCC
     *            참조
     * @throws Exception
     */
    public void setCC(List listCC) throws Exception {
        addRecipients(listCC, Message.RecipientType.CC);
    }

    /**
     * 수신 주소를 추가하기 위한 메소드
     * 
     * @param listTo 수신 address 리스트
     * @param recipientType recipient type (to, cc, bcc)
     * @throws Exception
     * 
     */
    private void addRecipients(List listTo,
            Message.RecipientType recipientType) throws Exception {
        InternetAddress[] addressTo = null;

        // A null or empty list adds nobody and is not an error.
        if (listTo == null || listTo.size() == 0) {
            return;
        }
        int size = listTo.size();

        // List recipients always get the part before "@" as their display name.
        List toNameList = getDefaultAlias(listTo);

        addressTo = new InternetAddress[size];
        for (int i = 0; i < size; i++) {
            addressTo[i] = new InternetAddress((String) listTo.get(i),
                    (String) toNameList.get(i), ENCODING);
        }

        // Appends to any recipients of this type that are already set, so repeated calls add up.
        message.addRecipients(recipientType, addressTo);
    }

    
    /**
     * CC 수신대상자
     * 
     * @param ccMap
     *            key:address, value:name
     * @throws Exception
     */    
    public void setCC(Map ccMap) throws Exception {
        addRecipients(ccMap, Message.RecipientType.CC);
    }

    /**
     * 수신자 주소 추가를 위한 메소드
     * 
     * @param toMap 받는 이들 주소(키값 address, 값은 name)
     * @param recipientType recipient type (to, cc, bcc)
     * @throws Exception
     */
    private void addRecipients(Map toMap,
            Message.RecipientType recipientType) throws Exception {
        InternetAddress[] addressTo = null;

        if (toMap == null || toMap.size() == 0) {
            return;
        }
        int size = toMap.size();
        int idx = 0;
        // Recipients are added in the map's key order.
        Iterator iter = toMap.keySet().iterator();
        String email = null;
        String name = null;
        addressTo = new InternetAddress[size];
        while (iter.hasNext()) {
            email = (String) iter.next();
            // A null name gives a bare address with no display name.
            name = (String) toMap.get(email);
            addressTo[idx++] = new InternetAddress(email, name,
                    ENCODING);
        }
        message.addRecipients(recipientType, addressTo);
    }    

    /**
     * BCC 수신대상자
     * 
     * @param bccList 수신자 리스트
     * @throws Exception
     */
    public void setBCC(List bccList) throws Exception {
        addRecipients(bccList, Message.RecipientType.BCC);
    }

    /**
     * BCC 수신대상자
     * 
     * @param bccMap 수신자 맵
     * @throws Exception
     */   
    public void setBCC(Map bccMap) throws Exception {
        addRecipients(bccMap, Message.RecipientType.BCC);
    }    
}
