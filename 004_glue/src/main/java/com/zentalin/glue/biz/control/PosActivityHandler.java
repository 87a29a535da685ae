/*
 * Builds one step of a service flow from a parsed activity element and runs it. The constructor
 * reads the element's class, name, transition and property entries, loads the activity class
 * through the thread's context class loader, and hands it a transition table mapping event names
 * to next-step names. runActivity executes the activity and turns the event it returns into the
 * next step name. A ROUTER event is resolved by handleEvent, which looks for exactly one raised
 * event key in the context. A thrown error is redirected to the FAILURE transition when one is
 * defined and rethrown otherwise.
 */
package com.zentalin.glue.biz.control;

import com.zentalin.glue.PosException;
import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.biz.constants.PosBizControlConstants;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.util.log.PosLog;
import com.zentalin.glue.util.log.PosLogFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance wraps one activity of a service; the controller asks it for the next step name
 * after each run.
 */
public class PosActivityHandler {
    /**
     * Event name to next step name. For example, {"success" -> "end", "failure" -> "errorStep"}.
     */
    private Map transitions = new HashMap();
    /**
     * Name to value pairs from the element's property entries. It stays empty when the element has
     * none.
     */
    private Map properties = new HashMap();
    private String activityName = null;

    private String className = null;

    private PosActivity activity = null;

    /**
     * Transition keys other than SUCCESS and FAILURE. These are the context keys handleEvent
     * checks.
     */
    private List eventList = null;

    private PosLog log = PosLogFactory.getLogger(getClass());

    /**
     * Same text as PosBizControlConstants.CONTROL_REGION.
     */
    protected static final String CONTROL_REGION =
        "controller-region";

    /**
     * The element map must carry class, name and at least one transition. Any failure, including
     * the missing-transition error below, is rewrapped as a PosException with the same message.
     */
    public PosActivityHandler(Map activityElement) {
        try {
            className = (String) activityElement.get(PosBizControlConstants.CLASS);
            activityName = (String) activityElement.get(PosBizControlConstants.NAME);

            // Load Class
            activity = (PosActivity) Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();

            // Transition    setting
            Object transObj = activityElement.get(PosBizControlConstants.TRANSITION);

            String transName = null;
            String transValue = null;

            // Accepts either a List of name/value maps or a single map. When the same name repeats
            // in a list, the later entry overwrites the earlier one.
            if (transObj != null && transObj instanceof List) {
                List vals = (List) transObj;
                int size = vals.size();
                for (int i = 0; i < size; i++) {
                    Map t = (Map) vals.get(i);
                    transName = (String) t.get(PosBizControlConstants.NAME);
                    transValue = (String) t.get(PosBizControlConstants.VALUE);

                    transitions.put(transName, transValue);
                }
            }
            else if (transObj != null && transObj instanceof Map) {
                Map t = (Map) transObj;
                transName = (String) t.get(PosBizControlConstants.NAME);
                transValue = (String) t.get(PosBizControlConstants.VALUE);

                transitions.put(transName, transValue);
            }
            else {
                throw new PosException("In the XML File Activity : "
                                       + activityName
                                       + " has wrong check \"transition\" "
                                       + "or don't have transition");
            }

            // Event List
            this.eventList = this.collectEventNames(this.transitions);

            // Props    setting
            Object propObj = activityElement.get(PosBizControlConstants.PROPERTY);

            String propName = null;
            String propValue = null;

            // Property entries are optional and take the same List-or-Map shapes as transitions.
            // When they are absent, the activity receives an empty map.
            if (propObj != null && propObj instanceof List) {
                List vals = (List) propObj;
                int size = vals.size();
                for (int i = 0; i < size; i++) {
                    Map p = (Map) vals.get(i);
                    propName = (String) p.get(PosBizControlConstants.NAME);
                    propValue = (String) p.get(PosBizControlConstants.VALUE);

                    properties.put(propName, propValue);
                }
            }
            else if (propObj != null && propObj instanceof Map) {
                Map p = (Map) propObj;
                propName = (String) p.get(PosBizControlConstants.NAME);
                propValue = (String) p.get(PosBizControlConstants.VALUE);

                properties.put(propName, propValue);
            }

            activity.setProperty(properties);

            activity.setName(activityName);
            activity.setTransition(transitions);
            activity.setEventList(eventList);
        }
        catch (Exception e) {
            throw new PosException(e.getMessage(), e);
        }
    }

