package com.zentalin.glue.biz.activity;

import com.zentalin.glue.PosException;
import com.zentalin.glue.component.layout.PosMessageLayoutIF;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.msg.PosMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PosCreateMessage extends from PosActivity and implements PosActivity's
 * runActivity() to turn the PosMessage Object(s) found in the context into
 * message strings through a layout. The properties used are:
 * + message-key - key of the PosMessage, PosMessage[] or List in the context
 * + layout - bean name of the layout used to format the message
 * + resultkey - key under which the result Map is put into the context
 * 
 */
public class PosCreateMessage extends PosActivity {
    /**
     * This method implements runActivity to
     * + take a message from the context as a PosMessage Object, a PosMessage[]
     *   or a List of PosMessage Objects
     * + delegate to createTC to create each message string
     * The result is a Map whose key is the TCID of the first PosMessage and
     * whose value is the List of message strings. It is put into the context
     * with the "resultkey" property as key.
     */
    public String runActivity(PosContext context) {
        String key = this.getProperty("message-key");
        // Always "success". Failures are raised as exceptions, not returned as a value.
        String ret = "success";
        PosMessage msg = null;
        PosMessage[] errorMsgArray = null;
        PosMessage[] errorMsgs = null;
        List tmpList = null;
        List list = new ArrayList();
        Object obj = null;
        // Holds at most one entry. All created strings go under a single TCID.
        Map resultMap = new HashMap();

        // Without message-key nothing is read, and an empty map is still stored under resultkey.
        if (key != null) {
            obj = context.get(key);
            // null is never an instance of these types, so a missing value reaches the last
            // branch. A value of any other type is skipped, leaving the map empty.
            if (obj instanceof PosMessage) {
                msg = (PosMessage) obj;
                // Request Message, which is to be called PosMessage
                // from context is converted into Message to List
                // for sending Message.
                list.add(createTC(msg));

                // Added Map<MsgID, Message List> to Support Multi-Response Request
                resultMap.put(msg.getTCID(), list);
            } else if (obj instanceof PosMessage[]) {
                // Multiple Messages Response needed
                // If Request message will be PosMessage[]
                errorMsgs = (PosMessage[]) obj;
                // An empty array creates no strings and is rejected before the following
                // errorMsgs[0] lookup.
                for (int k = 0; k < errorMsgs.length; k++) {
                    list.add(createTC(errorMsgs[k]));
                }
                if (list.size() == 0)
                    throw new PosException("Create Message [" + key + "] size is 0!!");
                // Added Map<MsgID, Message List> to Support Multi-Response Request
                resultMap.put(errorMsgs[0].getTCID(), list);
            } else if (obj instanceof List) {
                List list2 = (List) obj;
                for (int i = 0; i < list2.size(); i++) {
                    // Request Message, which is PosMessageList from context
                    // is converted into MessageList to sending Message.
                    Object obj1 = list2.get(i);
                    // Every element must be a PosMessage, or the cast throws ClassCastException.
                    list.add(createTC((PosMessage) obj1));
                }
                // Rejects an empty list before list2.get(0) is read for the map key.
                if (list.size() == 0)
                    throw new PosException("Create Message [" + key + "] size is 0!!");

                // Added Map<MsgID, Message List> to Support Multi-Response Request
                resultMap.put(((PosMessage) list2.get(0)).getTCID(), list);
            } else if (obj == null)
                throw new PosException("There is no messages in Context" + " where message-key is [" + key + "]!!");
        }
        // Messages whose TCIDs differ from the first are still listed under the first TCID.
        context.put(this.getProperty("resultkey"), resultMap);
        return ret;
    }

    // Create a TC String from a PosMessage using the TC layout
    public String createTC(PosMessage msgBean) {
        // for the current component, load the requested layout
        String layout = getProperty("layout");
        // sync layout and PosMessage
        PosMessageLayoutIF layoutClass = (PosMessageLayoutIF) PosContext.getBeanFactory().getBeanObject(layout);
        // Layout attributes are chosen by this message's own TCID, so each message of a batch is
        // formatted with its own layout.
        return layoutClass.makeMessageString(layoutClass.getAttributes(msgBean.getTCID()), msgBean);
    }
}
