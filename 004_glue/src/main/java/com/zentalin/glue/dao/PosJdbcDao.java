/*
 * Implements the generic DAO on top of Spring's JdbcTemplate. Queries are either looked up by id
 * through a PosQueryManager or given as raw SQL, can take an extra caller where or order by
 * clause, and run as list queries, paged queries, single DML statements or chunked batches.
 * Registered queries with dynamic where sets get their where text from whichever parameters are
 * non-empty, and queries with named parameters are re-parsed so the names become an ordered
 * positional list. Setting the DataSource triggers createJdbcTemplate, which detects the database
 * product, builds the sequence from that product name and then picks the LOB handler. Spring
 * DataAccessExceptions are translated into PosDaoException types that carry the failing SQL.
 */
package com.zentalin.glue.dao;

import com.zentalin.glue.PosException;
import com.zentalin.glue.dao.manager.PosColumnManager;
import com.zentalin.glue.dao.manager.PosQueryDefinition;
import com.zentalin.glue.dao.manager.PosQueryManager;
import com.zentalin.glue.dao.manager.PosWhereDefinition;
import com.zentalin.glue.dao.sequence.PosSequence;
import com.zentalin.glue.dao.sequence.PosSequenceFactory;
import com.zentalin.glue.dao.vo.PosAuditAttributes;
import com.zentalin.glue.dao.vo.PosPageSet;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowImpl;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.dao.vo.PosRowSetImpl;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.object.SqlUpdate;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.jdbc.support.lob.OracleLobHandler;
import org.springframework.jdbc.support.nativejdbc.SimpleNativeJdbcExtractor;
import org.springframework.util.FileCopyUtils;

public class PosJdbcDao extends JdbcDaoSupport implements PosGenericDao {

	/**
	 * The logger is created for the runtime class, so subclasses log under their own name.
	 */
	protected final PosLog log = PosLogFactory.getLogger(getClass());

	/**
	 * Supplies registered query definitions. findQueryDefinition dereferences it, so it must be
	 * set before any id-based call.
	 */
	private PosQueryManager queryManager;

	/**
	 * Largest number of parameter sets sent in one JDBC batch. batchUpdateByQueryStatement splits
	 * longer arrays into chunks of this size.
	 */
	private int batchUpdateLimit = DEFAULT_BATCH_UPDATE_SIZE;

	/**
	 * When true, positional insert and update statements get audit values in their bind list.
	 * Named statements skip them and log a warning.
	 */
	private boolean auditAttributeOption = false;

	/**
	 * When true, each result set gets column definitions from columnManager. setColumnDefCache
	 * sets this flag and creates the manager together.
	 */
	protected boolean columnDefInfoCached = false;

	protected PosColumnManager columnManager;

	/**
	 * Set during template creation. It holds "unknown DBMS" when no connection metadata could be
	 * read.
	 */
	protected String databaseProductName;

	/**
	 * Stays null if PosSequenceFactory failed, in which case getSequence throws.
	 */
	protected PosSequence sequence;

	/**
	 * Chosen by initLobHandler and given to every SqlLobValue that toLobValue builds.
	 */
	protected LobHandler lobHandler = null;

	protected static final String sqlDelimiters = " \n\r\f\t,()=<>&|+-=/*'^![]#~\\";

	public String getDatabaseProductName() {
		return databaseProductName;
	}

	public void setBatchUpdateLimit(int batchUpdateLimit) {
		this.batchUpdateLimit = batchUpdateLimit;
	}

	public int getBatchUpdateLimit() {
		return this.batchUpdateLimit;
	}

	/**
	 * The shorter find overloads pass null for each missing piece, and the four-argument form
	 * handles every case.
	 */
	public PosRowSet find(String queryId) {
		return find(queryId, null, null, null);
	}

	public PosRowSet find(final String queryId, final PosParameter parameter) {
		return find(queryId, null, null, parameter);
	}

	public PosRowSet find(final String queryId, final String where,
			final PosParameter parameter) {
		return find(queryId, where, null, parameter);
	}

	/**
	 * Resolves the query by id (PosDaoException for an unknown id) and branches on two properties
	 * of the definition. Dynamic where sets include their clauses only for non-empty parameters.
	 * Named parameters must be turned into positional ones. A fetch size below 1 falls back to
	 * DEFAULT_FETCH_SIZE.
	 */
	public PosRowSet find(final String queryId, final String where,
			final String orderBy, final PosParameter parameter) {
		PosRowSet rs;

		PosQueryDefinition queryDef = findQueryDefinition(queryId);
		int fetchSize = queryDef.getFetchSize();
		boolean isNamed = queryDef.isIncludedNamedParameter();

		if (fetchSize < 1)
			fetchSize = DEFAULT_FETCH_SIZE;

		if (queryDef.isIncludedDynamicWhere()) {
			// The helper merges the definition's own order by with the caller's. The where text
			// comes from the dynamic sets plus the caller's where.
			String newOrderBy = PosQueryStringHelper.makeOrderByClause(queryDef
					.getOrderby(), orderBy);
			String newWhere = buildWhereClause(queryDef, parameter, where);

			String query = PosQueryStringHelper.createQueryStmtWhereOrderByClause(
					queryDef.getQueryStatement(true), newWhere, newOrderBy);

			if (isNamed) {
				// The assembled text differs from the registered one, so it is parsed into a
				// fresh, uncached definition. That gives the names in the order they now appear.
				PosQueryDefinition newDef = buildQueryDefinition(queryId, query,
						false);
				PosParameter namedParameter = toWhereClauseParameters(newDef
						.getNamedParameter(), parameter);
				rs = queryRowSet(queryId, newDef.getQueryStatement(),
						namedParameter, fetchSize);
			} else {
				// For a positional dynamic query, the parameter list is compacted to match the
				// clauses buildWhereClause kept. Both skip the same null or empty values.
				PosParameter bindingParameter = reorderWhereParameters(parameter,
						queryDef.getFixedBindingCnt(),
						queryDef.getBindingCnt());
				rs = queryRowSet(queryId, query, bindingParameter, fetchSize);
			}
		} else {
			String query = PosQueryStringHelper.createQueryStmtWhereOrderByClause(
					queryDef.getQueryStatement(true), where, orderBy);
			// Without an extra where or order by the registered definition is reused, and is rebuilt
			// only when it has no name list yet. An extra where or order by changes the query text,
			// so a fresh definition is parsed from it.
			if (isNamed) {
				PosQueryDefinition newDef = queryDef;
				if ((where == null || where.trim().length() == 0) && (orderBy == null || orderBy.trim().length() == 0)) {
					if (queryDef.getNamedParameter() == null) {
						// Passing true hands the registered definition object itself to the
						// parser, rather than a new one.
						newDef = buildQueryDefinition(queryId, query, true);
					}
				} else {
					newDef = buildQueryDefinition(queryId, query, false);
				}
				PosParameter namedParameter = toWhereClauseParameters(newDef
						.getNamedParameter(), parameter);
				rs = queryRowSet(queryId, newDef.getQueryStatement(),
						namedParameter, fetchSize);
			} else {
				// Positional, non-dynamic queries bind the parameters exactly as given.
				rs = queryRowSet(queryId, query, parameter, fetchSize);
			}
		}

		return rs;
	}

