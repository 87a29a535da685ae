/*
 * Runs a paged select with positional where-clause parameters and stores the page's rows in the
 * context under resultkey. Values are read from context keys named by the properties param0 up to
 * param(N-1), where N is param-count. Page size and current page are resolved from properties and
 * context values before findForNavigationPage is called.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowSet;

/**
 * Sql Query key - [sqlkey] (REQUIRED PROPERTY)
 * Query Data Key- [resultkey]
 * Page Navigation size [pagesize]
 * 
 */
public class PosSearchPageSet extends PosActivity {


	public String runActivity(PosContext ctx) {
       
        /* 환경설정 */
        String paramNumCnt	= getProperty("param-count");
        String pageSize     = getProperty("pagesize");
        String curPageName  = getProperty("cur-page-name");
        String[] sParam     = null;

        curPageName = curPageName == null ? "curPage" : curPageName;

        PosGenericDao dao       = getDao(this.getProperty("dao"));

        PosParameter param      = new PosParameter();

        if(paramNumCnt != null){

            int number          = Integer.parseInt(paramNumCnt.trim());
                  sParam        = new String[number];

            // Each param property names a context key, and its first string value (or null)
            // becomes the positional parameter at the same index. E.g. param-count 2 with
            // param0=deptNo and param1=status binds deptNo's value first, then status's.
            for(int i=0; i < number; i++){
                sParam[i]     = this.getProperty("param"+i);
                param.setWhereClauseParameter(i, firstStringValue(ctx.get(sParam[i])));
            }

        }

        String pageSize2    = firstStringValue(ctx.get(this.getProperty("page-size-name")));
        String curPageName2 = firstStringValue(ctx.get(curPageName));
        
        int totalSize       = 10;
        int curPage         = 1;
        String resultKey    = null;

            // Page size resolves in rising priority: 10, then the pagesize property, then the
            // context value under the key named by page-size-name. E.g. pagesize "20" with a
            // context value {"50"} gives 50. Non-numeric text throws NumberFormatException.
            if(pageSize != null) totalSize      = Integer.parseInt(pageSize);
            if(pageSize2!= null) totalSize      = Integer.parseInt(pageSize2);
            if(curPageName2 != null) curPage = Integer.parseInt(curPageName2);

        PosRowSet rowSet = dao.findForNavigationPage(getProperty("sqlkey"), param, totalSize, curPage);
                resultKey   = getProperty("resultkey");
            
        ctx.setRowSet(resultKey, rowSet);

        return "success";
    }
    
    /**
     * Returns element 0 of a String[] and a String unchanged; null and any other type yield null.
     */
    protected String firstStringValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String[]) {
            return ((String[])value)[0];
        } else if (value instanceof String) {
            return (String)value;
        } else {
            return null;
        }
    }
}
