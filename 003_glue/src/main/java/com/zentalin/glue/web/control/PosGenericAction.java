package com.zentalin.glue.web.control;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class PosGenericAction extends PosStrutsAction {

    /**
     * Method execute
     * 
     * @see com.zentalin.glue.web.control.PosStrutsAction#execute(ActionMapping, ActionForm,
     *      HttpServletRequest, HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        /* service execute전 로직 처리 */
        beforeExecute(mapping, form, request, response);
        /* 로직 처리 */
        ActionForward forward = super.execute(mapping, form, request, response);
        /* 로직 처리 후 */
        afterExecute(mapping, form, request, response);
        return forward;
    }

    /**
     * Service Execute 전에 처리 할내용 :: 구현 필요
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     */
    public abstract void beforeExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response);

    /**
     * Service Execute 후에 처리 할내용 :: 구현 필요
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     */
    public abstract void afterExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response);

}
