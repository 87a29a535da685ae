<%-- The guard forwards to login.jsp relative to the guarded URL: the same page as /mes/login.jsp. --%>
<%@ include file="/mes/login.jsp" %>
