/*
 * Builds multipart MIME messages from mail templates by rendering sender, recipients, reply-to,
 * subject and bodies through Velocity against a caller's data map, then adding attachments.
 * createNewMimeMessageHelper drives the flow: it calls extractEmails for each recipient list,
 * convertTemplate for every text field, and resolveTemplateAttachments with resolvePropertyScript
 * to pull attachment streams out of the data map. convertTemplate builds a fresh Velocity context
 * on every call, filled with the current user (looked up reflectively), the data object, a base
 * URL and, for maps, each entry as a top-level variable. fetchMailSender picks the sender whose
 * configuration is then passed in.
 */
package it.mice.voila.runtime.mail.utils;

import it.mice.voila.runtime.mail.beans.MailSelector;
import it.mice.voila.runtime.mail.beans.MailTemplate;
import it.mice.voila.runtime.mail.manager.MailManager;
import it.mice.voila.runtime.mail.senders.MimeMailSenderImpl;
import it.mice.voila.runtime.util.VelocityContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtils {

    private static Log logger = LogFactory.getLog(MailUtils.class);

    /**
     * String.split treats this as a regular expression; a comma has no special meaning there, so
     * it splits on each literal comma.
     */
    private static String EMAIL_ADDRESS_SEPARATOR = ",";

    /**
     * Returns a value invoking static method on given class
     *
     * @param fqName
     * @param methodName
     * @return
     */
    public static Object getStaticMethodValue(String fqName, String methodName) {

        try {
            // Any failure here, such as a missing class, no public no-argument method, or an
            // instance method invoked with a null receiver, is wrapped in a RuntimeException.
            Class utils = Class.forName(fqName);

            Method getMethod = utils.getMethod(methodName);

            return getMethod.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object getCurrentUserDetail() {
        // Throws a RuntimeException when the security class is not on the classpath;
        // convertTemplate catches that and simply leaves currentUser out of the context.
        return getStaticMethodValue("it.mice.voila.runtime.security.SecurityUtils", "getCurrentUserDetail");
    }

    public static MimeMessageHelper createNewMimeMessageHelper(
            MailTemplate mailTemplate,
            MimeMailSenderImpl mailSender,
            Map objectMap, Map allegati) {

        MimeMessage mimeMessage = mailSender.createMimeMessage();
        MimeMessageHelper messageHelper = null;

        try {
            // Multipart mode is required both for the plain-plus-HTML alternative body and for
            // addAttachment below.
            messageHelper = new MimeMessageHelper(mimeMessage, true /*multipart message*/, "UTF-8");

            // A blank template sender falls back to the address in the sender's mail
            // configuration.
            if (!StringUtils.isBlank(mailTemplate.getMailFrom()))
                messageHelper.setFrom(convertTemplate(mailTemplate.getMailFrom(),objectMap, mailSender.getVelocityEngine()));
            else
                messageHelper.setFrom(mailSender.getMailConfig().getMailFromAddress());

            // An empty array means no address came from either the template string or the
            // selectors, so the header is left unset.
            String[] to = extractEmails( mailTemplate.getMailTo(),  mailTemplate.getMailToSelectors(),objectMap, mailSender.getVelocityEngine());
            if(to.length > 0)
                messageHelper.setTo(to);

            String[] cc = extractEmails(mailTemplate.getMailCc(), mailTemplate.getMailCcSelectors(),objectMap, mailSender.getVelocityEngine());
            if(cc.length > 0)
                messageHelper.setCc(cc);

            String[] bcc = extractEmails(mailTemplate.getMailBcc(), mailTemplate.getMailBccSelectors(),objectMap, mailSender.getVelocityEngine());
            if(bcc.length > 0)
                messageHelper.setBcc(bcc);

            if (!StringUtils.isBlank(mailTemplate.getMailReplyTo()))
                messageHelper.setReplyTo(convertTemplate(mailTemplate.getMailReplyTo(),objectMap, mailSender.getVelocityEngine()));

            String subject = convertTemplate(mailTemplate.getMailSubject(),objectMap, mailSender.getVelocityEngine());
            messageHelper.setSubject(subject);

            // These entries are written into the caller's map before the bodies are rendered, so
            // body templates can refer to $mailSubject and $skipTitle; the map must therefore be
            // non-null and mutable, and the caller sees the added keys afterwards.
            objectMap.put("mailSubject", subject);
            objectMap.put("skipTitle", mailTemplate.isSkipTitle());

            String htmlText = null;
            String plainText = null;

            if (!StringUtils.isBlank(mailTemplate.getMailBodyHtml())) {
                StringBuffer html  = new StringBuffer();
                // Header and footer are joined with the body before rendering, so Velocity
                // references inside the style are resolved too.
                if(mailTemplate.getTheMailStyle() != null)
                    html.append(mailTemplate.getTheMailStyle().getMailStyleHeader()).append(mailTemplate.getMailBodyHtml()).append(mailTemplate.getTheMailStyle().getMailStyleFooter());
                else
                    html.append(mailTemplate.getMailBodyHtml());
                htmlText = convertTemplate(html.toString(), objectMap, mailSender.getVelocityEngine());
            }

            if (!StringUtils.isBlank(mailTemplate.getMailBodyText())) {
                plainText = convertTemplate(mailTemplate.getMailBodyText(), objectMap, mailSender.getVelocityEngine());
            }

            /**
             * example :
             * I have both a html and a plain text
             */
            if (htmlText != null && plainText != null) {
                // With both bodies present the message carries a plain and an HTML alternative;
                // when neither body is set, no text is set at all.
                messageHelper.setText(plainText, htmlText);
            }

            /**
             * example :
             * I have a html  text
             */
            if (htmlText != null && plainText == null)
                messageHelper.setText(htmlText, true);

            /**
             * example :
             * I have a  plain  text
             */
            if (htmlText == null && plainText != null)
                messageHelper.setText(plainText, false);

            // Copying keeps the caller's map unchanged; template-script entries are added
            // afterwards, so they replace caller attachments that share a filename.
            Map attachments = new HashMap();

            if (allegati != null)
                attachments.putAll(allegati);

            // Attachments are resolved once the configuration provides it...
            resolveTemplateAttachments(mailTemplate, objectMap, attachments);

            if (attachments != null) {

                for (Iterator keys = attachments.keySet().iterator(); keys.hasNext();) {

                    String filename = (String) keys.next();

                    // A ByteArrayOutputStream holds its bytes already, so they are copied straight
                    // into a resource.
                    if (attachments.get(filename) instanceof ByteArrayOutputStream) {

                        ByteArrayOutputStream baos = (ByteArrayOutputStream) attachments.get(filename);
                        messageHelper.addAttachment(filename, new ByteArrayResource(baos.toByteArray()));

                    } else if (attachments.get(filename) instanceof InputStream) {

                        // The stream is read to its end into memory; it is not closed here, so
                        // closing stays with whoever created it.
                        InputStream is = (InputStream) attachments.get(filename);
                        messageHelper.addAttachment(filename, new ByteArrayResource(IOUtils.toByteArray(is)));
                    } else {
                        // Any other value type, a null value included, aborts the whole message
                        // build.
                        throw new RuntimeException("At the moment only ByteArrayOutputStream or any InputStream are allowed as attachments");

                    }
                }
            }
            return messageHelper;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Extract email from a mail and a collection of selectors itemfrom mail template object
     *
     * @param mail
     * @param userSelector
     * @param dataObject
     * @param velocityEngine
     * @return
     */
    public static String[] extractEmails(String mail, Collection<MailSelector> userSelector, Object dataObject, VelocityEngine velocityEngine) {

        // A set drops duplicate addresses coming from the string and the selectors, but HashSet
        // does not keep their order.
        Set<String> emails = new HashSet<String>();

        //first extract the mail..
        if (!StringUtils.isBlank(mail)) {
            String mailConverted = convertTemplate(mail, dataObject, velocityEngine);

            for (String singleEmail : mailConverted.split(EMAIL_ADDRESS_SEPARATOR)) {
                // Add only not empty strings..
                if (singleEmail != null && !StringUtils.isEmpty(singleEmail.trim())) {
                    emails.add(singleEmail);
                }
            }
        }

        //then extract the collection of selectors...
        if (dataObject != null && velocityEngine != null) {
            for (Iterator<MailSelector> i = userSelector.iterator(); i.hasNext(); ) {
                MailSelector mailSelector = i.next();
                Set<String> mails = mailSelector.getSelectedEmails(dataObject, velocityEngine);
                emails.addAll(mails);
            }
        }

        return emails.toArray(new String[emails.size()]);
    }

    public static String convertTemplate(String input, Object dataObject, VelocityEngine velocityEngine) {
        // Without data or an engine the input comes back exactly as given, with no marker
        // replacement.
        if (dataObject != null && velocityEngine != null) {
            String messageText = null;

            try {

                Reader messageReader = null;

                if (input != null) {

                    // Lets templates write "@{...}" and "@!{...}" in place of Velocity's dollar
                    // syntax; for example "@{mailSubject}" becomes "${mailSubject}" and "@!{x}"
                    // becomes "$!{x}".
                    messageText = StringUtils.replace(input, "@{", "${");
                    messageText = StringUtils.replace(messageText, "@!{", "$!{");
                }


                // 1. create a velocity context
                VelocityContext context = new VelocityContext(VelocityContextUtils.getVelocityContextToolsMap());

                try {
                    context.put("currentUser", getCurrentUserDetail());
                } catch (Exception e) {
                    //swallow... no spring security env...
                }

                context.put("dataObject", dataObject);

                // Done after dataObject is stored, so a map entry keyed "baseUrl" or "dataObject"
                // put below replaces these values.
                prepareBaseUrl(context);

                // se dataObject è una map aggiungo entry al context come variabili
                if (dataObject instanceof Map) {
                    Iterator iterator = ((Map) dataObject).entrySet().iterator();

                    while (iterator.hasNext()) {
                        // Keys are cast to String; each entry becomes a top-level template
                        // variable, such as $mailSubject.
                        Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
                        context.put(entry.getKey(), entry.getValue());
                    }
                }

                String logString = "";
                StringWriter sw = new StringWriter();
                // 2. process the template
                if (!MailUtils.parseVelocityTemplate(context, sw, logString, messageText, messageReader, velocityEngine)) {
                    String errMsg = "Failed to parse Velocity content for mail template text:" + input + ". Check content into applicationContext-Mail.xml file.." +
                            "Error description:" + logString;
                    if (logger.isWarnEnabled())
                        logger.warn("Failed to process mail template. Error template dump is:\n" + messageText + "\n");
                    // Thrown inside the try, so the catch below logs the template again and wraps
                    // this exception in another RuntimeException.
                    throw new RuntimeException(errMsg);
                } else {
                    if (logger.isDebugEnabled())
                        logger.debug("Template text:\n" + messageText + "\nWas converted to:" + sw.toString());
                    return sw.toString();
                }
            } catch (Exception e) {
                if (logger.isWarnEnabled())
                    logger.warn("Failed to process mail template. Error template dump is:\n" + messageText + "\n");
                throw new RuntimeException(e);
            }
        } else {
            return input;
        }

    }

    @SuppressWarnings({"unchecked", "UnusedParameters"})
    private static void resolveTemplateAttachments(MailTemplate template, Map objectMap, Map attachments) {

        // A blank script leaves the attachment map as it was.
        if (StringUtils.isBlank(template.getAttachments())) return;

        attachments.putAll(resolvePropertyScript(template.getAttachments(), objectMap));
    }

    /**
     * Each script line has the form "fileName=propertyPath"; for example
     * "report.pdf=order.pdfStream" reads key "order" from the map and then its pdfStream property,
     * stored under "report.pdf".
     */
    public static Map resolvePropertyScript(String script, Map objectMap) {

        Map result = new HashMap();

        if (!StringUtils.isBlank(script)) {

            String lines[] = script.split("\n");

            for (int i = 0; i < lines.length; i++) {
                // Lines without "=" are skipped; for "a=b=c" only "a" and "b" are used and the
                // rest is ignored.
                String lineParts[] = lines[i].split("=");
                if (lineParts.length < 2) continue;
                String fileName = lineParts[0].trim();
                String propName = lineParts[1].trim();

                try {

                    // A missing or unreadable property path throws, so one bad line fails the
                    // whole script instead of being skipped.
                    Object allegato = PropertyUtils.getNestedProperty(objectMap, propName);
                    result.put(fileName, allegato);

                } catch (Exception e) {

                    throw new RuntimeException(e);

                }
            }
        }

        return result;
    }

    public static MimeMailSenderImpl fetchMailSender(MailManager mailSenderManager, String mailConfigId) {
        MimeMailSenderImpl mailSender = null;

        // An unknown id leaves the sender null, which falls through to the default below just like
        // a null id.
        if (mailConfigId != null)
            mailSender = mailSenderManager.getMailServers().get(mailConfigId);
        // The fallback is the first value in the map's iteration order, which depends on the map
        // implementation returned by getMailServers.
        if (mailSender == null && !mailSenderManager.getMailServers().isEmpty()) mailSender = mailSenderManager.getMailServers().values().iterator().next();

        if (mailSender == null)
            throw new IllegalArgumentException("At least one mailConfig must be provided in order to use mail server.");
        return mailSender;
    }

    private static void prepareBaseUrl(VelocityContext context) {
        String baseUrl = getBaseUrl();
        // When no base URL is found, the key is not set, so templates see baseUrl as undefined.
        if (baseUrl != null) {
            context.put("baseUrl", baseUrl);
        }
    }

    /**
     * Il base URL può essere ottenuto in generale in due modi. Tramite invocazione di un metodo statico che permette
     * la ricostruzione del base url (a patto di avere spring mvc e utilities abilitate) oppure tramite
     * system property settata da qualche parte.
     */
    protected static String getBaseUrl() {
        String baseUrl = null;
        // Any reflective failure, such as the Spring MVC helper being absent, falls back to the
        // base.url system property; a successful call that returns null does not trigger the
        // fallback.
        try {
            Class utils = Class.forName("it.mice.voila.runtime.springmvc.util.SpringMvcUtil");
            Method getBaseUrlMethod = utils.getMethod("getBaseUrl");
            baseUrl = (String) getBaseUrlMethod.invoke(null);
        } catch (Exception e) {
            // swallow ...
            baseUrl = System.getProperty("base.url");
        }
        return baseUrl;
    }

    private static boolean parseVelocityTemplate(Context context, Writer out, String logTag, String stringTemplate, Reader streamTemplate, VelocityEngine velocityEngine) throws ParseErrorException, MethodInvocationException, ResourceNotFoundException, IOException {
        // The string template wins when present; convertTemplate always passes a null reader, so
        // the reader branch is reached only with a null string.
        if (stringTemplate != null) {
            return velocityEngine.evaluate(context, out, logTag, stringTemplate);
        } else {
            return velocityEngine.evaluate(context, out, logTag, streamTemplate);
        }
    }


    /**
     * One HashMap instance is shared by every caller; since createNewMimeMessageHelper puts
     * mailSubject and skipTitle into its objectMap, passing this map there writes those entries
     * into the shared instance.
     */
    public static Map<String,Object> EMPTY_MAP = new HashMap<String,Object>();


}
