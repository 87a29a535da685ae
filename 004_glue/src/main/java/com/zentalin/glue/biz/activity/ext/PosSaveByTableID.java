/*
 * Runs one configured insert, update, delete, delete-then-insert or upsert against a database
 * table, reading column values from the activity context. runActivity turns the dml-type property
 * into a code, sends it to a per-operation loop, and stores the summed row count back in the
 * context. Each loop takes rows from one of three sources: a String[] of row indices, a List of
 * Maps, or the context itself as a single row. Except for key type N, the SQL text and the key and
 * non-key column lists come from a per-table map that loadTableMetadata builds from Oracle's
 * ALL_CONSTRAINTS and ALL_TAB_COLUMNS views and stores in the DAO's cache manager, and the
 * single-row methods read from that map.
 */
package com.zentalin.glue.biz.activity.ext;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Activity whose behaviour is driven by properties: dao, tablename, dml-type, param-column-type,
 * chkname, list-key, param-columns and resultkey.
 */
public class PosSaveByTableID extends PosActivity {

	// Delimiter
	private static final String EQUALS_PARAM = "=?";
	private static final String COMMA = ",";
	private static final String COMMA_PARAM = ",?";
	private static final String PARAM_MARK = "?";
	private static final String OPEN_PAREN = "(";
	private static final String CLOSE_PAREN = ")";
	
	// Constraint Type & Data Operations
	protected static final String PRIMARY_TYPE = "P";
	protected static final String UNIQUE_TYPE = "U";
	protected static final String NON_KEY_TYPE = "N";
	/**
	 * Operation codes returned by toDmlType and switched on in runActivity; an unrecognised name
	 * maps to -1 and reaches the default branch.
	 */
	private static final int INSERT_TYPE = 3;
	private static final int UPDATE_TYPE = 2;
	private static final int DELETE_TYPE = 4;
	private static final int DESERT_TYPE = 5;
	private static final int UPSERT_TYPE = 6;
	/**
	 * Keys of the per-table map built by loadTableMetadata: column lists under the *_LIST_KEY
	 * names and prepared SQL text under the single-letter and *_unique keys.
	 */
	private static final String PRIMARY_KEY_LIST_KEY = "PrimaryKey";
	private static final String NON_PRIMARY_KEY_LIST_KEY = "Non-PrimaryKey";
	private static final String UNIQUE_LIST_KEY = "Unique";
	private static final String NON_UNIQUE_LIST_KEY = "Non-Unique";
	private static final String INSERT_SQL_KEY = "i";
	private static final String UPDATE_SQL_KEY = "u";
	private static final String DELETE_SQL_KEY = "d";
	private static final String SELECT_SQL_KEY = "s";
	private static final String UPDATE_UNIQUE_SQL_KEY = "u_unique";
	private static final String DELETE_UNIQUE_SQL_KEY = "d_unique";
	private static final String SELECT_UNIQUE_SQL_KEY = "s_unique";

	// Columns of a table with their position in the constraint of the given type (P, U)
	private static final String COLUMN_METADATA_QUERY = "SELECT A.COLUMN_NAME,A.DATA_TYPE,A.COLUMN_ID,B.POSITION FROM ALL_TAB_COLUMNS A,( SELECT C.TABLE_NAME,C.COLUMN_NAME,C.POSITION FROM ALL_CONS_COLUMNS C,ALL_CONSTRAINTS D WHERE C.TABLE_NAME=D.TABLE_NAME AND C.CONSTRAINT_NAME=D.CONSTRAINT_NAME AND D.CONSTRAINT_TYPE=upper(?)) B WHERE A.TABLE_NAME=B.TABLE_NAME(+) AND A.COLUMN_NAME=B.COLUMN_NAME(+) AND A.TABLE_NAME=upper(?) ORDER BY POSITION nulls first,COLUMN_ID";
	/**
	 * Reports whether the table has a primary (P) and/or unique (U) constraint; DISTINCT means
	 * each type appears at most once, whatever the number of constraints.
	 */
	private static final String CONSTRAINT_TYPE_QUERY = "SELECT DISTINCT CONSTRAINT_TYPE FROM ALL_CONSTRAINTS WHERE TABLE_NAME=upper(?) AND CONSTRAINT_TYPE IN (\'P\',\'U\')";
	/**
	 * The select returns a constant, so hasRecord checks only whether any row matches the key.
	 */
	private static final String SELECT_TMP_PREFIX = "select 1 tmp from ";
	private static final String INSERT_PREFIX = "insert into ";
	private static final String UPDATE_PREFIX = "update ";
	private static final String DELETE_PREFIX = "delete from ";
	private static final String WHERE_CLAUSE = " where ";
	private static final String SET_CLAUSE = " set ";
	private static final String AND_CLAUSE = " and ";
	private static final String VALUES_CLAUSE = " values ";

	/**
	 * Column labels read from the rows of the two dictionary queries.
	 */
	private static final String CONSTRAINT_TYPE_COLUMN = "CONSTRAINT_TYPE";
	private static final String COLUMN_NAME_COLUMN = "COLUMN_NAME";
	private static final String POSITION_COLUMN = "POSITION";

