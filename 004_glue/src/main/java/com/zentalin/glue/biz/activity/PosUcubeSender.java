package com.zentalin.glue.biz.activity;

import com.valtavik.eai.sender.PosEAISender;
import com.zentalin.eai.adapter.EAIHandler;
import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * EAI System에 Interface를 수행한다.
 * HM TC Interface를 구체화하기 위해 사용되며
 * GLUE.xml에 사용방법을 다음과 같이 설정하여 사용된다.
 * ex) &lt;activity ns=&quot;com.zentalin.glue.biz.activity&quot;&gt;PosUcubeSender &lt;/activity&gt;
 */
public class PosUcubeSender extends PosActivity {
  
  // EAIHandler를 로드하여 사용한다.
  public final static EAIHandler eaiHandler = new EAIHandler();

  /**
   * EAIHandler 초기화
   */
  static {
    int initRet = 0;
    try {
      String eaiSendConfig = PosContext.getGlueProperty("EaiSendConfig");
      if(eaiSendConfig == null) throw new PosException("Set EaiSendConfig propery in \"glue.properties\". ex) \"EaiSendConfig=C:/SEND.xml\"");
      // EAI ADAPTER를 Loading한다.
      initRet = eaiHandler.initialize(eaiSendConfig);
      PosLogFactory.getLogger(PosUcubeSender.class).logInfo("EAIHandler initialize('"+eaiSendConfig+"')=>"+initRet);
    }catch(Exception e) {
      PosLogFactory.getLogger(PosUcubeSender.class).logFatal("Can not Initialize EAIHandler! ["+initRet+"]", e);
    }
  }

  /**
   * 인터페이스를 수행하기 위해서 사용된다.
   * @param pc 현재의 POSContext
   * @return 수행 성공여부 (success string값을 리턴한다. 실패시 Exception을 발생시킨다.)
   */
  public String runActivity(PosContext pc) {
    boolean usePosEAISender = "com.valtavik.eai.sender.PosEAISender".equals(PosContext.getGlueProperty("EaiSender.Type"));

    if("FILE".equalsIgnoreCase(getProperty("send-type"))){
      String resultkey = getProperty("resultkey");
      if(pc.get(resultkey) != null) {
        File file = (File)pc.get(resultkey);
        if(usePosEAISender) {
          this.sendFileViaPosEAI(getProperty("IFID"), file);
        }
        else {
          this.sendFileWithHandler(eaiHandler, getProperty("IFID"), file);
        }
      }
      else logger.logError("There is no FILE!");
    }
    else {
      String resultkey = getProperty("resultkey");
      if(resultkey == null) resultkey = getProperty("TC_RESULT");
      if(pc.get(resultkey) != null) {
        String ifid = getProperty("IFID");
          
        String ignoreerr = getProperty("IGNORE_ERROR");
        boolean ignoreError = false;
        if(ignoreerr != null){
          ignoreerr = ignoreerr.trim();
          ignoreError = Boolean.valueOf(ignoreerr).booleanValue();
        }
        Map tcResultMap = (Map) pc.get(resultkey);
        Iterator tids = tcResultMap.keySet().iterator();
        if(usePosEAISender) {
          while(tids.hasNext()) {
            String tcID = (String) tids.next();
            ArrayList tcList = (ArrayList)tcResultMap.get(tcID);
            if(tcList != null) for(int i = 0, rowCount = tcList.size(); i < rowCount; i++) this.sendTcViaPosEAI(ifid, (String)tcList.get(i), ignoreError);
            else logger.logError("There is no TC ! TCID ["+tcID+"]");
          }
        }
        else {
          while(tids.hasNext()) {
            String tcID = (String) tids.next();
            ArrayList tcList = (ArrayList)tcResultMap.get(tcID);
            if(tcList != null) for(int i = 0, rowCount = tcList.size(); i < rowCount; i++) this.sendTcWithHandler(eaiHandler, ifid, (String)tcList.get(i), ignoreError);
            else logger.logError("There is no TC ! TCID ["+tcID+"]");
          }
        }
      }
      else logger.logError("There is no TC Result ! resultkey ["+resultkey+"]");
    }
    return "success";
  }

