/*
 * Runs a controller subclass through a standalone MockMvc and checks the JSON it writes. A normal
 * result is wrapped under data. Each thrown exception becomes an error object with the HTTP
 * status, a key, a message and the exception class name, and its status is checked along with the
 * body. It also checks how escapeNonAscii writes characters outside ASCII.
 */
package it.mice.voila.runtime.web.restws;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import it.mice.voila.runtime.exception.BusinessException;
import it.mice.voila.runtime.util.UserMessage;

import java.util.Collections;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class GenericJsonControllerTest {

	/** Un controller JSON come quelli generati. */
	@Controller
	public static class CarJsonController extends GenericJsonController {
		@RequestMapping("/json/car/{id}")
		@ResponseBody
		public ModelMap car(@PathVariable String id) {
			// The id picks the outcome: missing gives a BusinessException (400), anonymous gives
			// BadCredentialsException (401), broken gives IllegalStateException (500), and any
			// other id gives data with status 200.
			if ("missing".equals(id)) {
				throw new BusinessException(new UserMessage(MESSAGE_GENERIC_NOT_FOUND));
			} else if ("anonymous".equals(id)) {
				throw new BadCredentialsException("Bad credentials");
			} else if ("broken".equals(id)) {
				throw new IllegalStateException("broken");
			}
			// The map passed here comes back as {"data":{"name":id}}.
			return getJsonResult(Collections.singletonMap("name", id));
		}
	}

	/**
	 * No application context or advice is registered, so the error bodies below come from what
	 * CarJsonController declares or inherits.
	 */
	private MockMvc mvc = MockMvcBuilders.standaloneSetup(new CarJsonController()).build();

	private String body(String id, int status) throws Exception {
		// Fails unless the status matches, then returns the body as text.
		return mvc.perform(get("/json/car/" + id).accept(MediaType.APPLICATION_JSON)).andExpect(status().is(status)).andReturn().getResponse()
				.getContentAsString();
	}

	@Test
	public void answersTheDataAndMapsExceptionsToErrorBodies() throws Exception {
		assertEquals("{\"data\":{\"name\":\"punto\"}}", body("punto", 200));
		String error = body("missing", 400);
		// For a BusinessException the key is the message key and the message is a text starting
		// with BusinessException{, so only its start and end are compared. The other two cases use
		// the status code as the key and the exception's own message.
		assertTrue(error, error.startsWith("{\"error\":{\"errorCode\":400,\"errorKey\":\"message.genericNotFound\",\"errorMessage\":\"BusinessException{")
				&& error.endsWith("\"exceptionClass\":\"" + BusinessException.class.getName() + "\"}}"));
		assertEquals("{\"error\":{\"errorCode\":401,\"errorKey\":\"401\",\"errorMessage\":\"Bad credentials\",\"exceptionClass\":\""
				+ BadCredentialsException.class.getName() + "\"}}", body("anonymous", 401));
		assertEquals("{\"error\":{\"errorCode\":500,\"errorKey\":\"500\",\"errorMessage\":\"broken\",\"exceptionClass\":\""
				+ IllegalStateException.class.getName() + "\"}}", body("broken", 500));
	}

	@Test
	public void escapesNonAsciiAsFourHexDigitsPerUtf16Unit() {
		assertEquals("auto \\u00e8 \\ud83d\\ude97!", new CarJsonController().escapeNonAscii("auto \u00e8 \uD83D\uDE97!"));
	}
}