	/**
	 * Main processing method for the PosSaveByTableID object
	 * 
	 * @param context
	 *            the internal argument
	 * @return the internal result
	 */
	public String runActivity(PosContext context) {
		int updCnt = 0;

		// Get Property
		PosGenericDao dao = getDao(getProperty("dao"));		
		String tableName = getProperty("tablename");
		// Matching ignores case, so "Upsert" and "UPSERT" both give UPSERT_TYPE; a missing
		// property gives -1 and the switch throws.
		int dmlType = toDmlType(getProperty("dml-type"));
		// "U" selects the unique-constraint SQL for update and delete, "N" selects the key-less
		// delete built from param-columns, and any other value uses the primary key.
		String tgtKeyType = getProperty("param-column-type");
		// The context entry named by chkname must be a String[] of decimal row indices, such as
		// {"0","2"}; each index picks one element from the String[] column values.
		String[] tgtKeyList = (String[]) context.get(getProperty("chkname"));
		String ctxListKey = getProperty("list-key");
		// Null when param-columns is absent or blank; every later lookup first checks for null and
		// falls back to the plain column name.
		Map paramColMap = parseParameters(getProperty("param-columns"));

		switch (dmlType) {
		case UPDATE_TYPE :
			updCnt += updateRecords(context, dao, tableName, tgtKeyType, tgtKeyList, ctxListKey, paramColMap);
			break;
		case INSERT_TYPE :
			updCnt += insertRecords(context, dao, tableName, tgtKeyList, ctxListKey, paramColMap);
			break;
		case DELETE_TYPE :
			updCnt += deleteRecords(context, dao, tableName, tgtKeyType, tgtKeyList, ctxListKey, paramColMap);
			break;
		case DESERT_TYPE :
			// Both calls use the same row source; the delete runs first so the insert can restore
			// those keys, and the two counts are added together.
			updCnt +=
				deleteRecords(context, dao, tableName, tgtKeyType, tgtKeyList, ctxListKey, paramColMap)
					+ insertRecords(context, dao, tableName, tgtKeyList, ctxListKey, paramColMap);
			break;
		case UPSERT_TYPE :
			updCnt += upsertRecords(context, dao, tableName, tgtKeyList, ctxListKey, paramColMap);
			break;
		default :
			throw new PosException("check property[dml-type=" + getProperty("dml-type") + "].");
		}

		// Without a resultkey property the count is stored under the table name plus "_dmlCnt",
		// for example "EMP_dmlCnt" for table EMP.
		String ctxResultKey = getProperty("resultkey");
		if (ctxResultKey == null)
			ctxResultKey = tableName + "_dmlCnt";
		context.put(ctxResultKey, new Integer(updCnt));

		return "success";
	}

	/**
	 * Upsert records according to chk array or list.
	 */
	protected int upsertRecords(
		PosContext context,
		PosGenericDao dao,
		String tableName,
		String[] tgtKeyList,
		String ctxListKey,
		Map paramColMap) {

		// Kept separately only to be added at the end; the caller sees the total of updates and
		// inserts.
		int updateCnt = 0;
		int insertCnt = 0;

	    // The per-table map is looked up by the tablename exactly as configured; on a miss
	    // loadTableMetadata builds it and stores it in the same region.
	    Map sqlCache = (Map) cacheManagerOf(dao).getCacheObject(tableName, "_sql_statement-region");
	    if (null == sqlCache)
	    	sqlCache = loadTableMetadata(dao, tableName);

		List listData;
		// Row source priority: an index array wins over list-key, and with neither the whole
		// context is treated as one row.
		if (tgtKeyList != null) {
			for (int i = 0; i < tgtKeyList.length; i++) {
				int index = Integer.parseInt(tgtKeyList[i]);
				// Existence is checked on the primary key, and updateRecord is called with
				// PRIMARY_TYPE whatever param-column-type says, so upsert always matches on the
				// primary key.
				if (hasRecord(index, dao, context, null, paramColMap, sqlCache)) {
					updateCnt += updateRecord(PRIMARY_TYPE, index, dao, context, null, paramColMap, sqlCache);
				} else {
					insertCnt += insertRecord(index, dao, context, null, paramColMap, sqlCache);
				}
			}
		} else if (ctxListKey != null) {
			listData = (List) context.get(ctxListKey);
			// A list-key that names no context entry is an error rather than an empty run, while
			// an empty list gives a count of zero.
			if (listData == null) {
				String errMsg = 
					new StringBuffer("Key [")
						.append(ctxListKey)
						.append("], List Data for Delete is Null")
						.toString();
				logger.logError(errMsg);
				throw new PosException(errMsg);
			}
			int siz = listData.size();
			for (int i = 0; i < siz; i++) {
				// Each list element is a Map searched before the context; index 0 is used because
				// a per-row map is expected to hold single values, not arrays.
				if (hasRecord(0, dao, context, (Map) listData.get(i), paramColMap, sqlCache)) {
					updateCnt += updateRecord(PRIMARY_TYPE, 0, dao, context, (Map) listData.get(i), paramColMap, sqlCache);
				} else {
					insertCnt += insertRecord(0, dao, context, (Map) listData.get(i), paramColMap, sqlCache);
				}
			}
		} else {
			// Single-row form: values come from the context, and a String[] value contributes only
			// its element at index 0.
			if (hasRecord(0, dao, context, null, paramColMap, sqlCache)) {
				updateCnt += updateRecord(PRIMARY_TYPE, 0, dao, context, null, paramColMap, sqlCache);
			} else {
				insertCnt += insertRecord(0, dao, context, null, paramColMap, sqlCache);
			}
		}

		return updateCnt + insertCnt;
	}

