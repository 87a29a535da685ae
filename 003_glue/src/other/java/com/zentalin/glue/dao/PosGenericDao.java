/*
 * Declares a generic data-access contract in which reads return a PosRowSet, while update, insert
 * and delete return an int, each callable by entity name or by literal query statement. Overloads
 * add optional condition or where text, an order-by clause and PosParameter values, and paging
 * variants add start and end bounds. Access to the JDBC Connection, a CallableStatement by
 * function name and a PosSequence sits alongside.
 */
package com.zentalin.glue.dao;

import com.zentalin.glue.dao.sequence.PosSequence;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowSet;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * GENERIC DAO INTERFACE -
 * This interface composed for generic DAO operation.
 */
public interface PosGenericDao {

    /**
     * Four distinct codes, one for each kind of statement the interface exposes: select, update,
     * insert and delete.
     */
    public static final int SELECT = 1;
    public static final int UPDATE = 2;
    public static final int INSERT = 3;
    public static final int DELETE = 4;

    /**
     * Entity methods take a name, while the ByQueryStatement twins take the statement text itself;
     * update, insert, delete and paging repeat the same split.
     */
    public PosRowSet find(String entity);

    public PosRowSet findByQueryStatement(String queryStatement);

    public PosRowSet find(String entity, PosParameter params);

    public PosRowSet find(String entity, String condition, PosParameter params);

    public PosRowSet findByQueryStatement(String query, PosParameter params);

    public PosRowSet findByQueryStatement(String queryStatement, String condition, PosParameter params);

    public int update(String entity);

    public int updateByQueryStatement(String queryStatement);

    public int update(String entity, PosParameter params);

    public int updateByQueryStatement(String queryStatement, PosParameter params);

    public int insert(String entity);

    public int insertByQueryStatement(String queryStatement);

    public int insert(String entity, PosParameter params);

    public int insertByQueryStatement(String queryStatement, PosParameter params);

    public int delete(String entity);

    public int deleteByQueryStatement(String queryStatement);

    public int delete(String entity, PosParameter params);

    public int deleteByQueryStatement(String queryStatement, PosParameter params);

    /**
     * Paging reads take int start and end bounds alongside the usual entity or query arguments.
     */
    public PosRowSet findForNavigationPage(String entity, int start, int end);

    public PosRowSet findForNavigationPage(String entity, String statement, PosParameter params, int start, int end);

    public PosRowSet findForNavigationPage(String entity, String statement, String orderBy, PosParameter params, int start, int end);

    public PosRowSet findForNavigationPage(String entity, PosParameter params, int start, int end);

    public PosRowSet findForNavigationPageByQuery(String query, int start, int end);

    public PosRowSet findForNavigationPageByQuery(String query, String statement, PosParameter params, int start, int end);

    public PosRowSet findForNavigationPageByQuery(String query, String statement, String orderBy, PosParameter params, int start, int end);

    public PosRowSet findForNavigationPageByQuery(String query, PosParameter params, int start, int end);

    public PosRowSet find(String entity, String where, String orderBy, PosParameter params);

    public PosRowSet findByQueryStatement(String query, String where, String orderBy, PosParameter params);

    /**
     * Hands out raw JDBC objects, so callers can work on java.sql types directly instead of
     * through the row-set methods.
     */
    public Connection getDBConnection();
    
    public CallableStatement getCallableStatement(String functionName);
    
    public PosSequence getSequence();
    
    /**
     * Takes one entity with an array of PosParameter sets and returns an int array rather than a
     * single int.
     */
    public int[] batchUpdate(String entity, PosParameter[] params); 
}