	// Keeps the fixed parameters, drops empty dynamic-where parameters and keeps the rest.
	private PosParameter reorderWhereParameters(final PosParameter parameter,
			final int ignoreSize, final int size) {
		int valIdx = 0;
		PosParameter newParam = new PosParameter();

		// parameter must be non-null here, and each entry in the dynamic range is read as a
		// String.
		Object[] params = (parameter).whereClauseParamsToArray();

		for (int i = 0; i < ignoreSize; i++) {
			newParam.setWhereClauseParameter(valIdx, params[i]);
			valIdx++;
		}
		// Example: ignoreSize 1, size 3, params {"A","","C","","Z"} keeps A, then C from indexes 1
		// to 3, then Z from index 4, giving [A, C, Z].
		int ub = ignoreSize + size;
		for (int i = ignoreSize; i < ub; i++) {
			if (params[i] == null || ((String) params[i]).length() <= 0)
				continue;
			newParam.setWhereClauseParameter(valIdx, params[i]);
			valIdx++;
		}
		int sub = ignoreSize + size;
		int ub2 = params.length;
		for (int i = sub; i < ub2; i++) {
			newParam.setWhereClauseParameter(valIdx, params[i]);
			valIdx++;
		}
		return newParam;
	}

	/**
	 * Parses query text into a definition. With a query id and isCached, the registered definition
	 * object goes to the parser. Otherwise a new empty definition is used, so the registry is not
	 * touched. A null id always gets a new definition.
	 */
	private PosQueryDefinition buildQueryDefinition(String queryId,
			String query, boolean isCached) {

		PosQueryDefinition newDef = null;

		if (queryId != null) {
			newDef = (isCached) ? findQueryDefinition(queryId)
					: new PosQueryDefinition();

		} else {
			newDef = new PosQueryDefinition();
		}
		PosQueryDefinition rd = PosQueryStringHelper.createQueryDefinition(newDef, query);

		return rd;
	}

	/**
	 * Maps named values to positional where-clause parameters in the order of the name list str. A
	 * String[] value contributes only its first element. params must be non-null whenever str is
	 * non-empty.
	 */
	private PosParameter toWhereClauseParameters(List str, PosParameter params) {
		PosParameter newParams = new PosParameter();
		for (int i = 0, ub = str.size(); i < ub; i++) {
			Object param = params.getNamedParamter(str.get(i));
			if (param instanceof String[]) {
				newParams.setWhereClauseParameter(i, ((String[]) param)[0]);
			} else {
				newParams.setWhereClauseParameter(i, param);
			}
		}
		return newParams;
	}

	/**
	 * Same mapping as toWhereClauseParameters, but it fills value parameters, which
	 * buildDmlParameters binds for inserts.
	 */
	private PosParameter toValueParameters(List str, PosParameter params) {
		PosParameter newParams = new PosParameter();
		for (int i = 0; i < str.size(); i++) {
			Object param = params.getNamedParamter(str.get(i));

			if (param instanceof String[]) {
				newParams.setValueParamter(i, ((String[]) param)[0]);
			} else {
				newParams.setValueParamter(i, param);
			}
		}
		return newParams;
	}

	/**
	 * The raw-SQL overloads all fall through to the six-argument form. They default where and
	 * order by to null, fetch size to DEFAULT_FETCH_SIZE and isNamed to false.
	 */
	public PosRowSet findByQueryStatement(String queryStatement) {
		return findByQueryStatement(queryStatement, null, null, null, DEFAULT_FETCH_SIZE,
				false);
	}

	public PosRowSet findByQueryStatement(String queryStatement, int fetchSize) {
		return findByQueryStatement(queryStatement, null, null, null, fetchSize,
				false);
	}

	public PosRowSet findByQueryStatement(String queryStatement,
			PosParameter parameter) {
		return findByQueryStatement(queryStatement, null, null, parameter, DEFAULT_FETCH_SIZE,
				false);
	}

	public PosRowSet findByQueryStatement(String queryStatement,
			PosParameter parameter, int fetchSize) {
		return findByQueryStatement(queryStatement, null, null, parameter,
				fetchSize, false);
	}

	public PosRowSet findByQueryStatement(String queryStatement, String where,
			PosParameter parameter) {
		return findByQueryStatement(queryStatement, where, null, parameter,
				DEFAULT_FETCH_SIZE, false);
	}

	public PosRowSet findByQueryStatement(String queryStatement, String where,
			PosParameter parameter, int fetchSize) {
		return findByQueryStatement(queryStatement, where, null, parameter,
				fetchSize, false);
	}

	public PosRowSet findByQueryStatement(String queryStatement, String where,
			String orderBy, PosParameter parameter) {
		return findByQueryStatement(queryStatement, where, orderBy, parameter,
				DEFAULT_FETCH_SIZE, false);
	}

	public PosRowSet findByQueryStatement(String queryStatement, String where,
			String orderBy, PosParameter parameter, int fetchSize) {
		return findByQueryStatement(queryStatement, where, orderBy, parameter,
				fetchSize, false);
	}

	public PosRowSet findByQueryStatement(String queryStatement,
			PosParameter parameter, boolean isNamed) {
		return findByQueryStatement(queryStatement, null, null, parameter, DEFAULT_FETCH_SIZE,
				isNamed);
	}

	public PosRowSet findByQueryStatement(String queryStatement,
			PosParameter parameter, int fetchSize, boolean isNamed) {
		return findByQueryStatement(queryStatement, null, null, parameter,
				fetchSize, isNamed);
	}

	public PosRowSet findByQueryStatement(String queryStatement, String where,
			PosParameter parameter, boolean isNamed) {
		return findByQueryStatement(queryStatement, where, null, parameter,
				DEFAULT_FETCH_SIZE, isNamed);
	}

	public PosRowSet findByQueryStatement(String queryStatement, String where,
			PosParameter parameter, int fetchSize, boolean isNamed) {
		return findByQueryStatement(queryStatement, where, null, parameter,
				fetchSize, isNamed);
	}

	public PosRowSet findByQueryStatement(String queryStatement, String where,
			String orderBy, PosParameter parameter, boolean isNamed) {
		return findByQueryStatement(queryStatement, where, orderBy, parameter,
				DEFAULT_FETCH_SIZE, isNamed);
	}

