/*
 * Removes each context entry named in the pipe-separated ctx-keys property, for example
 * "list1|map1". A List or Map value is cleared in place first, so any other reference to the same
 * collection also sees it empty.
 */
package com.zentalin.glue.biz.activity;

import com.zentalin.glue.context.PosContext;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PosMemoryClear extends PosActivity {

    /*
     * (non-Javadoc)
     * 
     * @see com.zentalin.glue.biz.activity.PosActivity#runActivity(com.zentalin.glue.context.PosContext)
     */
    public String runActivity(PosContext ctx) {
        String keys = (String) getProperty("ctx-keys");
        StringTokenizer st = new StringTokenizer(keys, "|");
        String attr = null;

        while (st.hasMoreElements()) {
            attr = st.nextToken();

            Object o = ctx.get(attr);
            if (o instanceof List) {
                ((List) o).clear();
            } else if (o instanceof Map) {
                ((Map) o).clear();
            }

            o = null;
            ctx.remove(attr);
        }
        return "success";
    }
}
