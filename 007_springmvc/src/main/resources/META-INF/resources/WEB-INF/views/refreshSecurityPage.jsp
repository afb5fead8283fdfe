<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="voila" uri="urn:voila:tags" %>
<%-- Security reload page of the runtime's ReloadSecurityController: reads the security map again from the database --%>
<!DOCTYPE html>
<html>
<head><title>Security reload</title></head>
<body>
<voila:messageAlert type="html"/>
<voila:form modelAttribute="loginForm" action="${pageContext.request.contextPath}/manage/security/publish" method="post">
	<p>Read the security configuration again from the database.</p>
	<p><voila:submit path="publish" value="Reload" defaultButton="true"/>
	<voila:submit path="/home" renderAsLink="true" value="Home"/></p>
</voila:form>
</body>
</html>
