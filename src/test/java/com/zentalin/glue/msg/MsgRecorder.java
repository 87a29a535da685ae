package com.zentalin.glue.msg;

import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;

import java.util.ArrayList;
import java.util.List;

/** Test activity: keeps each context it runs with, so a test can wait for a received message. */
public class MsgRecorder extends PosActivity {

    private static final List seen = new ArrayList();

    public String runActivity(PosContext ctx) {
        synchronized (seen) {
            seen.add(ctx);
            seen.notifyAll();
        }
        return "success";
    }

    /** The first recorded context whose value (or whose first message's value) of key equals value. */
    public static PosContext await(String key, Object value, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (seen) {
            while (true) {
                for (int i = 0; i < seen.size(); i++) {
                    PosContext ctx = (PosContext) seen.get(i);
                    Object v = ctx.get(key);
                    if (v == null && ctx.getMessages() != null && ctx.getMessages().length > 0) {
                        v = ctx.getMessages()[0].get(key);
                    }
                    if (value.equals(v)) {
                        seen.remove(i);
                        return ctx;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                seen.wait(left);
            }
        }
    }
}
