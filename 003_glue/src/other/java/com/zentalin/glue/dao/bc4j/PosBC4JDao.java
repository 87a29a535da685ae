/*
 * Implements the generic DAO contract on BC4J view objects, all reached through the application
 * module that the injected provider hands out; the provider must be set first, and the module's
 * lifetime belongs to it. Reads run a view object's query and copy each row into a
 * case-insensitive map, wrapping the maps in a row set. Writes either change rows through a view
 * object and post them to the module's transaction, or pass a raw SQL string to that transaction.
 * Several interface methods are not supported and throw. Nothing here commits.
 */
package com.zentalin.glue.dao.bc4j;

import com.zentalin.glue.PosException;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.sequence.PosSequence;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowImpl;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.dao.vo.PosRowSetImpl;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.DBTransactionImpl;
import oracle.jbo.server.ViewObjectImpl;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * BC4J View Object에 대한 Database 작업을 처리하기 위한 BC4J DAO. 
 * 
 */
public class PosBC4JDao implements PosGenericDao {
	/** BC4J Application Module을 제공하는 객체. */
	private PosAppModuleProvider appModuleProvider;
	/** 로그 출력 객체. */
	protected PosLog log;
	/** Lock 객체. */
	protected static final Object syncLock = new Object();
	/** 임시 View Object 생성에 사용한 카운터. */
	private static long tempViewObjectCounter = 0;
	/** 임시 View Object 생성시 접두사. */
	private static final String TEMP_VIEW_OBJECT_PREFIX = "TemporaryVO_";

	/**
	 * 생성자.
	 */
	public PosBC4JDao() {
		// The logger is looked up by the runtime class, so subclasses log under their own name.
		log = PosLogFactory.getLogger(this.getClass());
	}
	
	/**
	 * Application Module Provider 설정.
	 * @param sAppModuleProvider
	 */
	public void setAppModuleProvider(PosAppModuleProvider sAppModuleProvider) {
		// Must be set before any other method runs: every view object, transaction and connection
		// used below comes from this provider.
		appModuleProvider = sAppModuleProvider;
	}

	/**
	 * BC4J Application Module을 리턴한다.
	 * @return
	 */
	public ApplicationModule getAppModule() {
		// Delegates on every call, so with PosAppModuleProviderImpl each thread works on its own
		// module, created on first use.
		return appModuleProvider.getAppModule();
	}

	/**
	 * BC4J Application Module을 리리즈한다.
	 *
	 */
	public void releaseAppModule() {
		// Nothing in this class calls release itself; callers decide when the module's work is
		// done.
		appModuleProvider.releaseAppModule();
	}

	/* PosGenericDao interface 정의 */

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#find(java.lang.String)
	 */
	public PosRowSet find(String viewObjectName) {
		// Nulls for the predicate and the parameters make the view object run with the where
		// clause and bind values it currently holds.
		return find(viewObjectName, null, null);
	}
	
	/**
	 * ViewObject의 데이터를 이용하여 RowSet을 만든다. 
	 * @param viewObject
	 * @return
	 */
	protected PosRowSet createRowSet(ViewObject viewObject) {
		// Reads from the view object's current position to the end, so it must follow
		// executeQuery; a query returning three rows gives a row set of three PosRowImpl.
		List rows = new ArrayList();
		while ( viewObject.hasNext() ) {
			Row row = viewObject.next();
			// Case-insensitive keys let callers read an attribute as "EMP_NO" or "emp_no" alike.
			CaseInsensitiveMap map = new CaseInsensitiveMap();
			makeMapFromRow(map, row);
			rows.add(new PosRowImpl(map));
		}
		PosRowSet ret = new PosRowSetImpl(rows);
		return ret;
	}
	/**
	 * View Object의 Row 정보를 Map에 저장한다.
	 * @param map
	 * @param row
	 */
	private void makeMapFromRow( Map map, Row row ) {
		// Copies every attribute in the row's structure by name, null values included, so each map
		// holds one entry per attribute.
		AttributeDef[] attrs = row.getStructureDef().getAttributeDefs();
		for ( int i=0 ; i < attrs.length ; i++ ) {
			String attrName = attrs[i].getName();
			map.put(attrName, row.getAttribute(attrName));
		}
	}