	/**
	 * Raw SQL has no query id, so named parameters are always parsed into a fresh definition, and
	 * the row set gets no query key.
	 */
	public PosRowSet findByQueryStatement(String queryStatement, String where,
			String orderBy, PosParameter parameter, int fetchSize,
			boolean isNamed) {
		String newQuery = PosQueryStringHelper.createQueryStmtWhereOrderByClause(queryStatement,
				where, orderBy);

		if (isNamed) {
			PosQueryDefinition newDef = buildQueryDefinition(null, newQuery,
					false);
			PosParameter newParam = toWhereClauseParameters(newDef
					.getNamedParameter(), parameter);
			return queryRowSet(null, newDef.getQueryStatement(), newParam,
					fetchSize);
		} else {
			return queryRowSet(null, newQuery, parameter, fetchSize);
		}
	}

	/**
	 * Runs the statement through JdbcTemplate.queryForList, which gives one column-name map per
	 * row, then wraps the rows and may attach column definitions. A null params runs the statement
	 * without bind values.
	 */
	protected PosRowSet queryRowSet(String queryId, String query,
			PosParameter params, int fetchSize) {

		List result = null;

		long startTime;
		long endTime;

		try {
			startTime = System.currentTimeMillis();
			log.logInfo(new StringBuffer("Executing Query StartTime[").append(new Date(startTime)).append("]").toString());

			if (params != null)
				result = getJdbcTemplate().queryForList(query,
						params.whereClauseParamsToArray());
			else
				result = getJdbcTemplate().queryForList(query);

			endTime = System.currentTimeMillis();
			log.logInfo(new StringBuffer("Executing Query EndTime[").append(new Date(endTime)).append("] RunTime:[").append((endTime - startTime)).append("]").toString());
		} catch (DataAccessException e) {
			// Translation may already carry SQL taken from Spring's exception. Otherwise the
			// statement run here is recorded.
			PosDaoException pde = translateException(e);
			if (pde.getSql() == null)
				pde.setSql(query);
			throw pde;
		}

		// toPageSet builds a PosRowSetImpl, which is used here through its PosRowSet type.
		PosRowSet rs = (PosRowSet) toPageSet(result);

		setColumnDefinitions(rs, query, params);


		// Only id-based queries get a query key. Raw SQL leaves it unset.
		if (queryId != null)
			rs.setQueryKey(queryId);
		return rs;
	}

	/**
	 * Column definitions are looked up only after setColumnDefCache(true), which also created
	 * columnManager. They are keyed by the executed text and its bind values.
	 */
	protected void setColumnDefinitions(PosRowSet rs, String query,
			PosParameter params) {
		if (columnDefInfoCached) {
			Object[] queryParams = (params != null) ? params
					.whereClauseParamsToArray() : null;
			rs.setColumnDefs(columnManager.getColumnDefinition(getDataSource(),
					query, queryParams));
		}
	}

	/**
	 * Wraps each row map in a PosRowImpl in the driver's row order, and an empty list yields an
	 * empty set. list must not be null.
	 */
	protected PosPageSet toPageSet(List list) {
		List resultList = null;
		int size = list.size();
		resultList = new ArrayList(size);

		for (int idx = 0; idx < size; idx++) {
			resultList.add(new PosRowImpl((Map) list.get(idx)));
		}

		PosPageSet resultSet = new PosRowSetImpl(resultList);
		return resultSet;
	}

	// DML types: 2 = update, 3 = insert, 4 = delete
	public int update(String queryId, PosParameter params) {
		// Id-based DML never asks for named handling here. dispatchDml reads that from the
		// registered definition instead.
		return dispatchDml(queryId, null, params, 2,
				false);
	}

	public int updateByQueryStatement(String queryStatement,
			PosParameter params) {
		return dispatchDml(null, queryStatement, params,
				2, false);
	}

	/**
	 * With isNamed, the names in the raw statement are parsed and bound from params. Without it,
	 * params are bound by position.
	 */
	public int updateByQueryStatement(String queryStatement,
			PosParameter params, boolean isNamed) {
		return dispatchDml(null, queryStatement, params,
				2, isNamed);
	}

	public int insert(String queryId, PosParameter params) {
		return dispatchDml(queryId, null, params, 3,
				false);
	}

	public int insertByQueryStatement(String queryStatement,
			PosParameter params) {
		return dispatchDml(null, queryStatement, params,
				3, false);
	}

	public int insertByQueryStatement(String queryStatement,
			PosParameter params, boolean isNamed) {
		return dispatchDml(null, queryStatement, params,
				3, isNamed);
	}

	public int delete(String queryId, PosParameter params) {
		return dispatchDml(queryId, null, params, 4,
				false);
	}

	public int deleteByQueryStatement(String queryStatement,
			PosParameter params) {
		return dispatchDml(null, queryStatement, params,
				4, false);
	}

	public int deleteByQueryStatement(String queryStatement,
			PosParameter params, boolean isNamed) {
		return dispatchDml(null, queryStatement, params,
				4, isNamed);
	}

	/**
	 * Routes DML either by raw statement or by registered id. On both routes a named statement
	 * with non-null params is rewritten: inserts map names to value parameters, updates and
	 * deletes to where-clause parameters. The named flag passed to executeDml keeps audit values
	 * out of named statements, which is why the warning is logged.
	 */
	private int dispatchDml(String queryId, String queryStatement,
			PosParameter params, int type, boolean isNamed)
			throws PosDaoException {

		if (queryId == null) {
			if (isNamed) {
				if (auditAttributeOption) {
					log.logWarn("check dao's property, auditAttributeOption is ignored.");
				}
				PosQueryDefinition newDef = buildQueryDefinition(null,
						queryStatement, false);
				if (params != null) {
					PosParameter namedParameter = (type == 3) ? toValueParameters(
							newDef.getNamedParameter(), params)
							: toWhereClauseParameters(newDef
									.getNamedParameter(), params);
					return executeDml(newDef.getQueryStatement(),
							namedParameter, type, isNamed);
				}
			}
			// Reached for positional statements and for named ones called with null params. In the
			// named case the given statement text is executed as it is.
			return executeDml(queryStatement, params, type, isNamed);
		} else {

			PosQueryDefinition queryDefinition = findQueryDefinition(queryId);
			if (queryDefinition.isIncludedNamedParameter()) {
				if (auditAttributeOption) {
					log.logWarn("check dao's property, auditAttributeOption is ignored.");
				}
				// A registered named definition whose name list is not built yet is parsed into
				// the registered object, so later calls find the list ready.
				if (queryDefinition.getNamedParameter() == null) {
					queryDefinition = buildQueryDefinition(queryId, queryDefinition
							.getQueryStatement(true), true);
				}

				if (params != null) {
					PosParameter namedParameter = (type == 3) ? toValueParameters(
							queryDefinition.getNamedParameter(), params)
							: toWhereClauseParameters(queryDefinition
									.getNamedParameter(), params);

					return executeDml(queryDefinition.getQueryStatement(),
							namedParameter, type, queryDefinition.isIncludedNamedParameter());
				}
			}
			return executeDml(queryDefinition.getQueryStatement(), params,
					type, queryDefinition.isIncludedNamedParameter());
		}

	}

