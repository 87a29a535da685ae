/*
 * Runs one named-parameter update statement, once or several times, and stores the summed
 * affected-row count in the context. The statement's parameter names come from its query
 * definition. Param-bindings can rename each one to a different lookup key, and values come from
 * the context or from one row map per update. The configured properties pick the loop: a chkname
 * array of indexes selects elements of String[] context values; otherwise a list-key list supplies
 * one map per update; otherwise a single update runs with index 0.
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

public class PosModifyByName extends PosActivity {

	public String runActivity(PosContext ctx) {
        PosGenericDao dao = getDao(this.getProperty("dao"));
        String sqlkey = this.getProperty("sqlkey");
        Set queryParam = buildNamedParameterSet(dao, sqlkey);
        Map columnsName = this.parseParamBindings(this.getProperty("param-bindings"));
        PosParameter param = null;
        String[] chkNames = null;
        int updateCnt   = 0;

        String chkName = this.getProperty("chkname");
        // The context value under the chkname key is cast to String[] and each entry is parsed
        // with Integer.parseInt, so a non-numeric entry throws NumberFormatException. For chkNames
        // {"0","2"} and a context "price" of {"10","20","30"}, two updates run, binding "10" and
        // then "30", and their returned counts are added.
        chkNames = (String[])ctx.get(chkName);

        if(chkNames != null) {
            for(String name : chkNames)
            {
                param = buildUpdateParameter(Integer.parseInt(name), ctx, null, queryParam, columnsName);
                updateCnt += dao.update(sqlkey, param);
            }
        } else {
            String listKey = this.getProperty("list-key");
            if(listKey != null){

                List dataList = (List)ctx.get(listKey);
                // A configured list-key with no list in the context throws. A missing chkname
                // value does not throw; it falls through to the other branches.
                if(dataList == null){
                	String msg = new StringBuffer("Key [").append(listKey).append("], List Data for UPDATE is Null").toString();
                	logger.logError(msg);
                    throw new PosException(msg);
                }
                int index = 0;
                Map map = null;
                int size = dataList.size();
                for(; index < size; index++){
                    map = (Map)dataList.get(index);
                    // Each row map is searched before the context. Index 0 means any String[]
                    // value found in the context contributes its first element.
                    param = buildUpdateParameter(0, ctx, map, queryParam, columnsName);
                    updateCnt += dao.update(sqlkey, param);
                }
            } else {
                param = buildUpdateParameter(0, ctx, null, queryParam, columnsName);
                updateCnt += dao.update(sqlkey, param);
            }
        }

        String resultKey = this.getProperty("resultkey");
        // Without resultkey the count is stored under the sqlkey followed by "_updateCnt", e.g.
        // "updateItem" gives "updateItem_updateCnt".
        if(resultKey == null) {
            resultKey = new StringBuffer(String.valueOf(this.getProperty("sqlkey"))).append("_updateCnt").toString();
        }

        ctx.put(resultKey, new Integer(updateCnt));
        
        return "success";
	}

    private Set buildNamedParameterSet(PosGenericDao dao, String sqlkey) {
        PosQueryDefinition queryDefinition = dao.getQueryManager().getQueryDefinition(sqlkey);
        // Only definitions flagged as using named parameters are accepted. When the name list has
        // not been extracted yet, the statement is reprocessed to build it. Copying into a HashSet
        // drops duplicate names and any order.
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

    private Map parseParamBindings(String paramBindings) {
        if(paramBindings == null || paramBindings.trim().length() == 0) {
            return null;
        }
        // Tokens are split on the first "=" only, and the key is the query parameter name:
        // "a=b|c|x=y=z" gives a→b, c→c and x→"y=z". StringTokenizer skips the empty token in "||".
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

    private PosParameter buildUpdateParameter(int index, PosContext ctx, Map dataMap, Set queryParams, Map bindings) {
        // Returns null when the query has no named parameters, and that null is passed to
        // dao.update as is.
        if(queryParams == null || queryParams.size() == 0) {
            return null;
        }
        PosParameter param = new PosParameter();
        Object[] paramsArry = queryParams.toArray();
        int size = paramsArry.length;
        String fieldName = null;
        Object fieldValue = null;

        for(int i = 0; i < size; i++) {

            if(bindings != null && bindings.containsKey(paramsArry[i])) {
                fieldName = (String)bindings.get(paramsArry[i]);
            } else {
                fieldName = (String)paramsArry[i];
            }

            // A row map value wins only when it is non-null; otherwise the context is read under
            // the same key. A parameter with no value anywhere is left unset rather than set to
            // null.
            if(dataMap != null && dataMap.get(fieldName) != null) {
                fieldValue = dataMap.get(fieldName);
            } else {
                fieldValue = ctx.get(fieldName);
            }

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