	/**
	 * Same copy as the iterator version, but over rows already fetched, as the paging query
	 * returns them.
	 */
	protected PosRowSet createRowSet( Row[] rows ) {
		List posRows = new ArrayList();
		for ( int i=0 ; i < rows.length ; i++ ) {
			CaseInsensitiveMap map = new CaseInsensitiveMap();
			makeMapFromRow(map, rows[i]);
			posRows.add(new PosRowImpl(map));
		}
		PosRowSet ret = new PosRowSetImpl(posRows);
		return ret;
	}
	/**
	 * View Object Instance를 가져온다 
	 * @param viewObjectName
	 * @return
	 */
	protected ViewObject getViewObject(String viewObjectName) {
		// Looks up a named view object instance in the module, so every call on the same module
		// shares one instance and its settings.
		ViewObject viewObject = getAppModule().findViewObject(viewObjectName);
		if ( viewObject == null ) {
			// A missing name fails here instead of surfacing later as a null view object.
			throw new PosBC4JException("ViewObject가 존재하지 않습니다: " + viewObjectName);
		}
		return viewObject;
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#find(java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public PosRowSet find(String viewObjectName, PosParameter param) {
		return find(viewObjectName, null, param);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#find(java.lang.String, java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public PosRowSet find(String viewObjectName, String wherePredicate, PosParameter param) {
		ViewObject viewObject = getViewObject(viewObjectName);
		// Saved so the finally block can put back the clause the view object had before this call.
		String originalWhereClause = viewObject.getWhereClause();
		// The view object instance is reused; a predicate set here is taken off again after the
		// query.
		if ( wherePredicate != null ) {
			viewObject.setWhereClause(wherePredicate);
		}
		// An empty parameter list leaves any earlier bind values on the view object untouched.
		if ( param != null  && param.getWhereClauseParamters().size() > 0 ) {
			viewObject.setWhereClauseParams(param.getWhereClauseParamters().toArray());
		}
		try {
			// Only JboException is wrapped; other runtime errors pass through unchanged.
			viewObject.executeQuery();
			// Rows are copied before the finally block runs, so resetting the where clause does
			// not affect the returned result.
			return createRowSet(viewObject); 
		}
		catch ( JboException e ) {
			throw new PosBC4JException("Query 실행중 에러 발생- " + e.getMessage(), e);
		}
		finally {
			// The clause is restored and bind values cleared only when a predicate was given; a
			// call with parameters but no predicate leaves its bind values on the view object.
			if ( wherePredicate != null ) {
				viewObject.setWhereClause(originalWhereClause);
				viewObject.setWhereClauseParams(null);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#find(java.lang.String, java.lang.String, java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public PosRowSet find(String viewObjectName, String wherePredicate, String orderbyFields, PosParameter param) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#findForNavigationPage(java.lang.String, int, int)
	 */
	public PosRowSet findForNavigationPage(String viewObjectName, int pageSize, int pageNo) {
		return findForNavigationPage(viewObjectName, null, null, null, pageSize, pageNo);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#findForNavigationPage(java.lang.String, com.zentalin.glue.dao.vo.PosParameter, int, int)
	 */
	public PosRowSet findForNavigationPage(String viewObjectName, PosParameter param, int pageSize, int pageNo) {
		return findForNavigationPage(viewObjectName, null, null, param, pageSize, pageNo);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#findForNavigationPage(java.lang.String, java.lang.String, com.zentalin.glue.dao.vo.PosParameter, int, int)
	 */
	public PosRowSet findForNavigationPage(String viewObjectName, String wherePredicate, PosParameter param, int pageSize, int pageNo) {
		return findForNavigationPage(viewObjectName, wherePredicate, null, param, pageSize, pageNo);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#findForNavigationPage(java.lang.String, java.lang.String, java.lang.String, com.zentalin.glue.dao.vo.PosParameter, int, int)
	 */
	public PosRowSet findForNavigationPage(String viewObjectName, String wherePredicate, String orderbyFields, PosParameter param, int pageSize, int pageNo) {
		// Unlike find, the predicate, order by clause and bind values set here stay on the shared
		// view object after the call returns.
		ViewObject viewObject = getViewObject(viewObjectName);
		if ( wherePredicate != null ) {
			viewObject.setWhereClause(wherePredicate);
		}
        if ( orderbyFields != null ) {
            viewObject.setOrderByClause(orderbyFields);
        }
		if ( param != null  && param.getWhereClauseParamters().size() > 0 ) {
			viewObject.setWhereClauseParams(param.getWhereClauseParamters().toArray());
		}
		try {
	        // Range paging makes the query fetch only the requested page instead of every row.
	        viewObject.setAccessMode(ViewObject.RANGE_PAGING);
	        ((ViewObjectImpl)viewObject).setFetchSize((short)pageSize);
	        // Range size equals page size, so pageSize 20 with pageNo 3 scrolls to the third block
	        // of 20 rows; the fetch size is cast to short, which keeps only the low 16 bits, so a
	        // page size above 32767 does not reach it unchanged.
	        viewObject.setRangeSize(pageSize);
	        viewObject.scrollToRangePage(pageNo);
		}
        catch ( Exception e ) {
            // Any failure, including a view object that is not a ViewObjectImpl, is wrapped with
            // the original message.
            throw new PosBC4JException(e.getMessage(), e);
        }
		// Only the rows in the current range are copied, so the result holds at most pageSize
		// rows.
		return createRowSet(viewObject.getAllRowsInRange()); 
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#findByQueryStatement(java.lang.String)
	 */
	public PosRowSet findByQueryStatement(String query) {
		return findByQueryStatement(query, null, null);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#findByQueryStatement(java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public PosRowSet findByQueryStatement(String query, PosParameter param) {
		return findByQueryStatement(query, null, param);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#findByQueryStatement(java.lang.String, java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public PosRowSet findByQueryStatement(String query, String wherePredicate, PosParameter param) {
        // The temporary view object gets a name from getTempViewObjectName that no other call has
        // used, so concurrent calls on one module cannot clash on names.
        ViewObject viewObjectImpl = getAppModule().createViewObjectFromQueryStmt(getTempViewObjectName(), query);
        try {
            debug("Created view object: " + viewObjectImpl.getName());
            // The predicate is applied as the view object's where clause; bind values fill its
            // placeholders in list order.
            if ( wherePredicate != null ) {
                viewObjectImpl.setWhereClause(wherePredicate);
            }
            if ( param != null  && param.getWhereClauseParamters().size() > 0 ) {
                viewObjectImpl.setWhereClauseParams(param.getWhereClauseParamters().toArray());
            }
            try {
                viewObjectImpl.executeQuery();
            }
            catch ( JboException e ) {
                // Only JboException from the query is wrapped; the outer finally still runs.
                throw new PosBC4JException("Query 실행중 에러 발생- " + e.getMessage(), e);
            }
            return createRowSet(viewObjectImpl);
        }
        finally {
            // Runs after the rows are copied or after a failure, so temporary view objects do not
            // accumulate in the module.
            viewObjectImpl.remove();
        }
    }

	public PosRowSet findByQueryStatement(String query, String wherePredicate, String orderbyFields, PosParameter param) {
		return null;
	}

	public PosRowSet findForNavigationPageByQuery(String query, int pageSize, int pageNo) {
		// These overloads all end in the six-argument version, which always throws, so paging by
		// raw query is not available in this DAO.
		return this.findForNavigationPageByQuery(query, null, null, null, pageSize, pageNo);
	}

	public PosRowSet findForNavigationPageByQuery(String query, String wherePredicate, PosParameter param, int pageSize, int pageNo) {
		return this.findForNavigationPageByQuery(query, wherePredicate, null, param, pageSize, pageNo);
	}

	public PosRowSet findForNavigationPageByQuery(String query, String wherePredicate, String orderByElements, PosParameter param, int pageSize, int pageNo) {
		throw new PosBC4JException("BC4JDao에서는 지원하지 않는 메소드입니다. findForNavigationPage 메소드를 사용하세요.");
	}

	public PosRowSet findForNavigationPageByQuery(String query, PosParameter param, int pageSize, int pageNo) {
		return this.findForNavigationPageByQuery(query, null, null, param, pageSize, pageNo);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#update(java.lang.String)
	 */
	public int update(String viewObjectName) {
		throw new PosBC4JException("BC4JDao에서는 지원하지 않는 메소드입니다. updateByQueryStatement(String queryStmt) 메소드를 사용하세요.");
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#update(java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public int update(String viewObjectName, PosParameter param) {
		// Code 2 selects the update branch of executeDML.
		return executeDML(viewObjectName, param, 2);
	}

	/**
	 * DML을 실행한다. view object의 Row에 대해 DML을 실행한다.
	 * @param viewObjectName
	 * @param param
	 * @param dmlType 2: UPDATE, 4: DELETE
	 * @return
	 */
	protected int executeDML(String viewObjectName, PosParameter param, int dmlType) {
		// param must not be null here: its where-clause values pick the rows and its value
		// parameters supply the new values.
		ViewObject viewObject = getViewObject(viewObjectName);
		viewObject.setWhereClauseParams(param.getWhereClauseParamters().toArray());
		int size = 0;
		try {
			viewObject.executeQuery();
			// Every row the query returns is changed and counted, so a query matching five rows
			// returns 5.
			for ( ; viewObject.hasNext() ; ) {
				Row row = viewObject.next();
				if ( dmlType == 2 ) {
					setAttributes(row, param);
				}
				else if ( dmlType == 4 ) {
					row.remove();
				}
				else {
					// This exception is caught below and wrapped again, so callers see it inside a
					// second PosBC4JException.
					throw new PosBC4JException("지원되지 않는 DML Type [" + dmlType + "]");
				}
				size++;
			}
			log.logInfo("DML Row(s): " + size);
			// Pending row changes are posted in the current transaction without a commit; the
			// count is returned only if posting succeeds.
			postRowsToDatabase();
		}
		catch ( Exception e ) {
			throw new PosBC4JException("DML 실행 중 에러발생 - " + e.getMessage(), e);
		}
		return size;
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#updateByQueryStatement(java.lang.String)
	 */
	public int updateByQueryStatement(String query) {
		int size = 0;
		// Null or empty strings are rejected before the module is touched.
		if ( query != null && query.length() >= 1 ) {
			try {
				// The SQL runs as given and the database's affected-row count is returned; insert
				// and delete by query reuse this path.
				size = getAppModule().getTransaction().executeCommand(query);
				log.logInfo("Executed DML Size: " + size);
			}
			catch ( Exception e ) {
				throw new PosBC4JException("DML 실패: " + e.getMessage(), e);
			}
		}
		else {
			throw new PosBC4JException("Invalid sql statement: [" + query + "]");
		}
		return size;
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#updateByQueryStatement(java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public int updateByQueryStatement(String query, PosParameter param) {
		throw new PosBC4JException("BC4JDao에서는 지원하지 않는 메소드입니다. updateByQueryStatement(String queryStmt) 메소드를 사용하세요.");
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#insert(java.lang.String)
	 */
	public int insert(String viewObjectName) {
		throw new PosBC4JException("BC4JDao에서는 지원하지 않는 메소드입니다. insertByQueryStatement(String queryStmt) 메소드를 사용하세요.");
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#insertByQueryStatement(java.lang.String)
	 */
	public int insertByQueryStatement(String query) {
		// Insert by raw SQL shares the update path, so the return value is the affected row count.
		return updateByQueryStatement(query);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#insert(java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public int insert(String viewObjectName, PosParameter param) {
		int count = 0;
		ViewObject viewObject = getViewObject(viewObjectName);
		try {
			// createRow adds one new row to the view object; setAttributes fills it and posting
			// writes it, so a successful call always returns 1.
			Row row = viewObject.createRow();
			setAttributes(row, param);
			log.logInfo("Inserted Row: " + ++count);
			postRowsToDatabase();
		}
		catch ( Exception e ) {
			throw new PosBC4JException("Insert 실행 중 에러발생 - " + e.getMessage(), e);
		}
		return count;
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#insertByQueryStatement(java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public int insertByQueryStatement(String query, PosParameter param) {
		return insert(query);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#delete(java.lang.String)
	 */
	public int delete(String viewObjectName) {
		throw new PosBC4JException("BC4JDao에서는 지원하지 않는 메소드입니다. deleteByQueryStatement(String queryStmt) 메소드를 사용하세요.");
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#deleteByQueryStatement(java.lang.String)
	 */
	public int deleteByQueryStatement(String query) {
		// Delete by raw SQL shares the update path, so the return value is the affected row count.
		return updateByQueryStatement(query);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#delete(java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public int delete(String viewObjectName, PosParameter param) {
		// Code 4 selects the remove branch, deleting every row the where-clause values match.
		return executeDML(viewObjectName, param, 4);
	}

	/* (non-Javadoc)
	 * @see com.zentalin.glue.dao.PosGenericDao#deleteByQueryStatement(java.lang.String, com.zentalin.glue.dao.vo.PosParameter)
	 */
	public int deleteByQueryStatement(String query, PosParameter param) {
		return delete(query);
	}

	public int[] batchUpdate(String viewObjectName, PosParameter[] params) {
		throw new PosException("BC4JDao에서는 지원하지 않는 메소드입니다. BC4J의 EntityObject에 Batch Threshold 값을 정의하세요.");
	}

	public java.sql.CallableStatement getCallableStatement(String sql) {
		java.sql.CallableStatement calbleStatement = null;
		try {
			// The statement is prepared on the module's own transaction connection, so it runs in
			// the same transaction as the view-object work; closing it is left to the caller.
			calbleStatement = getDBConnection().prepareCall(sql);
		}
		catch ( Exception e ) {
			throw new PosException("Can not create CallableStatement!! SQL [" + sql + "]", e);
		}
		return calbleStatement;
	}

	public Connection getDBConnection() {
        // The casts require the module and its transaction to be the server-side implementation
        // classes; any other type fails with ClassCastException.
        ApplicationModuleImpl appModuleImpl = (ApplicationModuleImpl) getAppModule();
        DBTransactionImpl transactionImpl = (DBTransactionImpl) appModuleImpl.getDBTransaction();
        return transactionImpl.getPersistManagerConnection();
	}
	
	public PosSequence getSequence() {
		throw new PosException("BC4JDao에서는 지원하지 않는 메소드입니다.");
	}

	/**
	 * The counter is static and shared by every DAO instance; the lock makes each increment
	 * unique, so names run TemporaryVO_1, TemporaryVO_2 and so on.
	 */
	protected static String getTempViewObjectName() {
		long counter;
		synchronized(syncLock) {
			counter = ++tempViewObjectCounter;
		}
		return TEMP_VIEW_OBJECT_PREFIX + counter;
	}
	
	// 변경된 데이터를 Database에 반영한다.
	public void postRowsToDatabase() {
		// postChanges sends pending changes to the database without committing; commit and
		// rollback belong to whoever owns the transaction.
		getAppModule().getTransaction().postChanges();
	}
	

	protected void debug(Object message) {
		// The check keeps logDebug from being called when debug output is off, though the caller
		// has already built the message.
		if ( log.isDebugEnabled() )  {
			log.logDebug(message);
		}
	}

	/**
	 * Parameter의 값을 Row의 Attribute에 설정한다.
	 * @param row
	 * @param param
	 */
	protected void setAttributes(Row row, PosParameter param) {
		// Named values take precedence: if the value map has any entry, only the map is used and
		// the positional list is ignored.
		Map valueParamMap = param.getValueParametersMap(); 
		if(valueParamMap.size() == 0) {
			List valueParam = param.getValueParameters();
			int valueParamSize = valueParam.size();
			for ( int i=0 ; i < valueParamSize ; i++ ) {
				// Positional mode sets attribute indexes 0, 1, 2 in list order, so values [A, B]
				// fill the row's first two attributes; the list must follow the view object's
				// attribute order.
				row.setAttribute(i,valueParam.get(i));
			}
		} else {
			Iterator mapKeyIterator = valueParamMap.keySet().iterator();
			for ( ; mapKeyIterator.hasNext() ; ) {
				String key = (String) mapKeyIterator.next();
				// Each key is used as an attribute name exactly as given.
				row.setAttribute(key,valueParamMap.get(key));
			}			
		}
	}
}
