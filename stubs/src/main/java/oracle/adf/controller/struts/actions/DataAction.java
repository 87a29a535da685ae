// Stand-in for the ADF (Oracle Application Development Framework) Struts data action:
// a Struts Action that runs its lifecycle over a DataActionContext and returns the forward set there.
package oracle.adf.controller.struts.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DataAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        DataActionContext context = new DataActionContext(mapping, request);
        handleLifecycle(context);
        return context.getActionForward();
    }

    /** The lifecycle of the data action; this stand-in has no data bindings to refresh. */
    public void handleLifecycle(DataActionContext context) throws Exception {
    }

    /** Resolves the forward of the lifecycle: the one already set, else the mapping's "success". */
    protected void findForward(DataActionContext context) throws Exception {
        if (context.getActionForward() == null) {
            context.setActionForward(context.getActionMapping().findForward("success"));
        }
    }
}
