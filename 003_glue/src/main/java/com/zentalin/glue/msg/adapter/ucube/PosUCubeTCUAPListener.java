/*
 * Handles one incoming TC string. It wraps the string in a new PosMESMessageImpl inside a fresh
 * PosContext, picks the service from its TCID plus "-service", and runs the business controller.
 * Every path returns 0; a nonzero returnCode or any Throwable is only logged.
 */
package com.zentalin.glue.msg.adapter.ucube;

import com.zentalin.eai.adapter.IAdapterDataListener;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMESMessageImpl;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Iterator;
import java.util.Map;

public class PosUCubeTCUAPListener implements IAdapterDataListener {

	private PosLog logger = PosLogFactory.getLogger(PosUCubeTCUAPListener.class);

	public int onData(String ifd, String message, int returnCode) {

		int rtnCode = 0;

		try {
			if (logger.isDebugEnabled())
				logger.logDebug("U-cube message TC:: " + message);

			PosContext context = new PosContext();
			PosMessage msg = new PosMESMessageImpl();
			msg.setTC(message);
			context.setMessage(msg);
			context.put("ServiceName",msg.getTCID()+"-service");
			// doAction
			context = PosBizProvider.getController().doAction(context);

			if (logger.isDebugEnabled()) {
				// The cast assumes the controller left a PosMESMessageImpl as the context's
				// message; otherwise the ClassCastException is caught and logged below.
				PosMESMessageImpl rtnMessage = (PosMESMessageImpl)context.getMessage();
				Map atts = rtnMessage.getAttributes();
				Iterator iter = atts.keySet().iterator();
				while(iter.hasNext()) {
					Object orgKey = iter.next();
					logger.logDebug(orgKey + ":" + atts.get(orgKey));
				}
			}

			// The business action has already run before returnCode is examined, so a nonzero code
			// does not stop processing.
			if (returnCode != 0) {
				logger.logError("U-cube TC receiver error!! : returnCode=" + returnCode);
				rtnCode = 0;
			}
		} catch (Throwable e) {
			logger.logError("U-cube TC receiver error!! : returnCode=" + returnCode);
			e.printStackTrace();
			rtnCode = 0;
		}
		return rtnCode;
	}

}
