package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosAuditAttributes;
import com.zentalin.glue.dao.vo.PosParameter;

import java.util.List;
import java.util.Map;

/**
 * PosModify extends from PosActivity and implements PosActivity's runActivity()
 * to run an update query with the properties
 * + param-count - the # of PosParameter.whereClauseParam values
 * + param(s) - "param0", "param1", ... ; their values are the keys used to
 * look up the parameter values
 * + chkname - key of the checked row indexes coming from the WEB
 * + dao - which the query is sent to
 * + sqlkey - used in query task
 * + resultkey - the number of updated rows is put into PosContext with it
 * + list-key - If this property is defined,
 * context.get(PARAMETER : "list-key") is only List object and the List object
 * includes Map object. This map object is realized to Map<String, Object> for
 * dao.
 * + isAudit - if "true", the audit attributes of the context are set into the
 * parameter.
 * 
 */
public class PosModify extends PosActivity {
    /**
     * This method implements runActivity to run an update query.
     * 
     * If rows are checked (chkname), each checked row index selects the value
     * of every param from the String[] found in the context.
     * If no row is checked, the values are taken from the Maps of the
     * "list-key" List, or from the context itself.
     * The number of updated rows is put into the context with the resultkey
     * and "success" is returned.
     */
    public String runActivity(PosContext context) {
        String paramCountProperty = this.getProperty("param-count");
        int paramCount = 0; // the number of the where-key field-name
        int iterateCount = 0; // the number of the iteration

        String[] params = null;
        String[] chkbox_colVal = (String[]) context.get(this.getProperty("chkname"));
        PosGenericDao executor = getDao(this.getProperty("dao"));
        
        String isAuditString = this.getProperty("isAudit");
        // Boolean.valueOf is true only for "true", ignoring case. Any other value turns auditing
        // off.
        boolean isAudit = (isAuditString == null) ? false : Boolean.valueOf(isAuditString).booleanValue(); 
        
        // Always read, but passed on only when isAudit is true.
        PosAuditAttributes tempAuditAttr = context.getAuditAttribute();
        
        // When rows are checked but param-count is unset, neither branch runs and 0 is stored.
        if (paramCountProperty != null && chkbox_colVal != null) { // if checked
            paramCount = Integer.parseInt(paramCountProperty);
            params = new String[paramCount];

            for (int i = 0; i < paramCount; i++) { // set the param names
                params[i] = this.getProperty("param" + i);
            }

            // Each element must be a decimal row index, or parseInt throws NumberFormatException.
            int currVal = 0;
            for (int j = 0; j < chkbox_colVal.length; j++) {
                // j -> index of the checked item(denoting row index of the
                // table in JSP)
                currVal = Integer.parseInt(chkbox_colVal[j]);
                if (isAudit) {
                    iterateCount += updateWeb(params, currVal, executor, context, tempAuditAttr);
                } else {
                    iterateCount += updateWeb(params, currVal, executor, context, null);
                }
            }
        } else if (chkbox_colVal == null) { // if no row is checked
            // This branch does not test param-count, so it is required whenever no rows are
            // checked. Without it, parseInt(null) throws NumberFormatException.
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
                // empty list updates nothing and stores 0.
                List dataList = (List) context.get(listKey);
                Map dataMap = null;

                if (dataList == null) {
                    String msg = "Key [" + listKey + "], List Data for Update is Null";
                    logger.logError(msg);
                    throw new PosException(msg);
                }

                int len = dataList.size();
                for (int i = 0; i < len; i++) {
                    dataMap = (Map) dataList.get(i);
                    if (isAudit) {
                        iterateCount += update(params, executor, dataMap, tempAuditAttr);
                    } else {
                        iterateCount += update(params, executor, dataMap, null);
                    }
                }
            } else { 
                // The context itself serves as the Map of values, so exactly one update runs.
                if (isAudit) {
                    iterateCount += update(params, executor, context, tempAuditAttr);
                } else {
                    iterateCount += update(params, executor, context, null);
                }
            }
        }

        // Stores the sum of the row counts returned by each update call.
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
     * @return rows updated
     */
    private int updateWeb(String[] columnNames, int i, PosGenericDao executor, PosContext context,
            PosAuditAttributes tempAuditAttr) {
        PosParameter param = new PosParameter();

        for (int j = 0; j < columnNames.length; j++) {
            // Each param names a String[] column in the context, and row i picks its element. For
            // example, row 1 of {"x","y"} binds "y". An index past the end throws
            // ArrayIndexOutOfBoundsException.
            String[] fieldVal = (String[]) context.get(columnNames[j]);
            if (fieldVal == null) {
                // A missing column binds null at that position instead of failing.
                param.setWhereClauseParameter(j, null);
            } else {
                param.setWhereClauseParameter(j, fieldVal[i]);
            }
        }

        // A null value means the audit attributes are not set.
        if (tempAuditAttr != null) {
            param.setAuditAttributes(tempAuditAttr);
        }

        return executor.update(this.getProperty("sqlkey"), param);
    }

    /**
     * Reads from Map<String, Object> each key which is obtained from property
     * and sets the value as where-clause-parameter. A String[] value
     * contributes its first element.
     * 
     * @param params
     * @param executor
     * @param dataMap
     * @return number of update processed.
     */
    private int update(String[] params, PosGenericDao executor, Map dataMap, PosAuditAttributes tempAuditAttr) {
        PosParameter param = new PosParameter();

        for (int j = 0; j < params.length; j++) {
            Object o = dataMap.get(params[j]);
            if (o instanceof String[]) {
                // Every value is bound as a where clause parameter, in param order. Only the first
                // element of a String[] is used, and a missing key binds null.
                param.setWhereClauseParameter(j, ((String[]) o)[0]);
            } else {
                param.setWhereClauseParameter(j, o);
            }
        }
        
        if (tempAuditAttr != null) {
            param.setAuditAttributes(tempAuditAttr);
        }
        
        return executor.update(this.getProperty("sqlkey"), param);
    }

}
