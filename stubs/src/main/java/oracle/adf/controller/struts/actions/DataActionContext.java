// Stand-in for the ADF (Oracle Application Development Framework) data action context:
// the request, the action mapping, the chosen forward and the values the lifecycle keeps.
package oracle.adf.controller.struts.actions;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DataActionContext {

    private final ActionMapping actionMapping;
    private final HttpServletRequest request;
    private ActionForward actionForward;
    private final Map values = new HashMap();

    public DataActionContext(ActionMapping actionMapping, HttpServletRequest request) {
        this.actionMapping = actionMapping;
        this.request = request;
    }

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    public ActionMapping getActionMapping() {
        return actionMapping;
    }

    public ActionForward getActionForward() {
        return actionForward;
    }

    public void setActionForward(ActionForward actionForward) {
        this.actionForward = actionForward;
    }

    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
