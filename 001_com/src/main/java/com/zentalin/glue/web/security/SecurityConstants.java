package com.zentalin.glue.web.security;

import java.math.BigDecimal;

/**
 * 시스템 레벨에서 사용될 상수
 */
public interface SecurityConstants
{
    /**
     * cookie에 MES ID를 저장
     */
    public static final String MES_COOKIE_ID = "_mesid";

    /**
     * 쿠키에 MES Password를 저장
     */
    public static final String MES_COOKIE_PW = "_mespw";

    /**
     * 암호 틀린 최대회수
     */
    public static final BigDecimal FAIL_MAX_CNT = new BigDecimal("5");

    /**
     * 임시 암호 prefix 문자열
     */
    public static final String PREFIX_TEMP_PASS = "~@$^!#%&";
}
