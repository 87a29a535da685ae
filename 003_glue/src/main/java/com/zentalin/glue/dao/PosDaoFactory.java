package com.zentalin.glue.dao;

import com.zentalin.glue.bean.PosBeanFactory;

/**
 * PosDao를 Factory 하기 위한 최상위 Interface.
 */
public interface PosDaoFactory extends PosBeanFactory {
    /**
     * Looks a DAO up by name. The factory also inherits PosBeanFactory's contract.
     */
    public PosGenericDao getDao(String daoName);
}
