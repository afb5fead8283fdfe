/*
 * Stack of navigation entries; hasSubFlow scans the elements and returns true at the first one
 * marked as a new flow, otherwise false, including when empty.
 */
package it.mice.voila.runtime.springmvc.bean;

import java.util.Enumeration;
import java.util.Stack;

public class PathStack extends Stack<PathStackElement> {
	private static final long serialVersionUID = -6981419146961385303L;

	public boolean hasSubFlow() {
		Enumeration<PathStackElement> e = this.elements();
		while (e.hasMoreElements()) {
			PathStackElement pathStackElement = e.nextElement();
			if (pathStackElement.isNewFlow()) {
				return true;
			}
		}
		return false;
	}

}
