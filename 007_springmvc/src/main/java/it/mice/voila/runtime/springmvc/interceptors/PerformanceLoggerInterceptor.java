/*
 * Logs the start and elapsed time of requests handled by DefaultController beans. The start
 * timestamp travels in a request attribute from preHandle to afterCompletion; other handlers are
 * ignored in both phases.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.springmvc.controller.DefaultController;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class PerformanceLoggerInterceptor extends HandlerInterceptorAdapter {

	Log log = LogFactory.getLog(PerformanceLoggerInterceptor.class);

	/**
	 * The class-name prefix keeps this key from clashing with other request attributes.
	 */
	String START_TIME = PerformanceLoggerInterceptor.class.getName() + ".startTime";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		/* Only DefaultController handlers are timed */
		if (!(SpringMvcUtil.getHandlerBean(handler) instanceof DefaultController)) {
			return true;
		}

		if (log.isInfoEnabled()) {
			log.info("Start Transaction '" + request.getRequestURI() + "' on handler '" + handler + "' Method='" + request.getMethod() + "' ...");
			// The start time is stored only while INFO logging is enabled, so afterCompletion
			// writes an end line only when a start was recorded.
			request.setAttribute(START_TIME, new Long(System.currentTimeMillis()));
		}
		return super.preHandle(request, response, handler);
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
		/* Only DefaultController handlers are timed */
		if (!(SpringMvcUtil.getHandlerBean(handler) instanceof DefaultController)) {
			return;
		}

		// The pattern has no hour field, so only minutes, seconds and milliseconds of the elapsed
		// time are printed.
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss:SSS");

		if (SpringMvcUtil.getRequest().getAttribute(START_TIME) != null) {
			long dStart = (Long) SpringMvcUtil.getRequest().getAttribute(START_TIME);
			long diff = System.currentTimeMillis() - dStart;
			// The millisecond difference is wrapped in a Date only so that SimpleDateFormat can
			// lay it out with the pattern above.
			Date dDiff = new Date(diff);
			log.info("End Transaction. Elapsed: " + sdf.format(dDiff));
		}
		super.afterCompletion(request, response, handler, ex);
	}

}
