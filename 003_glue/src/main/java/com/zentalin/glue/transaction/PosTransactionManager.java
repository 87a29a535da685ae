package com.zentalin.glue.transaction;

import com.zentalin.glue.PosException;

/**
 * Application Level에서 발생하는 SQL Operation과 함께 글루에
 * 정의된 세션에서의 operation들과 함께 하나의 transaction으로 관리되어야
 * 하는 부분을 지원하기 위한 Interface
 */
public interface PosTransactionManager {
    
    /**
     * Application Level에서 발생하는 SQL Operation과 함께 글루에
     * 정의된 세션에서의 operation들과 함께 하나의 transaction으로 관리되어야
     * 하는 부분에서 transaction을 시작하도록 한다.
     * 
     * @throws PosException
     */
    void startTransaction() throws PosException;
    
    /**
     * Complete a tranaction. 
     * 
     * region 내에 있는 모든 세션에서의 transactional operation을 commit한다.
     * 
     * @return boolean Commit 성공 유무
     * @throws PosException
     */
    boolean commit() throws PosException;
    
    /**
     * Rollback a tranaction. 
     * 
     * region 내에 있는 모든 세션에서의 transactional operation을 rollback 한다.
     * 
     * @return boolean Rollback 성공 유무
     * @throws PosException
     */
    boolean rollback() throws PosException;
    
    /**
     * Application Level에서의 tranactional operation이 commit 
     * 또는 rollback을 한다면 glue 에서 의미 있는 transaction관리의
     * 역활을 찾을 수 없기 때문에 이때 해당 transaction manager 의
     * transaction status를 clear해준다.
     */
    void clearTransactionStatus();
}