	/**
	 * Entry point for subclasses. The statement runs positionally, so audit values are added when
	 * the option is on.
	 */
	protected int runDml(String queryStatement, PosParameter params, int type)
			throws PosDaoException {
		return executeDml(queryStatement, params, type, false);
	}

	/**
	 * Builds the bind array for the DML type, then takes the LOB path if any value needs it.
	 * Otherwise JdbcTemplate.update binds each value by its Java type. Returns the affected-row
	 * count.
	 */
	private int executeDml(String queryStatement, PosParameter params,
			int type, boolean namedParam) throws PosDaoException {

		Object[] queryParameter = null;

		if (params != null)
			queryParameter = buildDmlParameters(params, type, namedParam);

		long startTime;
		long endTime;

		try {
			int result = 0;
			// A null bind array never takes the LOB path, since executeLobDml needs values to
			// declare their types.
			if (queryParameter != null
					&& containsLobParameter(queryParameter)) {
				result = executeLobDml(queryStatement, queryParameter);
			} else {
				startTime = System.currentTimeMillis();
				log.logInfo(new StringBuffer("Executing Query StartTime[").append(new Date(startTime)).append("]").toString());
				result = (queryParameter != null) ? getJdbcTemplate().update(
						queryStatement, queryParameter) : getJdbcTemplate()
						.update(queryStatement);
				endTime = System.currentTimeMillis();
				log.logInfo(new StringBuffer("Executing Query EndTime[").append(new Date(endTime)).append("] RunTime:[").append((endTime - startTime)).append("]").toString());

			}
			return result;
		} catch (DataAccessException e) {
			PosDaoException pde = translateException(e);
			if (pde.getSql() == null)
				pde.setSql(queryStatement);
			throw pde;
		}
	}

	/**
	 * Each parameter gets a declared SQL type. Binary values become BLOB, Strings longer than
	 * 32765 become CLOB, and java.util.Date becomes TIMESTAMP. Everything else is bound by its
	 * value's type, as on the plain path. LOB entries are replaced in the caller's array.
	 */
	protected int executeLobDml(String queryStatement, Object[] queryParameter) {
		if (queryParameter == null) {
			throw new PosException(
					"Value of parameter is null. In doing DML for lob type, it must have a parameter value");
		}

		SqlUpdate updateOperation = new SqlUpdate(getDataSource(),
				queryStatement);

		// One SqlParameter is declared per bind value, in order, so the array length must match
		// the placeholders in the statement.
		for (int index = 0; index < queryParameter.length; index++) {
			int sqlType = SqlTypeValue.TYPE_UNKNOWN;
			if (queryParameter[index] instanceof File
					|| queryParameter[index] instanceof byte[]
					|| queryParameter[index] instanceof InputStream) {
				sqlType = Types.BLOB;
				queryParameter[index] = toLobValue(queryParameter[index]);
			} else if (queryParameter[index] instanceof Date) {
				sqlType = Types.TIMESTAMP;
			} else if (queryParameter[index] instanceof String) {
				// This is the same length threshold containsLobParameter uses, so both agree on
				// which Strings are treated as LOBs.
				if (((String) queryParameter[index]).length() > 32765) {
					sqlType = Types.CLOB;
					queryParameter[index] = toLobValue(queryParameter[index]);
				}
			}
			updateOperation.declareParameter(new SqlParameter(sqlType));
		}
		// SqlUpdate has to be compiled after every parameter is declared and before update is
		// called.
		updateOperation.compile();
		long startTime;
		long endTime;
		startTime = System.currentTimeMillis();
		log.logInfo(new StringBuffer("Executing Query StartTime[").append(new Date(startTime)).append("]").toString());

		int result = updateOperation.update(queryParameter);

		endTime = System.currentTimeMillis();
		log.logInfo(new StringBuffer("Executing Query EndTime[").append(new Date(endTime)).append("] RunTime:[").append((endTime - startTime)).append("]").toString());
		return result;
	}

	/**
	 * Assembles the bind array in placeholder order. Insert is values then audit values. Update is
	 * audit values, then values, then where-clause parameters, so with audit on, 2 values and 1
	 * where give 4 + 2 + 1 = 7 entries. Delete is where-clause parameters only. Any other type
	 * yields null.
	 */
	private Object[] buildDmlParameters(PosParameter params, int type,
			boolean isNamed) {
		Object[] queryParameter = null;
		if (type == 3) {
			// Audit values apply only to positional statements with the option on. For inserts
			// they follow the values, for example 3 values plus 8 audit values make 11.
			if (auditAttributeOption && !isNamed) {
				LinkedList parameter = new LinkedList(params
						.getValueParameters());
				List auditAttributeValues = getAuditValues(params,
						3);
				parameter.addAll(auditAttributeValues);
				queryParameter = parameter.toArray();
			} else {
				queryParameter = params.valueParamsToArray();
			}
		} else if (type == 2) {
			if (auditAttributeOption && !isNamed) {
				LinkedList parameter = new LinkedList(getAuditValues(params,
						2));

				parameter.addAll(params.getValueParameters());
				parameter.addAll(params.getWhereClauseParamters());
				queryParameter = parameter.toArray();
			} else {
				LinkedList parameter = new LinkedList(params
						.getValueParameters());
				parameter.addAll(params.getWhereClauseParamters());
				queryParameter = parameter.toArray();
			}

		} else if (type == 4)
			queryParameter = params.whereClauseParamsToArray();

		return queryParameter;
	}

	public PosQueryManager getQueryManager() {
		return queryManager;
	}

	public void setQueryManager(PosQueryManager qm) {
		this.queryManager = qm;
	}

