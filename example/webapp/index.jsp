<%@ page contentType="text/html; charset=UTF-8" %>
<%
    // the session is the module's: kept in the cluster cache
    if (request.getParameter("invalidate") != null)
        {
        session.invalidate();
        response.sendRedirect(response.encodeRedirectURL("index.jsp"));
        return;
        }
    Integer ICount  = (Integer) session.getAttribute("count");
    int     cVisits = ICount == null ? 1 : ICount.intValue() + 1;
    session.setAttribute("count", Integer.valueOf(cVisits));
%>
<html>
  <body>
    <p>Session id: <%= session.getId() %></p>
    <p>Visits in this session: <%= cVisits %></p>
    <p><a href="<%= response.encodeURL("index.jsp?invalidate=true") %>">Invalidate the session</a></p>
  </body>
</html>
