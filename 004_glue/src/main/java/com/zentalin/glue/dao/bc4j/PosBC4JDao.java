/*
 * Adapts the generic DAO contract to BC4J application modules, which come from a provider that
 * must be set before any data call. A queryKey names a view object instance in the module. Reads
 * either run that named view object or build a temporary one from SQL text, and copy each row's
 * attributes into case-insensitive maps wrapped as PosRowImpl inside a PosRowSetImpl. Updates and
 * deletes by key walk the view object's query result, change or remove each row, and then post the
 * changes through the module's transaction; no commit is issued here. DML given as SQL text goes
 * straight to the transaction's executeCommand. Many overloads only throw PosBC4JException as
 * unsupported.
 */
package com.zentalin.glue.dao.bc4j;

import com.zentalin.glue.PosException;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.manager.PosQueryManager;
import com.zentalin.glue.dao.sequence.PosSequence;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowImpl;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.dao.vo.PosRowSetImpl;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.sql.CallableStatement;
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
import oracle.jbo.server.DBTransaction;
import oracle.jbo.server.DBTransactionImpl;
import oracle.jbo.server.ViewObjectImpl;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * BC4J sample implementation class for PosGenericDao 
 */
public class PosBC4JDao implements PosGenericDao {

	/**
	 * Every operation reaches the module through getAppModule, which delegates here, so this must
	 * be set before the first call.
	 */
	private PosAppModuleProvider appModuleProvider;
	protected PosLog log = PosLogFactory.getLogger(getClass());
	/**
	 * Guards tempViewObjectCounter; it is static so that temporary view object names stay distinct
	 * across all instances of this class.
	 */
	protected static final Object counterLock = new Object();
	private static long tempViewObjectCounter = 0;
	private static final String tempViewObjectPrefix = "TemporaryVO_";
	
	public void setAppModuleProvider(PosAppModuleProvider appModuleProvider) {
		this.appModuleProvider = appModuleProvider;
	}

	/**
	 * Called afresh by each helper: insert and executeDml get the view object from one call and
	 * post through another, so the provider must return the same module in between for the post to
	 * include those rows.
	 */
	public ApplicationModule getAppModule() {
		return appModuleProvider.getAppModule();
	}
	
	/**
	 * Nothing in this class calls this; callers decide when the module goes back to the provider.
	 */
	public void releaseAppModule() {
		appModuleProvider.releaseAppModule();		
	}
	
	@Override
	public int[] batchUpdate(String queryKey, PosParameter[] params) {
		// Not supported; batching is configured by the Batch Threshold on the EntityObject
		throw new PosBC4JException("NOT SUPPORT. Check Batch Threshold on EntityObject ");
	}

	@Override
	public int[] batchUpdateByQueryStatement(String queryStmt,
			PosParameter[] params) {
		// Not supported; batching is configured by the Batch Threshold on the EntityObject
		throw new PosBC4JException("NOT SUPPORT. Check Batch Threshold on EntityObject ");
	}
	
