/*
 * Runs one paged query. It binds where-clause parameters from context values named by the
 * param0..paramN properties and picks a page size and a current page. It then asks the configured
 * DAO for that page of rows under the SQL key and stores the row set in the context under the
 * result key.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.biz.constants.PosBizControlConstants;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosParameter;
import com.zentalin.glue.dao.vo.PosRowSet;

/**
 * @desc        페이지 단위 List(ResultSet) 출력용 Activity Object
 */
public class PosSearchPageSet extends PosActivity {

    public String runActivity(PosContext context) {
        String paramCount = this.getProperty(PosServiceParamIF.PARAM_COUNT);
        String pageSize = this.getProperty(PosServiceParamIF.PAGE_SIZE_PRAM);
        String curPageName = this.getProperty(PosServiceParamIF.CUR_PAGE_NAME);
        // The context key for the current page defaults to "curPage" when no cur-page-name
        // property is set.
        if(curPageName == null) curPageName = PosServiceParamIF.CURRENT_PAGE;
        String[] param = null;
        PosGenericDao dao = this.getDao(this.getProperty(PosServiceParamIF.DAO));
        PosParameter dbParam = new PosParameter();

        if(paramCount != null) {
            // param-count must parse as an int after trimming, otherwise NumberFormatException is
            // thrown.
            int iParamCount = Integer.parseInt(paramCount.trim());
            String[] paramNameArray = new String[iParamCount];

            for (int i = 0; i < iParamCount; i++) {
                paramNameArray[i] = this.getProperty(PosServiceParamIF.PARAM + i);
                param = (String[])context.get(paramNameArray[i]);
                // Only the first element of the String array is bound, at position i; a missing
                // value binds null.
                if(param == null) {
                    dbParam.setWhereClauseParameter(i, null);
                } else {
                    dbParam.setWhereClauseParameter(i, param[0]);
                }
            }
        }

        String[] curPage = (String[])context.get(curPageName);
        String[] pageEvent = null;

        // Defaults: 10 rows per page, page 1.
        int iPageSize = 10;
        int iCurPage = 1;

        pageEvent = (String[])context.get(PosServiceParamIF.IS_PAGE_EVENT);

        if(null != pageSize) {
            iPageSize = Integer.parseInt(pageSize);
        }

        // The requested page is used only when the request also carries a pageEvent value;
        // curPage=3 without pageEvent still queries page 1.
        if(null != curPage && null != pageEvent) {
            iCurPage = Integer.parseInt(curPage[0]);
        }

        PosRowSet rs = dao.findForNavigationPage(this.getProperty(PosServiceParamIF.SQLKEY), dbParam, iPageSize, iCurPage);

        context.setRowSet(this.getProperty(PosServiceParamIF.RESULT_KEY), rs);

        return PosBizControlConstants.SUCCESS;
    }
}
