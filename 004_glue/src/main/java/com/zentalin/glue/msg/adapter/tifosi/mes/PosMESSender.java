/*
 * Sends MES messages through the external library, either as a TC string or as a file, using one
 * shared instance. That instance creates its TC and file senders on first use and caches them.
 * When the singleHost property reads as true, both methods only log what they would send.
 * Otherwise a failed initialization clears the cached sender so the next call retries, and it
 * throws PosMessageSenderException.
 */
package com.zentalin.glue.msg.adapter.tifosi.mes;

import com.valtavik.tifosi.send.FileSendExternal;
import com.valtavik.tifosi.send.TCSendExternal;
import com.zentalin.glue.component.PosMessageSenderException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;

/**
 * PosMESSender 클래스
 * 
 * MES Message를 보내는 클래스
 * 
 */
public class PosMESSender {

    /**
     * Created on the first getInstance call. The constructor is public, so separately constructed
     * instances hold their own senders.
     */
    private static PosMESSender instance = null;
    /**
     * Stays null until the first send outside single-host mode, and is reset to null whenever
     * initialize returns a negative code.
     */
    private TCSendExternal tcSender = null;
    private FileSendExternal fileSender = null;

    private PosLog logger = 
            PosLogFactory.getLogger(PosMESSender.class);

    /**
     * 생성자

     */
    public PosMESSender() {
    }

    /**
     * 인스턴스를 얻는다.
     */
    public static PosMESSender getInstance() {
        if (instance == null) {
            instance = new PosMESSender();
        }
        return instance;
    }

    
    /**
     * TC  메세지를 보낸다.
     */
    public void sendMessage(PosContext ctx) {

        PosMessage sendMsg = null;
        
        // When msgObjKey is set, its value names another context key that holds the message to
        // send, and that object must be a PosMESMessageImpl for the cast to succeed. Otherwise the
        // context's main message is used.
        if (ctx.get("msgObjKey") != null) {
        	sendMsg = (PosMESMessageImpl) ctx.get((String)ctx.get("msgObjKey"));
        } else {
        	sendMsg = ctx.getMessage();
        }
        
        // The interface id passed to the library is the slice of the TC between byte offsets 40
        // and 52.
        String ifd = PosMessageUtil.substringByte(
            sendMsg.getTC(), 40,
            52);
        String tc = sendMsg.getTC();

	String isSingleHost = PosContext.getGlueProperty("singleHost");
	// Boolean(String) is true only for "true" in any letter case, so a missing or other value
	// means real sending.
	if(new Boolean(isSingleHost).booleanValue()) {
		logger.logInfo("[SingleHost : True] - interfaceid : " + ifd);
		logger.logInfo("Send TC : " + tc);
	} else {
	        String tcFileName = PosContext
        	            .getGlueProperty("sendMsgFile.name");

        	int retCode = 0;

	        // Initialization runs only until it succeeds, so retCode can be negative here only on
	        // a call that initialized.
	        if (tcSender == null) {
        	    tcSender = new TCSendExternal();
	            retCode = tcSender.initialize(tcFileName);
        	}

	        // Dropping the failed sender means the next call constructs and initializes a new one
	        // instead of reusing a broken one.
	        if (retCode < 0) {
        	    tcSender = null;
        	    logger.logInfo("Error in Adapter initialization. "
                            + "Return Code : "
                            + retCode);
                        throw new PosMessageSenderException(
                "MES EAI Sender initalize failed. "
                            + "Return Code : "
                            + retCode);
	        }

        	if (logger.isDebugEnabled()) {
            		logger.logDebug("TC - " + tc);
            		logger.logDebug("ifd - " + ifd);
        	}
        	retCode = tcSender.sendTC(ifd, tc, 0);

	        // Unlike an initialization failure, a send failure keeps the cached sender and only
	        // reports the error to the caller.
	        if (retCode < 0) {
        	    logger.logError("Error in Sending TC. "
                            + "Return Code : "
                            + retCode);
                        throw new PosMessageSenderException(
                "MES Adapter sendTC failed. Return Code : "
                            + retCode);
	        }
	}
    }

    /**
     * 파일 메세지를 MES 에 보낸다.
     */
    public void sendFileMessage(PosContext ctx) {

	String isSingleHost = PosContext.getGlueProperty("singleHost");
	// The property is read before the file, and the file is read and parsed even in single-host
	// mode.
	Boolean singleHost = new Boolean(isSingleHost);

        // The file's own TC supplies the routing data. The interface id comes from bytes 40 to 52,
        // and the file name from bytes 0 to 8, the same slice that setTC stores as the TCID.
        PosMessage fileMsg = PosMessageUtil.readFile(ctx.getMessagesFileName());

        // ucs_send_ifd
        String ifd = PosMessageUtil.substringByte(
            fileMsg.getTC(),
            40,
            52);

        // ucs_send_file_nm (fileMsg.txt)
        String fileName = PosMessageUtil.substringByte(
            fileMsg.getTC(),
            0,
            8);
        if(singleHost.booleanValue()) {
		logger.logInfo("[SingleHost : True] - interfaceid : " + ifd);
		logger.logInfo("Send File : " + PosContext.getConfigPath() + File.separator +
			PosContext.getGlueProperty("chainCode") + "FileMsg" + File.separator + fileName + ".txt");
        } else {

	        // The file sent is configPath/<chainCode>FileMsg/<fileName>.txt, the same path logged
	        // in the single-host branch. For chainCode "X", the directory ends in "XFileMsg".
	        String fileMsgFileName =
        	    PosContext.getGlueProperty("sendFileMsgFile.name");

	        int retCode = 0;

	        if (fileSender == null) {
        	    fileSender = new FileSendExternal();
        	    retCode = fileSender.initialize(fileMsgFileName);
	        }

        	// As with the TC sender, a failed initialization clears the cache so the next call
        	// tries again.
        	if (retCode < 0) {
	            logger.logError("Error in File Message Adapter initialization. "
            	    + "Return Code : "
	                + retCode);
        	    fileSender = null;
        	    throw new PosMessageSenderException(
        	        "MES File Sender initalize failed. "
        	        + "Return Code : "
        	        + retCode);
	        }

        	// send the file to MES
	        retCode =
    	        fileSender.sendFile(
                ifd,
                PosContext.getConfigPath()
			+ File.separator
	                + PosContext.getGlueProperty("chainCode")
	                + "FileMsg",
	            fileName + ".txt");

	        // A negative return from sendFile is only logged, not thrown, unlike the matching case
	        // in sendMessage.
	        if (retCode < 0) {
                    logger.logError("Error in Sending File TC. "
                            + "Return Code : "
                            + retCode);
	        }

        }
    }
}