  /**
   * 주어진 Interface ID로 File을 주어진 EAIHandler로 전송한다.<br>
   * 실제 File전송을 수행하는 메소드는 주어진 EAIHandler의 sendFile()을 수행하고 그 결과값에 따라 다음과 같이 동작한다.<br>
   * Return이 0이면 정상적으로 Interface수행이 되었음을 의미한다.<br>
   * Return이 1이면 Local Queueing 되었음을 의미하며 Warning 로그를 남긴다.
   * Return이 -2이면 Local Queueing Data가 아니라는 것이며 Warning 로그를 남긴다.
   * Return이 -1이면 Interface ID가 잘못되었다는 것이며 Warning 로그를 남긴다.
   * Return이 -10이면 Local Queueing 한계를 초과한 것이며 Warning 로그를 남긴다.
   * 그 밖의 Return도 Warning 로그를 남긴다.
   * @param eaiHandler 현재의 EAIHandler
   * @param interfaceID 전송할 Interface ID
   * @param sendFile 전송할 파일
   */
  private void sendFileWithHandler(EAIHandler eaiHandler, String interfaceID, File sendFile) {
    if(eaiHandler == null) throw new PosException("EAIHandler didn't initialize!");
    if(!sendFile.exists()) throw new PosException("There is no FILE!");
    
    String sendFilePath = sendFile.getParent();
    String fileName = sendFile.getName();
    if(logger.isDebugEnabled()) {
      logger.logDebug("EAI Sender Interface ID:"+interfaceID);
      logger.logDebug("filepath : "+sendFilePath);
      logger.logDebug("filename : "+fileName);
    }
    
    int result = eaiHandler.sendFile(interfaceID, sendFile.getParent(), sendFile.getName());
    switch(result) {
      case 0: logger.logInfo("Success send FILE. FILE=["+sendFilePath+","+fileName+"]"); break;
      case 1: logger.logWarn("Send Failure. Local Queueing File. FILE=["+fileName+"]");break;
      case -2: logger.logWarn("Send Failure. It isn't Local Queueing Data. Return: "+result); break;
      case -1: logger.logWarn("Send Failure. The interfaceID is wrong! IFID["+interfaceID+"] Return: "+result); break;
      case -10: logger.logWarn("Send Failure. It has exceeded a maximum of Local Queueing! Return: "+result); break;
      default: logger.logWarn("Send Failure. Return: "+result); break;
    }
  }

  /**
   * 주어진 Interface ID로 TC를 주어진 EAIHandler로 전송한다.<br>
   * 실제 TC전송을 수행하는 메소드는 주어진 EAIHandler의 sendTC()을 수행하고 그 결과값에 따라 다음과 같이 동작한다.<br>
   * Return이 0이면 정상적으로 Interface수행이 되었음을 의미한다.<br>
   * Return이 1이면 Local Queueing 되었음을 의미하며 이것은 Warning 로그를 남겼다는 의미이다.
   * Return이 -1이면 Interface ID가 잘못되었다는 것이며 Warning 로그를 남긴다.
   * 그 밖의 Return은 ignoreError가 true일 경우 Warning Log를 남기고 넘어가지만 그렇지 않으면 PosException을 발생시킨다.
   * @param eaiHandler 현재의 EAIHandler
   * @param interfaceID 전송할 Interface ID
   * @param tcid 전송할 TCID
   * @param ignoreError 에러 발생시 Log를 남기고 Exception을 발생시킬건지의 여부
   */
  private void sendTcWithHandler(EAIHandler eaiHandler, String interfaceID, String tcid, boolean ignoreError) {
    if(eaiHandler == null) throw new PosException("EAIHandler didn't initialize!");
    
    if(logger.isDebugEnabled()) {
      logger.logDebug("EAI Sender Interface ID:"+interfaceID);
      logger.logDebug("IGNORE_ERROR:"+ignoreError);
    }
    
    int result = eaiHandler.sendTC(interfaceID, tcid, 0);
    switch(result) {
      case 0: logger.logInfo("Success send TC. TC=["+tcid+"]"); break;
      case 1: logger.logWarn("Send Failure. Local Queueing TC. TC=["+tcid+"]");break;
      case -1: logger.logWarn("Send Failure. The interfaceID is wrong! IFID["+interfaceID+"] Return: "+result); break;
      default: 
        if(ignoreError) logger.logWarn("Send Failure. Return: "+result);
        else throw new PosException("Send Failure. Return: "+result);
    }
  }
  
  private void sendFileViaPosEAI(String interfaceID, File sendFile) {
    if(!sendFile.exists()) throw new PosException("There is no FILE!");

    String sendFilePath = sendFile.getParent();
    String fileName = sendFile.getName();
    if(logger.isDebugEnabled()) {
      logger.logDebug("EAI Sender Interface ID:"+interfaceID);
      logger.logDebug("filepath : "+sendFilePath);
      logger.logDebug("filename : "+fileName);
    }
    
    try {
      PosEAISender.sendFile(interfaceID, sendFile.getParent(), sendFile.getName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void sendTcViaPosEAI(String interfaceID, String tcid, boolean ignoreError) {
    try {
      PosEAISender.sendTC(interfaceID, tcid, false);
    }
    catch(Exception e) {
      e.printStackTrace();
      if(ignoreError) logger.logWarn("Send Failure. TC=["+tcid+"] "+e);
      else throw new PosException("Send Failure. TC=["+tcid+"] "+e);
    }
  }
}
