package com.zentalin.glue.web.security;

import com.zentalin.glue.web.security.exception.PosSecurityException;

/**
 * MES 보안 예외
 */
public class PosMesSecurityException extends PosSecurityException
{
}
