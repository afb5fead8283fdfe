/*
 * Logs, at debug level and after each request handled by a DefaultController, the session
 * attributes, request attributes and request parameters, each with its serialized size in bytes
 * and its string form. The three boolean properties switch each section on or off. afterCompletion
 * calls one logger method per section; each sorts the names, passes every entry to writeObjectLine
 * and sums the sizes for writeTotalLine. All three use the same column width of 90, so sizes and
 * totals line up.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.springmvc.controller.DefaultController;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class RequestSessionLoggerInterceptor extends HandlerInterceptorAdapter {

	Log log = LogFactory.getLog(RequestSessionLoggerInterceptor.class);

	/**
	 * Each flag defaults to true, so all three sections are logged unless a setter turns one off;
	 * none has any effect while debug logging is disabled.
	 */
	private boolean logRequest = true;
	private boolean logSession = true;
	private boolean logParameter = true;

	public boolean isLogRequest() {
		return logRequest;
	}

	public void setLogRequest(boolean logRequest) {
		this.logRequest = logRequest;
	}

	public boolean isLogSession() {
		return logSession;
	}

	public void setLogSession(boolean logSession) {
		this.logSession = logSession;
	}

	public boolean isLogParameter() {
		return logParameter;
	}

	public void setLogParameter(boolean logParameter) {
		this.logParameter = logParameter;
	}

	/**
	 * Log in debug del contenuto di sessione, request e parametri al termine di ogni richiesta
	 * gestita da un {@link DefaultController}.
	 */
	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

		// Handlers that are not DefaultController beans return at once, so nothing is logged for
		// them.
		Object handlerBean = SpringMvcUtil.getHandlerBean(handler);
		if (!(handlerBean instanceof DefaultController)) {
			return;
		}

		// The debug check guards each section, so no attribute is serialized when its output would
		// be discarded.
		if (logSession && log.isDebugEnabled()) {
			sessionContentLogger();
		}

		if (logRequest && log.isDebugEnabled()) {
			requestContentLogger();
		}

		if (logParameter && log.isDebugEnabled()) {
			requestParameterContentLogger();
		}

		super.afterCompletion(request, response, handler, ex);
	}

	public void sessionContentLogger() throws IOException {

		int width = 90;

		// The names are read once and sorted so the log lists them alphabetically; each value is
		// then looked up again by its name.
		List<String> names = getSortedList(SpringMvcUtil.getSession().getAttributeNames());
		log.debug(" List of objects present into 'SESSION' with related size in bytes: ");

		int tot = 0;
		for (String nome : names) {
			Object obj = SpringMvcUtil.getSession().getAttribute(nome);
			int size = writeObjectLine(width, nome, obj);
			tot += size;
		}

		writeTotalLine(width, tot);

	}

	public void requestContentLogger() throws IOException {

		int width = 90;

		List<String> names = getSortedList(SpringMvcUtil.getRequest().getAttributeNames());
		log.debug(" List of objects present into 'REQUEST' with related size in bytes: ");

		int tot = 0;
		for (String nome : names) {
			Object obj = SpringMvcUtil.getRequest().getAttribute(nome);
			int size = writeObjectLine(width, nome, obj);
			tot += size;
		}

		writeTotalLine(width, tot);
	}

	private void requestParameterContentLogger() throws IOException {

		int width = 90;

		List<String> names = getSortedList(SpringMvcUtil.getRequest().getParameterNames());
		log.debug(" List of parameters present into 'REQUEST' with related size in bytes: ");

		int tot = 0;
		for (String nome : names) {
			Object obj = SpringMvcUtil.getRequest().getParameter(nome);
			int size = writeObjectLine(width, nome, obj);
			tot += size;
		}

		writeTotalLine(width, tot);
	}

	private int writeObjectLine(int width, String nome, Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = new ObjectOutputStream(bos);

		int size = 0;
		try {
			// The size counts the whole serialized stream, including the header that
			// ObjectOutputStream writes when it is built, so even a null value gets a nonzero
			// size.
			out.writeObject(obj);
			size = bos.toByteArray().length;
		} catch (NotSerializableException e) {
			// oggetto non serializzabile: dimensione non calcolabile
		}

		out.close();

		// Example: the name "user" (4 chars) with size 120 gives leftPad("120", 86, '.'), which is
		// 83 dots then 120, so every size ends at column 90; a name longer than 90 makes spazi
		// negative, and leftPad then leaves the size unpadded.
		int spazi = width - nome.length();
		String toString = obj != null ? obj.toString() : "";

		int carriagePos = -1;
		// Only the ConversionService attribute is shortened, because its string form may span
		// several lines; only its first line is kept.
		if (nome.equals("org.springframework.core.convert.ConversionService")) {
			carriagePos = toString.indexOf("\n");
		}

		// Example: "A\nB" gives carriagePos 1 and prints "A..."; with no newline carriagePos stays
		// -1 and the text is printed whole.
		if (toString.length() > carriagePos && carriagePos > -1) {
			toString = toString.substring(0, carriagePos) + "...";
		}
		// A size of 0, which comes from a non-serializable value, prints as "??".
		log.debug("\t" + nome + StringUtils.leftPad((size == 0 ? "??" : size) + "", spazi, '.') + " " + toString);
		return size;
	}

	private void writeTotalLine(int width, int tot) {
		log.debug("\t" + StringUtils.leftPad("", width, '-'));
		// "TOTAL:" takes 6 characters, so padding to width minus 6 puts the total under the sizes
		// above.
		log.debug("\t" + "TOTAL:" + StringUtils.leftPad(tot + "", width - 6, '.'));
	}

	@SuppressWarnings("unchecked")
	private List<String> getSortedList(Enumeration<?> list) {
		// Collections.list copies the enumeration into a new list, so sorting it does not touch
		// the session or the request.
		List<String> result = (List<String>) Collections.list(list);
		Collections.sort(result);
		return result;
	}
}
