package com.zentalin.glue.transaction;

import org.springframework.transaction.TransactionDefinition;

/**
 * Isolation, propagation, timeout and read-only settings of a glue transaction: Spring's
 * TransactionDefinition, with its ISOLATION_* and PROPAGATION_* constants.
 */
public interface PosTransactionDefinition extends TransactionDefinition {
}
