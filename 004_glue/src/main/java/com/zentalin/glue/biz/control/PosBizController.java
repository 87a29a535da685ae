/*
 * Runs named services as chains of activities inside the transactions each service declares. A
 * service is looked up through the service loader and its transaction managers are started.
 * Activity handlers are then walked from the initial activity, each returning the next activity
 * name, until one returns END. At that point each manager commits or rolls back according to its
 * commit flag. On any error all managers are rolled back and a PosException is thrown, and the
 * finally blocks clear transaction status after either outcome. doAction serves a single context,
 * doFileTCAction runs every line of a file in one transaction, and doSubController runs a nested
 * service that can reuse the caller's transactions.
 */
package com.zentalin.glue.biz.control;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.constants.PosBizControlConstants;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosAuditAttributes;
import com.zentalin.glue.transaction.PosLazyTransactionHolder;
import com.zentalin.glue.transaction.PosLazyTransactionManager;
import com.zentalin.glue.transaction.PosTransactionManager;
import com.zentalin.glue.util.PosGlueUtil;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;
import com.zentalin.glue.web.security.PosUserIF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * getController hands out one shared instance created on first use.
 */
public class PosBizController implements PosBizControlIF {
    private static PosBizController instance = null;
    private PosLog log = PosLogFactory.getLogger(getClass());
    /**
     * Taken from the bean factory as "serviceLoader". If that lookup throws for any reason, a
     * directly constructed PosServiceLoader is used instead.
     */
    private PosServiceLoader serviceLoader;

    private PosBizController() {
        try {
            this.serviceLoader = (PosServiceLoader) PosContext.getBeanFactory().getBeanObject("serviceLoader");
        } catch (Exception e) {
            serviceLoader = new PosServiceLoader();
        }
    }

    public static PosBizControlIF getController() {
        if (instance == null) {
            instance = new PosBizController();
        }

        return instance;
    }

