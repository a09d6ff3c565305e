<%@ page contentType="text/html; charset=UTF-8" import="java.beans.*, net.garvolor.Y9SsoThreadLocalHolder, net.garvolor.model.Y9User" %>
<% Y9User user = Y9SsoThreadLocalHolder.getUser(); %>
<html><body>
<p>tenant: <%= Y9SsoThreadLocalHolder.getTenantId() %>, <%= Y9SsoThreadLocalHolder.getTenantName() %></p>
<table>
<% for (PropertyDescriptor field : Introspector.getBeanInfo(Y9User.class, Object.class).getPropertyDescriptors()) { %>
<tr><td><%= field.getName() %></td><td><%= field.getReadMethod().invoke(user) %></td></tr>
<% } %>
</table>
<p><a href="http://localhost:7055/sso/logout">sign out</a></p>
</body></html>
