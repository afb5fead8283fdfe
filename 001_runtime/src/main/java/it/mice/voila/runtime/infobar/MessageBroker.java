/*
 * Source of display strings, gathered in order by InfoBarManagerImpl.
 */
package it.mice.voila.runtime.infobar;

import java.util.Collection;

public interface MessageBroker {

	public Collection<String> getMessages();
	
}