	/**
	 * Update records according to chk array or list.
	 */
	protected int updateRecords(
		PosContext context,
		PosGenericDao dao,
		String tableName,
		String tgtKeyType,
		String[] tgtKeyList,
		String ctxListKey,
		Map paramColMap) {

		List listData;
		int updateCnt = 0;

	    // Same cache lookup as in upsertRecords.
	    Map sqlCache = (Map) cacheManagerOf(dao).getCacheObject(tableName, "_sql_statement-region");
	    if (null == sqlCache)
	    	sqlCache = loadTableMetadata(dao, tableName);

		if (tgtKeyList != null) {
			for (int i = 0; i < tgtKeyList.length; i++) {
				int index = Integer.parseInt(tgtKeyList[i]);
				// Each index selects the same position in every String[] value, so index 2 updates
				// the row made of the third element of each column array.
				updateCnt += updateRecord(tgtKeyType, index, dao, context, null, paramColMap, sqlCache);
			}
		} else if (ctxListKey != null) {
			listData = (List) context.get(ctxListKey);
			if (listData == null) {
				String errMsg = 
					new StringBuffer("Key [")
						.append(ctxListKey)
						.append("], List Data for Delete is Null")
						.toString();
				logger.logError(errMsg);
				throw new PosException(errMsg);
			}
			int siz = listData.size();
			for (int i = 0; i < siz; i++) {
				updateCnt += updateRecord(tgtKeyType, 0, dao, context, (Map) listData.get(i), paramColMap, sqlCache);
			}
		} else {
			updateCnt += updateRecord(tgtKeyType, 0, dao, context, null, paramColMap, sqlCache);
		}
		return updateCnt;
	}

	/**
	 * Insert records according to chk array or list.
	 */
	protected int insertRecords(
		PosContext context,
		PosGenericDao dao,
		String tableName,
		String[] tgtKeyList,
		String ctxListKey,
		Map paramColMap) {

		List listData;
		int insertCnt = 0;

	    // Insert always uses the primary-key column lists and SQL; the configured key type does
	    // not apply here.
	    Map sqlCache = (Map) cacheManagerOf(dao).getCacheObject(tableName, "_sql_statement-region");
	    if (null == sqlCache)
	    	sqlCache = loadTableMetadata(dao, tableName);

		if (tgtKeyList != null) {
			for (int i = 0; i < tgtKeyList.length; i++) {
				int index = Integer.parseInt(tgtKeyList[i]);
				// Integer.parseInt throws NumberFormatException for a non-numeric entry, and an
				// index past the end of a value array throws ArrayIndexOutOfBoundsException.
				insertCnt += insertRecord(index, dao, context, null, paramColMap, sqlCache);
			}
		} else if (ctxListKey != null) {
			listData = (List) context.get(ctxListKey);
			if (listData == null) {
				String errMsg = 
					new StringBuffer("Key [")
						.append(ctxListKey)
						.append("], List Data for Delete is Null")
						.toString();
				logger.logError(errMsg);
				throw new PosException(errMsg);
			}
			int siz = listData.size();
			for (int i = 0; i < siz; i++) {
				insertCnt += insertRecord(0, dao, context, (Map) listData.get(i), paramColMap, sqlCache);
			}
		} else {
			insertCnt += insertRecord(0, dao, context, null, paramColMap, sqlCache);
		}
		return insertCnt;
	}

	/**
	 * Delete records according to chk array or list.
	 */
	protected int deleteRecords(
		PosContext context,
		PosGenericDao dao,
		String tableName,
		String tgtKeyType,
		String[] tgtKeyList,
		String ctxListKey,
		Map paramColMap) {

		int deleteCnt = 0;
		List listData;

	    // Key type N skips table metadata entirely; the WHERE columns are the left-hand names of
	    // param-columns.
	    if(NON_KEY_TYPE.equals(tgtKeyType)){
		    // The "__keylist" entry holds the left-hand names in configured order, for example [A,
		    // B] for "A=x|B".
		    List keyList = (paramColMap == null)?null:(List) paramColMap.get("__keylist");
		    // Built once and reused for every row, since only the bound values change from row to
		    // row.
		    String deleteSQL = buildDeleteSql(tableName, keyList);
			if (tgtKeyList != null) {
				for (int i = 0; i < tgtKeyList.length; i++) {
					int index = Integer.parseInt(tgtKeyList[i]);
					deleteCnt += deleteRecordsByList(index, dao, context, null, paramColMap,  keyList, deleteSQL);
				}
			} else if (ctxListKey != null) {
				listData = (List) context.get(ctxListKey);
				if (listData == null) {
					String errMsg = 
						new StringBuffer("Key [")
							.append(ctxListKey)
							.append("], List Data for Delete is Null")
							.toString();
					logger.logError(errMsg);
					throw new PosException(errMsg);
				}
				int siz = listData.size();
				for (int i = 0; i < siz; i++) {
	    			deleteCnt += 
	    				deleteRecordsByList(0, dao, context, (Map) listData.get(i), paramColMap,  keyList, deleteSQL);
	    		}
			} else {
				deleteCnt += 
	    				deleteRecordsByList(0, dao, context, null, paramColMap,  keyList, deleteSQL);
			}	        
	    }else{
		    // Types P and U need the cached metadata; deleteRecord picks the matching SQL and
		    // column list.
		    Map sqlCache = (Map) cacheManagerOf(dao).getCacheObject(tableName, "_sql_statement-region");
		    if (null == sqlCache)
		    	sqlCache = loadTableMetadata(dao, tableName);
	
			if (tgtKeyList != null) {
				for (int i = 0; i < tgtKeyList.length; i++) {
					int index = Integer.parseInt(tgtKeyList[i]);
					deleteCnt += deleteRecord(tgtKeyType, index, dao, context, null, paramColMap, sqlCache);
				}
			} else if (ctxListKey != null) {
				listData = (List) context.get(ctxListKey);
				if (listData == null) {
					String errMsg = 
						new StringBuffer("Key [")
							.append(ctxListKey)
							.append("], List Data for Delete is Null")
							.toString();
					logger.logError(errMsg);
					throw new PosException(errMsg);
				}
				int siz = listData.size();
				for (int i = 0; i < siz; i++) {
					deleteCnt += deleteRecord(tgtKeyType, 0, dao, context, (Map) listData.get(i), paramColMap, sqlCache);
				}
			} else {
				deleteCnt += deleteRecord(tgtKeyType, 0, dao, context, null, paramColMap, sqlCache);
			}
	    }
		return deleteCnt;	
	}

