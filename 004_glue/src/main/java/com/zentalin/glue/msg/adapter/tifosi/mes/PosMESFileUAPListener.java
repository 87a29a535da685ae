/*
 * Handles a file notification from the receiving library. It reads the named file into a fresh
 * context of messages, names the service after the first message's interface id, and runs the
 * context through the business controller. It returns 0 on every path, logging failures instead of
 * passing them back to the library.
 */
package com.zentalin.glue.msg.adapter.tifosi.mes;

import com.valtavik.tifosi.common.IAdapterDataListener;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Iterator;
import java.util.Map;

public class PosMESFileUAPListener implements IAdapterDataListener {
    /**
     * Incremented only inside the debug branch, so the count advances only while debug logging is
     * enabled.
     */
    int count = 0;

    private PosLog logger = PosLogFactory.getLogger(this.getClass());

    public int onData(String ifd, String data, int retcode) {
        try {
            if (logger.isDebugEnabled()) {
                logger.logDebug("Received file : "
                                + data
                                + " :: count -"
                        + count++);
                logger.logDebug("IFD is : " + ifd);
                logger
                        .logDebug("return code : " + retcode);
            }

            PosContext ctx = new PosContext();
            ctx.setMessagesFileName(data);

            ctx = PosMessageUtil.readFile(ctx);	
            
            PosMessage[] msgs = ctx.getMessages();
            
            // The service name is the first message's TCID plus "-service", for example
            // "ABCD1234-service". An empty message array throws here and ends in the catch block
            // below.
            ctx.put("ServiceName", msgs[0].getTCID()+"-service");
            ctx = PosBizProvider.getController().doAction(ctx);

			if (logger.isDebugEnabled()) {
				PosMessage[] msg = null;
				msg = ctx.getMessages();
				
				for (int i = 0; i < msg.length; i++) {
					logger.logDebug("msg : " + i);
					Map attributes = msg[i].getAttributes();
					Iterator iterator = attributes.keySet().iterator();
					while (iterator.hasNext()) {
						Object key = iterator.next();
						logger.logDebug(key + ":"
										+ attributes.get(key));
					}
				}
			}
			
			// A non-zero library return code is only logged, and only after the controller has
			// already processed the file.
			if (retcode != 0){
				logger.logError("HMI MES File TC Receiver error!! : returnCode=" + retcode);
				retcode=0;
				return 0;
			}
        }
        catch (Throwable e) { // 오류를 밖으로 던지지 않는다
        	logger.logError("HMI MES File TC Receiver error!! : returnCode=" + retcode);
            e.printStackTrace();
            retcode=0;
        }
        
        return 0;
    }
}
