/*
 * Loads mail configs, templates and events through subclass hooks, then builds one configured MIME
 * sender per mail config and routes sends through them. Sending by event runs the event's script
 * over a copy of the caller's model, then sends each of the event's templates. Sending by template
 * adds baseUrl to the model and hands it to the sender registered for the template's config id.
 * The maps and senders are only ready after afterPropertiesSet has run.
 */
package it.mice.voila.runtime.mail.manager;

import it.mice.voila.runtime.mail.beans.MailConfig;
import it.mice.voila.runtime.mail.beans.MailEvent;
import it.mice.voila.runtime.mail.beans.MailTemplate;
import it.mice.voila.runtime.mail.senders.MailAuthenticator;
import it.mice.voila.runtime.mail.senders.MimeMailSenderImpl;
import it.mice.voila.runtime.mail.utils.MailUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public abstract class MailManager extends JavaMailSenderImpl implements InitializingBean, ApplicationContextAware
{

	private static Log logger = LogFactory.getLog(MailManager.class);	
	
	/**
	 * Keyed by mail config id, the same key later used for mailServers.
	 */
	private Map<String, MailConfig> mailConfigs = new HashMap<String, MailConfig>();
	private Map<String, MailTemplate> mailTemplates = new HashMap<String, MailTemplate>();
	private Map<String, MailEvent> mailEvents = new HashMap<String, MailEvent>();

	/**
	 * Replaced as a whole by configMailServers, so entries put in through the setter before
	 * initialisation are discarded.
	 */
	private Map<String, MimeMailSenderImpl> mailServers = new HashMap<String, MimeMailSenderImpl>();

	private VelocityEngine velocityEngine;

	/**
	 * Copied into each sender when the senders are built, so later changes do not reach existing
	 * senders.
	 */
	private boolean testMode = false;
	/**
	 * When non-null, it is added to every template model as "baseUrl".
	 */
	private String baseUrl = null;

	private ApplicationContext applicationContext;

	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	
	public Map<String, MimeMailSenderImpl> getMailServers() {
		return mailServers;
	}

	public void setMailServers(Map<String, MimeMailSenderImpl> mailServers) {
		this.mailServers = mailServers;
	}	

	public Map<String, MailConfig> getMailConfigs() {
		return mailConfigs;
	}

	public void setMailConfigs(Map<String, MailConfig> mailConfigs) {
		this.mailConfigs = mailConfigs;
	}

	public Map<String, MailTemplate> getMailTemplates() {
		return mailTemplates;
	}

	public void setMailTemplates(Map<String, MailTemplate> mailTemplates) {
		this.mailTemplates = mailTemplates;
	}
	
	public Map<String, MailEvent> getMailEvents() {
		return mailEvents;
	}

	public void setMailEvents(Map<String, MailEvent> mailEvents) {
		this.mailEvents = mailEvents;
	}

	@SuppressWarnings("rawtypes")
	public void sendEmailByTemplate(String templateId) {
		sendEmailByTemplate(templateId, MailUtils.EMPTY_MAP, null);
	}
	
	@SuppressWarnings("rawtypes")
	public void sendEmailByTemplate(String templateId, Map objectMap) {
		sendEmailByTemplate(templateId, objectMap, null);
	}
	
	@SuppressWarnings("rawtypes")
	public void sendEmailByTemplate(String templateId, Map objectMap,
			Map allegati) {
		// Unknown template ids fail fast with IllegalArgumentException instead of sending nothing.
		MailTemplate mt = getMailTemplates().get(templateId);
		if (mt == null)
			throw new IllegalArgumentException("Template "+templateId +" does not exist in the mail configuration.");
		
		sendEmailByTemplate(mt, objectMap, allegati);
	}
	
	@SuppressWarnings("rawtypes")
	public void sendEmailByTemplate(MailTemplate template,
			Map objectMap, Map allegati) {
		// This writes into the map the caller passed, so that map must be mutable when baseUrl is
		// set.
		if (getBaseUrl() != null)
			objectMap.put("baseUrl", getBaseUrl());
		
		if (template.isEnabled())
		{
			// Looks up the sender built for the template's config id. It depends on
			// afterPropertiesSet having built the senders.
			final MimeMailSenderImpl mailSender = mailServers.get(template.getTheMailConfig().getMailConfigId());
			mailSender.sendEmails(template, objectMap, allegati);
		}
		else
			logger.warn("Mail template "+template.getMailTemplateId()+" is not enabled. No mail will be sent!");
	}
	

	public void sendEmailByEvent(String eventId) {
		sendEmailByEvent(eventId, MailUtils.EMPTY_MAP, null);
	}
	
	@SuppressWarnings("rawtypes")
	public void sendEmailByEvent(String eventId, Map objectMap) {
		sendEmailByEvent(eventId, objectMap, null);
	}
	
	@SuppressWarnings("rawtypes")
	public void sendEmailByEvent(String eventId, Map objectMap,
			Map allegati) {
		final MailEvent mailEvent = getMailEvents().get(eventId);
		if (mailEvent == null)
			throw new IllegalArgumentException("Event "+eventId +" does not exist in the mail configuration.");
		sendEmailByEvent(mailEvent, objectMap, allegati);
	}
	
	@SuppressWarnings("rawtypes")
	public void sendEmailByEvent(MailEvent event,
			Map objectMap, Map allegati) {
		
		if (event.isEnabled())
		{
			// The copy keeps script results and baseUrl out of the caller's map. Keys returned by
			// the script override the caller's values with the same key.
			final Map copyMap = new HashMap();
			copyMap.putAll(objectMap);
			copyMap.putAll(MailUtils.resolvePropertyScript(event.getScript(), copyMap));
			
			MailTemplate template = null;
			// Every template of the event gets the same copied model and attachments, and disabled
			// templates are skipped with a warning.
			for (Iterator iterator = event.getTheMailTemplate().iterator(); iterator
					.hasNext();) {
				template = (MailTemplate) iterator.next();
				sendEmailByTemplate(template, copyMap, allegati);
			}
		}
		else
			logger.warn("Mail event "+event.getMailEventId()+" is not enabled. No mail will be sent!");
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		
		logger.info("Start loading mail configuration...");
		
		// Configs must be loaded before configMailServers, which builds one sender per loaded
		// config.
		initMailConfigs();
		initMailTemplates();
		initMailEvents();
		
		configMailServers();
		
		logger.info("Mail configuration success!");
	}
	
	private void configMailServers() {
		final Iterator<MailConfig> mailConfigs = getMailConfigs().values().iterator();
		final Map<String, MimeMailSenderImpl> mailServersTmp = new HashMap<String, MimeMailSenderImpl>();
		
		while (mailConfigs.hasNext())
		{
			final MailConfig mailConfig = mailConfigs.next();
		
			// Defaults come from this manager's own JavaMailSenderImpl settings, and the fields of
			// each config override them below.
			final MimeMailSenderImpl sender = getApplicationContext().getBean("mimeMailSenderImpl", MimeMailSenderImpl.class);
			sender.setDefaultEncoding(getDefaultEncoding());
			sender.setDefaultFileTypeMap(getDefaultFileTypeMap());
			// Cloned so that the per-config auth, TLS and timeout entries below do not leak into
			// the manager's properties or into other senders.
			sender.setJavaMailProperties((Properties) getJavaMailProperties().clone());
			sender.setTestMode(isTestMode());
			sender.setVelocityEngine(getVelocityEngine());
			
			sender.setProtocol(getProtocol());
			sender.setHost(getHost());
			sender.setPassword(getPassword());
			sender.setPort(getPort());
			sender.setUsername(getUsername());
			
			sender.setMailConfig(mailConfig);
			
			// If the config names a host, its port is used, or 25 when it has none. Without a
			// host, the manager's host and port stay.
			if (mailConfig.getMailNomeHost() != null)
			{
				sender.setHost(mailConfig.getMailNomeHost());
				if (mailConfig.getMailPort() != null)
					sender.setPort(mailConfig.getMailPort());
				else
					sender.setPort(25);
			}
			
			// Authentication is turned on only when both the username and the password are set.
			// Otherwise it is turned off for both protocols.
			if (mailConfig.getMailUsername() != null && mailConfig.getMailPassword() != null)
			{
				sender.getJavaMailProperties().put("mail.smtp.auth", "true");
				sender.getJavaMailProperties().put("mail.smtps.auth", "true");
			}
			else
			{
				sender.getJavaMailProperties().put("mail.smtp.auth", "false");
				sender.getJavaMailProperties().put("mail.smtps.auth", "false");
			}
			
			// "SSL" gives smtps without STARTTLS, "TLS" gives smtp with STARTTLS, "TLS/SSL" gives
			// smtps with STARTTLS plus an SSL socket factory on the chosen port, and any other
			// value, including null, gives plain smtp.
			if ("SSL".equals(mailConfig.getMailCrypto()))
			{
				sender.setProtocol("smtps");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "false");
			}
			else if ("TLS".equals(mailConfig.getMailCrypto()))
			{
				sender.setProtocol("smtp");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "true");
			}
			else if ("TLS/SSL".equals(mailConfig.getMailCrypto()))
			{
				sender.setProtocol("smtps");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "true");
				// With protocol "smtps" this key is "mail.smtps.socketFactory.port", and the port
				// is the one settled above.
				sender.getJavaMailProperties().put("mail." + sender.getProtocol()
						+ ".socketFactory.port", sender.getPort());
				sender.getJavaMailProperties().put("mail." + sender.getProtocol()
						+ ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			}
			else
			{
				sender.setProtocol("smtp");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "false");
			}
			
			// Both smtp and smtps keys get 20000 ms, because the protocol differs from one config
			// to another.
			sender.getJavaMailProperties().put("mail.smtp.connectiontimeout", 20000);
			sender.getJavaMailProperties().put("mail.smtp.timeout", 20000);

			sender.getJavaMailProperties().put("mail.smtps.connectiontimeout", 20000);
			sender.getJavaMailProperties().put("mail.smtps.timeout", 20000);
			
			// Username and password are overridden separately, so a config can replace one and
			// keep the manager's other.
			if (mailConfig.getMailUsername() != null)
				sender.setUsername(mailConfig.getMailUsername());
			if (mailConfig.getMailPassword() != null)
				sender.setPassword(mailConfig.getMailPassword());
			
			// Only "S" attaches an authenticator with the final username and password to the
			// session. Any other value builds a session without one.
			if ("S".equals(mailConfig.getMailSPA()))
			{
				sender.setUseSPA(true);
				final Session session = Session.getInstance(sender.getJavaMailProperties(),
						new MailAuthenticator(sender.getUsername(), sender.getPassword()));
				sender.setSession(session);
			}
			else
				sender.setSession(Session.getInstance(sender.getJavaMailProperties()));

			mailServersTmp.put(mailConfig.getMailConfigId(), sender);
		}
		
		// Built in a local map and assigned at the end, so the old senders stay in place until
		// every config has been processed.
		this.mailServers = mailServersTmp;
	}
	
	/**
	 * Subclasses fill the three maps in place through their getters.
	 */
	protected abstract void initMailConfigs();
	protected abstract void initMailTemplates();
	protected abstract void initMailEvents();

}
