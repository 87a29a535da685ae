<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.zentalin.glue.context.PosContext" %>
<%-- MES login page: the guard forwards here (login.jsp?errMsg=...), clearSessionAction forwards here on failure. --%>
<%! // HTML text of s; other characters (Korean messages) are kept as they are.
    String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); } %>
<% PosContext loginCtx = (PosContext) request.getAttribute("PosContext");
   Throwable loginError = loginCtx == null ? null : loginCtx.getException();
   String errMsg = request.getParameter("errMsg"); %>
<html>
<head><title>MES Login</title></head>
<body>
<h1>MES Login</h1>
<% if (errMsg != null) { %><p class="error">Message: <%= esc(errMsg) %></p><% } %>
<% if (loginError != null) { %><p class="error">Error: <%= esc(String.valueOf(loginError.getMessage())) %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/M9041/loginGalaxy.do">
  <input type="hidden" name="ServiceName" value="mes-login-service"/>
  <p>User no: <input type="text" name="USER_NO"/></p>
  <p>Password: <input type="password" name="USER_PW"/></p>
  <p><input type="submit" value="Login"/></p>
</form>
</body>
</html>
