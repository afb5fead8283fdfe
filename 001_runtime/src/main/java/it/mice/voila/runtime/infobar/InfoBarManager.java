package it.mice.voila.runtime.infobar;

import java.util.Collection;

/**
 * Source of the info bar text, plus flags for including the session-timeout and user-info
 * messages.
 */
public interface InfoBarManager {

	public boolean isIncludeSessionTimeoutMessage();
	public boolean isIncludeUserInfoMessage();
	/**
	 * Restituisce l'elenco dei messaggi da visualizzare sulla barra informativa,
	 * chi implementa quest'interfaccia deve occuparsi della logica di filtro
	 * dei messaggi stessi.
	 */
	public Collection<String> getMessageList();
	
}
