<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="java.util.List, com.zentalin.glue.web.security.PosUserIF, com.zentalin.glue.web.security.PosMenuIF" %>
<%@ page import="com.zentalin.glue.web.security.PosSecurityUtil, com.zentalin.glue.web.security.exception.PosPageAccessException" %>
<%!
  // One line per menu node, indented by depth: name [pageID].
  void listMenus(List menus, String indent, StringBuffer out) {
    if (menus == null) return;
    for (int i = 0; i < menus.size(); i++) {
      PosMenuIF m = (PosMenuIF) menus.get(i);
      out.append(indent).append(org.apache.commons.lang.StringEscapeUtils.escapeHtml(m.getName()));
      if (m.getPageID() != null) out.append(" [").append(org.apache.commons.lang.StringEscapeUtils.escapeHtml(m.getPageID())).append("]");
      out.append("\n");
      listMenus(m.getSubMenus(), indent + "  ", out);
    }
  }
%>
<% PosUserIF user = (PosUserIF) session.getAttribute("Security_User_Info");
   StringBuffer tree = new StringBuffer();
   // The page the guard let in (its current page) must be the one asked for.
   String pageCheck = "ok";
   try { PosSecurityUtil.checkPageID(request.getParameter("pageID")); } catch (PosPageAccessException e) { pageCheck = e.getMessage(); }
   if (user != null) listMenus(user.getMenu(), "", tree); %>
<html>
<head><title>MES main</title></head>
<body>
<h1>MES main</h1>
<p>User: <%= user == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(user.getUserID()) %></p>
<p>Page check: <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(pageCheck) %></p>
<pre><%= tree %></pre>
<p><a href="<%= request.getContextPath() %>/logout.do">Logout</a></p>
</body>
</html>
