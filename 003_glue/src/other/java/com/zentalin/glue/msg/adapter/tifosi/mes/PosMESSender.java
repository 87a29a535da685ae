/*
 * Sends MES messages outward either as a single TC string or as a message file, each through a
 * sender object created on first use and cached in one shared instance. Both paths take the
 * interface ID from bytes 40 to 52 of the TC. When the singleHost property is true, nothing is
 * sent and the TC or file path is only logged. A sender whose initialization returns a negative
 * code is dropped and a PosMessageSenderException thrown, so the next call tries to initialize
 * again.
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
 * @화일 이름: PosMESSender.java<br>
 * @설명: 실제 MES로 전송하는 클래스(interface).<br>
 *
 */
public class PosMESSender {

    private static PosMESSender instance = null;
    private TCSendExternal tcSender = null;
    
    private FileSendExternal fileSender = null;
    
    private PosLog log = PosLogFactory.getLogger(PosMESSender.class);
    
    /**
     * 생성자
     */
    public PosMESSender() {
        super();
    }
    
    /**
     * PosMESSender を返す。 instance가 없으면 새로 생성해서 리턴함.
     */
    public static PosMESSender getInstance() {
        if (instance == null) {
            instance = new PosMESSender();
        }

        return instance;
    }
    
    /**
     * MES로 PosMESMessageImpl 메시지를 보낸다.
     * @param ctx PosContext
     * @throws PosMessageSenderException - 메시지 전송 실패시
     */
    public void sendMessage( PosContext ctx ) {
    	
    	PosMessage msg = null;
    	// msgObjKey 가 지정되어있을 경우 해당 Object를 사용한다
    	if(ctx.get("msgObjKey") != null){
    		// msgObjKey holds the name of another context entry; for example, msgObjKey set to
    		// replyMsg makes the message come from ctx.get("replyMsg"). A value there that is not
    		// a PosMESMessageImpl throws ClassCastException.
    		PosMESMessageImpl myMsg = (PosMESMessageImpl)ctx.get( (String)ctx.get("msgObjKey"));
    		msg = myMsg;
    	}else{
    		msg = (PosMESMessageImpl)ctx.getMessage();
    	}

    	String ifd = PosMessageUtil.substringByte( msg.getTC(), 40, 52 );
    	String tcStr = msg.getTC();
    	
        String strSingleHost = PosContext.getGlueProperty("singleHost");
        // Boolean(String) is true only for "true" in any letter case; a missing property gives
        // false, so sending is the default.
        Boolean singleHost = new Boolean(strSingleHost);

        // singleHost 설정이면 실제 전송 없이 로그만 남긴다.
        if (singleHost) {
            log.logInfo("[SingleHost : True] - interfaceid : " + ifd);
            log.logInfo("Send TC : " + tcStr);
        }
    	else{
    	
    	String fileNm = PosContext.getGlueProperty("sendMsgFile.name");
    	int returnCode = 0;
    	
    	// returnCode stays 0 when the sender already exists, so the check below only reacts to a
    	// fresh initialization.
    	if( tcSender == null ) {
	    	tcSender = new TCSendExternal();
	    	returnCode = tcSender.initialize( fileNm );
	    }

    	if( returnCode < 0 ) {
	    	log.logInfo("Error in Adapter initialization. Return Code : "+ returnCode);
	    	tcSender = null;
            // PosMessageSenderException is unchecked, since this method declares no throws clause.
            throw new PosMessageSenderException("MES EAI Sender initalize failed. Return Code : "+ returnCode);
	    }
    	if( log.isDebugEnabled() ) {
	    	log.logDebug("TC - " + tcStr);
	    	log.logDebug("ifd - " + ifd);
    	}
	    
	    returnCode = tcSender.sendTC(ifd, tcStr, 0);
		if(returnCode < 0) {
	    	log.logError("Error in Sending TC. Return Code : "+ returnCode);
            throw new PosMessageSenderException("MES Adapter sendTC failed. Return Code : "+ returnCode);
	    }
    	}
    }
    
	/**
	 * MES로 파일메시지를  보낸다.
	 * @param ctx 파일로부터 생성된 메시지정보
	 */
	public void sendFileMessage( PosContext ctx ) {
		String strSingleHost = PosContext.getGlueProperty("singleHost");
		Boolean singleHost = new Boolean(strSingleHost);

		// The file is read again by its name from the context, and the message returned supplies
		// both the interface ID and the TC ID.
		PosMessage msg = PosMessageUtil.readFile( ctx.getMessagesFileName() ); 
		String ifd = PosMessageUtil.substringByte( msg.getTC(), 40, 52 );
		String tcId = PosMessageUtil.substringByte( msg.getTC(), 0, 8 );
		
	    // singleHost 설정이면 실제 전송 없이 로그만 남긴다.
	    if (singleHost) {
	        log.logInfo("[SingleHost : True] - interfaceid : " + ifd);
	        log.logInfo("Send File : " + PosContext.getConfigPath() + File.separator + PosContext.getGlueProperty("chainCode") + "FileMsg" + File.separator + tcId + ".txt" );
	    }
	    else{

	    	String fileNm = PosContext.getGlueProperty("sendFileMsgFile.name");
	    	int returnCode = 0;

	    	if( fileSender == null ) {
	    		fileSender = new FileSendExternal();
	    		returnCode = fileSender.initialize( fileNm );
	    	}
	    	if( returnCode < 0 ) {
	    		log.logError("Error in File Message Adapter initialization. Return Code : "+ returnCode);
	    		// When the file sender fails to initialize, an unchecked PosMessageSenderException
	    		// carries the return code.
	    		fileSender = null;
	    		throw new PosMessageSenderException("MES File Sender initalize failed. Return Code : "+ returnCode);
	    	}

	    	// The directory is the config path plus chainCode followed by FileMsg; with chainCode
	    	// AB the file sent is <configPath>/ABFileMsg/<tcId>.txt.
	    	returnCode = fileSender.sendFile( ifd, 
	    									PosContext.getConfigPath() + File.separator + PosContext.getGlueProperty("chainCode") + "FileMsg", 
	    									tcId + ".txt" );
	    	
	    	// Unlike a failed initialization, a negative send code here is only logged, not
	    	// thrown.
	    	if(returnCode < 0) {
	    		log.logError("Error in Sending File TC. Return Code : "+ returnCode);
	    	}
	    } 
	}
}