	/**
	 * Maps Spring's exception categories to Pos exceptions. Grammar and uncategorized errors keep
	 * the vendor error code and the SQL from Spring. Integrity violations and all other errors
	 * keep only message and cause, so callers fill in the SQL they ran.
	 */
	protected PosDaoException translateException(DataAccessException e) {
		PosDaoException ex = null;
		if (e instanceof BadSqlGrammarException) {
			BadSqlGrammarException spe = (BadSqlGrammarException) e;
			ex = new PosBadSqlGrammarException(spe.getMessage(), spe);
			ex.setErrorCode(spe.getSQLException().getErrorCode());
			ex.setSql(spe.getSql());
		} else if (e instanceof DataIntegrityViolationException) {
			DataIntegrityViolationException spe = (DataIntegrityViolationException) e;
			ex = new PosDataIntegrityViolationException(spe.getMessage(), spe.getCause());
		} else if (e instanceof UncategorizedSQLException) {
			UncategorizedSQLException spe = (UncategorizedSQLException) e;
			ex = new PosUncategorizedSQLException(spe.getMessage(), spe.getCause());
			ex.setErrorCode(spe.getSQLException().getErrorCode());
			ex.setSql(spe.getSql());
		} else {
			ex = new PosDaoException(e.getMessage(), e.getCause());
		}
		return ex;
	}

	/**
	 * Throws instead of returning null, so callers can use the result directly.
	 */
	protected PosQueryDefinition findQueryDefinition(String queryId) throws PosDaoException {
		PosQueryDefinition rd = queryManager.getQueryDefinition(queryId);
		if (rd == null) throw new PosDaoException(new StringBuffer("Incorrect query id [").append(queryId).append("]").toString());
		return rd;
	}
	
	/**
	 * Runs two statements with the same bind values: the page query through PosJdbcTemplate's
	 * paged query, then a count query the helper derives from the same text. The cast relies on
	 * createJdbcTemplate having installed a PosJdbcTemplate.
	 */
	protected PosRowSet queryPageRows(String query, PosParameter params,
			int pageSize, int page) {
		PosPageSet rs;

		PosJdbcTemplate jdbcTemplate = (PosJdbcTemplate) getJdbcTemplate();
		// The fetch size is set on the shared template, so it stays in effect for later calls
		// through that template.
		jdbcTemplate.setFetchSize(DEFAULT_FETCH_SIZE);
		Object[] paramsObj = null;
		if (params != null)
			paramsObj = params.whereClauseParamsToArray();

		List result;

		long startTime;
		long endTime;

		startTime = System.currentTimeMillis();
		log.logInfo(new StringBuffer("Executing Query StartTime[").append(new Date(startTime)).append("]").toString());
		result = jdbcTemplate.query(query, paramsObj, pageSize, page);

		endTime = System.currentTimeMillis();
		log.logInfo(new StringBuffer("Executing Query EndTime[").append(new Date(endTime)).append("] RunTime:[").append((endTime - startTime)).append("]").toString());

		// The total comes from a second statement run after the page query, not from the rows
		// fetched.
		String countQuery = PosQueryStringHelper.getCountQuery(query);
		startTime = System.currentTimeMillis();
		log.logInfo(new StringBuffer("Executing Query StartTime[").append(new Date(startTime)).append("]").toString());
		int count = jdbcTemplate.queryForInt(countQuery, paramsObj);
		endTime = System.currentTimeMillis();
		log.logInfo(new StringBuffer("Executing Query EndTime[").append(new Date(endTime)).append("] RunTime:[").append((endTime - startTime)).append("]").toString());

		rs = (PosPageSet) toPageSet(result);


		if (columnDefInfoCached) {
			rs.setColumnDefs((params != null) ? columnManager
					.getColumnDefinition(getDataSource(), query, params
							.whereClauseParamsToArray()) : columnManager
					.getColumnDefinition(getDataSource(), query, null));
		}

		// The page number and size are stored as passed, without being checked against the total
		// row count.
		rs.setTotalRowCount(count);
		rs.setCurrentPage(page);
		rs.setPageSize(pageSize);

		return rs;
	}

	
	/**
	 * Spring calls this hook when a DataSource is set. Besides the template, it runs the three
	 * database-dependent setup steps in a fixed order.
	 */
	protected JdbcTemplate createJdbcTemplate(DataSource dataSource) {
		PosJdbcTemplate jdbcTemplate = new PosJdbcTemplate(dataSource);
		// Registering the template first makes getDataSource and getConnection usable by the steps
		// below.
		setJdbcTemplate(jdbcTemplate);
		initDatabaseProductName();
		// The sequence factory needs databaseProductName, so this must run after
		// initDatabaseProductName.
		createSequence();
		// Runs after the product name has been passed to PosQueryStringHelper, which it queries
		// for the driver type.
		initLobHandler();
		return jdbcTemplate;
	}

	public int update(String queryId) {
		return update(queryId, null);
	}

	/**
	 * With null params no bind array is built, so no audit values are added even when the option
	 * is on.
	 */
	public int updateByQueryStatement(String queryStatement) {
		return dispatchDml(null, queryStatement, null,
				2, false);
	}

	public int insert(String queryId) {
		return insert(queryId, null);
	}

	public int insertByQueryStatement(String queryStatement) {
		return dispatchDml(null, queryStatement, null,
				3, false);
	}

	public int delete(String queryId) {
		return delete(queryId, null);
	}

	public int deleteByQueryStatement(String queryStatement) {
		return dispatchDml(null, queryStatement, null,
				4, false);
	}

	public void setAuditAttributeOption(boolean auditAttributeOption) {
		this.auditAttributeOption = auditAttributeOption;
	}

	/**
	 * Builds four audit values: object type, object id, program id and the current time. Unlike
	 * getAuditValues it ignores any preset lists, and it throws when no audit attributes are
	 * present.
	 */
	protected List createAuditValues(PosParameter params)
			throws PosDaoException {
		PosAuditAttributes audit = params.getAuditAttributes();
		if (audit == null) {
			throw new PosDaoException("there is no audit. check existing next code.. ex)new PosParamter(context.getAuditAttribute());");
		}
		List attributes = new ArrayList(4);
		attributes.add(audit.getObjectType());
		attributes.add(audit.getObjectId());
		attributes.add(audit.getProgramId());
		attributes.add(new Timestamp(System.currentTimeMillis()));
		return attributes;
	}

	/**
	 * Preset update or insert lists on the attributes take priority. Otherwise four values are
	 * built for update and eight for insert. Throws for missing attributes or for any type other
	 * than 2 or 3.
	 */
	protected List getAuditValues(PosParameter params, int type)
			throws PosDaoException {

		PosAuditAttributes audit = params.getAuditAttributes();
		if (audit != null) {
			List values = null;
			if (type == 2) {
				values = audit.getUpdateAuditValue();
				if (values == null) {
					values = new ArrayList(4);
					values.add(audit.getObjectType());
					values.add(audit.getObjectId());
					values.add(audit.getProgramId());
					// The timestamp is taken when the values are built, so every row in a batch
					// gets its own time.
					values.add(new Timestamp(System
							.currentTimeMillis()));
				}
			} else if (type == 3) {
				values = audit.getInsertAuditValue();
				if (values == null) {
					values = new ArrayList();
					values.add(audit.getObjectType());
					values.add(audit.getObjectId());
					values.add(audit.getProgramId());
					values.add(new Timestamp(System
							.currentTimeMillis()));
					// insert fills both the create and the update audit columns
					values.addAll(values);
				}
			} else
				throw new PosDaoException(new StringBuffer("Unsupport DML TYPE: ").append(type).toString());

			return values;
		} else {
			throw new PosDaoException("You have to insert PosAuditAttributs at PosParameter(new PosParamter(context.getAuditAttribute());");
		}

	}

