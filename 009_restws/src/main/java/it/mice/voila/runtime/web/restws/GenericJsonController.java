/*
 * Base for Spring controllers that answer REST calls with JSON maps. Successful results are
 * wrapped under a "data" key by getJsonResult. Failures go through the getJsonException overloads,
 * which log, set the HTTP status on the response and put a JsonCallError under an "error" key. The
 * exception handlers map BusinessException to 400, BadCredentialsException to 401 and any other
 * exception to 500. Helpers read the current user through SecurityUtils, escape non-ASCII text and
 * build search criteria, and a nested abstract bean carries filter and paging values.
 */
package it.mice.voila.runtime.web.restws;

import it.mice.voila.runtime.entity.EntityGeneric;
import it.mice.voila.runtime.exception.BusinessException;
import it.mice.voila.runtime.security.SecurityUtils;
import it.mice.voila.runtime.util.UserMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

public class GenericJsonController {
	
	private static Log logger = LogFactory.getLog(GenericJsonController.class);
	
	protected static final String MESSAGE_GENERIC_NOT_FOUND = "message.genericNotFound";


	protected UserDetails getUserDetails() {
		return SecurityUtils.getCurrentUserDetail();
	}

	/**
	 * Returns the username of the current user details, or null when getUserDetails yields none.
	 */
	protected String getUserId() {
		UserDetails userDetails = getUserDetails();
		if (userDetails != null) {
			return userDetails.getUsername();
		} else {
			return null;
		}
	}

	protected ModelMap getJsonResult(Object dataObject) {
		ModelMap map = new ModelMap();
		map.addAttribute("data", dataObject);
		return map;
	}

	protected ModelMap getJsonException(Exception ex, HttpServletResponse response) {
		return getJsonException(ex, HttpStatus.INTERNAL_SERVER_ERROR, response);
	}
	
	/**
	 * The numeric status text becomes the error key, so UNAUTHORIZED gives errorKey "401".
	 */
	protected ModelMap getJsonException(Exception ex, HttpStatus status, HttpServletResponse response) {
		return getJsonException(ex, status, status.value()+"", response);
	}
	
	/**
	 * Every overload ends here, and the status is set on the response before the map is returned,
	 * so the HTTP code matches the errorCode in the JSON body.
	 */
	protected ModelMap getJsonException(Exception ex, HttpStatus status, String errorKey, HttpServletResponse response) {
		logger.warn(ex);
		ModelMap map = new ModelMap();
		map.addAttribute("error", new JsonCallError(Integer.valueOf(status.value()), errorKey, ex.getMessage(), ex.getClass().getName()));
		response.setStatus(status.value());
		return map;
	}
	
	@ExceptionHandler(BusinessException.class)
	@ResponseBody
	public ModelMap handleNotAuthenticatedException(BusinessException ex, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (logger.isInfoEnabled()) logger.info("", ex);
		// Only the first user message supplies the error key. The exception is expected to carry
		// at least one, since next() on an empty iterator throws NoSuchElementException.
		UserMessage msg = ex.getUserMessages().iterator().next();
		return getJsonException(ex, HttpStatus.BAD_REQUEST, msg.getMessageKey(), response);
	}

	@ExceptionHandler(BadCredentialsException.class)
	@ResponseBody
	public ModelMap handleNotAuthenticatedException(BadCredentialsException ex, HttpServletRequest request, HttpServletResponse response) throws IOException {
		return getJsonException(ex, HttpStatus.UNAUTHORIZED, response);
	}
	
	/**
	 * Spring picks the most specific matching handler, so this one only receives exceptions that
	 * are not BusinessException or BadCredentialsException (or their subclasses), and it answers
	 * 500.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseBody
	public ModelMap handleNotAuthenticatedException(Exception ex, HttpServletRequest request, HttpServletResponse response) throws IOException {
		logger.error("", ex);
		return getJsonException(ex, response);
	}

	protected String escapeNonAscii(String str) {

		StringBuilder retStr = new StringBuilder();
		for(int i=0; i<str.length(); i++) {

			int cp = Character.codePointAt(str, i);
			int charCount = Character.charCount(cp);

			// skip the remaining chars of a surrogate pair
			if(charCount > 1) {
				i += charCount - 1;
				if(i >= str.length()) {
					throw new IllegalArgumentException("truncated unexpectedly");
				}
			}

			if(cp < 128) {
				retStr.appendCodePoint(cp);
			} else {
				// Character.toChars yields the UTF-16 units of cp, and each unit is escaped on its
				// own.
				for (char c : Character.toChars(cp)) retStr.append(String.format("\\u%04x", (int) c));
			}
		}
		return retStr.toString();
	}

	/**
	 * Returns a new mutable map holding the single criterion "preferitiForUsername", to which
	 * callers may add more entries.
	 */
	protected Map<String, Object> createCriteriaMapForUser(String username) {
		Map<String, Object> criteria = new HashMap<String, Object>();
		criteria.put("preferitiForUsername", username);
		return criteria;
	}
	
	/**
	 * Request bean for a filtered search: two entity instances of type E, an extra criteria map, a
	 * start row, a page size and an ordering string. Subclasses fix E.
	 */
	public static abstract class FindByFilterGenericRequest <E extends EntityGeneric> {
		private E filterFrom;
		private E filterTo;
		/**
		 * Starts as an empty map, so getCriteriaMap returns non-null unless a caller sets null.
		 */
		private Map<String, Object> criteriaMap = new HashMap<String, Object>();
		private Integer firstResultRow;
		private Integer searchResultPageSize;
		private String orderBy;

		public E getFilterFrom() {
			return filterFrom;
		}
		public void setFilterFrom(E filterFrom) {
			this.filterFrom = filterFrom;
		}
		public E getFilterTo() {
			return filterTo;
		}
		public void setFilterTo(E filterTo) {
			this.filterTo = filterTo;
		}
		public Map<String, Object> getCriteriaMap() {
			return criteriaMap;
		}
		public void setCriteriaMap(Map<String, Object> criteriaMap) {
			this.criteriaMap = criteriaMap;
		}
		public Integer getSearchResultPageSize() {
			return searchResultPageSize;
		}
		public void setSearchResultPageSize(Integer searchResultPageSize) {
			this.searchResultPageSize = searchResultPageSize;
		}
		public Integer getFirstResultRow() {
			return firstResultRow;
		}
		public void setFirstResultRow(Integer firstResultRow) {
			this.firstResultRow = firstResultRow;
		}

		public String getOrderBy() {
			return orderBy;
		}
		public void setOrderBy(String orderBy) {
			this.orderBy = orderBy;
		}
	}

}
