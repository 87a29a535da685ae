/*
 * Handles notice of an incoming message file. It loads the file's messages into a fresh PosContext
 * and runs the business controller on them, choosing the service from the first message's TCID
 * plus "-service". Every path returns 0, so a nonzero returnCode or a failure is only logged.
 */
package com.zentalin.glue.msg.adapter.ucube;

import com.zentalin.eai.adapter.IAdapterDataListener;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Iterator;
import java.util.Map;

public class PosUCubeFileUAPListener implements IAdapterDataListener {

	/**
	 * Counter kept per listener instance; it advances only when debug logging is on, because the
	 * increment sits inside the debug log statement.
	 */
	int count = 0;

	private PosLog logger = PosLogFactory.getLogger(PosUCubeFileUAPListener.class);

	public int onData(String ifd, String msgFilename, int returnCode) {

		int rtnCode = 0;

		try {
			if (logger.isDebugEnabled()) {
				logger.logDebug("Received file : " + msgFilename + " :: count -" + count++);
				logger.logDebug("IFD is : " + ifd);
				logger.logDebug("return code : " + returnCode);
			}

			PosContext context = new PosContext();

			context.setMessagesFileName(msgFilename);

			//fileRead
			context = PosMessageUtil.readFile(context);

			// Message Object Load
			PosMessage[] messages = context.getMessages();
			// An empty message array throws here, and the Throwable catch below turns that into a
			// logged error.
			context.put("ServiceName",messages[0].getTCID()+"-service");

			// doAction
			context = PosBizProvider.getController().doAction(context);

			if (logger.isDebugEnabled()) {
				messages = context.getMessages();
				for (int i = 0; i < messages.length; i++) {
					logger.logDebug("msg : " + i);
					Map atts = messages[i].getAttributes();
					Iterator iter = atts.keySet().iterator();
					while(iter.hasNext()) {
						Object orgKey = iter.next();
						logger.logDebug(orgKey + ":" + atts.get(orgKey));
					}
				}
			}

			if (returnCode != 0) {
				logger.logError("HMI MES File TC Receiver error!! : returnCode=" + returnCode);
				rtnCode = 0;
			}
		} catch (Throwable e) {
			logger.logError("HMI MES File TC Receiver error!! : returnCode=" + returnCode);
			e.printStackTrace();
			rtnCode = 0;
		}
		return rtnCode;
	}
}
