/*
 * Tests UserMessages as a list of messages with severities. It covers the highest severity
 * reported, field errors carrying their path and rejected value, and the dump string that saves
 * the list and restores it.
 */
package it.mice.voila.runtime.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class UserMessagesTest {

	@Test
	public void highestLevelWins() {
		UserMessages messages = new UserMessages();
		assertEquals("", messages.getHighestLevel());
		messages.addInfoMessage("msg.info");
		assertEquals("info", messages.getHighestLevel());
		messages.addWarningMessage("msg.warn");
		assertEquals("warning", messages.getHighestLevel());
		assertFalse(messages.hasErrors());
		messages.addErrorMessage("msg.err");
		assertEquals("error", messages.getHighestLevel());
		assertTrue(messages.hasErrors());
	}

	@Test
	public void fieldErrorsCarryPathAndRejectedValue() {
		UserMessages messages = new UserMessages();
		// The field path and the rejected value are kept apart from the parameters, and the limits
		// 0 and 120 come back joined by '|'.
		messages.addFieldErrorWithRejectedValue("msg.range", "persona.eta", "-1", 0, 120);
		messages.addErrorMessage("msg.global");
		UserMessage field = messages.get(0);
		assertTrue(field.isFieldError());
		assertEquals("persona.eta -1 0|120", field.getFieldPath() + " " + field.getRejectedValue() + " " + field.getParamsAsString());
		assertFalse(messages.get(1).isFieldError());
		assertTrue(messages.hasErrors());
	}

	@Test
	public void dumpReadsBackWithAndWithoutParameters() {
		UserMessages messages = new UserMessages();
		messages.addFieldError("msg.a", "persona.nome", "x", 3);
		messages.addInfoMessage("msg.b");
		messages.add(new UserMessage("msg.c"));
		String dump = messages.toObjectDump();
		UserMessages back = new UserMessages();
		back.setObjectDump(dump);
		assertEquals(dump, back.toObjectDump());
		assertEquals(3, back.size());
		assertEquals(Arrays.asList("x", "3"), Arrays.asList(back.get(0).getMessageParams()));
		assertEquals("persona.nome", back.get(0).getFieldPath());
		assertNull(back.get(1).getMessageParams());
		assertNull(back.get(1).getFieldPath());
		assertEquals("msg.b info", back.get(1).getMessageKey() + " " + back.get(1).getSeverity());
	}
}
