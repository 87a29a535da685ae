<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Service succeeded</title></head>
<body>
<h1>Service succeeded</h1>
<p>Service: <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("ServiceName")) %></p>
</body>
</html>
