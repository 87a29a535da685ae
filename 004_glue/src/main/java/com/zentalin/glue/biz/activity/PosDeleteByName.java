/*
 * Deletes records through a named-parameter SQL statement, using the DAO named by the dao
 * property, and records the deleted row count in the context. getNamedParameterSet reads the
 * parameter names from the query definition. parseParamBindings maps those names to other context
 * keys, and buildNamedParameter fills in each name for every execution. As in the positional
 * delete, the statement runs per checked row index, per row map in the list, or once. The total is
 * stored under resultkey, which defaults to sqlkey + "_deleteCnt".
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.PosQueryStringHelper;
import com.zentalin.glue.dao.manager.PosQueryDefinition;
import com.zentalin.glue.dao.vo.PosParameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <code>PosDeleteByName</code> deletes records from the DB using named parameters.
 * RECORD DELETE
 * 
 */
public class PosDeleteByName extends PosActivity {

	/**
	 * runActivity
	 * @param ctx aninstance of PosContext
	 * @return "success"
	 */
	public String runActivity(PosContext ctx) {
		PosGenericDao dao = getDao(getProperty("dao"));
		String sqlkey = getProperty("sqlkey");
		String chkname = getProperty("chkname");
		String listkey = getProperty("list-key");
		String resultkey = getProperty("resultkey");

		// Both lookups happen once, before any delete, so a query that is not marked as named
		// fails before anything is deleted.
		Set namedParameter = getNamedParameterSet(dao, sqlkey);
		Map bindingParameters = parseParamBindings(getProperty("param-bindings"));
		
		int rtn = 0;
		
		// Each checked index picks element loop from every String[] value; other values are bound
		// unchanged.
		if (chkname != null && ctx.get(chkname) != null) {
			String[] values = (String[]) ctx.get(chkname);
			int loop = 0;
	        for (String value : values) {
				loop = Integer.parseInt(value);
				PosParameter pp =
							buildNamedParameter(loop, ctx, null, namedParameter, bindingParameters);
				rtn += dao.delete(sqlkey, pp);
	        }
		} else if (listkey != null && ctx.get(listkey) != null) {
			List dataList = (List) ctx.get(listkey);
			if (dataList == null || dataList.size() == 0) {
				String message = "list-key[" + listkey + "] of ctx"
											  + ", List Data for delete has no Data.";
				logger.logError(message);
				throw new PosException(message);
			}
			int dataSize = dataList.size();
			for (int i = 0; i < dataSize; i++) {
				Map map = (Map)dataList.get(i);
				PosParameter pp =
							buildNamedParameter(0, ctx, map, namedParameter, bindingParameters);
				rtn += dao.delete(sqlkey, pp);
			}
		} else {
			PosParameter pp =
						buildNamedParameter(0, ctx, null, namedParameter, bindingParameters);
			rtn += dao.delete(sqlkey, pp);
		}
		if (resultkey == null) {
			resultkey = sqlkey + "_deleteCnt";
		}			
		ctx.put(resultkey, new Integer(rtn));
		return "success";
	}

	/**
	 * Throws when the query definition is not marked as named. If the names are not yet available,
	 * a definition is created by PosQueryStringHelper from the query statement to obtain them.
	 * They are then copied into a HashSet, so the binding order follows the HashSet.
	 */
	private Set getNamedParameterSet(PosGenericDao dao, String sqlkey) {
		Set set;
		PosQueryDefinition queryDefinition =
					(PosQueryDefinition)dao.getQueryManager().getQueryDefinition(sqlkey);
		
		if (queryDefinition.isIncludedNamedParameter()) {
			if (queryDefinition.getNamedParameter() == null) {
				queryDefinition = PosQueryStringHelper.createQueryDefinition(queryDefinition,
							 queryDefinition.getQueryStatement(true));
			}
			set = new HashSet<String>(queryDefinition.getNamedParameter());
		} else {
			throw new PosException("check query definition.[isNamed=\"true\"]");
		}
		return set;
	}

	/**
	 * Parses "name=key|name2=key2" into a map from SQL parameter name to context key; e.g.
	 * "id=userId|type" gives {id=userId, type=type}. Only the first "=" splits, so "a=b=c" maps a
	 * to "b=c". Null or blank input returns null, meaning no renaming.
	 */
	private Map parseParamBindings(String paramsBindings) {
		Map<String, String> bindingParameters = null;
		if (paramsBindings != null && paramsBindings.trim().length() != 0) {
			StringTokenizer st = new StringTokenizer(paramsBindings, PosActivity.PARAM_SEPERATORS);
			bindingParameters = new HashMap<String, String>();
			while(st.hasMoreElements()) {
				String sArray[] = st.nextToken().split("=", 2);
				// a binding without "=" maps the name to itself
				String value = sArray.length < 2 || sArray[1] == null ? sArray[0] : sArray[1];
				bindingParameters.put(sArray[0], value);
			}
		}
		return bindingParameters;
	}

	
	private PosParameter buildNamedParameter(int seq,
				PosContext ctx, Map map, Set namedParameter, Map bindNamedParameter) {
		// When there are no named parameters, null is passed to the DAO as the parameter object.
		if (namedParameter == null || namedParameter.size() == 0) {
			return null;
		}

		Object[] params = namedParameter.toArray();
		PosParameter pp = new PosParameter();
		for (int i = 0, n = params.length; i < n; i++) {
			String key;
			Object obj;
			if (bindNamedParameter != null && bindNamedParameter.containsKey(params[i])) {
				key = (String)bindNamedParameter.get(params[i]);
			} else {
				key = (String)params[i];
			}
			if (map != null && map.get(key) != null) {
				obj = map.get(key);
			} else {
				obj = ctx.get(key);
			}
			// Null values are skipped rather than bound, so that name is never set on the
			// PosParameter.
			if (obj == null) {
				continue;
			} else if (obj instanceof String[]) {
				String [] strArr = (String[])obj; 
				// The value is set under the SQL parameter name, not under the context key it was
				// read from.
				pp.setNamedParamter(params[i], strArr[seq]);
			} else {
				pp.setNamedParamter(params[i], obj);
			}
		}
		return pp;
	}
}
