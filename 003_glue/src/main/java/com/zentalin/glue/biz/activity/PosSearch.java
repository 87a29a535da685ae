package com.zentalin.glue.biz.activity;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowSet;

/**
 * PosSearch extends from PosActivity and implements PosActivity's
 * runActivity() 
 *    to run a select query with the properties
 * + param-count - the # of PosParameter.whereClauseParam values 
 * + param -> used for key in context 
 *    - string starting from "param0" and increase 1-each-time(param0, 
 *    param1, param2, ...)
 *    - the value found in PosContext with the key is set as 
 *    where clause parameter (the first element for a String[])
 * + dao - which the query is sent to  
 * + sqlkey used in query task 
 * + resultkey - set 
 * return value into PosContext
 * 
 */
public class PosSearch extends PosActivity {
    /**
     * Use the PosDao bean to set the PosRowSet of the select sentence to the
     * PosContext with 'resultkey'. Without 'param-count', the query is run
     * with no where clause parameters.
     * 
     */
    public String runActivity(PosContext context) {
        String paramCountProperty = this.getProperty("param-count");
        int paramCount = 0;

        String[] params = null;
        Object tempVal = null;

        PosGenericDao executor = getDao(this.getProperty("dao"));
        PosParameter param = new PosParameter();
        PosRowSet rowSet = null;

        if (paramCountProperty != null) {
            // The value is trimmed, so " 2 " is accepted. A negative count throws
            // NegativeArraySizeException.
            paramCount = Integer.parseInt(paramCountProperty.trim());
            params = new String[paramCount];

            for (int i = 0; i < paramCount; i++) {
                params[i] = this.getProperty("param" + i);
                tempVal = context.get(params[i]);
                if (tempVal instanceof String[]) {
                    // Only the first element of a String[] is bound. An empty array throws
                    // ArrayIndexOutOfBoundsException.
                    param.setWhereClauseParameter(i, ((String[]) tempVal)[0]);
                } else {
                    // A missing key binds null at that position.
                    param.setWhereClauseParameter(i, tempVal);
                }
            }
        }

        // Without param-count, the query runs with an empty PosParameter.
        rowSet = executor.find(this.getProperty("sqlkey"), param);
        // The result is stored through setRowSet, not put.
        context.setRowSet(this.getProperty("resultkey"), rowSet);

        return "success";
    }
}
