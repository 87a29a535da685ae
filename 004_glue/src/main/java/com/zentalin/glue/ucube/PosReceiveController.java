/*
 * Adapter listener that turns each received text message into a PosContext and runs it through the
 * business controller. ServiceName is the first eight characters plus "-service", and ReceiveTC
 * holds the whole message. It returns 0 when doAction completes and -1 on any exception, after
 * logging the data.
 */
package com.zentalin.glue.ucube;

import com.zentalin.eai.adapter.IAdapterDataListener;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * EAI 어댑터에서 수신한 TC를 업무 서비스로 전달한다.<br>
 */
public class PosReceiveController implements IAdapterDataListener {

	protected PosLog logger = PosLogFactory.getLogger(getClass());

	/**
	 * 성공 코드
	 */
	public static final int SUCCESS_CODE = 0;

	/**
	 * 실패 코드
	 */
	public static final int FAILURE_CODE = -1;

	/**
	 * Runs the service named by the first 8 characters of the received TC.<br>
	 */
	public int onData(String destName, String data, int type) {
        logger.logInfo(new StringBuffer("Receive DATA [")
            .append(data).append("]").toString());
        PosContext context = new PosContext();
        try {

            // Data that is null or shorter than 8 characters throws inside the try and yields
            // FAILURE_CODE.
            context.put("ServiceName", new StringBuffer()
                .append(data.substring(0,8)).append("-service").toString());
            context.put("ReceiveTC", data);

            // The returned context is ignored. Only the absence of an exception counts as success.
            PosBizProvider.getController().doAction(context);
            return PosReceiveController.SUCCESS_CODE;
        } catch (Exception e) {
        	logger.logFatal(new StringBuffer("TC Error : [")
                    .append(data).append("]").toString(), e);
            return PosReceiveController.FAILURE_CODE;
        }
	}
}