    /**
     * Each list element is a map with an id that names a transaction-manager bean and a commit
     * flag. Ids whose bean is null are skipped. If a start fails partway, callers still roll back
     * the whole list, because they hold the list before this call.
     */
    private void startTransactions(List txManagers) throws Throwable {
        try {
            Map txElement = null;
            PosTransactionManager txMgr = null;
            String transactionID = null;
            String commitRequired = null;

            for (int i = 0, size = txManagers.size(); i < size; i++) {
                txElement = (Map) txManagers.get(i);
                transactionID = (String) txElement.get(PosBizControlConstants.ID);
                commitRequired = (String) txElement.get(PosBizControlConstants.COMMIT);

                txMgr = (PosTransactionManager) PosContext.getBeanFactory().getBeanObject(transactionID);

                if (txMgr != null) {
                    txMgr.startTransaction();
                    if (log.isDebugEnabled()) {
                        log.logDebug("Start TX : " + transactionID);
                    }
                    
                    // Lazy managers are registered with the holder only when their commit flag is
                    // true.
                    registerLazyTransactionIfEnabled(txMgr, transactionID, commitRequired);
                }
            }
        }
        catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Example: [{id "txA", commit "true"}, {id "txB", commit "false"}] commits txA and rolls back
     * txB. A bad flag throws after earlier entries have already been handled, and the caller's
     * catch then rolls back the full list.
     */
    private void commitTransactions(List txManagers) {
        Map txElement = null;
        String transactionID = null;
        String commitRequired = null;
        for (int i = 0; i < txManagers.size(); i++) {
            txElement = (Map) txManagers.get(i);
            transactionID = (String) txElement.get(PosBizControlConstants.ID);
            commitRequired = (String) txElement.get(PosBizControlConstants.COMMIT);

            if (PosBizControlConstants.TRUE.equalsIgnoreCase(commitRequired)) {
                ((PosTransactionManager) PosContext.getBeanFactory().getBeanObject(transactionID)).commit();
                if (log.isDebugEnabled()) {
                    log.logDebug("Commit TX : " + transactionID);
                }
            }
            else if (PosBizControlConstants.FALSE.equalsIgnoreCase(commitRequired)) {
                ((PosTransactionManager) PosContext.getBeanFactory().getBeanObject(transactionID)).rollback();
                if (log.isDebugEnabled()) {
                    log.logDebug("Rollback TX : " + transactionID);
                }
            }
            else {
                throw new PosException("Transaction Definition Error! ID[" + transactionID + "] is [" + commitRequired
                                           + "]");
            }
        }
    }

    /**
     * A failing rollback is logged and skipped, so the remaining managers are still rolled back.
     */
    private void rollbackTransactions(List txManagers) {
        PosTransactionManager txMgr = null;
        Map txElement = null;
        String transactionID = null;
        for (int i = 0, size = txManagers.size(); i < size; i++) {
            txElement = (Map) txManagers.get(i);
            transactionID = (String) txElement.get(PosBizControlConstants.ID);

            txMgr =
                    (PosTransactionManager) PosContext.getBeanFactory().getBeanObject(transactionID);
            if (txMgr != null) {
                try {
                    txMgr.rollback();
                } catch (Throwable e) {
                    log.logError("Rollback Transaction Error: [" + transactionID + "] " + e.getMessage(), e);
                }
                if (log.isDebugEnabled()) {
                    log.logDebug("Rollback TX : " + transactionID);
                }
            }
        }
    }

    /**
     * Runs from finally blocks, so status is cleared after both commit and rollback.
     */
    private void clearTransactionStatuses(List txManagers) {
        PosTransactionManager txMgr = null;
        Map txElement = null;
        String transactionID = null;
        for (int i = 0, size = txManagers.size(); i < size; i++) {
            txElement = (Map) txManagers.get(i);
            transactionID = (String) txElement.get(PosBizControlConstants.ID);

            txMgr =
                    (PosTransactionManager) PosContext.getBeanFactory().getBeanObject(transactionID);
            if (txMgr != null) {
                txMgr.clearTransactionStatus();
            }
        }
    }

    /**
     * Requires ServiceName in the context and returns the same context after the flow reaches END.
     */
    public PosContext doAction(PosContext config) {

        List transactionIDs = null;
        String serviceName = (String) config.get(PosBizControlConstants.SERVICE_NAME);

        if (serviceName == null) {
            throw new PosException("ServiceName doesn't exist");
        }

        // Audit data is set before the service lookup, so it is present even when lookup or
        // transaction start fails.
        applyAuditAttributes(config);

        long startTime = System.currentTimeMillis();
        log.logInfo("ServiceName:[" + serviceName + "] StartTime[" + new Date(startTime) + "]");
        try {
            PosService service = serviceLoader.findService(serviceName);

            transactionIDs = service.getTransactionManagers();
            startTransactions(transactionIDs);

            // Stores the service in the context under its own name, so activities can reach their
            // service definition.
            config.put(serviceName, service);

            PosActivityHandler activityHandler = service.getActivityHandler(service.getInitialActivity());
            String retVal = null;

            // Each pass runs one activity and jumps to the handler named by its result. END ends
            // the walk and triggers commit.
            while (true) {
                retVal = activityHandler.runActivity(config);

                if (PosBizControlConstants.END.equals(retVal)) {
                    commitTransactions(transactionIDs);
                    break;
                }

                activityHandler = service.getActivityHandler(retVal);
            }

        }
        catch (Throwable e) {
            // Keeps an exception already recorded by an activity handler rather than replacing it
            // with the rethrown one.
            if (config.getException() == null) config.setException(e);
            config.registerExceptionEvent(e);

            if (transactionIDs != null) rollbackTransactions(transactionIDs);

            long endTime = System.currentTimeMillis();
            log.logFatal("Error! ServiceName:[" + serviceName + "] EndTime[" + new Date(endTime) + "]"
                             + " RunTime:[" + (endTime - startTime) + "]",
                         e);

            if (e instanceof PosException) {
                throw (PosException) e;
            }
            else {
                throw new PosException(e.getMessage(), e);
            }
        } finally {
            if (transactionIDs != null) {
                this.clearTransactionStatuses(transactionIDs);
            }
        }

        long endTime = System.currentTimeMillis();
        log.logInfo("ServiceName:[" + serviceName + "] EndTime[" + new Date(endTime) + "]"
            + " RunTime:[" + (endTime - startTime) + "]");

        return config;
    }

    /**
     * Processes every line of the file as a separate context under one service and one set of
     * transactions. The service name is taken from the first 8 characters of the first line.
     */
    public void doFileTCAction(String fileName) {
        PosContext config = null;
        FileInputStream fis = null;
        InputStreamReader ir = null;
        BufferedReader br = null;
        String line = null;
        String serviceName = null;
        List transactionIDs = null;

        long startTime = System.currentTimeMillis();
        try {
            File inputFile = new File(fileName);
            fis = new FileInputStream(inputFile);
            ir = new InputStreamReader(fis);
            br = new BufferedReader(ir);

            line = br.readLine();
            // The first line must have at least 9 characters. For example, "ABCD1234payload"
            // selects "ABCD1234-service".
            if (line == null || line.length() <= 8) {
                throw new PosException("First TC is wrong ! Check the File " + "[" + fileName + "]!");
            }

            serviceName = line.substring(0, 8) + "-service";
            log.logInfo("File TC ServiceName:[" + serviceName + "] StartTime[" + new Date(startTime) + "]");

            PosService service = serviceLoader.findService(serviceName);

            transactionIDs = service.getTransactionManagers();
            startTransactions(transactionIDs);

            // line-by-line
            int sequenceNo = 1;
            // The labelled loop lets the inner activity loop end the whole file run once the last
            // line is done.
            readLoop:
            while (true) {
                // Each line gets a fresh context, so values do not carry over between lines. The
                // service and the transactions stay the same for every line.
                config = new PosContext();

                config.put(PosBizControlConstants.SERVICE_NAME, serviceName);

                config.put(serviceName, service);

                config.put(PosBizControlConstants.RECEIVE_TC, line);

                applyAuditAttributes(config);

                long tcStartTime = System.currentTimeMillis();
                log.logInfo("Start TC ["
                    + sequenceNo
                    + "]"
                    + " StartTime["
                    + new Date(tcStartTime)
                    + "]"
                    + "TC["
                    + line
                    + "]");

                PosActivityHandler activityHandler = service.getActivityHandler(service.getInitialActivity());
                String retVal = null;

                while (true) {
                    retVal = activityHandler.runActivity(config);

                    if (PosBizControlConstants.END.equals(retVal)) {
                        log.logInfo("End TC ["
                            + sequenceNo
                            + "]"
                            + " RunTime:[" + (System.currentTimeMillis() - tcStartTime) + "]");

                        // Read Next Line
                        line = br.readLine();
                        sequenceNo++;
                        if (line == null || line.trim().length() == 0) {
                            commitTransactions(transactionIDs);
                            break readLoop;
                        }

                        break;
                    }

                    activityHandler = service.getActivityHandler(retVal);
                }
            }

        }
        catch (Throwable e) {
            // Any failing line rolls back the work of every line processed so far, because nothing
            // is committed before the end.
            if (transactionIDs != null) {
                rollbackTransactions(transactionIDs);
            }

            long endTime = System.currentTimeMillis();
            log.logFatal("Error! File TC ServiceName:[" + serviceName + "] EndTime[" + new Date(endTime) + "]"
                             + " RunTime:[" + (endTime - startTime) + "]",
                         e);

            // Every error is wrapped, including a PosException.
            throw new PosException(e.getMessage(), e);
        } finally {
           if (transactionIDs != null) {
              this.clearTransactionStatuses(transactionIDs);
           }
            // The readers are closed before the stream they wrap, in reverse order of creation.
            PosGlueUtil.closeReader(br);
            PosGlueUtil.closeReader(ir);
            PosGlueUtil.closeInputStream(fis);
        }

        long endTime = System.currentTimeMillis();
        log.logInfo("File TC ServiceName:[" + serviceName + "] EndTime[" + new Date(endTime) + "]"
            + " RunTime:[" + (endTime - startTime) + "]");
    }

    // 서브서비스를 호출한다.
    public PosContext doSubController(PosContext config, boolean handleTransaction) {
        // With handleTransaction false, this method never starts, commits, rolls back or clears
        // transactions, so the sub-service's work stays in the caller's transactions.
        List transactionIDs = null;
        String serviceName = (String) config.get(PosBizControlConstants.SERVICE_NAME);
        long startTime = System.currentTimeMillis();
        log.logInfo("SubServiceName:[" + serviceName + "] StartTime[" + new Date(startTime) + "]");

        try {
            // This exception is caught by the catch below and converted into a PosException.
            if (serviceName == null) throw new Exception("ServiceName isn't exist");

            PosService service = serviceLoader.findService(serviceName);

            transactionIDs = service.getTransactionManagers();
            if (handleTransaction) {
                startTransactions(transactionIDs);
            }

            config.put(serviceName, service);

            PosActivityHandler activityHandler = service.getActivityHandler(service.getInitialActivity());
            String retVal = null;

            while (true) {
                retVal = activityHandler.runActivity(config);

                if (PosBizControlConstants.END.equals(retVal)) {
                    if (handleTransaction) {
                        commitTransactions(transactionIDs);
                    }
                    break;
                }

                activityHandler = service.getActivityHandler(retVal);
            }

        }
        catch(Throwable e) {
            if (handleTransaction && transactionIDs != null) {
                rollbackTransactions(transactionIDs);
            }

            long endTime = System.currentTimeMillis();
            // Unlike doAction, this path does not record the error in the context and logs without
            // the Throwable.
            log.logFatal("Error! SubServiceName:[" + serviceName + "] EndTime[" + new Date(endTime) + "]"
                             + " RunTime:[" + (endTime - startTime) + "]");

            throw new PosException(e.getMessage(), e);
        } finally {
            if (handleTransaction && transactionIDs != null) {
                this.clearTransactionStatuses(transactionIDs);
            }
        }
        

        long endTime = System.currentTimeMillis();
        log.logInfo("SubServiceName:[" + serviceName + "] EndTime[" + new Date(endTime) + "]"
            + " RunTime:[" + (endTime - startTime) + "]");

        return config;
    }

    /**
     * When both audit property lists are configured, the comma-split lists are passed with the
     * context to PosAuditAttributes, and no audit keys are written here. Otherwise the type, id
     * and program are derived from the request and also copied into the context.
     */
    protected void applyAuditAttributes(PosContext config) throws PosException {
        String optionInsertParam = PosContext.getGlueProperty(PosBizControlConstants.GLUE_AUDIT_INSERT_PARAM);
        String optionUpdateParam = PosContext.getGlueProperty(PosBizControlConstants.GLUE_AUDIT_UPDATE_PARAM);

        String[] inserArgs = null;
        String[] updateArgs = null;

        PosAuditAttributes auditAttr = null;

        if (optionInsertParam != null && optionUpdateParam != null) {
            if (log.isDebugEnabled()) {
                log.logDebug("Custom Audit is applied !");
            }

            // Entries are split on commas with no trimming, so "a, b" yields "a" and " b".
            inserArgs = optionInsertParam.split(",");
            updateArgs = optionUpdateParam.split(",");

            auditAttr = new PosAuditAttributes(inserArgs, updateArgs, config);
        }
        else {
            Object userObject = config.getSessionUserData(PosBizControlConstants.SESSION_USER_INFO);
            String objectType = PosBizControlConstants.DEFAULT_OBJECT_TYPE;
            String objectId = PosBizControlConstants.DEFAULT_USER_ID;
            String programId = (String) config.get(PosBizControlConstants.SERVICE_NAME);
            // The checks are ordered so that a session user wins over a received message, which
            // wins over an edge event. With none of them present, the type stays DEFAULT and the
            // id stays DEFAULT_USER_ID.
            if (userObject != null) {
                objectType = PosBizControlConstants.WEB_OBJECT_TYPE;
                objectId = ((PosUserIF) userObject).getUserID();
            }
            else if (config.getMessage() != null || config.get(PosBizControlConstants.RECEIVE_TC) != null) {
                objectType = PosBizControlConstants.TC_OBJECT_TYPE;

                if (config.getMessage() != null) {
                    objectId = config.getMessage().getTCID();
                }
                else {
                    // Without a parsed message, the first 8 characters of the received line are
                    // used. For example, "ABCD1234payload" gives the id "ABCD1234".
                    objectId = ((String) config.get(PosBizControlConstants.RECEIVE_TC)).substring(0, 8);
                }
            }
            else if (config.isEdgeServerEvent()) {
                objectType = PosBizControlConstants.TC_OBJECT_TYPE;
                objectId = (String) config.get(PosBizControlConstants.EDGE_SERVICE_NAME);
            }

            auditAttr = new PosAuditAttributes(objectType, objectId, programId);

            config.put(PosBizControlConstants.AUDIT_OBJECT_TYPE, auditAttr.getObjectType());
            config.put(PosBizControlConstants.AUDIT_OBJECT_ID, auditAttr.getObjectId());
            config.put(PosBizControlConstants.AUDIT_PROGRAM_ID, auditAttr.getProgramId());
            config.put(PosBizControlConstants.AUDIT_TIMESTAMP, new Timestamp(System.currentTimeMillis()));
        }

        // Set on both paths, so every run through doAction or doFileTCAction carries an audit
        // attribute.
        config.setAuditAttribute(auditAttr);
    }

    /**
     * Registers any lazy manager with the holder whatever its commit flag. startTransactions uses
     * the flag-checking variant below.
     */
    protected void registerLazyTransaction(PosTransactionManager txManager, String transactionID) {
        if (txManager instanceof PosLazyTransactionManager) {
            PosLazyTransactionHolder.register(txManager);
            if (log.isDebugEnabled()) {
                log.logDebug("LazyTransactionManager is registred to Holder:" + transactionID);
            }
        }
    }

    /**
     * A lazy manager is registered only when commit is "true", compared case-insensitively. For
     * any other value, only a debug line is written.
     */
    protected void registerLazyTransactionIfEnabled(PosTransactionManager txManager, String transactionID,
                                                    String commitRequired) {
        if (txManager instanceof PosLazyTransactionManager) {
        	if (PosBizControlConstants.TRUE.equalsIgnoreCase(commitRequired)) {
                PosLazyTransactionHolder.register(txManager);
                if (log.isDebugEnabled()) {
                    log.logDebug("LazyTransactionManager is registred to Holder:" + transactionID);
                }
            }
        	else {
        	    if (log.isDebugEnabled()) {
                    log.logDebug("LazyTransactionManager is not registred :" + transactionID + "=" + commitRequired);
        	    }
        	}
        }
		
	}
}
