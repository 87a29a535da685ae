package com.zentalin.glue.dao;

import org.springframework.jdbc.core.StatementCreatorUtils;

/**
 * Binds statement parameters by SQL type: Spring's StatementCreatorUtils under the glue name.
 */
public abstract class PosStatementCreatorUtils extends StatementCreatorUtils {
}
