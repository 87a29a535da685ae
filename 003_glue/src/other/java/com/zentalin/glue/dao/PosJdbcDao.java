/*
 * Runs SQL through a Spring JdbcTemplate for callers that pass either a registered query id, which
 * the query manager resolves to SQL, or a raw statement, with an optional WHERE and ORDER BY
 * fragment merged in. Positional arguments come from a PosParameter. Reads return row sets built
 * from column maps, and paged reads also carry a total from a derived count query. Insert, update
 * and delete share executeDML, which lays out arguments by DML type, appends audit values when
 * enabled, and switches to an SqlUpdate with LOB parameters when an argument is a File, byte array
 * or stream. createJdbcTemplate installs the template and records the driver name, sequence and
 * LOB handler that later calls read, and Spring DataAccessExceptions are rethrown as
 * PosDaoException types.
 */
package com.zentalin.glue.dao;

import com.zentalin.glue.PosException;
import com.zentalin.glue.dao.manager.PosColumnManager;
import com.zentalin.glue.dao.manager.PosQueryDefinition;
import com.zentalin.glue.dao.manager.PosQueryManager;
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

	protected final PosLog logger = PosLogFactory.getLogger(getClass());
	private PosQueryManager queryManager;
	/**
	 * When true, insert and update argument arrays get audit values appended after the value
	 * parameters; set through setAuditAttributeOption.
	 */
	private boolean auditAttributeApplied = false;
	
	/**
	 * Assigned only by setColumnDefCache and read only while isColumnDefInfoCached is true.
	 */
	protected PosColumnManager columnMgr;
	protected PosSequence sequence;
	/**
	 * Static, so every instance shares it and the most recent registerJdbcDriverInformation call
	 * wins; the same name is also handed to PosQueryStringHelper.
	 */
	protected static String jdbcDriverName;
	protected boolean isColumnDefInfoCached = false;
	
	/**
	 * Chosen in registerLobHandler from the recorded driver and used by createSqlLobValue when
	 * wrapping LOB arguments.
	 */
	protected LobHandler lobhandler;
	
	public PosRowSet find(String queryId) {
		return find(queryId, null);
	}
	
	public PosRowSet find(String queryId, PosParameter param) {
		return find(queryId, null, param);
	}

	public PosRowSet find(String queryId, String whereClause,
			PosParameter param) {
		return find(queryId, whereClause, null, param);
	}

	/**
	 * An unknown id throws PosDaoException from getQueryDefinition before any SQL runs; the id
	 * travels on so the row set records it as its query key.
	 */
	public PosRowSet find(String queryId, String whereClause, String orderBy, PosParameter param){
		String query = getQueryDefinition(queryId).getQueryStatement();
		query = PosQueryStringHelper.createQueryStmtWhereOrderByClause(query, whereClause, orderBy);
		return findByQueryStatementInternal(queryId, query, param);
	}
	
	/**
	 * No query id is passed, so row sets from the raw-statement variants get no query key.
	 */
	public PosRowSet findByQueryStatement(String query){
		return findByQueryStatementInternal(null, query, null);
	}	

	public PosRowSet findByQueryStatement(String query, PosParameter posParam) {
		return findByQueryStatementInternal(null, query, posParam);
	}
	
	public PosRowSet findByQueryStatement(String query, String whereClause, PosParameter posParam){
		return findByQueryStatement(query, whereClause, null, posParam);
	}
	
	public PosRowSet findByQueryStatement(String query, String whereClause, String orderBy, PosParameter posParam) {
		query = PosQueryStringHelper.createQueryStmtWhereOrderByClause(query, whereClause, orderBy);
		return findByQueryStatementInternal(null, query, posParam);		
	}
		
	
	
	/**
	 * Reads bind only the where-clause parameters of posParam, in order; its value parameters are
	 * not used here, and a null posParam runs the statement with no arguments.
	 */
	protected PosRowSet findByQueryStatementInternal(String queryId, String query, PosParameter posParam){
		PosRowSet posRowSet = null; 
		List rset = null;
		try {	
			
			if (posParam != null) {
				rset = getJdbcTemplate().queryForList(query, posParam.whereClauseParamsToArray());
			}
			else {
				rset = getJdbcTemplate().queryForList(query);
			}
		}
		catch (DataAccessException e) {
			// Only bad-grammar and uncategorized translations copy the SQL from Spring, so the
			// executed statement is filled in for the other cases.
			PosDaoException de = handleDataAccessException(e);
			if (de.getSql() == null) {
				de.setSql(query);
			}
			throw de;
		}
		
		posRowSet = createRowSet(rset);
		
		// Column definitions come from the column manager with the same SQL and arguments as the
		// read itself.
		if(isColumnDefInfoCached){
			List posAttributes = null;
			
			if (posParam != null) {
				posAttributes = columnMgr.getColumnDefinition(getDataSource(), query, posParam.whereClauseParamsToArray());
			}
			else {
				posAttributes = columnMgr.getColumnDefinition(getDataSource(), query, null);
			}
			posRowSet.setColumnDefs(posAttributes);
		}
		
		if(queryId != null)
			posRowSet.setQueryKey(queryId);
		
		return posRowSet;
	}
	
	/**
	 * Wraps each column map from queryForList in a PosRowImpl, keeping row order; an empty list
	 * gives an empty set. The PosPageSet return type lets the paging path set its count and page
	 * fields on the same object.
	 */
	protected PosPageSet createRowSet(List rset) {
		PosRowSetImpl posRowSet = null;
		int size = rset.size();
		List posRows = new ArrayList(size);
		for (int i = 0; i <  size; i++) {
			PosRowImpl row = new PosRowImpl((Map) rset.get(i));
			posRows.add(row);
		}
		posRowSet = new PosRowSetImpl(posRows);
		return posRowSet;
	}	
	
	
	/**
	 * Type 2 makes toObjectArray order the arguments as value parameters, then audit values if
	 * enabled, then where-clause parameters.
	 */
	public int update(String queryId, PosParameter posParam) {
		PosQueryDefinition def = getQueryDefinition(queryId);
		String query = def.getQueryStatement();
		return executeDML(query, posParam, 2);
	}
	
	public int updateByQueryStatement(String query, PosParameter posParam) {
		return executeDML(query, posParam, 2);
	}
	
	public int insert(String queryId, PosParameter posParam) {
		PosQueryDefinition def = getQueryDefinition(queryId);
		String query = def.getQueryStatement();;
		return executeDML(query, posParam, 3);
	}
	
	public int insertByQueryStatement(String query, PosParameter posParam) {
		return executeDML(query, posParam, 3);
	}
	
	public int delete(String queryId, PosParameter posParam) {
		PosQueryDefinition def = getQueryDefinition(queryId);
		String query = def.getQueryStatement();;
		return executeDML(query, posParam, 4);
	}
	
	public int deleteByQueryStatement(String query, PosParameter posParam) {
		return executeDML(query, posParam, 4);
	}	
		
	/**
	 * The type code picks the argument layout in toObjectArray; a null posParam leaves args null
	 * and the statement runs unbound. The return value is the affected row count.
	 */
	protected int executeDML(String query, PosParameter posParam, int type)
			throws PosDaoException { // type 2 -> update, 3 -> insert, 4 -> delete
		int ret = 0;
		Object[] args = (Object[]) null;

		if (posParam != null) {
			args = toObjectArray(posParam, type);
		}

		try {
			
			// Any File, byte array or InputStream among the arguments moves the call to SqlUpdate,
			// so each value gets a declared SQL type and LOBs are wrapped.
			if(args != null && isBoundAttributeForLob(args)){
				ret = executeDMLforLob(query, args);
			}else{
				if (args != null) {
					ret = getJdbcTemplate().update(query, args);
				} else {
					ret = getJdbcTemplate().update(query);
				}
			}

		} catch (DataAccessException e) {
			PosDaoException de = handleDataAccessException(e);
			if (de.getSql() == null) {
				de.setSql(query);
			}
			throw de;
		}

		return ret;
	}

	/**
	 * Update example: values [a, b], audit [t, i, p, ts] and where [id] give [a, b, t, i, p, ts,
	 * id], which matches SET placeholders placed before the WHERE placeholders. Insert takes the
	 * values and then the audit values, delete takes only the where parameters, and any other type
	 * code returns null.
	 */
	private Object[] toObjectArray(PosParameter posParam, int type){
	
		Object[] args = (Object[]) null;

		if (type == 3) {
			if (auditAttributeApplied) {
				List valueParams = new LinkedList(posParam
						.getValueParameters());
				List auditAttributes = createAuditAttributeValues(posParam, 3);
				valueParams.addAll(auditAttributes);
				
				args = valueParams.toArray();
			} else {
				args = posParam.valueParamsToArray();
			}
		} else if (type == 2) {
			
			List valueParams = new LinkedList(posParam.getValueParameters());
			if (auditAttributeApplied) {
				List attributes = createAuditAttributeValues(posParam, 2);
				valueParams.addAll(attributes);
			}

			valueParams.addAll(posParam.getWhereClauseParamters());
			args = valueParams.toArray();
		} else if (type == 4) {
			args = posParam.whereClauseParamsToArray();
		}
		
		return args;
	}
	
	public PosQueryManager getQueryManager() {
		return queryManager;
	}
	
	public void setQueryManager(PosQueryManager queryManager) {
		this.queryManager = queryManager;
	}	
	
	/**
	 * The three Spring subtypes map to matching Pos types. Bad grammar and uncategorized also copy
	 * the vendor error code and SQL, while integrity violations and everything else keep only the
	 * message and cause, so callers must supply the SQL.
	 */
	protected PosDaoException handleDataAccessException(DataAccessException e) {
		
		PosDaoException de = null;
		
		if (e instanceof BadSqlGrammarException) {
			BadSqlGrammarException be = (BadSqlGrammarException)e;
			de = new PosBadSqlGrammarException(be.getMessage(), be);
			de.setErrorCode(be.getSQLException().getErrorCode());
			de.setSql(be.getSql());
		} else if (e instanceof DataIntegrityViolationException) {
			DataIntegrityViolationException idae = (DataIntegrityViolationException)e;
			de = new PosDataIntegrityViolationException(idae.getMessage(), idae.getCause());
		} else if(e instanceof UncategorizedSQLException) {
			UncategorizedSQLException ue = (UncategorizedSQLException)e;
			de = new PosUncategorizedSQLException(ue.getMessage(), ue.getCause());
			de.setErrorCode(ue.getSQLException().getErrorCode());
			de.setSql(ue.getSql());
		} else {
			de = new PosDaoException(e.getMessage(), e.getCause());
		}		
		
		return de;
	}
	
	protected PosQueryDefinition getQueryDefinition(String queryId)
			throws PosDaoException {
		// queryManager must be set before any id-based call, because this lookup has no null
		// guard.
		PosQueryDefinition def = queryManager.getQueryDefinition(queryId);
		if (def == null) {
			throw new PosDaoException(new StringBuffer(
					"Incorrect query id [").append(queryId).append("]")
					.toString());			
		}
		return def;
	}
	
	/**
	 * fetchSize here is the page size passed with pageNumber to PosJdbcTemplate.query, while the
	 * template's own JDBC fetch size is set to 100. For example, fetchSize 20 and pageNumber 3
	 * read that page and record page size 20 and current page 3.
	 */
	protected PosRowSet findForNavigationPageInternal(String query, PosParameter posParam, int fetchSize, int pageNumber){

		PosJdbcTemplate pjt = (PosJdbcTemplate)getJdbcTemplate();
		pjt.setFetchSize(100);
		
		Object[] queryArgs = (Object[])null;
		
		if(posParam != null){
			queryArgs = posParam.whereClauseParamsToArray();
		}
		
		List rset = pjt.query(query, queryArgs, fetchSize, pageNumber);
		// A second round trip runs the helper's count form of the same query with the same
		// arguments to fill totalRowCount.
		int totalRowCount = pjt.queryForInt(
							PosQueryStringHelper.getCountQuery(query),
							queryArgs);
		
		PosPageSet ret = createRowSet(rset);
	
		if(isColumnDefInfoCached){
			List posAttributes = null;
			
			if (posParam != null) {
				posAttributes = columnMgr.getColumnDefinition(getDataSource(), query, posParam.whereClauseParamsToArray());
			}
			else {
				posAttributes = columnMgr.getColumnDefinition(getDataSource(), query, null);
			}
			
			ret.setColumnDefs(posAttributes);
		}
		
		ret.setTotalRowCount(totalRowCount);
		ret.setCurrentPage(pageNumber);
		ret.setPageSize(fetchSize);
		
		return ret;
	}	
	
	/**
	 * The template is installed first because the registration steps open connections through it.
	 * The driver name is recorded next because the sequence factory reads jdbcDriverName and the
	 * LOB handler choice reads the name pushed into PosQueryStringHelper.
	 */
	protected JdbcTemplate createJdbcTemplate(DataSource ds){
		JdbcTemplate jt = new PosJdbcTemplate(ds);
		setJdbcTemplate(jt);
		registerJdbcDriverInformation();
		registerSequenceIncrementer();
		registerLobHandler();
		return jt;
		
	}
	
	public int update(String queryId){
		return update(queryId, null);
	}
	
	public int updateByQueryStatement(String query){
		return updateByQueryStatement(query, null);
	}
	
	public int insert(String queryId){
		return insert(queryId, null);
	}
	
	public int insertByQueryStatement(String query){
		return insertByQueryStatement(query, null);
	}
	
	public int delete(String queryId){
		return delete(queryId, null);
	}
	
	public int deleteByQueryStatement(String query){
		return deleteByQueryStatement(query, null);
	}
	
	/*
	 * PosAuditAttribute적용 여부를 지정한다.
	 * (update, insert) 시에 자동으로 attribute를 추가 해준다.
	 * 단, 이때 queryDefinition에서는 추가되는 attribute에 대한 정보를 입력
	 * 해두어야 한다.
	 * 또한, application에서는 PosParameter 생성시에 반드시 PosAuditAttribute 객체를 
	 * 같이 전달해야 한다.
	 */
	public void setAuditAttributeOption(boolean isApply){
		this.auditAttributeApplied = isApply;
	}
	
	/**
	 * A preset insert audit list is returned as it is; otherwise four defaults are built: object
	 * type, object id, program id and the current time. A parameter with no audit attributes
	 * throws.
	 */
	protected List createAuditAttributeValues(PosParameter posParam){
		
		PosAuditAttributes posAttrs = posParam.getAuditAttributes();
		
		if(posAttrs == null){
			throw new PosDaoException("PosParameter를 생성할 때 PosAuditAttribute를 넣어주세요."
					+ " new PosParamter(context.getAuditAttribute());");
		}
		
		List ret = posAttrs.getInsertAuditValue();
		
		if(ret == null){
			ret = new ArrayList(4);
			ret.add(posAttrs.getObjectType());
			ret.add(posAttrs.getObjectId());
			ret.add(posAttrs.getProgramId());
			ret.add(new Timestamp(System.currentTimeMillis()));
		}
		
		return ret;
	}
	
	/**
	 * Op 2 uses the preset update audit list and falls back to the four defaults, op 3 uses the
	 * preset insert list, and any other op throws.
	 */
	protected List createAuditAttributeValues(PosParameter posParam, int op){
		
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List ret = null;
		
		PosAuditAttributes posAttributes = posParam.getAuditAttributes();
		
		if(posAttributes == null){
			throw new PosDaoException("Yout have to insert PosAuditAttributs " +
					"at PosParameter(new PosParamter(context.getAuditAttribute());");
		}
		
		if(op == 2){ // update
			ret = posAttributes.getUpdateAuditValue();
			if(ret == null)
				ret = createAuditAttributeValues(posParam);
		}else if(op == 3){ // insert
			ret = posAttributes.getInsertAuditValue();
			
			if(ret == null){
				ret = createAuditAttributeValues(posParam);
				ret.addAll(ret);
			}
		}else{
			throw new PosDaoException("Unsupport DML TYPE: " + op);
		}
				
		return ret;
	}	
	
	/**
	 * A SingleConnectionDataSource gets a fixed driver name without opening a connection.
	 * Otherwise the name is read from connection metadata, details are logged at debug level, and
	 * the connection is released in finally. Any exception sets the name to "No Suitable Driver",
	 * and the final name is always passed to the helper.
	 */
	private void registerJdbcDriverInformation() {
		try {
			DataSource realDS = getDataSource();
			
			if (realDS instanceof SingleConnectionDataSource) {
				jdbcDriverName = "Dummy Single Connection Driver for Master Data Module";
				debug(new StringBuffer("Loaded JDBC Driver: ").append(jdbcDriverName).toString());
				debug("real dbms information will be specified atfer this processing phase...");
			} else {
				Connection con = getConnection();
				try {
					DatabaseMetaData md = con.getMetaData();
				
					jdbcDriverName = md.getDriverName();
					debug(new StringBuffer("Loaded JDBC Driver: ").append(jdbcDriverName).toString());
					debug(new StringBuffer("Loaded JDBC Driver Version: ").append(md.getDriverVersion()).toString());
					debug(new StringBuffer("DBMS Name: ")
							.append(md.getDatabaseProductName()).toString());
					debug(new StringBuffer("DBMS Version: ").append(
							md.getDatabaseProductVersion()).toString());
					debug(new StringBuffer("DBMS URL: ").append(md.getURL()).toString());
					debug(new StringBuffer("Batch Update: ").append(
							md.supportsBatchUpdates()).toString());
				} finally {
					releaseConnection(con);
				}
			}	
			
		} catch (Exception e) {
			logger.logWarn(new StringBuffer("No Suitable Driver: ").append(e.getMessage()).toString());	
			jdbcDriverName = "No Suitable Driver";
		}		
		
		PosQueryStringHelper.setJdbcDriverName(jdbcDriverName);
	}
	
	/**
	 * Skips the logger call unless debug is enabled; the message string is already built by the
	 * caller.
	 */
	protected void debug(Object message) {
		if(logger.isDebugEnabled()){
			logger.logDebug(message);
		}
	}	
	
	public Connection getDBConnection(){
		return getConnection();
	}
	
	/**
	 * The statement is prepared on a connection from getConnection that is not released here, so
	 * the caller owns closing it. The definition's fetch size is applied only when positive, and
	 * any failure becomes a PosException carrying the SQL.
	 */
	public CallableStatement getCallableStatement(String queryId){
		PosQueryDefinition def = getQueryDefinition(queryId);
		String query = def.getQueryStatement();
		CallableStatement ret = null;
		
		try{
			ret = getConnection().prepareCall(query);
			
			int fetchSize = def.getFetchSize();
			
			if(fetchSize > 0){
				ret.setFetchSize(fetchSize);
			}
		}catch(Exception e){
			throw new PosException(new StringBuffer("Can not create "
					+ "CallableStatement!! SQL [").append(query)
					.append("]").toString(), e);
		}
		
		return ret;
	}

	/**
	 * A failure is only logged, which leaves sequence null so that getSequence throws later.
	 */
	private void registerSequenceIncrementer() {
		
		try {
			sequence = PosSequenceFactory.createSequence(getDataSource(), jdbcDriverName);
			logger.logInfo(new StringBuffer("Sequence Increamenter is constructed successfully... : ").append(sequence).toString());	
		} catch (Exception e) {
			logger.logWarn(new StringBuffer("Fail to instantiate PosSequence: " +
					"Driver[").append(jdbcDriverName).append("] - ").append(e.getMessage()).toString());	
		}
	}

	public PosSequence getSequence(){
		if(sequence == null){
			throw new PosException("Cannot get sequence: sequence object is null");
		}
		
		return sequence;
	}
	
	/**
	 * Sets the flag to true and replaces the column manager with a new instance.
	 */
	public void setColumnDefCache(boolean doCache) {

		this.isColumnDefInfoCached = true;
		this.columnMgr = new PosColumnManager();
	}

	
	public boolean isColumnDefInfoCached(){
		return isColumnDefInfoCached;
	}
	
	/**
	 * The choice depends on the driver name the helper already holds, so this runs after
	 * registerJdbcDriverInformation; the native extractor lets the handler reach the driver's own
	 * connection.
	 */
	private void registerLobHandler(){
		
		if(PosQueryStringHelper.isOracleDriver()){
			
			OracleLobHandler oracleLobHd = new OracleLobHandler();
			oracleLobHd.setNativeJdbcExtractor(new SimpleNativeJdbcExtractor());
			this.lobhandler = oracleLobHd;
			logger.logInfo("Oracle Lob Handler is registered");
		}else{
			this.lobhandler = new DefaultLobHandler();
			logger.logInfo("Default Lob Handler is registered");			
		}
	}
	
	/**
	 * Returns true on the first File, byte array or InputStream found; an empty array gives false.
	 */
	protected boolean isBoundAttributeForLob(Object[] arrays){
		
		int size = arrays.length;
		
		for(int i = 0; i < size; i++){
			if(arrays[i] instanceof File ||
					arrays[i] instanceof byte[] ||
					arrays[i] instanceof InputStream)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Declares one parameter per value, in order: LOB kinds become BLOB and are replaced in the
	 * caller's array by SqlLobValue, java.util.Date and its subclasses such as Timestamp become
	 * TIMESTAMP, and everything else is VARCHAR. For example, ["x", byte[], Timestamp] binds as
	 * VARCHAR, BLOB and TIMESTAMP.
	 */
	protected int executeDMLforLob(String query, Object[] values){
		
		if(values == null){
			throw new PosException("Value of parameter is null. " +
					"In doing DML for lob type, it must have a parameter value");
		}
		
		SqlUpdate su = new SqlUpdate(getDataSource(), query);
		
		for(int i = 0; i < values.length; i++){
			int sql_type = Types.VARCHAR;
			
			if(values[i] instanceof File || values[i] instanceof byte[] || values[i] instanceof InputStream){
				sql_type = Types.BLOB;
				values[i] = createSqlLobValue(values[i]);
			}else if(values[i] instanceof Date){
				sql_type = Types.TIMESTAMP;
			}
			
			su.declareParameter(new SqlParameter(sql_type));
		}
		
		// The parameter declarations must be complete before compile, and the update runs on the
		// compiled SqlUpdate.
		su.compile();
		
		return su.update(values);
	}
	
	/**
	 * A stream is read to its end (and closed), and file length comes from File.length(). IOException is
	 * rethrown as PosException.
	 */
	private Object createSqlLobValue(Object obj){
		
		SqlLobValue ret = null;
		
		try{
			
			if(obj instanceof File){
				File file = (File)obj;
				FileInputStream fis = new FileInputStream(file);
				ret = new SqlLobValue(fis, (int)file.length(), lobhandler);
			}else if(obj instanceof byte[]){
				ret = new SqlLobValue((byte[])obj, lobhandler);
			}else if(obj instanceof InputStream){
				InputStream is = (InputStream)obj;
				// The whole stream is buffered into a byte array before binding, so the memory
				// used grows with the stream size.
				ret = new SqlLobValue(FileCopyUtils.copyToByteArray(is), lobhandler);
			}
		}catch(IOException ie){
			throw new PosException("Fail to process lob type attribute :" 
					+ ie.getMessage());
		}		
		
		return ret;
	}	

	public PosRowSet findForNavigationPage(String queryId, int fetchSize,
			int pageNumber) throws PosDaoException {
		return findForNavigationPage(queryId, null, null, null, 
									fetchSize, pageNumber);
	}

	public PosRowSet findForNavigationPage(String queryId, PosParameter posParam, 
			int fetchSize, int pageNumber) throws PosDaoException {
		return findForNavigationPage(queryId, null, null, posParam, 
				fetchSize, pageNumber);
	}

	public PosRowSet findForNavigationPage(String queryId, String whereClause, 
			PosParameter posParam, int fetchSize, int pageNumber)
			throws PosDaoException {
		
		return findForNavigationPage(queryId, whereClause, null, posParam, 
				fetchSize, pageNumber);
	}

	/**
	 * Resolves the id, merges the fragments and delegates; the three shorter overloads pass null
	 * for whatever they omit.
	 */
	public PosRowSet findForNavigationPage(String queryId, String whereClause,
			String orderBy, PosParameter posParam, int fetchSize, int pageNumber)
			throws PosDaoException {
		
		String query = getQueryDefinition(queryId).getQueryStatement();
		query = PosQueryStringHelper.createQueryStmtWhereOrderByClause(query, whereClause, orderBy);
		
		return findForNavigationPageInternal(query, posParam, fetchSize, pageNumber);
	}

	public PosRowSet findForNavigationPageByQuery(String query, int fetchSize,
			int pageNumber) throws PosDaoException {
		return findForNavigationPageByQuery(query, null, null, 
				null, fetchSize, pageNumber);
	}

	public PosRowSet findForNavigationPageByQuery(String query,
			PosParameter posParam, int fetchSize, int pageNumber)
			throws PosDaoException {
		
		return findForNavigationPageByQuery(query, null, null, 
				posParam, fetchSize, pageNumber);
	}

	public PosRowSet findForNavigationPageByQuery(String query,
			String whereClause, PosParameter posParam, int fetchSize,
			int pageNumber) throws PosDaoException {
		
		return findForNavigationPageByQuery(query, whereClause, null, 
				posParam, fetchSize, pageNumber);
	}
	
	/**
	 * Same as the id-based form, but takes the SQL text directly, and no query definition is
	 * looked up.
	 */
	public PosRowSet findForNavigationPageByQuery(String query,
			String whereClause, String orderBy, PosParameter posParam, 
			int fetchSize, int pageNumber) throws PosDaoException {
		query = PosQueryStringHelper.createQueryStmtWhereOrderByClause(query, whereClause, orderBy);		
		return findForNavigationPageInternal(query, posParam, fetchSize, pageNumber);
	}
	
	/**
	 * A null or empty array throws. The DML type is read from the statement text so each parameter
	 * set is laid out as in executeDML, including audit values. Every argument is bound with
	 * setObject, without the LOB path or exception translation, and the result holds one count per
	 * parameter set.
	 */
	public int[] batchUpdate(String queryId, final PosParameter[] posParams){
		if(posParams == null || posParams.length == 0){
			throw new IllegalArgumentException("Check ur PosParameter values");
		}
		
		final int batchSize = posParams.length; 
		final PosQueryDefinition def = getQueryDefinition(queryId);
		final String query = def.getQueryStatement();
		// Computed once, because every row in the batch uses the same statement.
		final int dmlType = getDmlType(query);
		
		return getJdbcTemplate().batchUpdate(query, new BatchPreparedStatementSetter(){
												public void setValues(PreparedStatement ps, int index) throws SQLException{
													
													Object[] args = toObjectArray(posParams[index], dmlType);
													
													if(args == null || args.length == 0)
														throw new PosDaoException("Invalid Parameters");
													
													for(int i = 0; i < args.length; i++){
														ps.setObject(i+1, args[i]);
													}											
												}
												public int getBatchSize(){
													return batchSize;
												}});
	}

	/**
	 * Trims the statement, lowercases its first ten characters and matches the leading keyword: "
	 * UPDATE t SET x=?" becomes "update t s", which gives 2. Insert gives 3 and delete gives 4,
	 * while any other start throws PosDaoException and null or empty text throws
	 * IllegalArgumentException.
	 */
	private int getDmlType(String query){
		
		if(query == null || query.length() == 0){
			throw new IllegalArgumentException("Query is invalid : [" + query + "]");
		}
		
		String tmp = query.trim().substring(0, 10).toLowerCase();

		int idx = -1;
		int ret = -1;
		
		if(tmp.startsWith("update")){
			ret = 2;
		}else if(tmp.startsWith("insert")){
			ret = 3;
		}else if(tmp.startsWith("delete")){
			ret = 4;
		}else{
			throw new PosDaoException("Invalid Query Statement [" + query + "]");
		}
		
		return ret;
	}

	public boolean isAuditAttributeApplied() {
		return auditAttributeApplied;
	}

}
