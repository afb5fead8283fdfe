package it.mice.voila.runtime.springmvc.taglibs;

import java.util.UUID;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.form.AbstractHtmlElementTag;
import org.springframework.web.servlet.tags.form.TagWriter;

/**
 * Renders an empty span that carries the help tooltip. For type "dojo" it also writes a script
 * that turns the title into a dijit Tooltip.
 */
public class HelpTag extends AbstractHtmlElementTag {

    private final static String DOJO = "dojo";

    private final static String TITLE = "title";
    private String type = DOJO;
    private String titleKey = null;

    private static final long serialVersionUID = 1365950626443575870L;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    @Override
    protected int writeTagContent(TagWriter tagWriter) throws JspException {
        if (StringUtils.isEmpty(getCssClass())) {
            // cssClass property uses "help" class by default
            if (TagUtils.isBootstrapTheme()) {
                setCssClass("help fa fa-question-circle");
            } else {
                setCssClass("help");
            }
        }
        if (!StringUtils.isEmpty(getTitleKey())) {
            // titleKey property allows to add title attribute to
            // i18n message having the key value specified 
            setTitle(TagUtils.getMessage(getRequestContext(), getTitleKey(), getTitle()));
        }
        // The id must be fixed before the script is written, because the script looks the element
        // up by this id.
        if (StringUtils.isEmpty(getId())) {
            if (!StringUtils.isEmpty(getTitleKey())) {
                // if titleKey property is not empty and id property is empty
                // then id property is set to the same titleKey value
                setId(getTitleKey());
            } else {
                // if titleKey property is empty and id property is empty
                // then id property is set to a random uuid value
                setId(UUID.randomUUID().toString());
            }
        }
        // remove cr/lf codes from tooltips
        final String htmlTitle = it.mice.voila.runtime.util.StringUtils.stripCrLf(getTitle());
        // htmlTitle was read before this overwrite. The Dojo tooltip therefore keeps the HTML
        // markup, while the plain title attribute gets stripped text.
        setTitle(it.mice.voila.runtime.util.StringUtils.stripHtml(getTitle()));
        tagWriter.startTag("span");
        writeDefaultAttributes(tagWriter);
        // Forces an explicit closing tag, so the empty span is written as open and close tags
        // rather than self-closed.
        tagWriter.endTag(true);

        if (DOJO.equals(getType())) {
            tagWriter.startTag("script");
            tagWriter.writeAttribute("type", "text/javascript");
            tagWriter.appendValue("dojo.addOnLoad(function() {");
            // The id and label go inside double-quoted JavaScript strings, so both are
            // JavaScript-escaped.
            tagWriter.appendValue("new dijit.Tooltip({connectId: [\"" + StringEscapeUtils.escapeJavaScript(getId())
                    + "\"], label: \"" + StringEscapeUtils.escapeJavaScript(htmlTitle) + "\"});");
            // if titled element as Dojo Tooltip instead of title 
            // then browser tooltip has to be removed
            tagWriter.appendValue("document.getElementById(\"" + StringEscapeUtils.escapeJavaScript(getId())
                    + "\").title = \"\";");
            tagWriter.appendValue("});");
            tagWriter.endTag();
        }
        return SKIP_BODY;
    }

    @Override
    public void doFinally() {
        // The container may reuse tag instances. Every attribute changed in writeTagContent is
        // reset here, so it does not carry over to the next use.
        setType(DOJO);
        setTitleKey(null);
        setCssClass(null);
        setCssStyle(null);
        setTitle(null);
        setId(null);
        super.doFinally();
    }
}
