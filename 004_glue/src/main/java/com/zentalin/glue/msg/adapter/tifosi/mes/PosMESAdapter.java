/*
 * Each send call is forwarded to the shared PosMESSender after an optional debug line. The adapter
 * keeps no state of its own beyond its logger.
 */
package com.zentalin.glue.msg.adapter.tifosi.mes;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.adapter.PosMessageAdapterIF;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * GLUE Adapter for MES. PosMessageAdapterIF를 상속받은 MES를 위한 Adapter class.
 * 
 */
public class PosMESAdapter implements PosMessageAdapterIF {

    private PosLog logger = PosLogFactory.getLogger(this.getClass());

    /**
     * 메세지를 전송한다.
     */
    public void sendMessage(PosContext ctx) {
        if (logger.isDebugEnabled())
            logger.logDebug("PosMESAdapter sendMessage method is called.");
        // getInstance returns one shared sender, so every adapter instance reuses the TC and file
        // senders that it caches after their first initialization.
        PosMESSender.getInstance().sendMessage(ctx);
    }
    
    
    /**
     * File메세지를 MES에 전송한다. 

     */
    public void sendFileMessage(PosContext ctx) {
        if (logger.isDebugEnabled())
            logger.logDebug("PosMESAdapter sendFileMessage method is called.");
        PosMESSender.getInstance().sendFileMessage(ctx);
    }
}
