<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.zentalin.glue.context.PosContext" %>
<% PosContext ctx = (PosContext) request.getAttribute("PosContext");
   Throwable error = ctx == null ? null : ctx.getException(); %>
<html>
<head><title>Service failed</title></head>
<body>
<h1>Service failed</h1>
<p>Service: <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("ServiceName")) %></p>
<p>Error: <%= error == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(error.getMessage()) %></p>
</body>
</html>
