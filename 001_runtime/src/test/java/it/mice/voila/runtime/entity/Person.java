/*
 * Test entity with a string key, a name and an amount. Each setter goes through setIfValueChanged
 * so that EntityGeneric can track changes. The dump methods turn the three values into a delimited
 * string and back, and diff compares the same three properties.
 */
package it.mice.voila.runtime.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.pojomatic.diff.Difference;
import org.pojomatic.diff.Differences;

/** Entity of the tests, as a generated application writes one: key code, name kept upper case, amount. */
public class Person extends EntityGeneric {
	private String code;
	private String name;
	private BigDecimal amount;

	public Person() {
	}

	/**
	 * Marks the entity loaded at once, so tests start from a stored record. The no-argument
	 * constructor leaves it new instead.
	 */
	public Person(String code, String name) {
		this.code = code;
		this.name = name;
		setInternalEntityStateToLoaded();
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = setIfValueChanged(this.code, code); }
	public String getName() { return name; }
	/**
	 * The extra TRUE argument is the only difference from the other setters, and the tests read
	 * the name back upper case ("rossi" becomes "ROSSI").
	 */
	public void setName(String name) { this.name = setIfValueChanged(this.name, name, Boolean.TRUE); }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal amount) { this.amount = setIfValueChanged(this.amount, amount); }
	public String getObjectKey() { return code; }
	/**
	 * Writes the key directly, outside the change tracking.
	 */
	public void setObjectKey(String objectKey) { code = objectKey; }
	public boolean isPkNull() { return code == null; }
	public boolean isPkNotNull() { return code != null; }
	public Serializable getEntityId() { return code; }

	public String getObjectDump() {
		// Joins the fields with the entity's row delimiter. setObjectDump splits on the literal
		// "|_|" and reads the fields back in the same order: key, name, amount.
		return code + getRowIdFieldDelimiter() + name + getRowIdFieldDelimiter() + getBigDecimalAsString(amount);
	}

	public void setObjectDump(String dump) {
		String[] t = dump.split("\\|_\\|");
		code = getStringCheckedAgainstNullContent(t[0]);
		name = getStringCheckedAgainstNullContent(t[1]);
		amount = getBigDecimalCheckedAgainstNullContent(t[2]);
	}

	@Override
	public Differences diff(Entity other) {
		// Calls super first. Then each of the three properties is compared with the other entity,
		// and the collected list is finalized into the result.
		super.diff(other);
		List<Difference> diffs = new ArrayList<Difference>();
		for (String property : new String[] {"code", "name", "amount"})
			computeDiff(diffs, other, property);
		return finalizeDiffs(diffs);
	}
}
