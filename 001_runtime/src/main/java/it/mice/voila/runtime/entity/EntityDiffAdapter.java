/*
 * Contract for code that receives a pojomatic Differences result and acts on it.
 */
package it.mice.voila.runtime.entity;

import org.pojomatic.diff.Differences;

public interface EntityDiffAdapter {
	void manageDiff(Differences differences);
}
