<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>GeocodeMatcher</title></head>
<body>
<h1>GeocodeMatcher</h1>
<table>
<tr><td>Version</td><td>${version}</td></tr>
<tr><td>Build date</td><td>${date}</td></tr>
<tr><td>Resources date</td><td>${resources}</td></tr>
</table>
</body>
</html>
