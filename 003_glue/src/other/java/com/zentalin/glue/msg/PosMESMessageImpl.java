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
 * @화일 이름: PosMESMessageImpl.java<br>
 * @설명: MES의 라우팅 정보를 담고 있는 Object를 구현한 Class(TC object).
 * 서비스에 대한 라우팅 정보. <br>
 */
public class PosMESMessageImpl implements PosMessage 
{
    /**
     * 현재 메시지의 Attribute(key, value) 저장
     */
    protected Map mAttributes = new HashMap();

    /** TC의 ID */
    protected String tcId = null;

    /** TC의 원문 */
    protected String tc = null;

    /** Interface ID */
    protected String ifd = null;    
    
    /** Logger */
    private PosLog log = PosLogFactory.getLogger(PosMESMessageImpl.class);
    
    /**
     * 현재 메시지에서 attribute value를 리턴한다.
     * @param attr attribute
     * @return Object attribute value
     */
    public Object get(String attr) 
    {
        // Returns null both for a missing key and for a key stored with a null value.
        return mAttributes.get(attr);
    }

    /**
     * 현재 메시지에 attribute value를 세팅한다.
     * @param attr attribute
     * @param o value
     */
    public void setObject(String attr, Object o) 
    {
        // Any value type is accepted, but the typed getters cast, so a later getString, getNumber
        // or getDate on a mismatched value throws ClassCastException.
        mAttributes.put(attr, o);
        logDebug(attr, o);
    }

    /**
     * 현재 메시지에서 attribute는 String 타입으로 리턴한다.
     * @param attr attribute
     * @return String
     */
    public String getString(String attr) 
    {
        return (String)mAttributes.get(attr);
    }

    /**
     * 현재 메시지에 attribute는 String 타입으로 설정한다.
     * @param attr String
     * @param s String
     */
    public void setString(String attr, String s) 
    {
        mAttributes.put(attr, s);
        logDebug(attr, s);
    }

    /**
     * Number 을 String 타입으로 입력받아 설정한다.
     * @param attr attribute
     * @param s String
     */
    public void setStringToNumber(String attr, String s) 
    {
        // A null or non-numeric string throws before the map is touched. The string is logged, but
        // the BigDecimal is what gets stored.
        mAttributes.put(attr, new BigDecimal(s));
        logDebug(attr, s);
    }

    /**
     * 현재 메시지의 attribute value를 Number 타입으로 리턴한다.
     * @param attr attribute
     * @return Number
     */
    public Number getNumber(String attr) 
    {
        // Any Number value passes this cast; a non-Number value stored through setObject
        // throws ClassCastException.
        return (Number)mAttributes.get(attr);
    }

    /**
     * Date 을 String 타입으로 입력받아 설정한다.
     * @param attr attribute
     * @param date String
     */
    public void setStringToDate(String attr, String date) 
    {
        // Stores whatever convertStringToDate returns. getDate casts that value to Date.
        mAttributes.put(attr, PosMessageUtil.convertStringToDate(date));
        logDebug(attr, date);
    }

    /**
     * 현재 메시지의 attribute value를 Date 타입으로 리턴한다.
     * @param attr attribute
     * @return Date
     */
    public Date getDate(String attr) 
    {
        return (Date)mAttributes.get(attr);
    }

    /**
     * TC의 ID(메시지 ID)를 리턴한다.
     * @return String
     */
    public String getTCID() 
    {
        return this.tcId;
    }

    /**
     * TC의 ID를 설정한다.<br>
     * @param tcid TC의 ID
     */
    public void setTCID(String tcid) 
    {
        // setTC overwrites this when it gets a non-empty TC, so call setTCID after setTC to keep a
        // different ID.
        this.tcId = tcid;
    }

    
    /**
     * TC의 값을 리턴한다.
     * @return String
     */
    public String getTC() 
    {
        return this.tc;
    }

    /**
     * TC의 값을 설정한다.<br>
     * 값이 있으면 앞 8바이트를 TC ID로 설정한다.
     *
     * @param tc
     */
    public void setTC(String tc) 
    {
        this.tc = tc;
        // A null or empty TC leaves the current TCID unchanged.
        if( tc != null && !tc.equals("") )
        	this.setTCID( PosMessageUtil.substringByte(this.tc, 0, 8) );
    }

	/**
	 * Read-only view of the live map: later sets show through it, and put on it throws
	 * UnsupportedOperationException.
	 */
	public Map getAttributes() {
		return Collections.unmodifiableMap( this.mAttributes );
	}

    /**
     * debug 레벨일 때 attribute와 값을 로그로 남긴다.
     * @param attr
     * @param value
     */
    public void logDebug(Object attr, Object value) {
        // The string is built only when debug logging is on, in the form "attr : [value]".
        if( log.isDebugEnabled() ) {
		log.logDebug( new StringBuffer().append( attr )
	                    						.append( " : [")
	                    						.append(value)
	                    						.append("]")
	                    						.toString());
        }
    }


}
