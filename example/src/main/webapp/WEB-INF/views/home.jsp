<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="voila" uri="urn:voila:tags" %>
<%-- Home page of the example: the main menu, filtered by the security map, and the messages --%>
<!DOCTYPE html>
<html>
<head><title>Home</title></head>
<body>
<voila:menu menuName="mainMenu"/>
<voila:messageAlert type="html"/>
<p>Welcome, <c:out value="${pageContext.request.userPrincipal.name}"/>.</p>
</body>
</html>
