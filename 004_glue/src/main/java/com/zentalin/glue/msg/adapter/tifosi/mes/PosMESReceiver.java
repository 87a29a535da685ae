package com.zentalin.glue.msg.adapter.tifosi.mes;

import com.valtavik.tifosi.receive.FileReceiveExternal;
import com.valtavik.tifosi.receive.TCReceiveExternal;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * Class PosMESReceiver
 * 
 */
public class PosMESReceiver {

	private PosLog logger = PosLogFactory.getLogger(this.getClass());

	/**
	 * 초기화 한다.
	 */
	public void initialize() {
		try {
			// Listeners are attached before each receiver is initialized from its property file.
			TCReceiveExternal msgPacketTCRecv = new TCReceiveExternal();
			FileReceiveExternal msgPacketFileRecv = new FileReceiveExternal();
			msgPacketTCRecv.registerDataListener(new PosMESTCUAPListener());
			msgPacketFileRecv.registerDataListener(new PosMESFileUAPListener());
			msgPacketTCRecv.initialize(PosContext
					.getGlueProperty("receiveMsgFile.name"));
			msgPacketFileRecv.initialize(PosContext
					.getGlueProperty("receiveFileMsgFile.name"));
			logger.logInfo("Adapter initialized successfully....");
		} catch (Exception e) {
			// An exception skips the remaining steps; for example, the file receiver stays
			// uninitialized if the TC one fails. It is logged and reported to the caller.
			logger.logInfo("MES Receiver is error!!");
			e.printStackTrace();
			throw new IllegalStateException("MES Receiver is error!!", e);
		}
	}
}