	/**
	 * The cache manager belongs to the DAO's query manager, so the cached SQL is shared by every
	 * activity using that DAO.
	 */
	private PosCacheManager cacheManagerOf(PosGenericDao dao) {
		return dao.getQueryManager().getCacheManager();
	}

	/**
	 * Maps a dml-type name to its code; "desert" means delete followed by insert of the same rows.
	 */
	private int toDmlType(String dmlType) {
		if ("delete".equalsIgnoreCase(dmlType))
			return DELETE_TYPE;
		else if ("desert".equalsIgnoreCase(dmlType))
			return DESERT_TYPE;
		else if ("insert".equalsIgnoreCase(dmlType))
			return INSERT_TYPE;
		else if ("upsert".equalsIgnoreCase(dmlType))
			return UPSERT_TYPE;
		else if ("update".equalsIgnoreCase(dmlType))
			return UPDATE_TYPE;
		else
			return -1;
	}

	/**
	 * Check has record method
	 * 
	 * @param index int
	 * @param context PosContext
	 * @param custCtx Map
	 * @param paramColMap Map
	 * @param sqlCache Map
	 * @return boolean
	 */
	private boolean hasRecord(
			int index,
			PosGenericDao dao, 
			PosContext context, 
			Map custCtx, 
			Map paramColMap, 
			Map sqlCache) {
		// Runs the cached existence select for one row, binding each primary-key column in key
		// order, and reports whether any row came back.
		PosParameter whereCls;
		PosRowSet rowSet;
		String selectSql;
		List primaryKeyList;

		selectSql = (String) sqlCache.get(SELECT_SQL_KEY);
		primaryKeyList = (List) sqlCache.get(PRIMARY_KEY_LIST_KEY);
		// Upsert cannot decide between insert and update without a primary key, so this fails
		// before any SQL is run.
		if (null == primaryKeyList || primaryKeyList.size() == 0)
			throw new PosException("It has no primary key.");

		whereCls = new PosParameter();
		// where column = ? and column = ? ...
		// Value Parameter
		Object wheCol = null;
		// Resolution used throughout: param-columns maps a table column to a context key (column K
		// mapped to "empNo" reads "empNo"); the value comes from the row map when it holds a
		// non-null entry, otherwise from the context.
		Object wheVal = null;
		// Primary Key
		for (int i = 0, siz = primaryKeyList.size(); i < siz; i++) {
			// where column name
			wheCol = 
				(paramColMap != null && paramColMap.get(primaryKeyList.get(i)) != null)
					? paramColMap.get(primaryKeyList.get(i))
					: primaryKeyList.get(i);

			// Where Param.
			wheVal = (custCtx != null && custCtx.get(wheCol) != null)
					? custCtx.get(wheCol)
					: context.get(wheCol);
			// A null key value is bound as null rather than rejected; a String[] contributes the
			// element at this row index, and any other object is bound as is.
			if (wheVal == null) {
				whereCls.setWhereClauseParameter(i, null);
			} else if (wheVal instanceof String[]) {
				whereCls.setWhereClauseParameter(i, ((String[]) wheVal)[index]);
			} else {
				whereCls.setWhereClauseParameter(i, wheVal);
			}
		}
		// Query
		rowSet = dao.findByQueryStatement(selectSql, whereCls);
		// Existence of Record
		if (rowSet.hasNext())
			return true;
		else
			return false;
	}

	/**
	 * Insert record according to index.
	 */
	private int insertRecord(
		int index,
		PosGenericDao dao,
		PosContext context,
		Map custCtx,
		Map paramColMap,
		Map sqlCache) {

		PosParameter valueParam;
		String insertSql;
		List nonPrimaryKeyList;
		List primaryKeyList;
		List uniqueList;

		// These lists must come from the same map as the SQL, because parameter positions follow
		// the column order used to build it.
		insertSql = (String) sqlCache.get(INSERT_SQL_KEY);
		primaryKeyList = (List) sqlCache.get(PRIMARY_KEY_LIST_KEY);
		nonPrimaryKeyList = (List) sqlCache.get(NON_PRIMARY_KEY_LIST_KEY);
		uniqueList = (List) sqlCache.get(UNIQUE_LIST_KEY);

		// Insert
		valueParam = new PosParameter();
		// Value Parameter
		Object valCol = null;
		Object valVal = null;
		// Non-Primary Key
		for (int i = 0, siz = nonPrimaryKeyList.size(); i < siz; i++){
			// value column name
			valCol = 
				(paramColMap != null && paramColMap.get(nonPrimaryKeyList.get(i)) != null) 
					? paramColMap.get(nonPrimaryKeyList.get(i))
					: nonPrimaryKeyList.get(i);

			// Value Param.
			valVal = (custCtx != null && custCtx.get(valCol) != null)
					? custCtx.get(valCol)
					: context.get(valCol);
			
			// A null non-key value is allowed unless the column is in the unique-constraint column
			// list, in which case the row is rejected before the insert runs.
			if (valVal == null) {
				// 고유키 : NULL 체크 수행.
				if (uniqueList != null && uniqueList.contains(nonPrimaryKeyList.get(i)))
					throw new PosException(valCol + "'s value can't be null.");
				
				valueParam.setValueParamter(i, null);
				
			} else if (valVal instanceof String[]) {
				// Non-key values take positions 0 to n-1, matching the non-key columns that lead
				// the insert column list.
				valueParam.setValueParamter(i, ((String[]) valVal)[index]);
			} else {
				valueParam.setValueParamter(i, valVal);
			}
		}

		// Primary Key
		int valOffset = nonPrimaryKeyList.size();
		// Key values continue after the non-key values; with 3 non-key and 2 key columns they take
		// positions 3 and 4, matching "(A,B,C,K1,K2)".
		for (int i = 0, siz = primaryKeyList.size(); i < siz; i++) {
			// where column name
			valCol = 
				(paramColMap != null && paramColMap.get(primaryKeyList.get(i)) != null) 
			? paramColMap.get(primaryKeyList.get(i))
			: primaryKeyList.get(i);

			// Where Param.
			valVal = (custCtx != null && custCtx.get(valCol) != null)
					? custCtx.get(valCol)
					: context.get(valCol);
			// Key columns must have a value, since a null in a primary key column is rejected by
			// the database anyway.
			if (valVal == null)
				throw new PosException(valCol + "'s value can't be null.");
			
			if (valVal instanceof String[]) {
				valueParam.setValueParamter(valOffset, ((String[]) valVal)[index]);
			} else {
				valueParam.setValueParamter(valOffset, valVal);
			}
			valOffset++;
		}

		// Returns the DAO's reported row count for the insert.
		return dao.insertByQueryStatement(insertSql, valueParam);
	}

