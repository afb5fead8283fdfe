/*
 * Listens for operation-success events, turns the event source, an operation path, into a mail
 * event id, and when a mail event with that id is configured, sends its mails with the event's
 * form in the template context.
 */
package it.mice.voila.runtime.mail.listeners;

import it.mice.voila.runtime.events.OperationSuccessEvent;
import it.mice.voila.runtime.mail.beans.MailEvent;
import it.mice.voila.runtime.mail.manager.MailManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

public class MailEventConsumerListener implements ApplicationListener<OperationSuccessEvent> {
	
	private static final Log LOGGER = LogFactory.getLog(MailEventConsumerListener.class);
	
	@Autowired
	private MailManager mailManager;

	@Override
	public void onApplicationEvent(OperationSuccessEvent event) {
		
		// L'evento dovrebbe avere come Source l'operazione invocata da cui si riesce a risalire 
		// all'evento associato
		final String operationName = (String) event.getSource();
		
		String eventId = null;
		if (operationName.startsWith("/manage/"))
		{
			// Si applicano trasformazioni al nome dell'operazione
			eventId = operationName.substring("/manage/".length());
			eventId = eventId.replaceAll("\\/", "_").replaceAll("\\*", "");
			if (eventId.endsWith("_"))
				eventId = eventId.substring(0, eventId.length()-1);
		}
		else
			eventId = operationName;
		
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Received operation success event name " + operationName + ", resolved to mail event id " + eventId);
		if (eventId != null)
		{
			// Ids with no configured mail event are ignored here, whereas the String overload of
			// sendEmailByEvent throws for them.
			final MailEvent mailEvent = mailManager.getMailEvents().get(eventId);
			if (mailEvent != null)
			{
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Found mail event " + eventId + " for operation " + operationName + ", executing...");
				final Map<String, Object> ctx = new HashMap<String, Object>();
				// Templates see the submitted form under the key "form", and no attachments are
				// passed.
				ctx.put("form", event.getForm());
				mailManager.sendEmailByEvent(mailEvent, ctx, null);
			}
		}
			
	}

}
