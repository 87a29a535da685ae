/*
 * Adapter listener that receives the path of a file of messages, one message per line. When
 * oneTransaction is "true", the whole path goes to PosBizController.doFileTCAction. Otherwise
 * handleFileEachTx reads lines up to the first blank one and runs each through handleTC. It does
 * this one after another on the calling thread, or in waves of HandleTC threads capped at
 * threadCount. Both settings are plain fields written through the setters by the initializer
 * before the listener is registered.
 */
package com.zentalin.glue.ucube;

import com.zentalin.eai.adapter.IAdapterDataListener;
import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.control.PosBizController;
import com.zentalin.glue.biz.control.PosBizProvider;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.PosGlueUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * EAI 파일 데이터 수신.<br>
 *
 */
public class PosReceiveFileController implements IAdapterDataListener {

    protected PosLog logger = PosLogFactory.getLogger(getClass());

    /**
     * 성공 코드
     */
    public static final int SUCCESS_CODE = 0;

    /**
     * 실패 코드
     */
    public static final int FAILURE_CODE = -1;

    /**
     * Compared case-insensitively with "true". Any other value, including this default, selects
     * line-by-line handling.
     */
    String oneTransaction = "false";

    /**
     * Zero or less processes lines sequentially on the adapter's thread. A positive value is the
     * most HandleTC threads run at once.
     */
    int threadCount = 0;

    /**
     * Handles the file whose path was received from the EAI adapter.<br>
     */
    public int onData(String destName, String data, int errorCode) {
        logger.logInfo(new StringBuffer("Receive File Path [")
                .append(data).append("]").toString());

        try {
            // A non-zero error code from the adapter is rejected before the file is touched.
            if (errorCode != 0)
                throw new PosException("The EAI Data is wrong Return : "
                        + errorCode);

            if (oneTransaction.equalsIgnoreCase("true")) {
                ((PosBizController) PosBizProvider.getController())
                        .doFileTCAction(data);
            } else {
                // Failures inside are rethrown as PosException and caught below, so the adapter
                // gets FAILURE_CODE.
                handleFileEachTx(data, threadCount);
            }
            return PosReceiveFileController.SUCCESS_CODE;
        } catch (Exception e) {
            logger.logFatal(new StringBuffer("Fail Handle File [")
                    .append(data).append("]!").toString(), e);
            return PosReceiveFileController.FAILURE_CODE;
        }
    }
    public void handleFileEachTx(String data, int multiThreadCnt) {
        FileInputStream fis = null;
        InputStreamReader is = null;
        BufferedReader br = null;
        try {
            File file = new File(data);
            // No charset is given, so lines are decoded with the platform default encoding.
            fis = new FileInputStream(file);
            is = new InputStreamReader(fis);
            br = new BufferedReader(is);
            String tc;
            long startTime = System.currentTimeMillis();
            logger.logInfo(new StringBuffer("Start File TC !!![").append(
                    new Date()).append("]").toString());

            ArrayList al = new ArrayList();
            if (multiThreadCnt > 0) {
                while ((tc = br.readLine()) != null) {
                    // A blank or whitespace-only line ends reading, and any lines after it are
                    // ignored.
                    if (tc == null || tc.trim().length() == 0) break;
                    al.add(tc);
                }
                HandleTC[] used = null;
                int tcno = 0;
                // For example, 10 lines with threadCount 3 give loopcnt 3 and namuji 1. That is
                // three waves of three threads, each waited on in turn, then one leftover thread,
                // with indexes 0 to 9.
                if (al.size() > multiThreadCnt) {
                    int loopcnt = al.size()/multiThreadCnt;
                    int namuji = al.size()%multiThreadCnt;
                    // run the TCs in batches of multiThreadCnt threads
                    for (int j=0; j < loopcnt; j++) {
                        used = new HandleTC[multiThreadCnt];
                        for (int i=0; i < used.length; i++) {
                            used[i] = new HandleTC(this, (String)al.get(tcno), tcno);
                            used[i].start();
                            tcno++;
                        }
                        // Polls once a second until every thread of the wave has ended, so waves
                        // never overlap.
                        while (true) {
                            if (anyAlive(used)) {
                                Thread.sleep(1000);
                            } else {
                                break;
                            }
                        }
                    }
                    // The leftover threads are started here and waited on by the loop after this
                    // if.
                    if (namuji != 0) {
                        used = new HandleTC[namuji];
                        for (int i=0; i < used.length; i++) {
                            used[i] = new HandleTC(this, (String)al.get(tcno), tcno);
                            used[i].start();
                            tcno++;
                        }
                    }
                } else {
                    // When the line count does not exceed threadCount, every line gets its own
                    // thread at once. An empty file gives an empty array, and the wait ends
                    // immediately.
                    used = new HandleTC[al.size()];
                    for (int i=0; i < used.length; i++) {
                        used[i] = new HandleTC(this, (String)al.get(i), i);
                        used[i].start();
                    }
                }
                // Waits for the last group started. When namuji is 0, that group already finished
                // inside the loop above and this passes at once.
                while (true) {
                    if (anyAlive(used)) {
                        Thread.sleep(1000);
                    } else {
                        break;
                    }
                }

            } else {
                // Numbering starts at 1 here, while the threaded path numbers lines from 0.
                int tcno = 1;
                while ((tc = br.readLine()) != null) {
                    if (tc == null || tc.trim().length() == 0) break;
                    try {
                        // tcno advances only when handleTC returns normally, so the line after a
                        // failed one is logged with the same number.
                        handleTC(tc, tcno);
                        tcno++;
                    } catch (Exception ex) {
                        // a failed TC is logged and does not stop the remaining ones
                        logger.logFatal(new StringBuffer("Fail TC [")
                            .append(tcno).append("] TC[").append(tc).append("]").toString(), ex);
                    }
                }
            }
            logger.logInfo(new StringBuffer("End File TC !!![").append(
                    new Date()).append("]").append(" Take Time:").append(
                    System.currentTimeMillis() - startTime).toString());
        } catch (Exception e) {
            // Read errors and interrupted sleeps end up here, rethrown with only the message.
            // Failures of single lines are caught earlier and never reach this point.
            throw new PosException("File Message can not read. - "
                    + e.getMessage());
        } finally {
            // Closes the buffered reader, then the decoding reader, then the file stream. This
            // runs even when opening failed part-way.
            PosGlueUtil.closeReader(br);
            PosGlueUtil.closeReader(is);
            PosGlueUtil.closeInputStream(fis);
        }
    }