	/**
	 * Update record according to index.
	 */
	private int updateRecord(
		String gubun,
		int index,
		PosGenericDao dao,
		PosContext context,
		Map custCtx,
		Map paramColMap,
		Map sqlCache) {

		PosParameter whereCls;
		String updateSql;
		List nonPrimaryKeyList;
		List primaryKeyList;

		// gubun "U" switches to the unique-constraint SQL and lists; any other value, including
		// "N", uses the primary-key ones.
		updateSql =
			(UNIQUE_TYPE.equals(gubun))
				? (String) sqlCache.get(UPDATE_UNIQUE_SQL_KEY) : (String) sqlCache.get(UPDATE_SQL_KEY);
		primaryKeyList =
			(UNIQUE_TYPE.equals(gubun))
				? (List) sqlCache.get(UNIQUE_LIST_KEY)
				: (List) sqlCache.get(PRIMARY_KEY_LIST_KEY);
		nonPrimaryKeyList =
			(UNIQUE_TYPE.equals(gubun))
				? (List) sqlCache.get(NON_UNIQUE_LIST_KEY)
				: (List) sqlCache.get(NON_PRIMARY_KEY_LIST_KEY);

		// One parameter object holds both parts: SET values first at positions 0 to n-1, then
		// WHERE key values, matching the "set ... where ..." order of the cached SQL.
		whereCls = new PosParameter();
		// where column = ? and column = ? ...
		// Value Parameter
		Object wheCol = null;
		Object wheVal = null;
		// Non-Primary Key
		for (int i = 0, siz = nonPrimaryKeyList.size(); i < siz; i++){
			// where column name
			wheCol =
				(paramColMap != null
					&& paramColMap.get(nonPrimaryKeyList.get(i)) != null)
					? paramColMap.get(nonPrimaryKeyList.get(i))
					: nonPrimaryKeyList.get(i);

			// Where Param.
			wheVal = (custCtx != null && custCtx.get(wheCol) != null)
					? custCtx.get(wheCol)
					: context.get(wheCol);
			// A null SET value is bound as null, so the update clears that column.
			if (wheVal == null) {
				whereCls.setWhereClauseParameter(i, null);
			} else if (wheVal instanceof String[]) {
				whereCls.setWhereClauseParameter(i, ((String[]) wheVal)[index]);
			} else {
				whereCls.setWhereClauseParameter(i, wheVal);
			}
		}

		// Primary Key
		int wheOffset = nonPrimaryKeyList.size();
		// Key positions start after the SET values; with 2 SET columns and 1 key, the key binds at
		// position 2.
		for (int i = 0, siz = primaryKeyList.size(); i < siz; i++) {
			// where column name
			wheCol =
				(paramColMap != null
					&& paramColMap.get(primaryKeyList.get(i)) != null)
					? paramColMap.get(primaryKeyList.get(i))
					: primaryKeyList.get(i);
			// Where Param.
			wheVal =
				(custCtx != null && custCtx.get(wheCol) != null)
					? custCtx.get(wheCol)
					: context.get(wheCol);
			// A null key is rejected here, unlike in hasRecord and deleteRecord, where it is bound
			// as null.
			if (wheVal == null)
				throw new PosException(wheCol + "'s value can't be null");
			if (wheVal instanceof String[])
				whereCls.setWhereClauseParameter(wheOffset, ((String[]) wheVal)[index]);
			else
				whereCls.setWhereClauseParameter(wheOffset, wheVal);
			wheOffset++;
		}
		// Returns the DAO's count of rows updated, which is 0 when no row has this key.
		return dao.updateByQueryStatement(updateSql, whereCls);
	}

