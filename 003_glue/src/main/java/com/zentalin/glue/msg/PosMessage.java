package com.zentalin.glue.msg;

import java.util.Map;

/**
 * @화일 이름: PosMessage.java<br>
 * @설명:
 * Message(Transaction Component)에 대한 일반 인터페이스 정의
 * Message는 데이터이다.<br>
 * 
 */
public interface  PosMessage  {

    public Object get(String attr) ;

    /**
     * The shown implementation logs every set at debug level.
     */
    public void setObject(String attr, Object o);

    public void setStringToNumber(String token, String s);

    public void setStringToDate(String token, String s);
    
    public String getTCID() ;
    public void setTCID(String tcid);
    
    public String getTC() ;
    public void setTC(String tc);
    
    /**
     * The shown implementation returns a read-only view.
     */
    public Map getAttributes();
    
}
