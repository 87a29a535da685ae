package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;

import java.util.List;
import java.util.Map;

/**
 * PosDelete extends from PosActivity and implements PosActivity's runActivity()
 * to run a delete query with the properties
 * + param-count - the # of PosParameter.whereClauseParam values
 * + param(s) - "param0", "param1", ... ; their values are the keys used to
 * look up the where clause values
 * + chkname - key of the checked row indexes coming from the WEB
 * + dao - which the query is sent to
 * + sqlkey - used in query task
 * + resultkey - the number of deleted rows is put into PosContext with it
 * + list-key - If this property is defined, context.get(list-key) is a List
 * object and the List object includes Map objects, each of which is used for
 * one delete.
 * 
 */
public class PosDelete extends PosActivity {
	/**
	 * This method implements runActivity to run a delete query.
	 * 
	 * If rows are checked (chkname), each checked row index selects the value
	 * of every param from the String[] found in the context.
	 * 
	 * If no row is checked, the where clause values are taken from the Maps of
	 * the "list-key" List, or from the context itself.
	 * 
	 * The number of deleted rows is put into the context with the resultkey and
	 * "success" is returned.
	 * 
	 */
	public String runActivity(PosContext context) {
		String paramCountProperty = this.getProperty("param-count");
		int paramCount = 0; // the number of the where-key field-name
		int iterateCount = 0; // the number of the iteration

		String[] params = null;
		// The chkname value must be a String[] of decimal row indexes. For example, {"0","2"}
		// deletes once with row 0 and once with row 2.
		String[] chkbox_colVal = (String[]) context.get(this.getProperty("chkname"));
		PosGenericDao executor = getDao(this.getProperty("dao"));

		// Without param-count neither branch runs, nothing is deleted and 0 is stored under
		// resultkey.
		if (paramCountProperty != null && chkbox_colVal != null) { // if checked
			// A non-numeric value throws NumberFormatException. It is not trimmed here, so " 2"
			// fails.
			paramCount = Integer.parseInt(paramCountProperty);
			params = new String[paramCount];

			for (int i = 0; i < paramCount; i++) { // set the param names
				// A missing paramN property leaves a null name, which is then used as a lookup
				// key.
				params[i] = this.getProperty("param" + i);
			}

			// iterateCount sums the row counts returned by each delete, not the number of checked
			// rows.
			for (int j = 0; j < chkbox_colVal.length; j++) {
				// j -> index of the checked item(denoting row index of the
				// table in JSP)
				iterateCount += deleteWeb(params, Integer.parseInt(chkbox_colVal[j]), executor, context);
			}

		} else if (paramCountProperty != null && chkbox_colVal == null) { // if no row is checked
			paramCount = Integer.parseInt(paramCountProperty);
			params = new String[paramCount];

			for (int i = 0; i < paramCount; i++) { // set the param names
				params[i] = this.getProperty("param" + i);
			}

			// context.get(PARAMETER : "list-key") is only List object
			// and the List object includes Map object.
			String listKey = this.getProperty("list-key");
			if (listKey != null) {
				// The value must be a List of Maps, or the casts throw ClassCastException. An
				// empty list deletes nothing and stores 0.
				List dataList = (List) context.get(listKey);
				Map dataMap = null;

				if (dataList == null) {
					String msg = "Key [" + listKey + "], List Data for Delete is Null";
					logger.logError(msg);
					throw new PosException(msg);
				}

				int len = dataList.size();
				for (int i = 0; i < len; i++) {
					dataMap = (Map) dataList.get(i);
					iterateCount += delete(params, executor, dataMap);
				}
			} else { // values are taken from the context itself
				// The context itself serves as the Map of values, so exactly one delete runs.
				iterateCount += delete(params, executor, context);
			}
		}

		context.put(this.getProperty("resultkey"), new Integer(iterateCount));
		return "success";
	}

	/**
	 * Reads from context each key which is obtained from property and sets the
	 * value of the given row as where-clause-parameter. If context has not
	 * defined a where-key field, the where-clause-param is set to null.
	 * 
	 * @param columnNames
	 * @param i row index
	 * @param executor
	 * @param context
	 * @return rows deleted
	 */
	private int deleteWeb(String[] columnNames, int i, PosGenericDao executor, PosContext context) {
		PosParameter param = new PosParameter();

		for (int j = 0; j < columnNames.length; j++) {
			// Each param names a String[] column in the context, and row i picks its element. For
			// example, row 2 of {"a","b","c"} binds "c". An index past the end throws
			// ArrayIndexOutOfBoundsException.
			String[] fieldVal = (String[]) context.get(columnNames[j]);
			if (fieldVal == null) {
				// A missing column binds null at that position instead of failing.
				param.setWhereClauseParameter(j, null);
			} else {
				param.setWhereClauseParameter(j, fieldVal[i]);
			}
		}
		return executor.delete(this.getProperty("sqlkey"), param);
	}

	/**
	 * Reads from Map<String, Object> each key which is obtained from property
	 * and sets the value as where-clause-parameter. A String[] value
	 * contributes its first element.
	 * 
	 * @param params
	 * @param executor
	 * @param dataMap
	 * @return rows deleted
	 */
	private int delete(String[] params, PosGenericDao executor, Map dataMap) {
		PosParameter param = new PosParameter();

		for (int j = 0; j < params.length; j++) {
			Object o = dataMap.get(params[j]);
			if (o instanceof String[]) {
				// Only the first element of a String[] is bound. An empty array throws
				// ArrayIndexOutOfBoundsException.
				param.setWhereClauseParameter(j, ((String[]) o)[0]);
			} else {
				// A missing key binds null.
				param.setWhereClauseParameter(j, o);
			}
		}
		return executor.delete(this.getProperty("sqlkey"), param);
	}
}
