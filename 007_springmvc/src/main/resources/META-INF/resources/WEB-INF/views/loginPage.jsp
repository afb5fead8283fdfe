<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="voila" uri="urn:voila:tags" %>
<%-- Login page of the runtime's LoginController: the login form, or the change-password form when changePassword is set --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<voila:messageAlert type="html"/>
<c:choose>
<c:when test="${loginForm.changePassword}">
<voila:form modelAttribute="loginForm" action="${ctx}/login/doChangePassword" method="post">
	<p><voila:label path="j_username">Username</voila:label> <voila:input path="j_username"/></p>
	<p><voila:label path="j_password">Password</voila:label> <voila:input path="j_password" fieldType="password"/></p>
	<p><voila:label path="newPassword">New password</voila:label> <voila:input path="newPassword" fieldType="password"/></p>
	<p><voila:label path="newPassword2">Confirm new password</voila:label> <voila:input path="newPassword2" fieldType="password"/></p>
	<p><voila:submit path="doChangePassword" value="Change password" defaultButton="true"/>
	<voila:submit path="/login" renderAsLink="true" value="Back to login"/></p>
</voila:form>
</c:when>
<c:otherwise>
<voila:form modelAttribute="loginForm" action="${ctx}/login/confirm" method="post">
	<p><voila:label path="j_username">Username</voila:label> <voila:input path="j_username"/></p>
	<p><voila:label path="j_password">Password</voila:label> <voila:input path="j_password" fieldType="password"/></p>
	<p><voila:submit path="confirm" value="Log in" defaultButton="true"/>
	<voila:submit path="/login/changePassword" renderAsLink="true" value="Change password"/></p>
</voila:form>
</c:otherwise>
</c:choose>
</body>
</html>
