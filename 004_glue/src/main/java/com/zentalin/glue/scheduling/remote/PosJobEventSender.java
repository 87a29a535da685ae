package com.zentalin.glue.scheduling.remote;

/**
 * Job관련된 이벤트를 client로 전송한다..<br>
 * Remote Job Event 서비스에서 사용됨.<p>  
 * 
 */
public interface PosJobEventSender {

	/**
	 * Job관련된 이벤트를 지정된 targetUrl로 전송한다.<br>
	 * @param jobDefinition the job definition info contained the request infomation.
	 * @param targetUrl the url of target client.
	 * @return the result by sending
	 */
	String sendJobEvent(PosJobDefinition jobDefinition, String targetUrl);

	/**
	 * Locaophost에서 targetUrl을 검색해서 targetURL로 Job관련된 이벤트를 적용한다<br>
	 * @param jobDefinition the job definition info contained the request infomation.
	 * @return the result by sending
	 */
	String sendJobEvent(PosJobDefinition jobDefinition);
	
}
