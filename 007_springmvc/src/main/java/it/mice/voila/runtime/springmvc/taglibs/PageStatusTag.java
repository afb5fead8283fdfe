package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.springmvc.form.JfFormBean;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.rt.core.IfTag;

/**
 * Class that represents the rendering behavior of &lt;pageStatus&gt; tag. 
 */
public class PageStatusTag extends IfTag {

	private static final long serialVersionUID = 3407922243756477174L;

	private static final String DEFAULT_PAGE_STATUS = "READ";
	
	private String pageStatus = DEFAULT_PAGE_STATUS;
	private boolean applied;
	private PageStatus pageStatusToRestore;
	
	/**
	 * Returns the Page Status.
	 * @return The Page Status.
	 */
	public String getPageStatus() {
		// The value handed to PageStatus.forName is always upper case, so the attribute is
		// case-insensitive here.
		return pageStatus.toUpperCase();
	}
	
	/**
	 * Sets the Page Status.
	 * @param pageStatus The Page Status.
	 */
	public void setPageStatus(String pageStatus) {
		this.pageStatus = pageStatus;
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	public int doStartTag() throws JspException {
		// The IfTag condition decides whether the status is switched. When false, the form is
		// untouched and doEndTag restores nothing.
		applied = condition();
		if (applied) {
			JfFormBean form = TagUtils.getFormBean(pageContext);
			if (form != null) {				
				// The previous status is saved so doEndTag can put it back, which makes nested
				// tags unwind in reverse order.
				pageStatusToRestore = form.getPageStatus();
				form.setPageStatus(PageStatus.forName(getPageStatus()));
			} else {
				throw new JspException("PageStatusTag can only be used with embedded JfFormBean type.");
			}
		}
		return EVAL_BODY_INCLUDE;
	}
		
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
			
			JfFormBean form = TagUtils.getFormBean(pageContext);
			if (form != null && applied) { 
				form.setPageStatus(pageStatusToRestore);
			}
			return super.doEndTag();
	}
	
	/* (non-Javadoc)
	 * @see org.apache.taglibs.standard.tag.rt.core.IfTag#release()
	 */
	public void release() {
		super.release();
		// Resets to "READ" so a reused instance does not keep the last page's status.
		setPageStatus(DEFAULT_PAGE_STATUS);
	}
		
}
