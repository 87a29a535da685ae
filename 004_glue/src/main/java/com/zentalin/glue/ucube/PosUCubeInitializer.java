/*
 * Servlet whose init reads init parameters and starts up to two adapter receivers. One is a text
 * receiver whose listener class is named by EAIClass. The other is a file receiver whose listener
 * is a PosReceiveFileController named by EAIFileClass, set up with OneTransaction and
 * MultiThreadCount. Each listener is created through the context class loader, registered on a new
 * EAIHandler, and the handler is initialised with its destination. A non-zero status is raised as
 * PosException. The static isPreLoading flag skips setup on later init calls once one has
 * completed. Any failure is only logged, so the servlet itself still starts.
 */
package com.zentalin.glue.ucube;

import com.zentalin.eai.adapter.EAIHandler;
import com.zentalin.eai.adapter.IAdapterDataListener;
import com.zentalin.glue.PosException;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * EAI 리시버 초기화.<br>
 */
public class PosUCubeInitializer extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so it is shared by every instance from the same class loader. It becomes true only
     * after startEaiReceivers returns without an exception.
     */
    public static boolean isPreLoading = false;

    public final static String EAI_RECEIVER = "EAIReceiver";

    public final static String EAI_FILE_RECEIVER = "EAIFileReceiver";

    public final static String EAI_SENDER = "EAISender";

    /**
     * All these parameter names are matched case-insensitively in startEaiReceivers.
     */
    public final static String EAI_ClASS = "EAIClass";

    public final static String EAI_FILE_ClASS = "EAIFileClass";

    /**
     * Passed to setIsOneTx. The value "true" makes the file receiver hand the whole file to
     * doFileTCAction.
     */
    public final static String FILE_TC_ONE_TX = "OneTransaction";

    /**
     * Parsed as an int after trimming. An unparsable value leaves the listener's default of 0,
     * which means sequential handling.
     */
    public final static String MULTI_THREAD_COUNT = "MultiThreadCount";

    protected PosLog logger = PosLogFactory.getLogger(getClass());

    /**
     * Static, so the handlers are reachable through the getters and are not tied to one servlet
     * instance.
     */
    public static EAIHandler receiverHander = null;

    public static EAIHandler receiverFileHander = null;

    /**
     * Initialize the servlet.<br>
     *
     * @param config
     *            ServletConfig.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        logger.logInfo("PosUCubeInitializer start : isPreLoading = "
                + isPreLoading);

        try {
            if (!isPreLoading) {
                startEaiReceivers(config);
            }
            isPreLoading = true;
        } catch (Exception ex1) {
            // Errors are logged and not rethrown, so the servlet starts even with no receiver
            // connected, and isPreLoading stays false.
            logger.logFatal("PosUCubeInitializer loading error!!", ex1);
        } catch (Throwable t) {
            logger.logFatal("PosUCubeInitializer loading error!!", t);
        }
    }

    private void startEaiReceivers(ServletConfig config) throws Exception {
        Enumeration paramEnumeration = config.getInitParameterNames();
        Object nextObject = null;
        Object paramObject = null;
        String receiverDestination = null;
        String fileReceiverDestination = null;
        String ClsName = null;
        String fileClsName = null;
        // The default is used when OneTransaction is absent, which selects line-by-line file
        // handling.
        String oneTx = "false";
        String threadConut = null;

        while (paramEnumeration.hasMoreElements()) {
            nextObject = paramEnumeration.nextElement();
            String paramName = (String) nextObject;
            String paramValue = (String) config.getInitParameter(paramName);
            logger.logInfo("paramName=" + paramName + ", paramValue="
                    + paramValue);
            if (paramName.equalsIgnoreCase(PosUCubeInitializer.EAI_RECEIVER)) {
                receiverDestination = paramValue;
            } else if (paramName
                    .equalsIgnoreCase(PosUCubeInitializer.EAI_ClASS)) {
                ClsName = paramValue;
            } else if (paramName.equalsIgnoreCase(EAI_FILE_ClASS)) {
                fileClsName = paramValue;
            } else if (paramName.equalsIgnoreCase(EAI_FILE_RECEIVER)) {
                fileReceiverDestination = paramValue;
            } else if (paramName.equalsIgnoreCase(FILE_TC_ONE_TX)) {
                oneTx = paramValue;
            } else if (paramName.equalsIgnoreCase(MULTI_THREAD_COUNT)) {
                threadConut = paramValue;
            }
        }
        int initStatus = 0;
        // The text receiver starts only when EAIReceiver is given. The class named by EAIClass
        // must implement IAdapterDataListener and have an accessible no-argument constructor.
        if (receiverDestination != null) {
            receiverHander = new EAIHandler();
            IAdapterDataListener onDataController = (IAdapterDataListener) Thread
                    .currentThread().getContextClassLoader().loadClass(ClsName)
                    .newInstance();
            receiverHander.registerDataListener(onDataController);
            // receiverHander is assigned before this call, so it stays set even when
            // initialisation returns a non-zero status and the exception below is thrown.
            initStatus = receiverHander.initialize(receiverDestination);
            if (initStatus != 0) {
                throw new PosException(
                        "EAI Receiver: Can not connect to u-CUBE Engine! Return="
                                + initStatus);
            }
            logger
                    .logInfo("EAI Receiver : Success Connect to u-CUBE Engine!");
        }
        int fileInitStatus = 0;

        if (fileReceiverDestination != null) {
            receiverFileHander = new EAIHandler();
            // The cast requires EAIFileClass to name PosReceiveFileController or a subclass,
            // because the setters below are called on it.
            PosReceiveFileController fileOnDataController = (PosReceiveFileController) Thread
                    .currentThread().getContextClassLoader().loadClass(
                            fileClsName).newInstance();
            fileOnDataController.setIsOneTx(oneTx);
            // For example, " 4 " becomes 4. "four" is logged and the listener keeps threadCount 0.
            if (threadConut != null) {
                try {
                    fileOnDataController.setThreadCt(Integer.parseInt(threadConut
                            .trim()));
                } catch (Exception ex) {
                    logger.logInfo("Invalid " + MULTI_THREAD_COUNT + " value ["
                            + threadConut + "], using default thread count: " + ex);
                }
            }
            // The listener is fully configured before it is registered with the handler.
            receiverFileHander.registerDataListener(fileOnDataController);
            fileInitStatus = receiverFileHander
                    .initialize(fileReceiverDestination);
            // If this fails after the text receiver connected, that receiver stays initialised
            // while the exception ends setup.
            if (fileInitStatus != 0) {
                throw new PosException(
                        "EAI File Receiver: Can not connect to u-CUBE Engine! Return="
                                + fileInitStatus);
            }
            logger
                    .logInfo("EAI File Receiver : Success Connect to u-CUBE Engine!");
        }
    }

    /**
     * @return the receiverHander
     */
    public static EAIHandler getReceiverHander() {
        return receiverHander;
    }

    /**
     * @return the receiverFileHander
     */
    public static EAIHandler getReceiverFileHander() {
        return receiverFileHander;
    }
}
