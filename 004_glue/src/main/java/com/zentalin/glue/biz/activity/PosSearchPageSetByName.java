/*
 * Combines the paging of PosSearchPageSet with named-parameter binding. The select's named
 * parameters are filled from context values, one page is fetched through findForNavigationPage,
 * and the rows are stored under resultkey or the sqlkey followed by "_rowSet". firstStringValue is
 * inherited, while the three private helpers hold the same code as in PosSearchByName.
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
public class PosSearchPageSetByName extends PosSearchPageSet {

	@SuppressWarnings("unchecked")
	public String runActivity(PosContext ctx) {

        PosGenericDao dao       = getDao(this.getProperty("dao"));

        String sqlkey           = this.getProperty("sqlkey");
        // Throws PosException before any paging values are read if the query is not flagged as
        // using named parameters.
        Set queryParam          = buildNamedParameterSet(dao, sqlkey);
        Map columnsName         = this.parseParamBindings(this.getProperty("param-bindings"));

        PosParameter param      = null;
        String rowSetkey        = null;

        PosRowSet rowSet        = null;

        String pageSize                 = getProperty("pagesize");
        String pageSize2                = "";
        String curPage                  = "curPage";
        String curPage2                 = "";

        int totalSize                   = 10;
        int curPageNum                  = 1;

                // The empty-string starting values are always overwritten here. firstStringValue
                // returns null when the context has no usable value, which keeps the defaults of
                // 10 rows and page 1.
                pageSize2    = firstStringValue(ctx.get(this.getProperty("page-size-name")));
                curPage      = getProperty("cur-page-name") == null ? curPage : getProperty("cur-page-name");
                curPage2     = firstStringValue(ctx.get(curPage));

            // The context page size wins over the pagesize property. E.g. pagesize "20" with no
            // context value gives 20 rows per page, and a current-page value of {"3"} requests
            // page 3.
            if(pageSize != null) totalSize      = Integer.parseInt(pageSize);
            if(pageSize2!= null) totalSize      = Integer.parseInt(pageSize2);
            if(curPage2 != null) curPageNum = Integer.parseInt(curPage2);
            
            // Index 0 means a String[] context value binds its first element. A null param, from a
            // query with no names, is passed on as is.
            param = buildSearchParameter(0, ctx, queryParam, columnsName);

            rowSet = dao.findForNavigationPage(sqlkey, param, totalSize, curPageNum);

            rowSetkey = this.getProperty("resultkey");
            
            // E.g. sqlkey "listOrders" without resultkey stores the page under
            // "listOrders_rowSet".
            if(rowSetkey == null) {
                rowSetkey = new StringBuffer(String.valueOf(this.getProperty("sqlkey"))).append("_rowSet").toString();
            }

            ctx.setRowSet(rowSetkey, rowSet);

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

        // "a=b|c" yields a→b and c→c. Each key is a query parameter name and each value is the
        // context key that supplies it.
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
            if(bindings != null && bindings.containsKey(paramsArry[i])) {
                fieldName = (String)bindings.get(paramsArry[i]);
            } else {
                fieldName = (String)paramsArry[i];
            }
            // Only the context is consulted, so a name with no context value stays unset.
            fieldValue = ctx.get(fieldName);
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
