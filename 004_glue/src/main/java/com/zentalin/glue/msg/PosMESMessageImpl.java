package com.zentalin.glue.msg;

import com.zentalin.glue.msg.util.PosMessageUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * PosMESMessageImpl Class
 * 
 */
public class PosMESMessageImpl implements PosMessage {

    /**
     * Holds every attribute by key. The typed getters cast what is stored, so read a key with the
     * getter that matches how it was set.
     */
    protected Map attributes = new HashMap(); // 특성.
    protected String tcId = null; // Interface id 
    protected String tc = null; // 전문 
    protected String auxiliary = null; // 부차적인 데이터. 

    private PosLog logger = PosLogFactory.getLogger(getClass());

    /**
     * 객체 얻기.  메세지의 속성을 얻는다..
     */
    public Object get(String key) {
        return attributes.get(key);
    }

    /**
     * 객체 세팅. 메세지의 속성을 세팅한다.
     */
    public void setObject(String key, Object value) {
        attributes.put(key, value);
        logDebug(key, value);
    }

    /**
     * 메세지의 문자을 얻는다.
     */
    public String getString(String key) {
        return (String) attributes.get(key);
    }

    /**
     * 메세지의 속성 중 문자를을 세팅한다.
     */
    public void setString(String key, String value) {
        attributes.put(key, value);
        logDebug(key, value);
    }

    /**
     * 문자을 숫자로 변환해서 속성에 세팅한다.
     */
    public void setStringToNumber(String key, String value) {
        // Non-numeric text throws NumberFormatException. The raw string is logged, not the
        // BigDecimal.
        attributes.put(key, new BigDecimal(value));
        logDebug(key, value);
    }

    /**
     * 숫자 속성을 얻는다.
     */
    public Number getNumber(String key) {
        // Throws ClassCastException if the key was stored through setObject or setString with a
        // value that is not a Number.
        return (Number) attributes.get(key);
    }

    /**
     * 문자 속성 세팅시 날자형식으로 바꾸어서 세팅한다.
     */
    public void setStringToDate(String key, String value) {
        attributes.put(key, PosMessageUtil.convertStringToDate(value));
        logDebug(key, value);
    }

    /**
     * 날자형 속성을 얻는다.
     */
    public Date getDate(String key) {
        return (Date) attributes.get(key);
    }

    /**
     * Interface id를 얻는다.

     */
    public String getTCID() {
        return tcId;
    }

    /**
     * Interface Id 세팅한다.
     */
    public void setTCID(String tcID) {
        this.tcId = tcID;
    }

    /**
     * 전문을 얻는다.
     */
    public String getTC() {
        return tc;
    }

    /**
     * 전문을 세팅한다.
     */
    public void setTC(String tc) {
        this.tc = tc;
        // A null or empty TC leaves any earlier interface id unchanged.
        if (tc != null && !tc.equals("")) {
            // The interface id is byte range 0 to 8 of the TC, so getTCID changes whenever setTC
            // gets non-empty text.
            this.setTCID(PosMessageUtil.substringByte(this.tc, 0, 8));
        }
    }

    /**
     * 속성들을 얻는다.
     */
    public Map getAttributes() {
        // This is a read-only view of the live map. Later setters show through it, but callers
        // cannot modify it.
        return Collections.unmodifiableMap(attributes);
    }

    /**
     * Debug 메세지 출력.
     */
    public void logDebug(Object key, Object value) {
        // The text is built only when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.logDebug(new StringBuffer().append(key)
                    .append(" : [")
                    .append(value)
                    .append("]")
                    .toString());
        }
    }
}
