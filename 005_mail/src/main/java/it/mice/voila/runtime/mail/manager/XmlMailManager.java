/*
 * Fills the config, template and event maps with every bean of each type found in the application
 * context, keyed by bean name, so lookup ids are bean names.
 */
package it.mice.voila.runtime.mail.manager;

import it.mice.voila.runtime.mail.beans.MailConfig;
import it.mice.voila.runtime.mail.beans.MailEvent;
import it.mice.voila.runtime.mail.beans.MailTemplate;

public class XmlMailManager extends MailManager {

	@Override
	protected void initMailConfigs() {
		getMailConfigs().putAll(getApplicationContext().getBeansOfType(MailConfig.class));
	}

	@Override
	protected void initMailTemplates() {
		getMailTemplates().putAll(getApplicationContext().getBeansOfType(MailTemplate.class));
	}

	@Override
	protected void initMailEvents() {
		getMailEvents().putAll(getApplicationContext().getBeansOfType(MailEvent.class));
	}

}