	/**
	 * Delete record according to index.
	 */
	private int deleteRecord(
		String gubun,
		int index,
		PosGenericDao dao,
		PosContext context,
		Map custCtx,
		Map paramColMap,
		Map sqlCache) {

		PosParameter whereCls;
		String deleteSql;
		List primaryKeyList;

		// "U" selects the delete by unique columns; any other value deletes by primary key.
		deleteSql = 
			(UNIQUE_TYPE.equals(gubun))
				? (String) sqlCache.get(DELETE_UNIQUE_SQL_KEY)
				: (String) sqlCache.get(DELETE_SQL_KEY);
		primaryKeyList = 
			(UNIQUE_TYPE.equals(gubun))
				? (List) sqlCache.get(UNIQUE_LIST_KEY)
				: (List) sqlCache.get(PRIMARY_KEY_LIST_KEY);

		// Delete By Primary Key or Delete By Unique
		whereCls = new PosParameter();
		// where column = ? and column = ? ...
		// Value Parameter
		Object wheCol = null;
		Object wheVal = null;
		// Primary Key
		for (int i = 0, siz = primaryKeyList.size(); i < siz; i++) {
			// where column name
			wheCol = 
				(paramColMap != null && paramColMap.get(primaryKeyList.get(i)) != null) 
					? paramColMap.get(primaryKeyList.get(i))
					: primaryKeyList.get(i);

			// Where Param.
			wheVal = (custCtx != null && custCtx.get(wheCol) != null)
					? custCtx.get(wheCol)
					: context.get(wheCol);
			// A null key value is bound as null rather than rejected, and under SQL's = comparison
			// a null never matches, so such a row deletes nothing.
			if (wheVal == null) {
				whereCls.setWhereClauseParameter(i, null);
			} else if (wheVal instanceof String[]) {
				whereCls.setWhereClauseParameter(i, ((String[]) wheVal)[index]);
			} else {
				whereCls.setWhereClauseParameter(i, wheVal);
			}
		}
		// Returns the DAO's count of deleted rows.
		return dao.deleteByQueryStatement(deleteSql, whereCls);
	}

	/**
	 * Delete record according to index.
	 */
	private int deleteRecordsByList(
		int index,
		PosGenericDao dao,
		PosContext context,
		Map custCtx,
		Map paramColMap,
		List keyList,
		String deleteSQL) {

		PosParameter whereCls;
	
		// With no key columns the SQL has no WHERE clause and runs without parameters, deleting
		// every row in the table.
		if(keyList == null || keyList.size() <= 0)
			return dao.deleteByQueryStatement(deleteSQL);
		
		// where column = ? and column = ? ...
		whereCls = new PosParameter();
		// Value Parameter
		Object wheVal = null;
		// Keys
		for (int i = 0, siz = keyList.size(); i < siz; i++) {
			// where param.
			wheVal =
				(custCtx != null
					&& custCtx.get(paramColMap.get(keyList.get(i))) != null)
					? custCtx.get(paramColMap.get(keyList.get(i)))
					: context.get(paramColMap.get(keyList.get(i)));
			// Values are looked up by the mapped context key, not by the column name; paramColMap
			// is non-null here because the key list came from it.
			if (wheVal == null) {
				whereCls.setWhereClauseParameter(i, null);
			} else if (wheVal instanceof String[]) {
				whereCls.setWhereClauseParameter(i, ((String[]) wheVal)[index]);
			} else {
				whereCls.setWhereClauseParameter(i, wheVal);
			}
		}
		return dao.deleteByQueryStatement(deleteSQL, whereCls);
	}

	/**
	 * Builds the key-less delete, for example "delete from T where A=? and B=?" for keys [A, B],
	 * or plain "delete from T" for a null or empty list.
	 */
	private String buildDeleteSql(String tableName, List keyList){
		
	    StringBuffer deleteSQL = new StringBuffer();
		deleteSQL.append(DELETE_PREFIX)
			.append(tableName);
			
		if(keyList != null && keyList.size() > 0){
		    deleteSQL.append(WHERE_CLAUSE)
				.append(keyList.get(0))
				.append(EQUALS_PARAM);
	
			for (int i = 1, siz = keyList.size(); i < siz; i++) {
				deleteSQL.append(AND_CLAUSE)
					.append(keyList.get(i))
					.append(EQUALS_PARAM);
			}
		}
		return deleteSQL.toString();
	}
	
	/**
	 * Parses "COL=ctxKey|COL2|COL3=ctxKey3" into column-to-context-key pairs, for example
	 * {COL=ctxKey, COL2=COL2, COL3=ctxKey3} plus the key list [COL, COL2, COL3].
	 */
	protected Map parseParameters(String param) {
		if (param == null || param.trim().length() == 0)
			return null;
		// StringTokenizer skips empty tokens, so "A||B" gives the same result as "A|B";
		// surrounding spaces are kept.
		StringTokenizer st = new StringTokenizer(param, "|");
		Map paramColMap = new HashMap();
		List keyList = new ArrayList();
		while (st.hasMoreElements()) {
		   // The limit of 2 splits only at the first "=", so any further "=" stays in the context
		   // key.
		   String[] sa = st.nextToken().split("=", 2);
		   // a column given without "=" maps to itself
		   String mappedCol = (sa.length < 2) ? sa[0] : sa[1];
		   // A repeated column keeps its last mapping in the map but is added to the key list each
		   // time.
		   paramColMap.put(sa[0], mappedCol);
		   keyList.add(sa[0]);
		}
		// The key list lives in the same map under "__keylist", so that name cannot also be used
		// as a column.
		paramColMap.put("__keylist", keyList);	
		return paramColMap;
	}