	@Override
	public int delete(String queryKey) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT. USE deleteByQueryStatement(String queryStmt)");
	}
	
	/**
	 * Removes every row that the named view object's query returns with the given where-clause
	 * parameters; params must not be null because executeDml reads them directly.
	 */
	@Override
	public int delete(String queryKey, PosParameter params) {
		// Here using queryKey == @ViewObjectName
		return executeDml(queryKey, params, 4);
	}
	
	@Override
	public int deleteByQueryStatement(String queryStmt) {
		// Runs the SQL text as given and returns the count reported by executeCommand.
		return executeDmlStatement(queryStmt);
	}

	@Override
	public int deleteByQueryStatement(String queryStmt, PosParameter params) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT. USE deleteByQueryStatement(String queryStmt)");
	}

	@Override
	public int deleteByQueryStatement(String queryStmt, PosParameter params,
			boolean isUserQuery) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT. USE deleteByQueryStatement(String queryStmt)");
	}
	
	@Override
	public PosRowSet find(String queryKey) {
		return find(queryKey,null, null);
	}
	
	@Override
	public PosRowSet find(String queryKey, PosParameter parameters) {
		return find(queryKey,null, parameters);
	}

	@Override
	public PosRowSet find(String queryStmt, String whereClause,
			PosParameter parameters) {
		ViewObject vo = getViewObject(queryStmt);
		// Kept so restoreWhereClause can put the view object's own clause back, because the named
		// instance is shared through the module and a leftover clause would filter later calls.
		String originalWhereClause = vo.getWhereClause();
		// setting runtime whereClause
		if (whereClause != null)
			vo.setWhereClause(whereClause);
		// Parameters are bound only when there is at least one, even if no runtime clause was
		// given; in that case restoreWhereClause leaves them on the view object.
		if (parameters != null
				&& parameters.getWhereClauseParamters().size() > 0)
			vo.setWhereClauseParams(parameters.getWhereClauseParamters()
					.toArray());
		try {
			vo.executeQuery();
			// Reads all rows of the fresh result, so an empty result yields an empty row set.
			return toRowSet(vo);
		} catch (JboException jbe) {
			// Only JboException is wrapped; other runtime exceptions pass through unchanged.
			throw new PosBC4JException(
					"ERROR on executing Query - " + jbe.getMessage(), jbe);
		} finally {
			restoreWhereClause(vo, whereClause, originalWhereClause);
		}
	}	

	@Override
	public PosRowSet find(String queryKey, String whereClause,
			String orderByClause, PosParameter params) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT");
	}

	@Override
	public PosRowSet findByQueryStatement(String queryStmt) {
		return findByQueryStatement(queryStmt, null, null);
	}

	@Override
	public PosRowSet findByQueryStatement(String queryStmt, PosParameter params) {
		return findByQueryStatement(queryStmt, null, params);
	}

	@Override
	public PosRowSet findByQueryStatement(String queryStmt, PosParameter params,
			boolean isUserQuery) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT");
	}

	@Override
	public PosRowSet findByQueryStatement(String queryStmt, String whereClause,
			PosParameter parameters) {
		// Each call gets a new name such as TemporaryVO_1 and then TemporaryVO_2, so repeated or
		// overlapping calls do not collide on names within the module.
		ViewObject vo = getAppModule().createViewObjectFromQueryStmt(nextTempViewObjectName(), queryStmt);
		logDebugMessage("Created view object: " + vo.getName());
		try {
			// setting runtime whereClause
			if (whereClause != null)
				vo.setWhereClause(whereClause);
			if (parameters != null
					&& parameters.getWhereClauseParamters().size() > 0)
				vo.setWhereClauseParams(parameters.getWhereClauseParamters()
						.toArray());
			vo.executeQuery();
			return toRowSet(vo);
		} catch (JboException jbe) {
			throw new PosBC4JException(
					"ERROR on executing Query - " + jbe.getMessage(), jbe);
		} finally {
			// Removing the temporary view object in finally keeps the module from accumulating one
			// per call, whether the query succeeded or failed.
			vo.remove();
		}
	}

	@Override
	public PosRowSet findByQueryStatement(String queryStmt, String whereClause,
			PosParameter parameters, boolean isUserQuery) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT");
	}

	@Override
	public PosRowSet findByQueryStatement(String queryStmt, String whereClause,
			String orderByClause, PosParameter params) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT");
	}
	
	@Override
	public PosRowSet findByQueryStatement(String queryStmt, String whereClause,
			String orderByClause, PosParameter params, boolean isUserQuery) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT");
	}

	/**
	 * Iterates from the current position after executeQuery; the case-insensitive maps let callers
	 * read a column as "EMP_ID" or "emp_id".
	 */
	protected PosRowSet toRowSet(ViewObject vo) {
		List reList = new ArrayList();
		while (vo.hasNext()) {
			Row row = vo.next();
			Map map = new CaseInsensitiveMap();
			copyRowAttributes(map, row);
			reList.add(new PosRowImpl(map));
		}
		return new PosRowSetImpl(reList);
	}
	
	private void copyRowAttributes(Map map, Row row) {
        // Keys are the attribute names from the row's definition and values are stored exactly as
        // getAttribute returns them, without conversion.
        AttributeDef[] attDefs = row.getStructureDef().getAttributeDefs();
        for (int i = 0; i < attDefs.length; i++) {
        	String key = attDefs[i].getName();
        	map.put(key, row.getAttribute(key));
        }
	}
	
	/*
     * Copies the given rows into a local rowset impl object
     */
    protected PosRowSet toRowSetFromRows(Row[] rows) {
    	// Used for paging, where the rows arrive as an array for the current range rather than
    	// through iteration.
    	List reList = new ArrayList();
        for (int i = 0; i < rows.length; i++) {
        	Map map = new CaseInsensitiveMap();
        	copyRowAttributes(map, rows[i]);
        	reList.add(new PosRowImpl(map));
        }
        return new PosRowSetImpl(reList);
    }
    
	/** Takes a where clause set for one call, and its parameters, off the shared view object again. */
	private void restoreWhereClause(ViewObject vo, String whereClause, String originalWhereClause) {
		// Only a clause set for this call is undone, together with all where-clause parameters;
		// with a null clause both the view object's clause and any bound parameters stay as they
		// are.
		if (whereClause != null) {
			vo.setWhereClause(originalWhereClause);
			vo.setWhereClauseParams(null);
		}
	}

	private ViewObject getViewObject(String queryKey) {
		// Looks up the instance by name in the module; a null result becomes an exception carrying
		// the name.
		ViewObject vo = getAppModule().findViewObject(queryKey);
		if (vo == null)
			throw new PosBC4JException(
					"there is NO ViewObject, " + queryKey);
		return vo;
	}
	
	// dmlType: 2 = update, 4 = delete
	private int executeDml(String queryKey, PosParameter params, int dmlType) {
		ViewObject vo = getViewObject(queryKey);
		// Bound unconditionally, and unlike find they are not cleared afterwards, so they stay on
		// the shared view object.
		vo.setWhereClauseParams(params.getWhereClauseParamters().toArray());
		Row row = null;
		int counter = 0;
		try {
			// Execute query
			vo.executeQuery();
			// set parameter and posting to DB 
			while (vo.hasNext()) {
				row = vo.next();
				// Only 2 and 4 reach here from this class; an unknown type throws on the first
				// row, and that exception is wrapped again by the catch below.
				switch (dmlType) {
				case 4:
					row.remove();
					break;
				case 2:
					setRowParameters(row, params);
					break;
				default:
					throw new PosBC4JException("NOT SUPPORT. DML Type [" + dmlType + "]");
				}
				// Counts processed rows, e.g. a query returning 3 rows gives 3 removals or
				// updates, one post, and a return value of 3; an empty result posts nothing
				// changed and returns 0.
				counter++;
			}
			log.logInfo("DML Row(s): " + counter);
			// A single post after the loop sends all removals or attribute changes to the database
			// in one go.
			postRowsToDatabase();
		} catch (Exception je) {
			throw new PosBC4JException(
					"ERROR on executing Query - " + je.getMessage(), je);
		}	
		return counter;
	}
	
	private int executeDmlStatement(String queryStmt) {
		// Null or empty text is rejected before any database work.
		if (queryStmt == null || queryStmt.length() < 1)
			throw new PosBC4JException(
					"Invalid sql statement: [" + queryStmt + "]");
		int value = 0;
		try {
			value = getAppModule().getTransaction().executeCommand(queryStmt);
			log.logInfo("Executed DML Size: " + value);
		} catch (Exception je) {
			throw new PosBC4JException(
					"ERROR on executing Query - " + je.getMessage(), je);
		}	
		return value;
	}
	
	@Override
	public int update(String queryKey) {
		// Not supported here
		throw new PosBC4JException(
				"NOT SUPPORT here using queryKey. USE updateByQueryStatement(String queryStmt)");
	}

	/**
	 * Sets the same value parameters on every row the view object's query returns for the
	 * where-clause parameters.
	 */
	@Override
	public int update(String queryKey, PosParameter params) {
		// Here using queryKey == @ViewObjectName
		return executeDml(queryKey, params, 2);
	}

	@Override
	public int updateByQueryStatement(String queryStmt) {
		return executeDmlStatement(queryStmt);
	}

	@Override
	public int updateByQueryStatement(String queryStmt, PosParameter params) {
		// Not supported here
		throw new PosBC4JException(
				"NOT SUPPORT. USE updateByQueryStatement(String queryStmt)");
	}

	@Override
	public int updateByQueryStatement(String queryStmt, PosParameter params,
			boolean isUserQuery) {
		// Not supported here
		throw new PosBC4JException(
				"NOT SUPPORT. USE updateByQueryStatement(String queryStmt)");
	}
	
	@Override
	public int insert(String queryKey) {
		// Not supported here
		throw new PosBC4JException("NOT SUPPORT. USE insertByQueryStatement(String queryStmt)");
	}

	@Override
	public int insert(String queryKey, PosParameter params) {
		// Here using queryKey == @ViewObjectName
		int counter = 0;
		ViewObject vo = getViewObject(queryKey);
		Row row = null;
		try {
			// Creates one row and fills it from the value parameters, so the count is always 1
			// when no exception occurs.
			row = vo.createRow();
			setRowParameters(row, params);
			counter++;
			log.logInfo("Inserted Row: " + counter);
			postRowsToDatabase();
		} catch (Exception je) {
			throw new PosBC4JException(
					"ERROR on executing Query - " + je.getMessage(), je);
		}	
		return counter;
	}

	@Override
	public int insertByQueryStatement(String queryStmt) {
		return executeDmlStatement(queryStmt);
	}

	@Override
	public int insertByQueryStatement(String queryStmt, PosParameter params) {
		// Not supported here
		throw new PosBC4JException(
				"NOT SUPPORT. USE insertByQueryStatement(String queryStmt)");
	}

	@Override
	public int insertByQueryStatement(String queryStmt, PosParameter params,
			boolean isUserQuery) {
		// Not supported here
		throw new PosBC4JException(
				"NOT SUPPORT. USE insertByQueryStatement(String queryStmt)");
	}
	
	/**
	 * The increment happens under the lock so two threads never get the same number; the string is
	 * built outside it from the local copy.
	 */
	protected static String nextTempViewObjectName() {
		long localValue;
        synchronized (counterLock) {
            localValue = ++tempViewObjectCounter;
        }
        return tempViewObjectPrefix + localValue;
	}
	
	/**
	 * Posts pending changes of the module's transaction; public so callers can post their own row
	 * changes too.
	 */
	public void postRowsToDatabase() {
		getAppModule().getTransaction().postChanges();
	}
	
	/**
	 * Skips the log call when debug is off; callers still build the message text beforehand.
	 */
	protected void logDebugMessage(Object message) {
		if (log.isDebugEnabled())
			log.logDebug(message);
	}
	/*
	 * set the row parameters from PosParameter
	 */
	private void setRowParameters(Row row, PosParameter params) {
		// With an empty name map, values are set by position, e.g. values [10, "A"] set attribute
		// 0 to 10 and attribute 1 to "A"; otherwise only the named entries are set and the
		// positional list is ignored.
		Map map = params.getValueParametersMap();
		if (map.size() == 0) {
			List valueList = params.getValueParameters();
			int n = valueList.size();
			for (int i = 0; i < n; i++) {
				row.setAttribute(i, valueList.get(i));
			}
		} else {
			Iterator keys = map.keySet().iterator();
			while (keys.hasNext()) {
				String keyValue = (String)keys.next();
				row.setAttribute(keyValue, map.get(keyValue));
			}
		}
	}

	@Override
	public PosRowSet findForNavigationPage(String queryKey, int pageSize,
			int pageIndex) {
		// Delegates with no runtime where clause, order-by clause or parameters.
		return findForNavigationPage(queryKey, null, null, null, pageSize, pageIndex);
	}

	@Override
	public PosRowSet findForNavigationPage(String queryKey,
			PosParameter params, int pageSize, int pageIndex) {
		return findForNavigationPage(queryKey, null, null, params, pageSize, pageIndex);
	}

	@Override
	public PosRowSet findForNavigationPage(String queryKey,
			String whereClause, PosParameter params, int pageSize,
			int pageIndex) {
		return findForNavigationPage(queryKey, whereClause, null, params, pageSize, pageIndex);
	}

	@Override
	public PosRowSet findForNavigationPage(String queryKey,
			String whereClause, String orderByClause, PosParameter params,
			int pageSize, int pageIndex) {
		Row[] rows = null;
        ViewObject vo = getViewObject(queryKey);
		// Saved for the same reason as in find; the order-by clause is not saved, so a given one
		// stays on the shared view object after this call.
		String originalWhereClause = vo.getWhereClause();
		// setting runtime whereClause
		if (whereClause != null)
			vo.setWhereClause(whereClause);
		if (orderByClause != null)
			vo.setOrderByClause(orderByClause);
		if (params != null
				&& params.getWhereClauseParamters().size() > 0)
			vo.setWhereClauseParams(params.getWhereClauseParamters()
					.toArray());
		// pageSize is cast to short for the fetch size, so a value above 32767 wraps; e.g.
		// pageSize 20 gives a fetch size and a range size of 20, and the page with pageIndex is
		// then read as one range.
		try {
			/*
		     * First set the AccessMode on the view-object
		     * instance to scrollable (2), so that the
		     * rangeSize can be changed below
		     */
			vo.setAccessMode((byte) 2);
			
			/*
		     * The fetch size determines how many rows
		     * are read per JDBC fetch; use the page size
		     */
			((ViewObjectImpl)vo).setFetchSize((short)pageSize);
			/*
		     * Set the rangeSize to the page size
		     */
			vo.setRangeSize(pageSize);
            /*
             * Now we scroll to the specified page
             */
			vo.scrollToRangePage(pageIndex);

			/*
			 * Get the rows in the current range
			 */
			rows = vo.getAllRowsInRange();
			// Copies only the rows of the current range, so the result holds at most pageSize
			// rows.
			return toRowSetFromRows(rows);
		} catch (Exception je){
			// Any failure is wrapped, keeping only the original message.
			throw new PosBC4JException(je.getMessage(), je);
		} finally {
			restoreWhereClause(vo, whereClause, originalWhereClause);
		}
	}

	@Override
	public PosRowSet findForNavigationPageByQuery(String queryStmt,
			int pageSize, int pageIndex) {
		// Paging is offered only over named view objects, so every paging overload that takes SQL
		// text throws.
		throw new PosBC4JException("NOT SUPPORT. USE findForNavigationPage()");
	}

	@Override
	public PosRowSet findForNavigationPageByQuery(String queryStmt,
			String whereClause, PosParameter params, int pageSize,
			int pageIndex) {
		throw new PosBC4JException("NOT SUPPORT. USE findForNavigationPage()");
	}

	@Override
	public PosRowSet findForNavigationPageByQuery(String queryStmt,
			String whereClause, String orderByClause, PosParameter params,
			int pageSize, int pageIndex) {
		throw new PosBC4JException("NOT SUPPORT. USE findForNavigationPage()");
	}

	@Override
	public PosRowSet findForNavigationPageByQuery(String queryStmt,
			PosParameter params, int pageSize, int pageIndex) {
		throw new PosBC4JException("NOT SUPPORT. USE findForNavigationPage()");
	}

	@Override
	public PosRowSet findForNavigationPageByQuery(String queryStmt,
			PosParameter params, int pageSize, int pageIndex, boolean isUserQuery) {
		throw new PosBC4JException("NOT SUPPORT. USE findForNavigationPage()");

	}
	
	@Override
	public PosRowSet findForNavigationPageByQuery(String queryStmt,
			String whereClause, PosParameter params, int pageSize,
			int pageIndex, boolean isUserQuery) {
		throw new PosBC4JException("NOT SUPPORT. USE findForNavigationPage()");
	}
	
	@Override
	public PosRowSet findForNavigationPageByQuery(String queryStmt,
			String whereClause, String orderByClause, PosParameter params,
			int pageSize, int pageIndex, boolean isUserQuery) {
		throw new PosBC4JException("NOT SUPPORT. USE findForNavigationPage()");
	}

	@Override
	public Connection getDBConnection() {
		// The casts require the module to be an ApplicationModuleImpl and its transaction a
		// DBTransactionImpl; other implementations fail with ClassCastException.
		DBTransaction dbTx = ((ApplicationModuleImpl)getAppModule()).getDBTransaction();
		Connection conn = ((DBTransactionImpl)dbTx).getPersistManagerConnection();
		return conn;
	}
	
	@Override
	public CallableStatement getCallableStatement(String sql) {
		// The statement is prepared on the transaction's connection and handed to the caller, who
		// must close it.
		CallableStatement callable = null;
		try{
			callable = getDBConnection().prepareCall(sql);
		}catch(Exception e){
			// Failures are wrapped in PosException, not PosBC4JException, and the message includes
			// the SQL text.
			throw new PosException("Can not create CallableStatement!! SQL [" + sql + "]" , e);
		}
		return callable;
	}
	
	@Override
	public PosSequence getSequence() {
		throw new PosBC4JException("NOT SUPPORT");
	}

	@Override
	public PosQueryManager getQueryManager() {
		throw new PosBC4JException("NOT SUPPORT");
	}	
}
