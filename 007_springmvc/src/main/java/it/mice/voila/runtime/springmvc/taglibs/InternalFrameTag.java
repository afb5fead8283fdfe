/*
 * Renders a JSP body tag as a framed panel (a fieldset or div) around its buffered body, with two
 * markups chosen by TagUtils.isBootstrapTheme(). writeTagContent keeps the TagWriter and turns the
 * up to four cmdAction/cmdLabel/cmdTitle attribute groups into FrameCommandTag beans in
 * commandList. doEndTag then writes the outer element and its header (legend or title, commands,
 * view-mode buttons, collapse and close widgets), opens the body div, copies in the buffered body,
 * adds an optional go-to-top link and closes the body div and the outer element. tagWriter and
 * commandList are state shared by all the write methods. doFinally puts every attribute back to
 * its default so a reused instance starts clean.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.tags.form.AbstractHtmlElementTag;
import org.springframework.web.servlet.tags.form.TagWriter;

public class InternalFrameTag extends AbstractHtmlElementTag implements BodyTag {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	private static final String STYLE_PRIMARY = "primary";;
	
	private static final String STYLE_DEFAULT = "default";

	/**
	 * With this style the bootstrap header is skipped and the legend label is written as a box
	 * title inside the body div.
	 */
	private static final String STYLE_TAB_CONTENT = "tab-content";

	/**
	 * Used as the suffix of the element ids: IF (outer), IFB (body), le (header or legend),
	 * IFTI/IFCI (standard commands) and <frameId>_<widget> for bootstrap buttons; it is also part
	 * of the field label message key.
	 */
	private String frameId = null;
	
	private String style = STYLE_PRIMARY; //default, primary, tab-content

	private String legendLabel = null;

	private boolean collapsable = false;

	private boolean closeable = false;

	private boolean goTopLink = false;
	
	/**
	 * Compared case-insensitively with "collapsed"; any other value renders the frame expanded. It
	 * only has an effect together with collapsable.
	 */
	private String initialState = "expanded";

	/**
	 * Space-separated list of view modes, each with an optional bracketed field list, e.g. "list
	 * map[address,city]".
	 */
	private String modes = null;
	
	private boolean useFieldset = true;

	private String cmdLabel1;

	private String cmdAction1;

	private String cmdTitle1;

	private String cmdLabel2;

	private String cmdAction2;

	private String cmdTitle2;

	private String cmdLabel3;

	private String cmdAction3;

	private String cmdTitle3;

	private String cmdLabel4;

	private String cmdAction4;

	private String cmdTitle4;
	
	/**
	 * "left" or "right" here overrides the global message key frame.toolBox.align; see
	 * isToolBoxLeftAligned.
	 */
	private String toolBoxAlign;

	/**
	 * Only when true may the message keys frame.collapseIcon.minus/plus replace the
	 * fa-minus/fa-plus icons.
	 */
	private boolean customCollapseIcon;
	
	/**
	 * Set in writeTagContent and used by every write method up to doEndTag. It is null again after
	 * doFinally.
	 */
	private TagWriter tagWriter;

	/**
	 * Given by the JSP container through setBodyContent when the body is buffered. It stays null
	 * when the tag has an empty body, and doEndTag then writes no body text.
	 */
	private BodyContent bodyContent;

	/**
	 * Insertion order decides render order and the 1-based counter that numbers command ids.
	 */
	private Collection<FrameCommandTag> commandList = new ArrayList<FrameCommandTag>();
	
	public boolean isStyleTabContent() {
		return STYLE_TAB_CONTENT.equals(getStyle());
	}

	public String getModes() {
		return modes;
	}

	public void setModes(String modes) {
		this.modes = modes;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getCmdLabel1() {
		return cmdLabel1;
	}

	public void setCmdLabel1(String cmdLabel1) {
		this.cmdLabel1 = cmdLabel1;
	}

	public String getCmdAction1() {
		return cmdAction1;
	}

	public void setCmdAction1(String cmdAction1) {
		this.cmdAction1 = cmdAction1;
	}

	public String getCmdTitle1() {
		return cmdTitle1;
	}

	public void setCmdTitle1(String cmdTitle1) {
		this.cmdTitle1 = cmdTitle1;
	}

	public String getCmdLabel2() {
		return cmdLabel2;
	}

	public void setCmdLabel2(String cmdLabel2) {
		this.cmdLabel2 = cmdLabel2;
	}

	public String getCmdAction2() {
		return cmdAction2;
	}

	public void setCmdAction2(String cmdAction2) {
		this.cmdAction2 = cmdAction2;
	}

	public String getCmdTitle2() {
		return cmdTitle2;
	}

	public void setCmdTitle2(String cmdTitle2) {
		this.cmdTitle2 = cmdTitle2;
	}

	public String getCmdLabel3() {
		return cmdLabel3;
	}

	public void setCmdLabel3(String cmdLabel3) {
		this.cmdLabel3 = cmdLabel3;
	}

	public String getCmdAction3() {
		return cmdAction3;
	}

	public void setCmdAction3(String cmdAction3) {
		this.cmdAction3 = cmdAction3;
	}

	public String getCmdTitle3() {
		return cmdTitle3;
	}

	public void setCmdTitle3(String cmdTitle3) {
		this.cmdTitle3 = cmdTitle3;
	}

	public String getCmdLabel4() {
		return cmdLabel4;
	}

	public void setCmdLabel4(String cmdLabel4) {
		this.cmdLabel4 = cmdLabel4;
	}

	public String getCmdAction4() {
		return cmdAction4;
	}

	public void setCmdAction4(String cmdAction4) {
		this.cmdAction4 = cmdAction4;
	}

	public String getCmdTitle4() {
		return cmdTitle4;
	}

	public void setCmdTitle4(String cmdTitle4) {
		this.cmdTitle4 = cmdTitle4;
	}

	/**
	 * Returns the live collection, so anything added through it is rendered with the attribute
	 * commands.
	 */
	public Collection<FrameCommandTag> getCommandList() {
		return commandList;
	}

	public void setCommandList(Collection<FrameCommandTag> commandList) {
		this.commandList = commandList;
	}

	public String getFrameId() {
		return frameId;
	}

	public void setFrameId(String frameId) {
		this.frameId = frameId;
	}

	public String getLegendLabel() {
		return legendLabel;
	}

	public void setLegendLabel(String legendLabel) {
		this.legendLabel = legendLabel;
	}

	public String getInitialState() {
		return initialState;
	}

	public void setInitialState(String initialState) {
		this.initialState = initialState;
	}

	public boolean isUseFieldset() {
		return useFieldset;
	}

	public void setUseFieldset(boolean useFieldset) {
		this.useFieldset = useFieldset;
	}

	public boolean isCollapsable() {
		return collapsable;
	}

	public void setCollapsable(boolean collapsable) {
		this.collapsable = collapsable;
	}

	public boolean isCloseable() {
		return closeable;
	}

	public void setCloseable(boolean closeable) {
		this.closeable = closeable;
	}

	public boolean isGoTopLink() {
		return goTopLink;
	}

	public void setGoTopLink(boolean goTopLink) {
		this.goTopLink = goTopLink;
	}

	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		// Kept because nothing is written here; all output happens later in doEndTag with this
		// writer.
		this.tagWriter = tagWriter;
		// Attribute commands enter commandList before the body is evaluated, so they come first.
		processFrameCommands(getRequestContext().getMessageSource());
		// the body is buffered: the frame is written in doEndTag, when the nested frameCommands are known
		return EVAL_BODY_BUFFERED;
	}

	public void setBodyContent(BodyContent bodyContent) {
		this.bodyContent = bodyContent;
	}

	/**
	 * Nothing needs to be prepared before the first body evaluation.
	 */
	public void doInitBody() throws JspException {
	}

	/**
	 * Leaves two elements open: the outer fieldset/div from writeFieldsetAndLegend and the body
	 * div "IFB"+frameId. doEndTag closes both. A collapsed start is hidden with inline
	 * display:none in bootstrap and with the layerFrameBodyCollapsed class otherwise.
	 */
	private void writeFrameStart() throws JspException {
		MessageSource messageSource = getRequestContext().getMessageSource();
		writeFieldsetAndLegend(messageSource);
		if (TagUtils.isBootstrapTheme()) {
			tagWriter.startTag("div");
			tagWriter.writeAttribute("id", "IFB" + getFrameId());
			tagWriter.writeAttribute("class", "box-body");
			if (isCollapsable() && (getInitialState() != null) && (getInitialState().equalsIgnoreCase("collapsed"))) {
				tagWriter.writeAttribute("style", "display: none;");
			}
			// Ends the opening tag now, so the body appended later lands inside a full div with a
			// separate end tag.
			tagWriter.forceBlock();
			// The tab-content header was left out (see writeBootstrapFieldsetAndLegend), so the
			// title goes here instead.
			if (isStyleTabContent()) {
				String label = TagUtils.getMessage(getRequestContext(), evaluate(
						"legendLabel", legendLabel));
				label = getDisplayString(label);
				writeBoxTitle(label);
			}
		}
		else {
			tagWriter.startTag("div");
			tagWriter.writeAttribute("id", "IFB" + getFrameId());
			if (isCollapsable() && (getInitialState() != null) && (getInitialState().equalsIgnoreCase("collapsed"))) {
				tagWriter.writeAttribute("class", "layerFrameBodyCollapsed");
			}
			else {
				tagWriter.writeAttribute("class", "layerFrameBody");
			}
			tagWriter.forceBlock();
		}
	}
	
	/**
	 * Slots are read in order 1 to 4, and empty actions are dropped. If only slots 1 and 3 are
	 * set, commandList holds two commands, rendered with counters 1 and 2.
	 */
	private void processFrameCommands(MessageSource messageSource) throws JspException {
		processFrameCommand(messageSource, getCmdLabel1(), getCmdAction1(), getCmdTitle1());
		processFrameCommand(messageSource, getCmdLabel2(), getCmdAction2(), getCmdTitle2());
		processFrameCommand(messageSource, getCmdLabel3(), getCmdAction3(), getCmdTitle3());
		processFrameCommand(messageSource, getCmdLabel4(), getCmdAction4(), getCmdTitle4());
	}
	
	private void processFrameCommand(MessageSource messageSource, String label, String action, String title) throws JspException {
		// A label or title without an action yields no command.
		if (StringUtils.isEmpty(action)) {
			return;
		}
		FrameCommandTag commandBean = new FrameCommandTag();
		commandBean.setAction(evaluate("action", action).toString());
		// Label and title go through TagUtils.getMessage, so they may be given as message codes.
		// The action is used as evaluated.
		commandBean.setLabel(TagUtils.getMessage(getRequestContext(), evaluate("label", label)));
		commandBean.setTitle(TagUtils.getMessage(getRequestContext(), evaluate("title", title)));
		getCommandList().add(commandBean);
	}
	
	private void writeFieldsetAndLegend(MessageSource messageSource) throws JspException {
		if (TagUtils.isBootstrapTheme()) {
			writeBootstrapFieldsetAndLegend(messageSource);
		}
		else {
			writeStandardFieldsetAndLegend(messageSource);
		}		
	}
	
	/**
	 * Opens the outer element, which stays open, and writes a box-header div. A right-aligned
	 * toolbox writes title, then the tools div with commands, modes, collapse and close. A
	 * left-aligned toolbox writes the tools div with the collapse button first, then the title and
	 * commands after it.
	 */
	private void writeBootstrapFieldsetAndLegend(MessageSource messageSource) throws JspException {
		if (isUseFieldset()) {
			tagWriter.startTag("fieldset");
		}
		else {
			tagWriter.startTag("div");
		}
		
		// The default box classes apply only when no cssClass was given. doFinally resets
		// cssClass, so the " collapsed-box" suffix below does not pile up across uses.
		if (StringUtils.isEmpty(getCssClass())) {
			setCssClass("box box-solid box-primary");
		}

		if (isCollapsable() && (getInitialState() != null) && (getInitialState().equalsIgnoreCase("collapsed"))) {
			setCssClass(getCssClass() + " collapsed-box");
		}
		
		tagWriter.writeAttribute("id", "IF" + getFrameId());
		
		// A failure while writing the optional attributes is logged at debug level and ignored, so
		// the frame still renders.
		try {
			writeOptionalAttributes(tagWriter);
		}
		catch (Exception e) {
			logger
					.debug(e
							+ " raised during internal frame rendering. Probably the frame was used out of a BindingResult object resolution. Ignoring...");
		}
		
		// The outer element stays open with no header at all.
		if (isStyleTabContent()) {
			//do not add legend or commands
			return;
		}

		String label = TagUtils.getMessage(getRequestContext(), evaluate(
				"legendLabel", legendLabel));
		label = getDisplayString(label);
		// Without a fieldset, an empty label means no header is written. With a fieldset, an empty
		// label becomes &nbsp; so the header still has text.
		if (StringUtils.isEmpty(label) && !isUseFieldset()) {
			return;
		}
					
		if (isUseFieldset()) {
			tagWriter.startTag("div");
			tagWriter.writeAttribute("id", "le" + getFrameId());
			if (StringUtils.isEmpty(label)) {
				label = "&nbsp;";
			}
		} 
		else {
			tagWriter.startTag("div");
		}
		
		tagWriter.writeAttribute("class", "box-header");
		
		if (!isToolBoxLeftAligned()) {
			writeBoxTitle(label);
		}
		
		tagWriter.startTag("div");

		if (isToolBoxLeftAligned()) {
			tagWriter.writeAttribute("class", "box-tools pull-left");
			if (isCollapsable()) {
				// Starting collapsed shows the plus icon (expand), otherwise the minus icon.
				writeHeaderWidget("collapse", getInitialState().equalsIgnoreCase("collapsed") ? getPlusCollapseIcon() : getMinusCollapseIcon(), null, null, null);
			}
		} else {
			tagWriter.writeAttribute("class", "box-tools pull-right");
		}

		if (!isToolBoxLeftAligned()) {
			// The counter restarts at 1, giving bootstrap command ids such as <frameId>_command_2.
			int ctr = 1;
			for (Iterator<FrameCommandTag> i = commandList.iterator(); i.hasNext();) {
				FrameCommandTag tag = i.next();
				processBootstrapCommand(tag, ctr++);
			}
		}

		if (!StringUtils.isEmpty(getModes())) {
			writeModesWidget();
		}

		if (!isToolBoxLeftAligned() && isCollapsable()) {
			writeHeaderWidget("collapse", getInitialState().equalsIgnoreCase("collapsed") ? getPlusCollapseIcon() : getMinusCollapseIcon(), null, null, null);
		}
		
		if (isCloseable()) {
			writeHeaderWidget("remove", "fa-times", null, null, null);
		}
		
		// Closes the box-tools div; the next endTag closes the box-header div.
		tagWriter.endTag(true);
		
		if (isToolBoxLeftAligned()) {
			writeBoxTitle(label);
			int ctr = 1;
			for (Iterator<FrameCommandTag> i = commandList.iterator(); i.hasNext();) {
				FrameCommandTag tag = i.next();
				processBootstrapCommand(tag, ctr++);
			}
		}
		
		tagWriter.endTag(true);
	}

	private void writeBoxTitle(String label) throws JspException {
		tagWriter.startTag("h3");
		tagWriter.writeAttribute("class", "box-title");
		tagWriter.appendValue(label);
		tagWriter.endTag();
	}
	
	private void writeModesWidget() throws JspException {
		// Split on single spaces, so a bracket list must not contain spaces: "map[a, b]" would
		// break into two modes.
		String[] theModes = getModes().split(" ");
		for (String mode : theModes) {
			writeModeWidget(mode.trim());
		}
	}
	
	/**
	 * "map[address,city]" gives mode "map" with two fields. It writes a button named
	 * "button.submit.search?listViewMode=map", with icon fa-globe and a dropdown toggle, then a
	 * menu linking to search?listViewMode=map&listViewModeFor=address and ...=city. "list[owner]"
	 * has one field, so "&listViewModeFor=owner" is added to the button name and no menu is
	 * written.
	 */
	private void writeModeWidget(String mode) throws JspException {
		boolean hasOneModeFor = false;
		boolean hasMoreModeFor = false;
		int squareBracketStart = mode.indexOf("[");
		int squareBracketEnd = mode.indexOf("]");
		String[] modeFors = null;
		// Both brackets are needed. The first '[' and the first ']' delimit the field list, and
		// the mode is the text before '['.
		if (squareBracketStart > -1 && squareBracketEnd > -1) {
			String modeFor = mode.substring(squareBracketStart + 1, squareBracketEnd);
			modeFors = modeFor.split(",");
			mode = mode.substring(0, squareBracketStart);
			hasOneModeFor = modeFors.length == 1;
			hasMoreModeFor = modeFors.length > 1;
		}
		String name = "button.submit.search?listViewMode=" + mode + (hasOneModeFor ? "&listViewModeFor=" + modeFors[0] : "");
		
		tagWriter.startTag("div");
		tagWriter.writeAttribute("class", "btn-group");
		tagWriter.startTag("button");
		tagWriter.writeAttribute("type", "submit");
		tagWriter.writeAttribute("name", name);
		tagWriter.writeAttribute("id", "button_submit_search_listViewMode_" + mode);
		tagWriter.writeAttribute("class", "btn btn-primary btn-sm");
		// The title comes from the key "<mode>.view.mode.title", with "<mode> view mode" as the
		// fallback text.
		tagWriter.writeAttribute("title", getRequestContext().getMessage(mode + ".view.mode.title", mode + " view mode"));
		if (hasMoreModeFor) {
			tagWriter.writeAttribute("data-toggle", "dropdown");
		}		
		// The icon defaults to fa-<mode>; the five modes below are mapped to other icons.
		String icon = "fa-" + mode;
		if ("list".equals(mode)) {
			icon = "fa-table";
		}
		if ("calendar".equals(mode)) {
			icon = "fa-clock-o";
		}
		if ("map".equals(mode)) {
			icon = "fa-globe";
		}
		if ("kanban".equals(mode)) {
			icon = "fa-columns";
		}
		if ("chart".equals(mode)) {
			icon = "fa-bar-chart";
		}
		tagWriter.startTag("i");
		tagWriter.writeAttribute("class", "fa " + icon);
		tagWriter.endTag(true);		
		if (hasMoreModeFor) {
			tagWriter.appendValue("&nbsp;");
			tagWriter.startTag("span");
			tagWriter.writeAttribute("class", "caret");
			tagWriter.endTag(true);
		}
		tagWriter.endTag(true);
		
		if (hasMoreModeFor) {
			tagWriter.startTag("ul");
			tagWriter.writeAttribute("class", "dropdown-menu dropdown-menu-right");
			tagWriter.writeAttribute("role", "menu");
			for (String modeFor : modeFors) {
				String trimmedModeFor = modeFor.trim();
				// Colons are removed only for the label lookup; the link keeps the field exactly
				// as written.
				String fieldLabel = resolveFieldLabel(trimmedModeFor.replaceAll(":", ""));
				tagWriter.startTag("li");
					tagWriter.startTag("a");
					tagWriter.writeAttribute("href", "search?listViewMode=" + mode + "&listViewModeFor=" + trimmedModeFor);
					tagWriter.writeAttribute("title", getRequestContext().getMessage("view.mode.for.title", new String[] {fieldLabel}, mode + " view mode on " + trimmedModeFor));
					tagWriter.appendValue(getRequestContext().getMessage("view.mode.for.label", new String[] {fieldLabel}, "for " + trimmedModeFor));
					tagWriter.endTag(true);
				tagWriter.endTag(true);
			}
			tagWriter.endTag(true);
		}
		
		tagWriter.endTag(true);
	}
	
	/**
	 * Falls back to the field name itself when label.<frameId>.<field> is not defined.
	 */
	private String resolveFieldLabel(String trimmedModeFor) {
		// TODO: it works because label key is equals to nested field name, maybe we resolve other possible names?
		return getRequestContext().getMessage("label." + getFrameId() + "." + trimmedModeFor, trimmedModeFor);
	}
	
	/**
	 * Writes one bootstrap toolbar button with id <frameId>_<widget>, e.g. "orders_collapse". In a
	 * left-aligned toolbox the button floats right with the frameButton class, and
	 * rightFrameButton is added only for buttons that have an onClick. Title, data-widget,
	 * onClick, icon and label are each written only when not empty.
	 */
	private void writeHeaderWidget(String widget, String icon, String label, String title, String onClick) throws JspException {
		tagWriter.startTag("button");
		tagWriter.writeAttribute("type", "button");
		if (isToolBoxLeftAligned()) {
			if (!StringUtils.isEmpty(onClick)) {
				tagWriter.writeAttribute("class", "btn btn-primary btn-sm pull-right frameButton rightFrameButton");
			}
			else {
				tagWriter.writeAttribute("class", "btn btn-primary btn-sm pull-right frameButton");
			}
		}
		else {
			tagWriter.writeAttribute("class", "btn btn-primary btn-sm");
		}
		if (!StringUtils.isEmpty(title)) {
			tagWriter.writeAttribute("title", title);
		}
		if (!StringUtils.isEmpty(widget)) {
			tagWriter.writeAttribute("data-widget", widget);
		}
		if (!StringUtils.isEmpty(onClick)) {
			tagWriter.writeAttribute("onClick", onClick);
		}
		tagWriter.writeAttribute("id", getFrameId() + "_" + widget);
		if (!StringUtils.isEmpty(icon)) {
			tagWriter.startTag("i");
			tagWriter.writeAttribute("class", "fa " + icon);
			tagWriter.endTag(true);
		}
		if (!StringUtils.isEmpty(label)) {
			tagWriter.appendValue(label);
		}
		
		tagWriter.endTag(true);
	}
	
	/**
	 * The non-bootstrap header: a legend inside a fieldset, or an h3.legend inside a div. An empty
	 * legend gets the class "empty" and &nbsp;. A collapsable frame toggles through
	 * switchFrameLayout when the legend is clicked. The command banner follows the legend.
	 */
	private void writeStandardFieldsetAndLegend(MessageSource messageSource) throws JspException {
		if (isUseFieldset()) {
			tagWriter.startTag("fieldset");
		} else {
			tagWriter.startTag("div");
			// With no fieldset element, "fieldset " is put in front of the div's css class.
			setCssClass(TagUtils.safePrepend(getCssClass(), "fieldset ").trim());
		}
		tagWriter.writeAttribute("id", "IF" + getFrameId());
		try {
			writeOptionalAttributes(tagWriter);
		}
		catch (Exception e) {
			logger
					.debug(e
							+ " raised during internal frame rendering. Probably the frame was used out of a BindingResult object resolution. Ignoring...");
		}

		String label = TagUtils.getMessage(getRequestContext(), evaluate(
				"legendLabel", legendLabel));
		label = getDisplayString(label);
		// A div frame without a label gets neither legend nor banner, so its commands are not
		// rendered.
		if (StringUtils.isEmpty(label) && !isUseFieldset()) {
			return;
		}
					
		if (isUseFieldset()) {
			tagWriter.startTag("legend");
			tagWriter.writeAttribute("id", "le" + getFrameId());
			if (StringUtils.isEmpty(label)) {
				tagWriter.writeAttribute("class", "empty");
				label = "&nbsp;";
			}
		} 
		else {
			tagWriter.startTag("h3");
			tagWriter.writeAttribute("class", "legend");
		}
	
		if (isCollapsable()) {
			tagWriter.writeAttribute("onclick",
					"switchFrameLayout('" + getFrameId() + "', true)");
		}
		tagWriter.appendValue(label);
		tagWriter.endTag();
		writeFieldsetBanner(messageSource);
	}

	/**
	 * Commands come in commandList order, then the collapse control, then the close link. A
	 * cleardiv follows the banner.
	 */
	private void writeFieldsetBanner(MessageSource messageSource) throws JspException {
		tagWriter.startTag("div");
		tagWriter.writeAttribute("class", "fieldsetBanner");
		tagWriter.forceBlock();

		int ctr = 1;
		for (Iterator<FrameCommandTag> i = commandList.iterator(); i.hasNext();) {
			FrameCommandTag tag = i.next();
			processCommand(tag, ctr++);
		}

		writeCollapseableCommand(messageSource);
		
		writeCloseableCommand(messageSource);

		tagWriter.endTag();
		writeClearDiv();
	}
	
	private void writeClearDiv() throws JspException {
		tagWriter.startTag("div");
		tagWriter.writeAttribute("class", "cleardiv");
		tagWriter.appendValue("&nbsp;");
		tagWriter.endTag();
	}
	
	private void writeCloseableCommand(MessageSource messageSource) throws JspException {
		if (isCloseable()) {
			String msgClose = messageSource.getMessage("label.frame.close",
					TagUtils.EMPTY_ARRAY, getRequestContext().getLocale());
			// The "|&nbsp;" separators are written straight to pageContext rather than through
			// tagWriter.
			TagUtils.safeWrite(pageContext, "|&nbsp;");
			tagWriter.startTag("a");
			tagWriter.writeAttribute("id", "IFCI" + getFrameId());
			tagWriter
					.writeAttribute("href", "javascript: closeFrame('" + getFrameId() + "')");
			tagWriter.writeAttribute("class", "close");
			tagWriter.writeAttribute("title", msgClose);
			tagWriter.appendValue(msgClose);
			tagWriter.endTag();
			TagUtils.safeWrite(pageContext, "&nbsp;");
		}
	}

	/**
	 * Writes an empty placeholder span "IFTI<frameId>_c" and a load-time script that passes id
	 * IFTI<frameId>, a switchFrameLayout href, two localized texts and the class "trottle
	 * collapsed" or "trottle expanded".
	 */
	private void writeCollapseableCommand(MessageSource messageSource) throws JspException {
		if (isCollapsable()) {
			tagWriter.startTag("span");
			tagWriter.writeAttribute("id", "IFTI" + getFrameId() + "_c");
			tagWriter.writeAttribute("class", "container");
			tagWriter.forceBlock();
			tagWriter.endTag();
			// Resolves a message-code title once, so it can be argument {0} of both messages
			// below. The title attribute was already written earlier, so only these messages
			// change.
			if (TagUtils.isMessageCode(getTitle())) {
				setTitle(messageSource.getMessage(TagUtils.getMessageCode(getTitle()), TagUtils.EMPTY_ARRAY,
						getTitle(), getRequestContext().getLocale()));
			}

			String trottleClass;
			if ((getInitialState() != null)
					&& (getInitialState().equalsIgnoreCase("collapsed"))) {
				trottleClass = "collapsed";
			} else {
				trottleClass = "expanded";
			}

			addComplexAttribute("IFTI" + getFrameId(),
					"javascript: switchFrameLayout('" + getFrameId() + "', true)",
					messageSource.getMessage("label.frame.collapseExpand",
							new String[] { getTitle() }, getRequestContext()
									.getLocale()),
					messageSource.getMessage("label.frame.collapseExpandTitle",
							new String[] { getTitle() }, getRequestContext()
									.getLocale()), "trottle " + trottleClass);
		}
	}

	/**
	 * Writes a script that initializes the internal frame field on page load.
	 * 
	 * @param property
	 *            the field to which attach the complex attribute
	 * @param href
	 *            the href uri
	 * @param name
	 *            the name attribute
	 * @param title
	 *            the title attribute
	 * @param className
	 *            the class attribute
	 * @throws JspException
	 *             if an error occurs
	 */
	private void addComplexAttribute(String property, String href, String name,
			String title, String className) throws JspException {
		// Builds a call like AddLoadEvent(function() { initInternalFrameField("IFTIorders",
		// "javascript: ...", "Name", "Title", "trottle expanded");}). A null argument becomes
		// undefined, and only name and title are JavaScript-escaped. The "})" appended afterwards
		// closes the function and the AddLoadEvent call.
		tagWriter.startTag("script");
		tagWriter.writeAttribute("type", "text/JavaScript");
		StringBuffer scriptContent = new StringBuffer(
				"AddLoadEvent(function() { initInternalFrameField(\"");
		scriptContent.append(property).append("\"");
		if (href != null) {
			scriptContent.append(", \"").append(href).append("\"");
		} else {
			scriptContent.append(",undefined ");
		}
		if (name != null) {
			scriptContent.append(", \"").append(StringEscapeUtils.escapeJavaScript(name)).append("\"");
		} else {
			scriptContent.append(",undefined ");
		}
		if (title != null) {
			scriptContent.append(", \"").append(
					StringEscapeUtils.escapeJavaScript(title)).append("\"");
		} else {
			scriptContent.append(",undefined ");
		}
		if (className != null) {
			scriptContent.append(", \"").append(className).append("\"");
		} else {
			scriptContent.append(",undefined ");
		}
		scriptContent.append(");");
		tagWriter.appendValue(scriptContent.toString());
		tagWriter.appendValue("})");
		tagWriter.endTag();
	}

	/**
	 * A "javascript:" action becomes a placeholder span plus an init script numbered by ctr; the
	 * second command of frame "orders" uses IFTIorders2. Any other action becomes a plain link
	 * with "|&nbsp;" before it and "&nbsp;" after it.
	 */
	private void processCommand(FrameCommandTag tag, int ctr) throws JspException {
		if (tag.getAction().startsWith("javascript:")) {
			tagWriter.startTag("span");
			tagWriter.writeAttribute("id", "IFTI" + getFrameId() + ctr + "_c");
			tagWriter.writeAttribute("class", "container");
			tagWriter.forceBlock();
			tagWriter.endTag();
			addComplexAttribute("IFTI" + getFrameId() + ctr, tag.getAction(), tag.getLabel(), tag.getTitle(), null);
		} else {
			TagUtils.safeWrite(pageContext, "|&nbsp;");
			tagWriter.startTag("a");
			tagWriter.writeAttribute("href", tag.getAction());
			tagWriter.writeAttribute("title", tag.getTitle());
			tagWriter.appendValue(tag.getLabel());
			tagWriter.endTag();
			TagUtils.safeWrite(pageContext, "&nbsp;");
		}
	}
	
	private void processBootstrapCommand(FrameCommandTag tag, int ctr) throws JspException {
		// "widget:refresh" becomes a button with data-widget="refresh" and the command's label and
		// title.
		if (tag.getAction().startsWith("widget:")) {
			String dataWidget = tag.getAction().substring("widget:".length()).trim();
			writeHeaderWidget(dataWidget, null, tag.getLabel(), tag.getTitle(), null);
		}
		else if (tag.getAction().startsWith("javascript:")) {
			// "javascript:doIt()" becomes a button with onClick "doIt()" and widget name
			// command_<ctr>.
			String onClick = tag.getAction().substring("javascript:".length()).trim();
			writeHeaderWidget("command_" + ctr, null, tag.getLabel(), tag.getTitle(), onClick);
		} 
		else {	
			// ctr counts every command, buttons included, so a link in position 2 gets a separator
			// even when position 1 was a button.
			if (ctr > 1) {
				TagUtils.safeWrite(pageContext, "|&nbsp;");
			}
			tagWriter.startTag("a");
			tagWriter.writeAttribute("href", tag.getAction());
			tagWriter.writeAttribute("title", tag.getTitle());
			tagWriter.appendValue(tag.getLabel());
			tagWriter.endTag();
			TagUtils.safeWrite(pageContext, "&nbsp;");
		}
	}

	@Override
	public int doEndTag() throws JspException {	
		// All output happens here because the body was buffered. The outer element and the body
		// div are still open when writeFrameStart returns.
		MessageSource messageSource = getRequestContext().getMessageSource();
		writeFrameStart();
		if (bodyContent != null) {
			tagWriter.appendValue(bodyContent.getString());
		}
		writeGoTopLink(messageSource);

		/* body and fieldset close */
		tagWriter.endTag();
		tagWriter.endTag();
		return EVAL_PAGE;
	}

	private void writeGoTopLink(MessageSource messageSource) throws JspException {
		// Links to the "#content" anchor; label and title come from label.frame.goToTopLink and
		// label.frame.goToTopLinkTitle.
		if(isGoTopLink()) {
			String goToTopLink = messageSource.getMessage("label.frame.goToTopLink", TagUtils.EMPTY_ARRAY, getRequestContext().getLocale());
			String goToTopLinkTitle = messageSource.getMessage("label.frame.goToTopLinkTitle", TagUtils.EMPTY_ARRAY, getRequestContext().getLocale());
			tagWriter.startTag("div");
			tagWriter.writeAttribute("class", "goToTop");
			tagWriter.startTag("a");
			tagWriter.writeAttribute("href", "#content");
			tagWriter.writeAttribute("title", goToTopLinkTitle);
			tagWriter.appendValue(goToTopLink);
			tagWriter.endTag();
			tagWriter.endTag();
		}
	}
	@Override
	public void doFinally() {
		super.doFinally();
		setCssClass(null);
		this.cmdAction1 = null;
		this.cmdLabel1 = null;
		this.cmdTitle1 = null;
		this.cmdAction2 = null;
		this.cmdLabel2 = null;
		this.cmdTitle2 = null;
		this.cmdAction3 = null;
		this.cmdLabel3 = null;
		this.cmdTitle3 = null;
		this.cmdAction4 = null;
		this.cmdLabel4 = null;
		this.cmdTitle4 = null;
		this.frameId = null;
		this.legendLabel = null;
		this.collapsable = false;
		this.closeable = false;
		this.goTopLink = false;
		this.initialState = "expanded";
		this.useFieldset = true;
		this.commandList = new ArrayList<FrameCommandTag>();
		this.tagWriter = null;
		this.bodyContent = null;
		this.modes = null;
		this.style = STYLE_PRIMARY;
		this.toolBoxAlign = null;
		setCustomCollapseIcon(false);
	}

	public String getToolBoxAlign() {
		return toolBoxAlign;
	}

	public void setToolBoxAlign(String toolBoxAlign) {
		this.toolBoxAlign = toolBoxAlign;
	}

	/**
	 * The global key frame.toolBox.align is read on every call, and a failed lookup counts as
	 * unset. Global "left" with the attribute unset gives left; global "left" with attribute
	 * "right" gives right; global unset with attribute "left" gives left; everything else gives
	 * right.
	 */
	private boolean isToolBoxLeftAligned() {
		String globalToolBoxAlign = null;
		try {
			globalToolBoxAlign = getRequestContext().getMessage("frame.toolBox.align");
		}
		catch (Exception e) {
			
		}
		if ("left".equals(globalToolBoxAlign) && !"right".equals(getToolBoxAlign())) {
			return true;
		}
		return "left".equals(getToolBoxAlign());
	}

	/**
	 * Returns null instead of propagating when the lookup fails, for example for an undefined key.
	 */
	public String getProperty(String key) {
		String result = null;
		try {
			result = getRequestContext().getMessage(key);
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	/**
	 * With customCollapseIcon false, or the key undefined, this returns "fa-minus"; only with both
	 * set does the configured icon win.
	 */
	public String getMinusCollapseIcon() {
		String minusCollapseIcon = getProperty("frame.collapseIcon.minus");
		if (minusCollapseIcon != null && isCustomCollapseIcon()) {
			return minusCollapseIcon;
		}
		else {
			return "fa-minus";
		}
	}

	public String getPlusCollapseIcon() {
		String plusCollapseIcon = getProperty("frame.collapseIcon.plus");
		if (plusCollapseIcon != null && isCustomCollapseIcon()) {
			return plusCollapseIcon;
		}
		else {
			return "fa-plus";
		}
	}

	public boolean isCustomCollapseIcon() {
		return customCollapseIcon;
	}

	public void setCustomCollapseIcon(boolean customCollapseIcon) {
		this.customCollapseIcon = customCollapseIcon;
	}	
}
