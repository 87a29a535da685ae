/*
 * Sends outgoing messages through U-Cube EAI, either as a single TC string or as a message file.
 * Each send method lazily creates its own EAIHandler from a file named in a glue property and
 * keeps it for later calls. After a failed initialize the handler is dropped, so the next call
 * tries again. When singleHost is "true" nothing is sent and the send is only logged. A negative
 * code from initialize or from the send becomes a PosMessageSenderException.
 */
package com.zentalin.glue.msg.adapter.ucube;

import com.zentalin.eai.adapter.EAIHandler;
import com.zentalin.glue.component.PosMessageSenderException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;

public class PosUCubeSender {

	/**
	 * Created on the first getInstance call; both handlers live on it, so reusing it keeps the
	 * initialized handlers.
	 */
	private static PosUCubeSender instance = null;

	private EAIHandler tcHandler = null;
	private EAIHandler fileHandler = null;

	private PosLog logger = PosLogFactory.getLogger(PosUCubeSender.class);

	public PosUCubeSender() {
	}

	public static PosUCubeSender getInstance() {
		if (instance == null)
			instance = new PosUCubeSender();

		return instance;
	}

	/**
	 * U-Cube를 이용하여 TC 메시지를 전송한다.
	 * 
	 * @param businessContext
	 */
	public void sendMessage(PosContext businessContext) {

		PosMessage sndMessage = null;

		// If the context holds "msgObjKey", that entry's value is itself the key of the message to
		// send; otherwise the context's default message is used. Either way the message must be a
		// PosMESMessageImpl or the cast throws.
		if (businessContext.get("msgObjKey") != null)
			sndMessage = (PosMESMessageImpl)businessContext.get((String) businessContext.get("msgObjKey"));
		else
			sndMessage = (PosMESMessageImpl)businessContext.getMessage();

		// The interface id is cut from bytes 40 to 52 of the TC string.
		String ifdByM1 = PosMessageUtil.substringByte(sndMessage.getTC(), 40, 52);
		String sndTC = sndMessage.getTC();

		String singleHost = PosContext.getGlueProperty("singleHost");

		// new Boolean(String) is true only for "true" in any letter case, and a missing property
		// gives false, so actual sending is the default.
		if (new Boolean(singleHost).booleanValue()) {
			logger.logInfo("[SingleHost : True] - interfaceid : " + ifdByM1);
			logger.logInfo("Send TC : " + sndTC);
		} else {
			String sendFileName = PosContext.getGlueProperty("SendMsgFile.name");
			int returnCode = 0;
			// initialize runs until it succeeds once. returnCode is checked against that result, so
			// later calls go straight to sendTC.
			if(tcHandler == null){
				tcHandler = new EAIHandler();
				returnCode = tcHandler.initialize(sendFileName);
			}
			if (returnCode < 0) { // error
				logger.logInfo("Initialize failed. Return Code : " + returnCode);
				// Clearing tcHandler before throwing is what lets the next call build and
				// initialize a new handler.
				tcHandler = null;
				throw new PosMessageSenderException("U-cube EAI Sender initalize failed. Return Code : " + returnCode);
			}

			if (logger.isDebugEnabled()) {
				logger.logDebug("TC - " + sndTC);
				logger.logDebug("ifd - " + ifdByM1);
			}
			returnCode = tcHandler.sendTC(ifdByM1, sndTC, 0);
			if (returnCode < 0) {
				logger.logError("Error in Sending TC. Return Code : " + returnCode);
				String errorMsg = null;
				// Codes -1, -2 and -10 get their own texts; any other negative code is reported
				// with its number. The exception message carries both the text and the code.
				switch (returnCode) {
					case -1 :
						errorMsg = "sendTC failed...Invalied Interface ID. Check Interface ID\n";
						logger.logError(errorMsg);
						break;
					case -2 :
						errorMsg = "sendTC failed...Maybe sendTC is non-persistent...\n";
						logger.logError(errorMsg);
						break;
					case -10 :
						errorMsg = "sendTC failed...Max Queue Size over\n";
						logger.logError(errorMsg);
						break;
					default :
						errorMsg = "sendTC failed...Error code::[" + returnCode + "]";
						logger.logError(errorMsg);
				}
				throw new PosMessageSenderException("U-cube Adapter " + errorMsg + " Return Code : " + returnCode);
			}

		}

	}

	/**
	 * U-Cube를 이용하여 Message file을 전송한다.
	 * 
	 * @param businessContext
	 */
	public void sendFileMessage(PosContext businessContext) {

		String singleHost = PosContext.getGlueProperty("singleHost");
		Boolean isSingleHost = new Boolean(singleHost);

		// The file's message supplies both the interface id (bytes 40 to 52 of its TC) and the
		// file base name (bytes 0 to 8).
		PosMessage sndMessage = PosMessageUtil.readFile(businessContext.getMessagesFileName());
		String ifdByM1 = PosMessageUtil.substringByte(sndMessage.getTC(), 40, 52);
		String fileName = PosMessageUtil.substringByte(sndMessage.getTC(), 0, 8);
		
		// singleHost property가 "true"이면 message file을 전송하지 않는다.
		if (isSingleHost.booleanValue()) {
			logger.logInfo("[SingleHost : True] - interfaceid : " + ifdByM1);
			logger.logInfo("Send File : " + PosContext.getConfigPath() + File.separator +
								PosContext.getGlueProperty("chainCode") + "FileMsg" + File.separator + fileName +".txt");
		} else {
			String sendFileName = PosContext.getGlueProperty("SendFileMsgFile.name");
			int returnCode = 0;
			
			// Same lazy pattern as tcHandler: returnCode stays 0 when fileHandler already exists,
			// and a failed initialize clears it so the next call retries.
			if(fileHandler == null){
				fileHandler = new EAIHandler();
				returnCode = fileHandler.initialize(sendFileName);
			}
			if (returnCode < 0) { // error
				logger.logError("Initialize failed. Return Code : " + returnCode);
				fileHandler = null;
				throw new PosMessageSenderException("U-cube EAI Sender initalize failed. Return Code : " + returnCode);
			}
			
			// The file is looked up under the config path in a directory named chainCode followed
			// by "FileMsg", the same path the single-host branch logs, with fileName plus ".txt"
			// as its name.
			returnCode = fileHandler.sendFile(ifdByM1, PosContext.getConfigPath() + File.separator + 
					PosContext.getGlueProperty("chainCode") + "FileMsg", 
					fileName + ".txt");
			
			if (returnCode < 0) { // error
				logger.logError("Error in Sending File TC. Return Code : " + returnCode);
				String errorMsg = null;
				switch (returnCode) {
					case -1 :
						errorMsg = "sendTC failed...Invalied Interface ID. Check Interface ID\n";
						logger.logError(errorMsg);
						break;
					case -2 :
						errorMsg = "sendTC failed...Maybe sendTC is non-persistent...\n";
						logger.logError(errorMsg);
						break;
					case -10 :
						errorMsg = "sendTC failed...Max Queue Size over\n";
						logger.logError(errorMsg);
						break;
					default :
						errorMsg = "sendTC failed...Error code::[" + returnCode + "]";
						logger.logError(errorMsg);
				}
				throw new PosMessageSenderException(errorMsg + " Return Code : " + returnCode);
			}
		}
	}

}
