/*
 * Builds the info-bar message list by joining, in array order, the collections that each
 * configured MessageBroker returns. Both include flags default to true, and this class only stores
 * and returns them.
 */
package it.mice.voila.runtime.infobar;

import java.util.ArrayList;
import java.util.Collection;

public class InfoBarManagerImpl implements InfoBarManager {

	private MessageBroker[] messageBrokers;	
	boolean includeSessionTimeoutMessage = true;
	boolean includeUserInfoMessage = true;
	
	public MessageBroker[] getMessageBrokers() {
		return messageBrokers;
	}
	
	public void setMessageBrokers(MessageBroker[] messageBrokers) {
		this.messageBrokers = messageBrokers;
	}
	
	public boolean isIncludeSessionTimeoutMessage() {
		return includeSessionTimeoutMessage;
	}
	
	public boolean isIncludeUserInfoMessage() {
		return includeUserInfoMessage;
	}

	public void setIncludeSessionTimeoutMessage(boolean includeSessionTimeoutMessage) {
		this.includeSessionTimeoutMessage = includeSessionTimeoutMessage;
	}
	
	public void setIncludeUserInfoMessage(boolean includeUserInfoMessage) {
		this.includeUserInfoMessage = includeUserInfoMessage;
	}	

	public Collection<String> getMessageList() {
		ArrayList<String> messages = new ArrayList<String>();
		// A null array yields an empty list and a broker that returns null is skipped, so the
		// result is never null.
		if (messageBrokers!=null) {
			for (int i=0; i<messageBrokers.length;i++) {
				Collection<String> msgs = messageBrokers[i].getMessages();
				if (msgs!=null) {
					messages.addAll(msgs);	
				}
			}
		}
		
		return messages;
	}
	
}