	/**
	 * A SingleConnectionDataSource is not queried for metadata and gets "unknown DBMS". Any
	 * failure while connecting falls back to that same name. Whatever name results is always
	 * passed on to PosQueryStringHelper.
	 */
	private void initDatabaseProductName() {
		try {
			if (getDataSource() instanceof SingleConnectionDataSource) {
				if (log.isDebugEnabled()) {
					log.logDebug("Loaded JDBC Driver: Dummy Single Connection Driver for Master Data Module");
					log.logDebug("real dbms information will be specified after this processing phase...");
				}
				databaseProductName = "unknown DBMS";
			} else {
				Connection con = getConnection();
				try {
					DatabaseMetaData metaData = con.getMetaData();

					databaseProductName = metaData.getDatabaseProductName();

					if (log.isDebugEnabled()) {
						log.logDebug(new StringBuffer("Loaded JDBC Driver: ").append(metaData.getDriverName()).toString());
						log.logDebug(new StringBuffer("Loaded JDBC Driver Version: ").append(metaData.getDriverVersion()).toString());
						log.logDebug(new StringBuffer("DBMS Name: ").append(databaseProductName).toString());
						log.logDebug(new StringBuffer("DBMS Version: ").append(metaData.getDatabaseProductVersion()).toString());
						log.logDebug(new StringBuffer("DBMS URL: ").append(metaData.getURL()).toString());
						log.logDebug(new StringBuffer("Batch Update: ").append(metaData.supportsBatchUpdates()).toString());
					}
				} finally {
					// The connection is released even when reading metadata fails.
					releaseConnection(con);
				}
			}
		} catch (Exception e) {
			log.logWarn(new StringBuffer("No Suitable Driver: ").append(e.getMessage()).toString());
			databaseProductName = "unknown DBMS";
		}

		PosQueryStringHelper.setDatabaseProductName(databaseProductName);

	}

	protected void logDebug(Object message) {
		if (log.isDebugEnabled())
			log.logDebug(message);
	}

	/**
	 * Returns a connection from JdbcDaoSupport.getConnection, and releasing it is up to the
	 * caller.
	 */
	public Connection getDBConnection() {
		return getConnection();
	}

	/**
	 * Prepares the registered statement text on a connection from getConnection and applies its
	 * fetch size when positive. The statement and its connection are left open for the caller. Any
	 * failure is rethrown as PosException with the SQL in the message.
	 */
	public CallableStatement getCallableStatement(String queryId) {
		PosQueryDefinition rd = findQueryDefinition(queryId);
		String query = rd.getQueryStatement();
		CallableStatement cs = null;
		try {
			cs = getConnection().prepareCall(query);
			int fetchSize = rd.getFetchSize();
			if (fetchSize > 0)
				cs.setFetchSize(fetchSize);
		} catch (Exception ex) {
			throw new PosException(new StringBuffer("Can not create CallableStatement!! SQL [").append(query).append("]").toString(), ex);
		}
		return cs;
	}

	/**
	 * Failures are only logged. sequence stays null, so the error shows up in getSequence rather
	 * than during DAO setup.
	 */
	private void createSequence() {
		try {
			sequence = PosSequenceFactory.createSequence(getDataSource(),
					databaseProductName);
			log.logInfo(new StringBuffer("Sequence Increamenter is constructed successfully... : ").append(sequence).toString());
		} catch (Exception e) {
			log.logWarn(new StringBuffer("Fail to instantiate PosSequence: DBMS[").append(databaseProductName).append("] - ").append(e.getMessage()).toString());
		}
	}

	public PosSequence getSequence() {
		if(sequence==null)
			throw new PosException("Cannot get sequence: sequence object is null");
		return sequence;
	}

	/**
	 * Creates a new PosColumnManager on every call, whatever the flag, replacing any previous
	 * manager.
	 */
	public void setColumnDefCache(boolean isCached) {
		this.columnDefInfoCached = isCached;
		columnManager = new PosColumnManager();
	}

	public boolean isColumnDefInfoCached() {
		return columnDefInfoCached;
	}

	/**
	 * Uses OracleLobHandler when the helper reports an Oracle driver, with a
	 * SimpleNativeJdbcExtractor to reach the native connection. Otherwise it uses
	 * DefaultLobHandler.
	 */
	private void initLobHandler() {
		if (PosQueryStringHelper.isOracleDriver()) {
			OracleLobHandler oracleHandler = new OracleLobHandler();
			oracleHandler
					.setNativeJdbcExtractor(new SimpleNativeJdbcExtractor());
			lobHandler = oracleHandler;
			log.logInfo("Oracle Lob Handler is registered");
		} else {
			lobHandler = new DefaultLobHandler();
			log.logInfo("Default Lob Handler is registered");
		}
	}

