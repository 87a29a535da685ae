/*
 * Prepares calls to a database procedure or function: runActivity looks up the DAO named by the
 * dao property and reads the packagename and procedurename properties. loadArguments queries
 * ALL_ARGUMENTS for that procedure's argument metadata and registers a map in the DAO's cache
 * under the procedure name in the _sql_statement-region region.
 */
package com.zentalin.glue.biz.activity.ext;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.cache.PosCacheManager;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * oracle procedure / function 을 호출한다. 
 */
public class PosCallProcedure extends PosActivity {
	/**
	 * The query carries no WHERE clause; loadArguments passes the condition separately, with ?
	 * placeholders bound by position.
	 */
	private static final String argumentsQuery="SELECT PACKAGE_NAME,OBJECT_NAME,"+
		"ARGUMENT_NAME,DATA_TYPE,IN_OUT FROM ALL_ARGUMENTS";
		
	public String runActivity(PosContext pc){
		
		PosGenericDao dao = this.getDao(getProperty("dao"));
		
		String packageName = this.getProperty("packagename");
		String procedureName = this.getProperty("procedurename");
			
		return null;
	}
	// DAO의 QueryManager가 가진 CacheManager를 얻는다.
	private PosCacheManager cacheManagerOf(PosGenericDao pgd){
		return pgd.getQueryManager().getCacheManager();
	}
	// ALL_ARGUMENTS에서 procedure의 argument 정보를 조회하고 argument map을 cache에 등록한다.
	private Map loadArguments(PosGenericDao pgd, String packageName, 
			String procedureName){
		PosParameter param = new PosParameter();
		// With both names set the lookup matches package and object; with only the procedure name
		// it matches the object in any package; a missing procedure name raises PosException.
		if (packageName!=null && procedureName!=null){
			param.setWhereClauseParameter(0, packageName);
			param.setWhereClauseParameter(1, procedureName);
			pgd.findByQueryStatement(argumentsQuery,
					"PACKAGE_NAME=? AND OBJECT_NAME=?", param);
		}else if(procedureName!=null){
			param.setWhereClauseParameter(0, procedureName);
			pgd.findByQueryStatement(argumentsQuery,
					"OBJECT_NAME=?", param);
		}else{	
			throw new PosException("Check property.");
		}
		
		PosCacheManager cacheManager = cacheManagerOf(pgd);
		Map argMap = new HashMap();
		cacheManager.putCacheObject(procedureName, argMap, 
				"_sql_statement-region");
		
		return argMap;
	}
}
