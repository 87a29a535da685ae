/*
 * Runs one named-parameter select and stores the resulting PosRowSet in the context. Parameter
 * names come from the query definition, and param-bindings can rename each one to a different
 * context key. Only context values are used, and a String[] value contributes element 0. Without
 * resultkey the row set is stored under the sqlkey followed by "_rowSet".
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.PosQueryStringHelper;
import com.zentalin.glue.dao.manager.PosQueryDefinition;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Sql Query key - [sqlkey] (REQUIRED PROPERTY)
 * Query Data Key- [resultkey] not set 'sqlkey'+'_rowSet'
 * Named Param Key- [param-bindings]. It's Key of param make (field=column|field=column|...)
 */
public class PosSearchByName extends PosActivity {

	@SuppressWarnings("unchecked")
	public String runActivity(PosContext ctx) {
       
        /* 환경설정 */
        PosGenericDao dao       = getDao(this.getProperty("dao"));
        String sqlkey           = this.getProperty("sqlkey");

        // Throws PosException unless the definition is flagged as named. A definition whose name
        // list is still null is first rebuilt from its reprocessed statement.
        Set queryParam          = buildNamedParameterSet(dao, sqlkey);
        Map columnsName         = this.parseParamBindings(this.getProperty("param-bindings"));
        
        PosParameter param      = buildSearchParameter(0, ctx, queryParam, columnsName);

        // param is null when the query has no named parameters and is passed to find unchanged.
        PosRowSet rowSet = dao.find(sqlkey, param);

        String resultKey = this.getProperty("resultkey");

        // E.g. sqlkey "selectUser" without resultkey stores the rows under "selectUser_rowSet".
        if(resultKey == null)
            resultKey = new StringBuffer(String.valueOf(this.getProperty("sqlkey"))).append("_rowSet").toString();

        ctx.setRowSet(resultKey, rowSet);

        return "success";
    }

    @SuppressWarnings("unchecked")
	private Set buildNamedParameterSet(PosGenericDao dao, String sqlkey) {
        PosQueryDefinition queryDefinition = dao.getQueryManager().getQueryDefinition(sqlkey);
        if(queryDefinition.isIncludedNamedParameter()) {
            if(queryDefinition.getNamedParameter() == null) {
                String reprocessStatement = queryDefinition.getQueryStatement(true);
                queryDefinition = PosQueryStringHelper.createQueryDefinition(queryDefinition, reprocessStatement);
            }
            return new HashSet(queryDefinition.getNamedParameter());
        } else {
        	throw new PosException("check query definition.[isNamed=\"true\"]");
        }
    }

    @SuppressWarnings("unchecked")
	private Map parseParamBindings(String paramBindings) {

        if(paramBindings == null || paramBindings.trim().length() == 0) {
            return null;
        }

        
        // "id=userId|name" maps id to userId and name to itself. Only the first "=" splits a
        // token, and empty tokens between "||" are skipped.
        StringTokenizer st  = new StringTokenizer(paramBindings, "|");
        Map bindings = new HashMap();
        while(st.hasMoreElements()) {
            String s = st.nextToken();
			String[] sa = s.split("=", 2);
			String value = sa.length < 2 ? sa[0] : sa[1];
            bindings.put(sa[0], value);
        }
        return bindings;
    }

    @SuppressWarnings("unchecked")
	private PosParameter buildSearchParameter(int index, PosContext ctx, Set queryParams, Map bindings) {
        if(queryParams == null || queryParams.size() == 0) {
        	return null;
        }

        Object[] paramsArry = queryParams.toArray();

        PosParameter param = new PosParameter();
        int size = paramsArry.length;
        String fieldName = null;
        Object fieldValue = null;

        for(int i = 0; i < size; i++) {
            // A binding changes only the context key that is looked up. PosParameter still
            // receives the statement's own parameter name.
            if(bindings != null && bindings.containsKey(paramsArry[i])) {
                fieldName = (String)bindings.get(paramsArry[i]);
            } else {
                fieldName = (String)paramsArry[i];
            }
            fieldValue = ctx.get(fieldName);
            // A missing context value leaves that parameter unset. A String[] value, such as a
            // request parameter, contributes only the element at index, which is always 0 here.
            if(fieldValue == null) { continue; }
            if(fieldValue instanceof String[]) {
                param.setNamedParamter(paramsArry[i], ((String[])fieldValue)[index]);
            } else {
                param.setNamedParamter(paramsArry[i], fieldValue);
            }
        }

        return param;
    }
}