	/**
	 * Builds the SQL and column lists for one table from the data dictionary, stores them in the
	 * DAO's cache manager and returns the same map.
	 */
	private Map loadTableMetadata(PosGenericDao dao, String tableName) {
		PosCacheManager cacheMgr = cacheManagerOf(dao);
	    Map cache = new HashMap();
		PosRowSet rowSet;
		PosRow row;
		
		// Table 의 수정가능 Columns 찾아야
		List selectedColumnList = null;
		List updatedColumnList = null;
		StringBuffer insertSql = null;
		StringBuffer updateSql = null;
		StringBuffer deleteSql = null;
		StringBuffer selectSql = null;

		List uniqueColumnList = null;
		List nonUniqueColumnList = null;
		StringBuffer updateUniqueSql = null;
		StringBuffer deleteUniqueSql = null;
		StringBuffer selectUniqueSql = null;
		
		PosParameter parameter1 = new PosParameter();
		boolean hasPrimaryKey = false;
		boolean hasUniqueKey = false;

		// 테이블의 CONSTRAINIT가 있는 경우 상태 확인
		parameter1.setWhereClauseParameter(0, tableName);
		// The first query only sets the two flags below; each column query runs only for a
		// constraint type that exists.
		rowSet =
			dao.findByQueryStatement(CONSTRAINT_TYPE_QUERY, parameter1);
		while (rowSet.hasNext()) {
			row = (PosRow) rowSet.next();

			// The flags only move from false to true, so the order of the DISTINCT rows does not
			// matter.
			if (!hasPrimaryKey)
				hasPrimaryKey =
					PRIMARY_TYPE.equals((String) row.getAttribute(CONSTRAINT_TYPE_COLUMN));
			if (!hasUniqueKey)
				hasUniqueKey =
					UNIQUE_TYPE.equals((String) row.getAttribute(CONSTRAINT_TYPE_COLUMN));
		}
		
		// 테이블의 Constraint: Primary Key 검색
		if (hasPrimaryKey) {
			// The first parameter is the constraint type and the second the table name, matching
			// the two upper(?) placeholders of COLUMN_METADATA_QUERY in order.
			PosParameter parameter2 = new PosParameter();
			parameter2.setWhereClauseParameter(0, PRIMARY_TYPE);
			parameter2.setWhereClauseParameter(1, tableName);
			rowSet =
				dao.findByQueryStatement(
						COLUMN_METADATA_QUERY,
					parameter2);
			// Rows come with null POSITION first (non-key columns by COLUMN_ID), then key columns
			// by constraint position, so non-key columns always lead the insert column list.
			if (rowSet.hasNext()) {
				// 테이블의 실제 수정 가능한 field만 구분(prepared statement를 위해서...)
				// 1차로 테이블의 모든 컬럼을 대상으로 함(Primary Key 제외)
				selectedColumnList = new ArrayList();
				updatedColumnList = new ArrayList();
				insertSql = new StringBuffer();
				updateSql = new StringBuffer();
				deleteSql = new StringBuffer();
				selectSql = new StringBuffer();
				// The first row is handled outside the loop so the insert column list starts
				// without a leading comma.
				row = (PosRow) rowSet.next();
				if (row.getAttribute(POSITION_COLUMN) != null) {
					selectedColumnList.add(row.getAttribute(COLUMN_NAME_COLUMN));
				}else
					updatedColumnList.add(row.getAttribute(COLUMN_NAME_COLUMN));
				insertSql.append(INSERT_PREFIX).append(tableName).append(OPEN_PAREN);
				updateSql.append(UPDATE_PREFIX).append(tableName).append(SET_CLAUSE);
				deleteSql.append(DELETE_PREFIX).append(tableName).append(WHERE_CLAUSE);
				selectSql.append(SELECT_TMP_PREFIX).append(tableName).append(WHERE_CLAUSE);
				insertSql.append(row.getAttribute(COLUMN_NAME_COLUMN));
				
				while (rowSet.hasNext()) {
					row = (PosRow) rowSet.next();
					if (row.getAttribute(POSITION_COLUMN) != null) {
						selectedColumnList.add(row.getAttribute(COLUMN_NAME_COLUMN));
					}else
						updatedColumnList.add(row.getAttribute(COLUMN_NAME_COLUMN));
					insertSql.append(COMMA).append(row.getAttribute(COLUMN_NAME_COLUMN));
				}
				// Placeholder count must equal the column count. This "?" covers the first column,
				// the loop below adds one per further non-key column, and the later ",?" (only when
				// non-key columns exist) plus its loop cover the key columns. For non-key A,B,C and key K1,K2 this gives
				// "insert into T(A,B,C,K1,K2) values (?,?,?,?,?)".
				insertSql
					.append(CLOSE_PAREN)
					.append(VALUES_CLAUSE)
					.append(OPEN_PAREN)
					.append(PARAM_MARK);

				// SET list of non-key columns, for example "update T set A=?,B=?" before the WHERE
				// part.
				if (!updatedColumnList.isEmpty())
					updateSql.append(updatedColumnList.get(0)).append(EQUALS_PARAM);

				for (int i = 1, siz = updatedColumnList.size(); i < siz; i++) {
					insertSql.append(COMMA_PARAM);
					updateSql.append(COMMA).append(updatedColumnList.get(i)).append(EQUALS_PARAM);
				}

				// WHERE parts for update, delete and select all list the key columns in the same
				// order, so the same binding loop fits each of them.
				updateSql.append(WHERE_CLAUSE).append(selectedColumnList.get(0)).append(EQUALS_PARAM);
				deleteSql.append(selectedColumnList.get(0)).append(EQUALS_PARAM);
				selectSql.append(selectedColumnList.get(0)).append(EQUALS_PARAM);

				if (!updatedColumnList.isEmpty())
					insertSql.append(COMMA_PARAM);
				for (int i = 1, siz = selectedColumnList.size(); i < siz; i++) {
					insertSql.append(COMMA_PARAM);
					updateSql
						.append(AND_CLAUSE)
						.append(selectedColumnList.get(i))
						.append(EQUALS_PARAM);
					deleteSql
						.append(AND_CLAUSE)
						.append(selectedColumnList.get(i))
						.append(EQUALS_PARAM);
					selectSql
						.append(AND_CLAUSE)
						.append(selectedColumnList.get(i))
						.append(EQUALS_PARAM);
				}
				insertSql.append(CLOSE_PAREN);
				// Stored under both SQL and column-list keys; each single-row method reads a
				// matching pair from here.
				cache.put(PRIMARY_KEY_LIST_KEY, selectedColumnList);
				cache.put(NON_PRIMARY_KEY_LIST_KEY, updatedColumnList);
				cache.put(INSERT_SQL_KEY, insertSql.toString());
				cache.put(UPDATE_SQL_KEY, updateSql.toString());
				cache.put(DELETE_SQL_KEY, deleteSql.toString());
				cache.put(SELECT_SQL_KEY, selectSql.toString());
			}
		} else {
			// Without a primary key none of the primary-key entries are stored, so hasRecord
			// throws its no-primary-key error for this table.
			logger.logWarn("It doesn't have a constraint, type P(rimary Key).");
		}
		
		// Table 의 Constraint: Unique 검색
		if (hasUniqueKey) {
			PosParameter parameter3 = new PosParameter();
			parameter3.setWhereClauseParameter(0, UNIQUE_TYPE);
			parameter3.setWhereClauseParameter(1, tableName);
			rowSet =
				dao.findByQueryStatement(
					COLUMN_METADATA_QUERY,
					parameter3);
			// As in the primary-key block, null-POSITION rows come first, then the unique columns
			// in constraint order.
			if (rowSet.hasNext()) {
				// Table 의 Primary Key로 등록된 컬럼은 Unique Constraint를 설정할 수 없으므로 Primary Key 컬럼 제거
				// 1차로 테이블의 모든 컬럼을 대상으로 함(Primary Key 제외)
				uniqueColumnList = new ArrayList();
				nonUniqueColumnList = new ArrayList();
				updateUniqueSql = new StringBuffer();
				deleteUniqueSql = new StringBuffer();
				selectUniqueSql = new StringBuffer();

				// Primary-key columns are left out of the unique SET list, so an update by unique
				// key never changes the primary key.
				List selectedColumnList2 = cache.containsKey(PRIMARY_KEY_LIST_KEY) ? (List) cache.get(PRIMARY_KEY_LIST_KEY) : new ArrayList();

				// A non-key column is kept only when it is not a primary-key column; unique
				// columns are always kept.
				row = (PosRow) rowSet.next();
				if (row.getAttribute(POSITION_COLUMN) != null)
					uniqueColumnList.add(row.getAttribute(COLUMN_NAME_COLUMN));
				else if (!selectedColumnList2.contains(row.getAttribute(COLUMN_NAME_COLUMN)))
					nonUniqueColumnList.add(row.getAttribute(COLUMN_NAME_COLUMN));
				updateUniqueSql.append(UPDATE_PREFIX).append(tableName).append(SET_CLAUSE);
				deleteUniqueSql
					.append(DELETE_PREFIX)
					.append(tableName)
					.append(WHERE_CLAUSE);
				selectUniqueSql
				.append(SELECT_TMP_PREFIX)
				.append(tableName)
				.append(WHERE_CLAUSE);
					
				while (rowSet.hasNext()) {
					row = (PosRow) rowSet.next();
					
					if (row.getAttribute(POSITION_COLUMN) != null) {
						uniqueColumnList.add(row.getAttribute(COLUMN_NAME_COLUMN));
					} else
						if (!selectedColumnList2.contains(row.getAttribute(COLUMN_NAME_COLUMN)))
							nonUniqueColumnList.add(row.getAttribute(COLUMN_NAME_COLUMN));
				}

				// SET list of the remaining columns, for example "update T set C=?" when A is the
				// primary key and B the unique column of table (A,B,C).
				if (!nonUniqueColumnList.isEmpty())
					updateUniqueSql
						.append(nonUniqueColumnList.get(0))
						.append(EQUALS_PARAM);
				for (int i = 1, siz = nonUniqueColumnList.size(); i < siz; i++) {
					updateUniqueSql
						.append(COMMA)
						.append(nonUniqueColumnList.get(i))
						.append(EQUALS_PARAM);
				}

				// WHERE parts for update, delete and select by unique key use the unique columns
				// in the same order.
				updateUniqueSql
					.append(WHERE_CLAUSE)
					.append(uniqueColumnList.get(0))
					.append(EQUALS_PARAM);
				deleteUniqueSql
					.append(uniqueColumnList.get(0))
					.append(EQUALS_PARAM);
				selectUniqueSql
				.append(uniqueColumnList.get(0))
				.append(EQUALS_PARAM);
				
				for (int i = 1, siz = uniqueColumnList.size(); i < siz; i++) {
					updateUniqueSql
						.append(AND_CLAUSE)
						.append(uniqueColumnList.get(i))
						.append(EQUALS_PARAM);
					deleteUniqueSql
						.append(AND_CLAUSE)
						.append(uniqueColumnList.get(i))
						.append(EQUALS_PARAM);
					selectUniqueSql
					.append(AND_CLAUSE)
					.append(uniqueColumnList.get(i))
					.append(EQUALS_PARAM);
				}
				// These literals are the values of UNIQUE_LIST_KEY, NON_UNIQUE_LIST_KEY and the
				// *_UNIQUE_SQL_KEY constants that the readers use.
				cache.put("Unique", uniqueColumnList);
				cache.put("Non-Unique", nonUniqueColumnList);
				cache.put("u_unique", updateUniqueSql.toString());
				cache.put("d_unique", deleteUniqueSql.toString());
				cache.put("s_unique", selectUniqueSql.toString());
			}
		}

		// The map is stored under the tablename as given, so "emp" and "EMP" get separate entries
		// even though the SQL upper-cases the name.
		cacheMgr.putCacheObject(tableName, cache, "_sql_statement-region");
		
		// The caller uses this returned map directly, without reading it back from the cache.
		return cache;
	}
}
