/*
 * Inserts rows with a named-parameter query, binding each parameter by name instead of by
 * position. Parameter names come from the query definition, which must be marked as named, and
 * param-bindings can map a parameter name to a different context or row key. Rows come from the
 * context once, from each Map of a list-key List, or from each row index in a chkname array. The
 * summed count is stored under resultkey, or under sqlKey plus "_insertCnt".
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

public class PosInsertByName extends PosActivity {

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
        // Names are loaded once per run and reused for every row.
        Set paramNames = loadNamedParameters(dao,sqlKey);
        Map paramBindings = parseParamBindings(getProperty("param-bindings"));
        int insertCnt = 0;
        if (chkName == null || ctx.get(chkName) == null) {
            if (listKey == null || ctx.get(listKey) == null) {
                insertCnt += dao.insert(sqlKey, buildNamedParameter(0, ctx,
                    null,paramNames,paramBindings));
            } else {
                List ls = (List) ctx.get(listKey);
                if (ls == null || ls.size() == 0) {
                    String msg = new StringBuffer()
                        .append("list-key[").append(listKey).append(
                            "] of ctx, List Data for insert has no Data.")
                        .toString();
                    logger.logError(msg);
                    throw new PosException(msg);
                }
                Map m = null;
                int size = ls.size();
                for (int a = 0; a < size; a++) {
                    m = (Map) ls.get(a);
                    insertCnt += dao.insert(sqlKey, buildNamedParameter(0, ctx, m,
                        paramNames,paramBindings));
                }
            }

        } else {
            String[] s = (String[]) ctx.get(getProperty("chkname"));
            int len = s.length;
            
            for (int a = 0; a < len; a++) {
                // Each element is a row index into the String array values held in the context.
                insertCnt += dao.insert(sqlKey, buildNamedParameter(
                    Integer.parseInt(s[a]), ctx, null,paramNames,paramBindings));
            }
        }
        String resultKey = getProperty("resultkey");
        if (resultKey == null) {
            resultKey = new StringBuffer().append(getProperty("sqlkey")).append(
                "_insertCnt").toString();
        }
        ctx.put(resultKey, new Integer(insertCnt));

        return "success";
    }

    private Set loadNamedParameters(PosGenericDao dao,String sqlKey){
        PosQueryDefinition def = dao.getQueryManager().getQueryDefinition(sqlKey);
        // A query not marked as named is rejected before any insert runs.
        if(!def.isIncludedNamedParameter()){
            throw new PosException("check query definition.[isNamed=\"true\"]");
        }else if(def.getNamedParameter()==null){
            // named parameter가 아직 없으면 쿼리문을 파싱해서 만든다.
            def = PosQueryStringHelper.createQueryDefinition(def, def.getQueryStatement(true));
        }
        // Copying into a HashSet removes duplicates, so a name used twice in the statement is
        // bound once.
        HashSet set = new HashSet(def.getNamedParameter());
        
        return set;
    }
    
    /**
     * The format is "name=key|name2=key2"; "a=b|c" maps a to b and c to itself. A blank string
     * returns null, so every name is looked up as itself. The split limit of 2 keeps any further
     * '=' inside the key.
     */
    private Map parseParamBindings(String str){
        if(str==null || str.trim().length()==0){
            return null;
        }
        StringTokenizer tk = new StringTokenizer(str,"|");
        
        Map m = new HashMap();
        String parsedTxt[] = null;  
        while(tk.hasMoreElements()){
            parsedTxt = tk.nextToken().split("=",2);
            // '='가 없으면 자기 이름으로 바인딩한다.
            m.put(parsedTxt[0], parsedTxt.length < 2 ? parsedTxt[0] : parsedTxt[1]);
        }
        return m;
    }
    
    private PosParameter buildNamedParameter(int index, PosContext ctx, Map m,Set paramNames,Map paramBindings) {
        // With no named parameters, the DAO receives a null parameter object.
        if(paramNames==null||paramNames.size()==0)return null;
        Object paramArray[] = paramNames.toArray();
        PosParameter param = new PosParameter();
        Object o = null;
        int len  = paramArray.length;
        String key = null;
        for (int i = 0; i < len; i++) {
            key = (paramBindings!=null && paramBindings.containsKey(paramArray[i]))
                                            ?(String)paramBindings.get(paramArray[i])
                                            :(String)paramArray[i];

            // In list mode the row Map is consulted first, and the context is the fallback when
            // the row lacks the key or holds null; a binding custId=cust_no reads "cust_no" for
            // custId.
            if(m == null||m.get(key)==null){
                o = ctx.get(key);
            }else{
                o = m.get(key);
            }
            // Null values are left unbound rather than set to null, unlike the positional
            // activities.
            if (o == null) continue; 
            if (o instanceof String[]) {
                param.setNamedParamter(paramArray[i],((String[]) o)[index]);
            } else {
                param.setNamedParamter(paramArray[i], o);
            }
        }
        return param;
    }
}