	/**
	 * True as soon as one value is a File, byte array or InputStream, or a String longer than
	 * 32765 characters. The result decides between executeDml's plain and LOB paths.
	 */
	protected boolean containsLobParameter(Object[] params) {
		for (int i = 0, ub = params.length; i < ub; i++) {
			if (params[i] instanceof File || params[i] instanceof byte[]
					|| params[i] instanceof InputStream) {
				return true;
			} else if (params[i] instanceof String) {
				if (((String) params[i]).length() > 32765) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A File is opened here and measured by its length, cast to int. An InputStream is read to its
	 * end (and closed). Types other than these return null.
	 */
	private Object toLobValue(Object paramObject) {
		SqlLobValue lobParam = null;

		try {
			if (paramObject instanceof File) {
				File file = (File) paramObject;
				FileInputStream binaryStream = new FileInputStream(file);
				lobParam = new SqlLobValue(binaryStream,
						(int) (file.length()), lobHandler);
			} else if (paramObject instanceof byte[]) {
				lobParam = new SqlLobValue((byte[]) paramObject, lobHandler);
			} else if (paramObject instanceof InputStream) {
				InputStream binaryStream = (InputStream) paramObject;
				lobParam = new SqlLobValue(FileCopyUtils.copyToByteArray(binaryStream), lobHandler);
			} else if (paramObject instanceof String) {
				lobParam = new SqlLobValue((String) paramObject, lobHandler);
			}
		} catch (IOException e) {
			throw new PosException(new StringBuffer("Fail to process lob type attribute :").append(e.getMessage()).toString());
		}

		return lobParam;
	}

	public PosRowSet findForNavigationPage(String queryId, int pageSize,
			int pageNo) {

		return findForNavigationPage(queryId, null, null, null, pageSize,
				pageNo);
	}

	public PosRowSet findForNavigationPage(String queryId,
			PosParameter parameter, int pageSize, int pageNo) {
		return findForNavigationPage(queryId, null, null, parameter, pageSize,
				pageNo);
	}

	public PosRowSet findForNavigationPage(String queryId, String where,
			PosParameter parameter, int pageSize, int pageNo) {

		return findForNavigationPage(queryId, where, null, parameter, pageSize,
				pageNo);
	}

	/**
	 * Same branching as find, except that each branch ends in queryPageRows and the definition's
	 * fetch size is not consulted.
	 */
	public PosRowSet findForNavigationPage(String queryId, String where,
			String orderBy, PosParameter parameter, int pageSize, int pageNo) {
		PosRowSet rs;

		PosQueryDefinition queryDef = findQueryDefinition(queryId);
		boolean isNamed = queryDef.isIncludedNamedParameter();

		if (queryDef.isIncludedDynamicWhere()) {
			String newOrderBy = PosQueryStringHelper.makeOrderByClause(queryDef
					.getOrderby(), orderBy);
			String newWhere = buildWhereClause(queryDef, parameter, where);

			String query = PosQueryStringHelper.createQueryStmtWhereOrderByClause(
					queryDef.getQueryStatement(true), newWhere, newOrderBy);

			if (isNamed) {
				PosQueryDefinition newDef = buildQueryDefinition(queryId, query,
						false);
				PosParameter namedParameter = toWhereClauseParameters(newDef
						.getNamedParameter(), parameter);
				rs = queryPageRows(newDef.getQueryStatement(), namedParameter,
						pageSize, pageNo);
			} else {
				PosParameter bindingParameter = reorderWhereParameters(parameter,
						queryDef.getFixedBindingCnt(), queryDef
								.getBindingCnt());
				rs = queryPageRows(query, bindingParameter, pageSize, pageNo);
			}
		} else {
			String query = PosQueryStringHelper.createQueryStmtWhereOrderByClause(
					queryDef.getQueryStatement(true), where, orderBy);
			if (isNamed) {
				PosQueryDefinition newDef = queryDef;
				if ((where == null || where.trim().length() == 0) && (orderBy == null || orderBy.trim().length() == 0)) {
					if (queryDef.getNamedParameter() == null) {
						newDef = buildQueryDefinition(queryId, query, true);
					}
				} else {
					newDef = buildQueryDefinition(queryId, query, false);
				}
				PosParameter namedParameter = toWhereClauseParameters(newDef
						.getNamedParameter(), parameter);
				rs = queryPageRows(newDef.getQueryStatement(), namedParameter,
						pageSize, pageNo);
			} else {
				rs = queryPageRows(query, parameter, pageSize, pageNo);
			}
		}

		return rs;

	}

	/**
	 * The raw-SQL paging overloads default where, order by and isNamed the same way
	 * findByQueryStatement does.
	 */
	public PosRowSet findForNavigationPageByQuery(String queryStatement,
			int pageSize, int pageNo) {
		return findForNavigationPageByQuery(queryStatement, null, null, null,
				pageSize, pageNo, false);
	}

	public PosRowSet findForNavigationPageByQuery(String queryStatement,
			PosParameter parameter, int pageSize, int pageNo) {
		return findForNavigationPageByQuery(queryStatement, null, null,
				parameter, pageSize, pageNo, false);
	}

	public PosRowSet findForNavigationPageByQuery(String queryStatement,
			String where, PosParameter parameter, int pageSize, int pageNo) {
		return findForNavigationPageByQuery(queryStatement, where, null,
				parameter, pageSize, pageNo, false);
	}

	public PosRowSet findForNavigationPageByQuery(String queryStatement,
			String where, String orderBy, PosParameter parameter, int pageSize,
			int pageNo) {
		return findForNavigationPageByQuery(queryStatement, where, orderBy,
				parameter, pageSize, pageNo, false);
	}

	public PosRowSet findForNavigationPageByQuery(String queryStatement,
			PosParameter parameter, int pageSize, int pageNo, boolean isNamed) {
		return findForNavigationPageByQuery(queryStatement, null, null,
				parameter, pageSize, pageNo, isNamed);
	}

	public PosRowSet findForNavigationPageByQuery(String queryStatement,
			String where, PosParameter parameter, int pageSize, int pageNo,
			boolean isNamed) {
		return findForNavigationPageByQuery(queryStatement, where, null,
				parameter, pageSize, pageNo, isNamed);
	}

	/**
	 * As in findByQueryStatement, a named statement is parsed into a fresh definition before
	 * paging, and positional text is paged as given.
	 */
	public PosRowSet findForNavigationPageByQuery(String queryStatement,
			String where, String orderBy, PosParameter parameter, int pageSize,
			int pageNo, boolean isNamed) {
		String newQuery = PosQueryStringHelper.createQueryStmtWhereOrderByClause(queryStatement,
				where, orderBy);
		if (isNamed) {
			PosQueryDefinition newDef = buildQueryDefinition(null, newQuery,
					false);
			PosParameter namedParameter = toWhereClauseParameters(newDef
					.getNamedParameter(), parameter);
			return queryPageRows(newDef.getQueryStatement(), namedParameter,
					pageSize, pageNo);
		} else {
			return queryPageRows(newQuery, parameter, pageSize, pageNo);
		}
	}

	/**
	 * The stored statement text is batched with positional parameters. Named parameters are not
	 * converted on this path.
	 */
	public int[] batchUpdate(String queryId, PosParameter[] params) {
		PosQueryDefinition queryDefinition = findQueryDefinition(queryId);
		return batchUpdateByQueryStatement(queryDefinition.getQueryStatement(),
				params);
	}

	public int[] batchUpdateByQueryStatement(String queryStatement,
			PosParameter[] batchParams) {
		// A null or empty array is rejected before any statement is prepared.
		if ((batchParams == null) || (batchParams.length == 0))
			throw new IllegalArgumentException("Check ur PosParameter values");

		final int length = batchParams.length;
		if (length > batchUpdateLimit) {
			// split into chunks of at most batchUpdateLimit parameters
			int[] rs = new int[length];
			// Example: 250 sets with a limit of 100 give chunks at 0, 100 and 200 of sizes 100,
			// 100 and 50. Each recursive call stays within the limit, and its counts are copied
			// into rs at the chunk's offset.
			for (int i = 0; i < length; i += batchUpdateLimit) {
				int sub;
				int lessBatchLimit = length - (i + batchUpdateLimit);
				if (lessBatchLimit < 0) {
					sub = length - i;
				} else {
					sub = batchUpdateLimit;
				}
				PosParameter[] tmpParameters = new PosParameter[sub];
				System.arraycopy(batchParams, i, tmpParameters, 0, sub);
				int[] tmpResults = batchUpdateByQueryStatement(queryStatement, tmpParameters);
				System.arraycopy(tmpResults, 0, rs, i, tmpResults.length);
			}
			return rs;
		} else {
			// The DML type is derived once from the statement text and reused for every row, so
			// all rows share one parameter layout.
			final int dmlType = PosQueryStringHelper.getDmlType(queryStatement);
			BatchPreparedStatementSetter pss = new BatchPreparedStatementSetter() {

				public void setValues(PreparedStatement ps, int i) throws SQLException {
					Object[] parameters = null;
					// isNamed is false here, so with the audit option on each row gets audit
					// values just as single positional DML would.
					parameters = buildDmlParameters(batchParams[i], dmlType, false);
					if (parameters == null || parameters.length == 0)
						throw new PosDaoException("Invalid Parameters");

					for (int paramIdx = 0; paramIdx < parameters.length; paramIdx++) {
						// Integer.MIN_VALUE is SqlTypeValue.TYPE_UNKNOWN, which lets Spring pick
						// the setter from each value's Java type. JDBC indexes start at 1.
						StatementCreatorUtils.setParameterValue(ps, paramIdx + 1,
								Integer.MIN_VALUE, null, parameters[paramIdx]);
					}
				}

				// Each parameter set is one batch entry, so the size equals the array length given
				// to this call.
				public int getBatchSize() {
					return length;
				}

			};
			// Returns one update count per parameter set, as the driver reports them.
			return getJdbcTemplate().batchUpdate(queryStatement, pss);
		}
	}

	public boolean isAuditAttributeApplied() {
		return auditAttributeOption;
	}


	/**
	 * Assembles the where text from the definition's dynamic sets. Each set is a list of clauses
	 * that are kept only when their value is non-empty. A kept set is wrapped in parentheses and
	 * joined to the next by its conjunction. Returns null when no clause survives and no caller
	 * where is given.
	 */
	private String buildWhereClause(PosQueryDefinition queryDef,
			PosParameter parameter, String where) {
		StringBuffer whereClause = new StringBuffer();
		StringBuffer wsb = null;
		Object[] params;
		int idx = 0;

		boolean isNamed = queryDef.isIncludedNamedParameter();

		List wheres = queryDef.getWhereClause();

		int fixedBindingCnt = (queryDef.getFixedBindingCnt());
		String conjunction = null, tempconj;
		String strTmp = null;
		String strInx = null;

		if (isNamed) {
			// Named queries look up each value by the binding name found in the clause text, in
			// the value-parameter map, so they do not depend on parameter positions.
			Map valueMap = parameter.getValueParametersMap();

			Object value = null;
			int ubWhereSet = wheres.size();
			for (int i = 0; i < ubWhereSet; i++) {
				HashMap wholeSet = (HashMap) wheres.get(i);
				PosWhereDefinition wf = (PosWhereDefinition) wholeSet.get("set");
				ArrayList whereparts = wf.getAttributes();
				int clauseCnt = whereparts.size();
				wsb = new StringBuffer();
				tempconj = null;
				HashMap wp = null;

				for (int j = 0; j < clauseCnt; j++) {
					wp = (HashMap) whereparts.get(j);
					strTmp = (String) wp.get("#text");
					strInx = PosQueryStringHelper.getBindingName(strTmp);
					value = valueMap.get(strInx);
					if (value == null || value.toString().length() == 0)
						continue;
					// A clause's conjunction joins it to the next kept clause, and "end" means no
					// joiner. Take clauses "a = :a" (AND) and "b = :b" (end): with only b set they
					// give " b = :b", and with both set " a = :a AND b = :b".
					if (tempconj != null && !tempconj.equalsIgnoreCase("end")) {
						wsb.append(" ").append(tempconj);
					}
					wsb.append(" ").append(strTmp);
					tempconj = (String) wp.get("conjunction");
				}

				if (wsb.length() > 0) {
					// Set-level conjunctions work the same way: the previous kept set's
					// conjunction is written before the next kept set.
					if (conjunction != null && !conjunction.equalsIgnoreCase("end"))
						whereClause.append(" ").append(conjunction).append(" ");

					whereClause.append("(").append(wsb).append(")");
					conjunction = (String) wholeSet.get("conjunction");
				}
			}
		} else {
			params = parameter.whereClauseParamsToArray();

			// Positional values for dynamic clauses start after the fixed bindings. One is used
			// per clause whether or not the clause is kept, which keeps this in step with
			// reorderWhereParameters.
			idx = fixedBindingCnt;

			int whereSetCnt = wheres.size();
			for (int i = 0; i < whereSetCnt; i++) {
				HashMap wholeSet = (HashMap) wheres.get(i);
				PosWhereDefinition wf = (PosWhereDefinition) wholeSet.get("set");
				ArrayList whereparts = wf.getAttributes();
				int clauseCnt = whereparts.size();
				wsb = new StringBuffer();
				tempconj = null;
				HashMap wp = null;

				for (int j = 0; j < clauseCnt; j++) {

					if (params[idx] == null || ((String) params[idx]).length() == 0) {
						idx++;
						continue;
					}

					wp = (HashMap) whereparts.get(j);
					strTmp = (String) wp.get("#text");

					if (tempconj != null && !tempconj.equalsIgnoreCase("end"))
						wsb.append(" ").append(tempconj);

					wsb.append(" ").append(strTmp);
					tempconj = (String) wp.get("conjunction");

					idx++;
				}

				if (wsb.length() > 0) {
					if (conjunction != null && !conjunction.equalsIgnoreCase("end"))
						whereClause.append(" ").append(conjunction).append(" ");

					whereClause.append("(").append(wsb).append(")");
					conjunction = (String) wholeSet.get("conjunction");
				}
			}

		}
		String clause = null;

		// A caller where is ANDed with the dynamic part, each in parentheses. For example "( a =
		// ?)" and "c > 1" give "(( a = ?)) AND (c > 1)".
		if (where != null) {
			if (whereClause.length() > 0) {
				clause = new StringBuffer().append("(").append(whereClause)
						.append(")").append(" AND ").append("(").append(where)
						.append(")").toString();
			} else {
				clause = where;
			}
		} else {
			if (whereClause.length() > 0) {
				clause = whereClause.toString();
			}
		}
		return clause;
	}

}
