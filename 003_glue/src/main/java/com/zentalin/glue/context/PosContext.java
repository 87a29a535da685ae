/*
 * Holds everything one request or job run needs in one object: as a HashMap it carries parameters
 * and service values, and its fields carry messages, session and request attribute maps, the
 * multipart request, audit data, the edge-server flag and exception state. Request parameters
 * enter through setRequestParameters without overwriting values already put. Row sets enter
 * through setRowSet, which also remembers the cursor-based ones so that clearCursorBasedRowset can
 * close them once the request ends. The static bean factory and glue properties are built lazily
 * on first use and then shared by every context in the JVM, and their synchronized getters keep
 * two threads from building them twice.
 */
package com.zentalin.glue.context;

import com.zentalin.glue.bean.PosBeanFactory;
import com.zentalin.glue.bean.PosBeanFactoryImpl;
import com.zentalin.glue.biz.constants.PosBizControlConstants;
import com.zentalin.glue.dao.vo.PosAuditAttributes;
import com.zentalin.glue.dao.vo.PosCursorBasedRowSet;
import com.zentalin.glue.dao.vo.PosRowSet;
import com.zentalin.glue.msg.PosMessage;
import com.zentalin.glue.web.control.PosMultipartRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The map that travels through a request or a job: request parameters, service values and
 * results, plus the message, session, audit and exception state of the running service.
 * Its statics give the shared bean factory and the glue properties.
 */
public class PosContext extends HashMap {

    /**
     * Created by the first getBeanFactory call and returned by every later one.
     */
    private static PosBeanFactory beanFactory;
    /**
     * Loaded once by getGlueProperty and stays an empty Properties when the file is not on the
     * classpath, so every key then reads as null.
     */
    private static Properties glueProperties;

    private PosMessage message;
    private PosMessage[] messages;
    private String messagesFileName;
    private PosMultipartRequest multiPartRequest;
    private Map sessionAttr;
    private Map requestAttr;
    private boolean edgeServerEvent;
    private Throwable exception;
    private boolean throwedException;
    private PosAuditAttributes auditAttribute;
    /**
     * Holds only the PosCursorBasedRowSet instances passed to setRowSet; it is null until the
     * first one and is set back to null by clearCursorBasedRowset.
     */
    private List cursorBasedRowSets;

    /** One bean factory over the classpath applicationContext.xml (PosBeanFactoryImpl). */
    public static synchronized PosBeanFactory getBeanFactory() {
        if (beanFactory == null) {
            beanFactory = new PosBeanFactoryImpl();
        }
        return beanFactory;
    }

    /** The value of key in the classpath glue properties file, or null. */
    public static synchronized String getGlueProperty(String key) {
        if (glueProperties == null) {
            Properties properties = new Properties();
            // Resolved through the class loader of PosContext, so the file must be on that
            // loader's classpath; a null stream means the file is absent and is not treated as an
            // error.
            InputStream in = PosContext.class.getClassLoader().getResourceAsStream(PosBizControlConstants.GLUE_CONFIG_FILE);
            if (in != null) {
                try {
                    properties.load(in);
                } catch (IOException e) {
                    // A read failure leaves glueProperties null, so the next call tries to load
                    // the file again.
                    throw new IllegalStateException("cannot read " + PosBizControlConstants.GLUE_CONFIG_FILE + ": " + e.getMessage());
                } finally {
                    try { in.close(); } catch (IOException ignored) { }
                }
            }
            glueProperties = properties;
        }
        return glueProperties.getProperty(key);
    }

    public static String getConfigPath() {
        return System.getProperty(PosBizControlConstants.SYSTEM_CONFIG_PATH);
    }

    /** The locale named by glue property default.ui.locale (language[_COUNTRY]), else the JVM's. */
    public static Locale getDefaultUILocale() {
        String name = getGlueProperty(PosBizControlConstants.GLUE_DEFAULT_UI_LOCALE);
        if (name == null || name.trim().length() == 0) {
            return Locale.getDefault();
        }
        // Only the first two parts are used: "ko_KR" gives Locale("ko", "KR"), "ko" gives
        // Locale("ko"), and "en_US_x" still gives Locale("en", "US").
        String[] parts = name.trim().split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /** Request parameters become context values (String[] each); a value already set stays. */
    public void setRequestParameters(Map parameters) {
        if (parameters != null) {
            for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Values put before this call win, so a service value named like a parameter is
                // not replaced by the request's value.
                if (!containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public void setRequestAttr(Map requestAttr) {
        this.requestAttr = requestAttr;
    }

    public void setSessionAttr(Map sessionAttr) {
        this.sessionAttr = sessionAttr;
    }

    public Object getSessionUserData(String key) {
        return sessionAttr == null ? null : sessionAttr.get(key);
    }

    public void setSessionUserData(String key, Object value) {
        // Without a map from setSessionAttr, the value goes into a new map that only this context
        // holds; after setSessionAttr, puts go into the map that was passed in.
        if (sessionAttr == null) {
            sessionAttr = new HashMap();
        }
        sessionAttr.put(key, value);
    }

    public void setRowSet(String key, PosRowSet rowSet) {
        put(key, rowSet);
        // The row set is stored under key in every case, and only cursor-based ones are also
        // tracked for closing.
        if (rowSet instanceof PosCursorBasedRowSet) {
            if (cursorBasedRowSets == null) {
                cursorBasedRowSets = new ArrayList();
            }
            cursorBasedRowSets.add(rowSet);
        }
    }

    /** Closes the cursor-based row sets set in this context (their cursors hold connections). */
    public void clearCursorBasedRowset() {
        if (cursorBasedRowSets != null) {
            for (Iterator it = cursorBasedRowSets.iterator(); it.hasNext();) {
                ((PosCursorBasedRowSet) it.next()).close();
            }
            // Nulling the list makes a second call do nothing; the closed row sets stay in the map
            // under their keys.
            cursorBasedRowSets = null;
        }
    }

    public PosMessage getMessage() {
        return message;
    }

    public void setMessage(PosMessage message) {
        this.message = message;
    }

    public PosMessage[] getMessages() {
        return messages;
    }

    public void setMessages(PosMessage[] messages) {
        this.messages = messages;
    }

    public String getMessagesFileName() {
        return messagesFileName;
    }

    public void setMessagesFileName(String messagesFileName) {
        this.messagesFileName = messagesFileName;
    }

    public PosMultipartRequest getMultiPartRequest() {
        return multiPartRequest;
    }

    public void setMultiPartRequest(PosMultipartRequest multiPartRequest) {
        this.multiPartRequest = multiPartRequest;
    }

    /**
     * Once set, this flag has no way to be cleared.
     */
    public void setEdgeServerEvent() {
        this.edgeServerEvent = true;
    }

    public boolean isEdgeServerEvent() {
        return edgeServerEvent;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /** Marks the service as failed, so a lazy transaction is rolled back at the end of the request. */
    public void registerExceptionEvent(Throwable e) {
        // Only the flag is recorded and the throwable is not stored, so getException still returns
        // only what setException set.
        this.throwedException = true;
    }

    public boolean isThrowedException() {
        return throwedException;
    }

    public PosAuditAttributes getAuditAttribute() {
        return auditAttribute;
    }

    public void setAuditAttribute(PosAuditAttributes auditAttribute) {
        this.auditAttribute = auditAttribute;
    }
}
