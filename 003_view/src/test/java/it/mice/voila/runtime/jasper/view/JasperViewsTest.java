/*
 * Renders a one-page Jasper print through two report views and checks what each view writes to a
 * mock response. The private render helper fills the shared print field with a single text
 * element. It binds the request to RequestContextHolder, gives the view a static web context, and
 * calls render with an empty model. The @After method unbinds the request, so each test starts
 * with no thread-bound request. The RTF test overrides fillReport to return the prepared print,
 * while the HTML test points the view at a jrxml on the classpath.
 */
package it.mice.voila.runtime.jasper.view;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.base.JRBasePrintText;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsView;

public class JasperViewsTest {

	private MockHttpServletRequest request = new MockHttpServletRequest();
	/**
	 * render builds the page into this instance, and the RTF view's fillReport override returns
	 * the same instance, so that view exports exactly the page built here.
	 */
	private JasperPrint print = new JasperPrint();

	@After
	public void clear() {
		RequestContextHolder.resetRequestAttributes();
	}

	/** Una pagina con un testo, resa dalla vista al posto del report compilato. */
	private MockHttpServletResponse render(AbstractJasperReportsView view) throws Exception {
		print.setName("cars");
		print.setPageWidth(300);
		print.setPageHeight(100);
		JRBasePrintText text = new JRBasePrintText(print.getDefaultStyleProvider());
		text.setX(10);
		text.setY(10);
		text.setWidth(200);
		text.setHeight(20);
		text.setText("Elenco auto");
		JRBasePrintPage page = new JRBasePrintPage();
		page.addElement(text);
		print.addPage(page);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		context.setServletContext(new MockServletContext());
		view.setApplicationContext(context);
		// Storing the context under DispatcherServlet's request attribute lets any lookup of the
		// web application context through the request find the same context the view was given.
		request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		MockHttpServletResponse response = new MockHttpServletResponse();
		view.render(Collections.<String, Object> emptyMap(), request, response);
		return response;
	}

	@Test
	public void rtfViewWritesTheReportAsWordDocument() throws Exception {
		MockHttpServletResponse response = render(new JasperReportsRtfView() {
			// Replacing fillReport makes the view export the hand-built print instead of filling a
			// compiled report from a URL.
			protected JasperPrint fillReport(Map<String, Object> model) { return print; }
		});
		assertEquals("application/vnd.ms-word", response.getContentType());
		String rtf = response.getContentAsString();
		// Every RTF document starts with the {\rtf1 header; the whole RTF text is the assertion
		// message, so a failure shows what was written.
		assertTrue(rtf, rtf.startsWith("{\\rtf1") && rtf.contains("Elenco auto"));
	}

	@Test
	public void htmlViewCompilesTheJrxmlKeepsThePrintInSessionAndWritesTheText() throws Exception {
		JasperReportsHtmlView view = new JasperReportsHtmlView();
		view.setUrl("classpath:it/mice/voila/runtime/jasper/view/cars.jrxml");
		MockHttpServletResponse response = render(view);
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("Elenco auto"));
		// The HTML view must leave the filled print in the session under this key, and an empty
		// images map, because the page holds only text.
		assertTrue(request.getSession().getAttribute("net.sf.jasperreports.j2ee.jasper_print") instanceof JasperPrint);
		assertEquals(Collections.emptyMap(), request.getSession().getAttribute("IMAGES_MAP"));
	}
}
