/*
 * Builds one service definition from a parsed nested Map. It reads the "service" entry's name and
 * initial activity. It wraps each "activity" entry in a PosActivityHandler, keyed by its "name".
 * It also collects any "transaction-manager" entries as raw maps. All reading happens in the
 * constructor, and the getters only hand back that state. Instances are Serializable, and
 * PosServiceLoader in this document stores them in the cache manager keyed by service name.
 */
package com.zentalin.glue.biz.control;

import com.zentalin.glue.PosException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>PosService</code>는 서비스 단위로 구성된 객체로서 설정에 따라 구동 및 처리 됨.
 */
public class PosService implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serviceName = null;

    /**
     * Keyed by each activity's "name" attribute; a later definition with the same name replaces an
     * earlier one in this HashMap.
     */
    private Map activityHandlers;
    
    private String initialActivity = null;

    /**
     * Holds the raw Map definitions, not built objects; it stays empty when the definition has no
     * usable "transaction-manager" entry.
     */
    private List transactionManagers;

    public PosService(Map serviceDef) {
        this.activityHandlers = new HashMap(10);
        this.transactionManagers = new ArrayList(2);

        // The definition must be wrapped in a top-level "service" entry; without it map is null
        // and the next line throws NullPointerException.
        Map map = (Map) serviceDef.get("service");

        this.serviceName = (String) map.get("name");
        this.initialActivity = (String) map.get("initial");
        
        // One activity element arrives as a Map and several arrive as a List, so both shapes are
        // accepted; any other type, or absence, throws below.
        Object modules = map.get("activity");
        
        if (modules != null && modules instanceof List) {
            List modulesList = (List) modules;

            int size = modulesList.size();
            
            for (int i = 0; i < size; i++) {

                Map activityHandlerDef = (Map) modulesList.get(i);

                String name = (String) activityHandlerDef.get("name");
                
                PosActivityHandler activityhandler = new PosActivityHandler(activityHandlerDef);

                this.activityHandlers.put(name, activityhandler);
            }
        } else if (modules != null && modules instanceof Map) {

            Map activityMap = (Map) modules;

            String name = (String) activityMap.get("name");

            PosActivityHandler activityhandler = new PosActivityHandler(activityMap);
            this.activityHandlers.put(name, activityhandler);

        } else{
            throw new PosException("XML File : "+ this.serviceName + ".xml has wrong check \"activity\" or don't have activity");            
        }

        // Optional, unlike activity: a missing or differently typed entry leaves the list empty
        // without error.
        Object tmManager = map.get("transaction-manager");

        if (tmManager != null && tmManager instanceof List) {
            List transactionManagerList = (List) tmManager;

            int size = transactionManagerList.size();

            Map tmmap = null;

            for (int i = 0; i < size; i++) {

                // Each list element must be a Map, or a ClassCastException is raised here.
                tmmap = (Map) transactionManagerList.get(i);

                this.transactionManagers.add(tmmap);
            }

        } else if (tmManager != null && tmManager instanceof Map) {
            this.transactionManagers.add(tmManager);
        }

    }

    public String getServicName() {
        return this.serviceName;
    }

    /**
     * Throws instead of returning null, so callers need no null check; the message names the
     * service's XML file and the missing activity.
     */
    protected PosActivityHandler getActivityHandler(String name) {
        PosActivityHandler activityHandler = (PosActivityHandler) this.activityHandlers.get(name);
        
        if(activityHandler == null)
            throw new PosException("XML File : " + this.serviceName + ".xml has wrong check \"activity\" :" + name + " don't have");
        
        return activityHandler;
    }

    protected String getInitialActivity() {
        return this.initialActivity;
    }
    
    protected List getTransactionManagers() {
        return this.transactionManagers;
    }
}
