/*
 * Runs one configured update statement through a PosGenericDao and stores the summed count of
 * affected rows in the context under resultkey, or under sqlKey plus "_updateCnt" when that is
 * unset. The row source is chosen as in the insert activity: a chkname array of row indexes, else
 * a list-key List of Maps, else the context alone. Values are positional and fill the statement's
 * where-clause parameters. Audit attributes are attached when isAudit is "true".
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.PosGenericDao;
import com.zentalin.glue.dao.vo.PosAuditAttributes;
import com.zentalin.glue.dao.vo.PosParameter;

import java.util.List;
import java.util.Map;

public class PosModify extends PosActivity {

    /*
     * (non-Javadoc)
     * 
     * @see com.zentalin.glue.biz.activity.PosActivity#runActivity(com.zentalin.glue.context.PosContext)
     */
    public String runActivity(PosContext ctx) {

        PosGenericDao dao = getDao(getProperty("dao"));
        String sqlKey = getProperty("sqlkey");
        String chkName = getProperty("chkname");
        String listKey = getProperty("list-key");
        String paramCount = getProperty("param-count");
        String isAudit = getProperty("isAudit");
        String resultKey = getProperty("resultkey");
        PosAuditAttributes auditAttr = resolveAuditAttributes(ctx,isAudit);
        int updateCnt = 0;
        // chkname takes priority whenever its context entry exists, even if list-key is also
        // filled.
        if (chkName == null || ctx.get(chkName) == null) {
            if (listKey == null || ctx.get(listKey) == null) {
                int pCnt = paramCount == null ? 0 : Integer
                    .parseInt(paramCount);
                updateCnt += dao.update(sqlKey, buildWhereParameter(pCnt, 0,
                    ctx, auditAttr));
            } else {
                List ls = (List) ctx.get(listKey);
                int pCnt = paramCount == null ? 0 : Integer
                    .parseInt(paramCount);
                // An existing but empty List fails with a logged PosException instead of returning
                // zero.
                if (ls == null || ls.size() == 0) {
                    String msg = new StringBuffer()
                        .append("list-key[").append(listKey).append(
                            "] of ctx, List Data for update has no Data.")
                        .toString();
                    logger.logError(msg);
                    throw new PosException(msg);
                }
                Map m = null;
                int size = ls.size();
                for (int a = 0; a < size; a++) {
                    m = (Map) ls.get(a);
                    // Each Map is one row, and String array values in it are read at index 0.
                    updateCnt += dao.update(sqlKey, buildWhereParameter(pCnt, 0,
                        m, auditAttr));
                }
            }

        } else {
            String[] s = (String[]) ctx.get(chkName);
            int len = s.length;
            int pCnt = paramCount == null ? 0 : Integer.parseInt(paramCount);
            for (int a = 0; a < len; a++) {
                // Row indexes come from the chkname values; for example, ["1"] binds element 1 of
                // each array-valued parameter, while scalar values are bound unchanged for every
                // row.
                updateCnt += dao.update(sqlKey, buildWhereParameter(pCnt,
                    Integer.parseInt(s[a]), ctx, auditAttr));
            }
        }

        if (resultKey == null) {
            resultKey = new StringBuffer().append(sqlKey).append("_updateCnt")
                .toString();
        }
        ctx.put(resultKey, new Integer(updateCnt));

        return "success";
    }
    
    private PosAuditAttributes resolveAuditAttributes(PosContext ctx,String isAudit){
        PosAuditAttributes auditAttr = null;
        // Audit attributes are taken only for "true" in any letter case; otherwise the parameter
        // carries none.
        if(isAudit!=null && Boolean.valueOf(isAudit).booleanValue()){
            auditAttr = ctx.getAuditAttribute();
        }
        return auditAttr;
    }

    private PosParameter buildWhereParameter(int pCnt, int index, Map m,PosAuditAttributes auditAttr) {
        PosParameter param = new PosParameter();
        Object o = null;
        String propertyKey = "param";
        // Position i takes the value of the key named by property "param" plus i; a null value is
        // still bound as null at its position, so later positions keep their places.
        for (int i = 0; i < pCnt; i++) {
            o = m.get(getProperty(new StringBuffer().append(propertyKey).append(
                i).toString()));
            if (o == null) {
                param.setWhereClauseParameter(i, null);
            } else if (o instanceof String[]) {
                param.setWhereClauseParameter(i, ((String[]) o)[index]);
            } else {
                param.setWhereClauseParameter(i, o);
            }
        }
        if(auditAttr!=null){
            param.setAuditAttributes(auditAttr);
        }
        return param;
    }
}