    /**
     * Returns true as soon as one thread has not finished.
     */
    private static boolean anyAlive(Thread[] threads) {
        for (int i = 0; i < threads.length; i++) {
            if (threads[i].isAlive()) return true;
        }
        return false;
    }

    /**
     * ServiceName comes from the first 8 characters. A line shorter than that throws, and both
     * callers catch and log it as a failed TC.
     */
    public void handleTC(String tc, int tcno) {
        logger.logInfo(new StringBuffer("Start TC [")
            .append(tcno).append("] TC[").append(tc).append("]").toString());
        Object input = null;
        Object reader = null;
        PosContext context = new PosContext();
        context.put("ServiceName", new StringBuffer()
            .append(tc.substring(0, 8))
            .append("-service").toString());
        context.put("ReceiveTC", tc);

        PosBizProvider.getController().doAction(context);
        logger.logInfo(new StringBuffer("End TC [")
            .append(tcno).append("] TC[").append(tc).append("]").toString());
    }

    /**
     * @return the oneTransaction
     */
    public String getIsOneTx() {
        return oneTransaction;
    }

    /**
     * @param isOneTx
     *            the oneTransaction to set
     */
    public void setIsOneTx(String isOneTx) {
        this.oneTransaction = isOneTx;
    }

    /**
     * @return the threadCount
     */
    public int getThreadCt() {
        return threadCount;
    }

    /**
     * @param threadCt
     *            the threadCount to set
     */
    public void setThreadCt(int threadCt) {
        this.threadCount = threadCt;
    }

    /**
     * Runs one line through the owning controller's handleTC and logs any exception with the
     * line's index. The thread ends either way, so the wait loops can finish.
     */
    public static class HandleTC extends Thread {
        final PosReceiveFileController app;

        String tc = null;

        int index = 0;

        public HandleTC(PosReceiveFileController fileApp, String tc, int index) {
            this.app = fileApp;
            this.tc = tc;
            this.index = index;
        }

        public void run() {
            try {
                app.handleTC(tc, index);
            } catch (Exception ex) {
                app.logger.logFatal(new StringBuffer("Fail TC [")
                    .append(index).append("] TC[").append(tc).append("]").toString(), ex);
            }
        }
    }
}
