package com.zentalin.glue.msg.adapter.tifosi.mes;

import com.valtavik.tifosi.receive.FileReceiveExternal;
import com.valtavik.tifosi.receive.TCReceiveExternal;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * @화일 이름: PosMESReceiver.java<br>
 * @설명: TC나 File 수신기를 생성해서 initialize하는 클래스<br>
 *
 */
public class PosMESReceiver {
	/** Logger */
	private PosLog log = PosLogFactory.getLogger(PosMESReceiver.class);
    
    public PosMESReceiver(){};
    
	public void initialize() {
		// If the TC receiver fails to initialize, the file receiver is still initialized. Errors
		// are logged and not rethrown.
		try {
			TCReceiveExternal tcReceiver = new TCReceiveExternal();
			FileReceiveExternal fileReceiver = new FileReceiveExternal();
			
			tcReceiver.registerDataListener( new PosMESTCUAPListener() );
			fileReceiver.registerDataListener( new PosMESFileUAPListener() );
			
			// Each receiver reads its settings from the file named by its glue property.
			try {
				tcReceiver.initialize(PosContext.getGlueProperty("receiveMsgFile.name"));
			} catch (Exception e) {
				log.logInfo("MES TC Receiver is error!!");
				e.printStackTrace();
			}
			fileReceiver.initialize(PosContext.getGlueProperty("receiveFileMsgFile.name"));
			
			log.logInfo("Adapter initialized successfully....");
		} catch (Exception e) {
			log.logInfo("MES Receiver is error!!");
			e.printStackTrace();
		}
	}
}
