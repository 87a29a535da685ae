/*
 * Runs a delete statement through the DAO named by the dao property and stores the total row count
 * in the context. The where-clause values come from paramN properties that name context keys, and
 * buildParameter binds them by position. The statement runs once per selected row index, once per
 * map in a list, or just once. The count is stored under resultkey, which defaults to sqlkey +
 * "_deleteCnt".
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;

import java.util.List;
import java.util.Map;

/**
 * <code>PosDelete</code> deletes records from the DB.
 * RECORD DELETE
 * 
 */
public class PosDelete extends PosActivity {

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
		String paramCount = getProperty("param-count");
		String resultkey = getProperty("resultkey");
		int rtn = 0;
		// chkname holds row indexes as strings, and each index selects that element of every
		// String[] parameter; e.g. chkname ["0","2"] with param0 values ["a","b","c"] deletes with
		// "a" and then with "c".
		if (chkname != null && ctx.get(chkname) != null) {
			String[] values = (String[]) ctx.get(chkname);
			int paramCnt = paramCount!=null?Integer.parseInt(paramCount):0;
			int loop = 0;
	        for (String value : values) {
				loop = Integer.parseInt(value);
				PosParameter pp = buildParameter(paramCnt, loop, ctx);
				rtn += dao.delete(sqlkey, pp);
	        }
		} else if (listkey != null && ctx.get(listkey) != null) {
			List dataList = (List) ctx.get(listkey);
			int paramCnt = paramCount!=null?Integer.parseInt(paramCount):0;
			// A list that is present but empty is logged and rejected with PosException.
			if (dataList == null || dataList.size() == 0) {
				String message = "list-key[" + listkey + "] of ctx"
											  + ", List Data for delete has no Data.";
				logger.logError(message);
				throw new PosException(message);
			}
			int dataSize = dataList.size();
			for (int i = 0; i < dataSize; i++) {
				Map map = (Map)dataList.get(i);
				// In list mode each row map supplies the values, and seq 0 picks the first element
				// of any String[] entry.
				PosParameter pp = buildParameter(paramCnt, 0, map);
				rtn += dao.delete(sqlkey, pp);
			}
		} else {
			int paramCnt = paramCount!=null?Integer.parseInt(paramCount):0;
			PosParameter pp = buildParameter(paramCnt, 0, ctx);
			rtn += dao.delete(sqlkey, pp);
		}
		if (resultkey == null) {
			resultkey = sqlkey + "_deleteCnt";
		}			
		ctx.put(resultkey, new Integer(rtn));
		return "success";
	}

	/**
	 * Binds position i to the value under the key named by property param i; a missing value is
	 * bound as null so that later positions stay aligned.
	 */
	private PosParameter buildParameter(int paramCount, int seq, Map ctx) {
		PosParameter pp = new PosParameter();
		for (int i = 0; i < paramCount; i++) {
			Object obj = ctx.get(getProperty("param"+i));
			if (obj == null) {
				pp.setWhereClauseParameter(i, null);
			} else if (obj instanceof String[]) {
				String [] strArr = (String[])obj; 
				pp.setWhereClauseParameter(i, strArr[seq]);
			} else {
				pp.setWhereClauseParameter(i, obj);
			}
		}
		return pp;
	}
}
