<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,java.util.TreeMap,it.jrc.geocoder.test.debug.DebugDB" %>
<html>
<head><title>Gazetteer debug</title></head>
<body>
<h1>Country entries for language <%= request.getAttribute("lang") %></h1>
<table border="1">
<tr><th>gid</th><th>country</th><th>capital</th></tr>
<%
	@SuppressWarnings("unchecked")
	TreeMap<Long, DebugDB.MyResource> all = (TreeMap<Long, DebugDB.MyResource>) request.getAttribute("all");
	if (all != null)
		for (Map.Entry<Long, DebugDB.MyResource> e : all.entrySet()) {
%>
<tr><td><%= e.getKey() %></td><%= DebugDB.getCell(e.getValue().country) %><%= DebugDB.getCell(e.getValue().capital) %></tr>
<%
		}
%>
</table>
</body>
</html>
