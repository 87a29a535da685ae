package com.zentalin.glue.dao;

import com.zentalin.glue.dao.vo.PosAuditAttributes;

/**
 * Holds the PosAuditAttributes used by a DAO.
 */
public interface PosAuditAttributeHolder {
    /**
     * Returns the audit attributes the DAO currently holds, as given to the setter.
     */
    PosAuditAttributes getAuditAttributes();

    void setAuditAttributes(PosAuditAttributes auditAttributes);
}
