package com.zentalin.glue.component;

import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

/**
 * POS Component Factory
 * - 모듈 인스턴스 관리
 * - [Factory Method] 패턴 사용
 * 
 */
public class PosComponentFactory implements PosConstants{
	
	/**
	 * Created on the first getInstance call. Later calls return the same factory.
	 */
	private static PosComponentFactory instance = null;
	
	private PosLog log;
	
	public static PosComponentFactory getInstance() {
		if(instance==null) instance = new PosComponentFactory();
		
		return instance;
	}
	
	public PosComponentFactory() {
		log = PosLogFactory.getLogger(PosComponentFactory.class);
	}
	
	
	/**
	 * Maps a PosConstants component code to that component's shared instance. Repeated calls with
	 * the same code return the same object, so a component must not keep per-request state in
	 * fields.
	 */
	public PosComponentIF getComponent(int type) {
		PosComponentIF component;
		
		switch(type) {
		case CREATE_MESSAGE :	// 전문 생성 컴포넌트
			component = PosMessageCreator.getInstance();
			break;
		case PARSE_MESSAGE :	// 전문 파싱 컴포넌트
			component = PosMessageParser.getInstance();
			break;
		case SEND_MESSAGE :	// 전문 송신 컴포넌트
		    component = PosMessageSender.getInstance();
		    break;
			
		case CREATE_FILE_MESSAGE :	// 화일 전문 생성 처리 컴포넌트
			component = PosFileMessageCreator.getInstance();
			break;
		case PARSE_FILE_MESSAGE :	// 화일 전문 파싱 처리 컴포넌트
			component = PosFileMessageParser.getInstance();
			break;
		case SEND_FILE_MESSAGE :	// 화일 전문 송신 처리 컴포넌트
			component = PosFileMessageSender.getInstance();
			break;	
		case EXECUTE_JOBSCHEDULER : //스케쥴러 컴포넌트
			component = PosJobScheduler.getInstance();
			break;
			
		// Unknown codes, 0 included, are logged and yield null, so callers must check the result.
		default:
			log.logError("Not support Reuse Component.");
			component = null;
			break;
		}
		
		return component;
	}
}
