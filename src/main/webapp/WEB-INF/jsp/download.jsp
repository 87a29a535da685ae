<%@ page trimDirectiveWhitespaces="true" import="java.io.File,java.nio.file.Files,com.zentalin.glue.context.PosContext" %>
<%-- Sends the java.io.File that the service put under context key downloadFile (PosFileDown's resultkey). --%>
<% PosContext ctx = (PosContext) request.getAttribute("PosContext");
   Object found = ctx == null ? null : ctx.get("downloadFile");
   if (!(found instanceof File)) {
       response.sendError(HttpServletResponse.SC_NOT_FOUND, "no file to download");
       return;
   }
   File file = (File) found;
   response.setContentType("application/octet-stream");
   response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
   response.setContentLength((int) file.length());
   Files.copy(file.toPath(), response.getOutputStream()); %>
