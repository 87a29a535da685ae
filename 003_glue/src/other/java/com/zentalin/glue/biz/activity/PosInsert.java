package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosAuditAttributes;
import com.zentalin.glue.dao.vo.PosParameter;

import java.util.List;
import java.util.Map;

/**
 * PosInsert extends from PosActivity and implements PosActivity's runActivity()
 * to run an insert query with the values from the context if
 * list-key is null, or with the values of each Map in the List found in the
 * context under list-key if it is defined.
 * 
 * + param-count(required) - count of the value parameters
 * (for ex, if param-counted as 2, 2 params('param0' and 'param1') should be
 * defined in the activitity config file.)
 * + dao - used for getting DAO bean name to run through
 * + sqlkey - to get a right sql for the execution
 * + param(s) - To format the execution param, collect the mapping column names
 * + list-key - If this property is defined,
 * the value of context.get(PARAMETER : "list-key") is only List object and
 * the List object includes Map object as Map<String,
 * Object> for dao.
 * + isAudit - if "true", the audit attributes of the context are set into the
 * parameter.
 * 
 */
public class PosInsert extends PosActivity {
    /**
     * Use the PosDao bean to insert data in DB table.
     * 
     * If list-key is not defined, one row is inserted with the values from the context.
     * If list-key is defined, one row is inserted for each Map of the List.
     * If isAudit is set, the audit attributes of the context are added to the parameter.
    */
    public String runActivity(PosContext context) {
        // param-count is required. Without it the activity throws at the end and no insert runs.
        String paramCountProperty = this.getProperty("param-count");
        PosGenericDao executor = getDao(this.getProperty("dao"));
        String listkey = this.getProperty("list-key");
        
        // Used for checking if Audit Field is used, do some auditing process
        String isAuditString = this.getProperty("isAudit");
        // Boolean.valueOf is true only for "true", ignoring case. Any other value, such as "yes"
        // or "1", turns auditing off.
        boolean isAudit = (isAuditString == null) ? false : Boolean.valueOf(isAuditString).booleanValue();

        int paramCount = 0;
        String[] params = null;
        PosAuditAttributes tempAuditAttr = null;
        
        // Always read, but passed on only when isAudit is true. A null passed on means no audit
        // fields are set.
        tempAuditAttr = context.getAuditAttribute();
        if (paramCountProperty != null) {
            paramCount = Integer.parseInt(paramCountProperty);
            params = new String[paramCount];
            for (int j = 0; j < paramCount; j++) {
                // The names are read in index order, so paramN binds to value position N.
                params[j] = this.getProperty("param" + j);
            }

            if (listkey == null) {
                // values are taken from the context itself
	            if (isAudit) {
	        	    insert(params, executor, context, tempAuditAttr);  
	            } else {
	                // The context itself serves as the Map of values, so exactly one row is
	                // inserted.
	                insert(params, executor, context, null);
	            }
            } else {
                Object obj = context.get(listkey);
                // A missing value and a value of the wrong type get different messages. A List
                // whose elements are not Maps fails later with ClassCastException.
                if (obj == null || !(obj instanceof List)) {
                    if (obj == null) {
                        throw new PosException("PosContext did not have [" + listkey + "] value");
                    } else {
                        throw new PosException("Parameter Type, Name [" + listkey + "], is not List");
                    }
                }
                if (isAudit) {
                    insert(params, executor, (List) obj, tempAuditAttr);
                } else {
                    insert(params, executor, (List) obj, null);
                }
            }
        } else {
            throw new PosException("Activity Property [param-count] is null");
        }

        return "success";
    }

    /**
     * Real insert execution method. Each paramName's value in the map is set
     * as value parameter; if auditing is needed, the audit attributes are set
     * into param.
     * 
     * @param paramNames
     *            param-names
     * @param executor
     *            PosDao
     * @param dataMap
     *            Map<String, Object>
     * @param tempAuditAttr
     *            PosAuditAttributes || null
     */
    private void insert(String[] paramNames, PosGenericDao executor, Map dataMap, PosAuditAttributes tempAuditAttr) {
        PosParameter param = new PosParameter();
        Object o = null;

        for (int i = 0; i < paramNames.length; i++) {
            o = dataMap.get(paramNames[i]);
            if (o instanceof String[]) {
                // Only the first element of a String[] is bound. An empty array throws
                // ArrayIndexOutOfBoundsException. A missing key binds null.
                param.setValueParamter(i, ((String[]) o)[0]);
            } else {
                param.setValueParamter(i, o);
            }
        }
        
        if (tempAuditAttr != null) {
            param.setAuditAttributes(tempAuditAttr);
        }
        // The returned count is not kept, and unlike PosDelete and PosModify nothing is stored
        // under resultkey.
        executor.insert(this.getProperty("sqlkey"), param);
    }
    
    /**
     * Calls insert(String[], PosGenericDao, Map, PosAuditAttributes) for each
     * Map of the list.
     * 
     * @param paramNames
     *            param-names
     * @param executor
     *            PosDao
     * @param dataList
     *            List<Map<String, Object>>
     * @param tempAuditAttr
     *            PosAuditAttributes
     */
    private void insert(String[] paramNames, PosGenericDao executor, List dataList, PosAuditAttributes tempAuditAttr) {
        int len = dataList.size();
        Map dataMap = null;

        // Each Map is inserted by its own call. If one fails, the earlier inserts are not undone
        // here.
        for (int i = 0; i < len; i++) {
            dataMap = (Map) dataList.get(i);
            insert(paramNames, executor, dataMap, tempAuditAttr);

        }
    }
}