    /**
     * Returns the transition target for the event the activity produced: an activity name or END.
     * It returns null when the activity yields a null event.
     */
    public String runActivity(PosContext config) {
        Thread.currentThread().toString();
        long startTime = System.currentTimeMillis();

        log.logInfo("ActivityName:["
            + config.get(PosBizControlConstants.SERVICE_NAME)
            + "]["
            + this.activityName
            + "]"
            + " StartTime["
            + new Date(startTime)
            + "]");

        String transitionName = null;

        try {
            /**
             * Activity의 실행을 담당 */

            String eventName = activity.runActivity(config);

            // With transitions {"approve" -> "stepA", "reject" -> "stepB"}, a ROUTER result is
            // replaced by whichever of those keys is set in the context.
            if (PosBizControlConstants.ROUTER.equals(eventName))
                eventName = handleEvent(config);

            // a null event name leaves the transition unset
            if (eventName != null) {
                transitionName = (String) transitions.get(eventName);

                // This throw is caught by the catch below. An unknown event is therefore also
                // routed to the FAILURE transition when one exists.
                if (transitionName == null)
                    throw new PosException("Acitivity: ["
                                           + this.activityName
                                           + "]   Transition Name : ["
                                           + eventName
                                           + "] didn't have");
            }
        }
        catch (Throwable e) {
            // The error is stored in the context before the failure lookup, so later steps and the
            // controller can see it.
            config.setException(e);

            // With a FAILURE transition the error is only logged and the flow continues to that
            // step. Without one, a PosException is rethrown as is and any other Throwable is
            // wrapped.
            transitionName = (String) transitions.get(PosBizControlConstants.FAILURE);

            long endTime = System.currentTimeMillis();
            log.logInfo("ActivityName:["
                        + config.get(PosBizControlConstants.SERVICE_NAME)
                        + "]["
                        + activityName
                        + "]"
                        + " EndTime["
                        + new Date(endTime)
                        + "]"
                        + " RunTime:["
                        + (endTime - startTime)
                        + "]");

            if (transitionName == null) {
                if (e instanceof PosException)
                    throw (PosException) e;
                else
                    throw new PosException(e.getMessage(), e);
            }
            else {
                log.logFatal("ActivityName:["
                             + activityName
                             + "]",
                             e);
            }

        }

        long endTime = System.currentTimeMillis();
        log.logInfo("ActivityName:["
                    + config.get(PosBizControlConstants.SERVICE_NAME)
                    + "]["
                    + activityName
                    + "]"
                    + " EndTime["
                    + new Date(endTime)
                    + "]"
                    + " RunTime:["
                    + (endTime - startTime)
                    + "]");
        return transitionName;
    }

    /**
     * Treats each event name as a context key and counts the keys whose values are raised. It
     * returns that single name, returns SUCCESS when none is raised, and throws when several are.
     */
    public String handleEvent(PosContext config) {
        int size = this.eventList.size();
        Object temp = null;
        Object val = null;

        List tempEventCollections = new ArrayList();

        String retVal = PosBizControlConstants.SUCCESS;

        for (int i = 0; i < size; i++) {
            temp = this.eventList.get(i);
            val = config.get(temp);
            String first = null;
            if (val instanceof String[]) {
                first = ((String[]) val)[0];
            }
            else if (val instanceof String) {
                first = (String) val;
            }
            // A non-null context value counts as a raised event unless its text is empty or blank.
            if (val != null && (first == null ? !(val instanceof String[]) : !"".equals(first.trim()))) {
                // Values that are neither a String nor a String[] count whenever they are
                // non-null. A String[] whose first element is null does not count.
                tempEventCollections.add(temp);
            }
        }

        // The error names every raised event. For example, if both "approve" and "reject" hold
        // "Y", neither step is chosen.
        if (tempEventCollections.size() > 1) {
            StringBuffer b = new StringBuffer("Too Many Event Error : [");
            for (int i = 0; i < tempEventCollections.size(); i++) {
                b.append(tempEventCollections.get(i));
                b.append("  :  ");

            }
            b.append("]");

            throw new PosException(b.toString());
        }

        // Example: "approve" = "Y" and "reject" = " " leaves only "approve", which becomes the
        // result.
        if (tempEventCollections.size() == 1) {
            retVal = (String) tempEventCollections.get(0);
        }

        return retVal;
    }

    /**
     * Key order comes from HashMap iteration, so the list order is not defined. It only affects
     * the order of names in the too-many-events message.
     */
    private List collectEventNames(Map transitions) {
        Object[] arr = transitions.keySet().toArray();
        List retList = new ArrayList(2);

        for (int i = 0; i < arr.length; i++) {
            if (PosBizControlConstants.SUCCESS.equals(arr[i])
                || PosBizControlConstants.FAILURE.equals(arr[i]))
                continue;

            retList.add(arr[i]);
        }

        return retList;
    }
}
