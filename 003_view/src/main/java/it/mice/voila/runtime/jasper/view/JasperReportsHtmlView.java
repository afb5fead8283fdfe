/*
 * Renders a filled Jasper report as HTML through Spring's HTML report view, first storing the
 * report and an empty images map as session attributes under fixed keys.
 */
package it.mice.voila.runtime.jasper.view;

import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperPrint;

public class JasperReportsHtmlView extends org.springframework.web.servlet.view.jasperreports.JasperReportsHtmlView
{
    @Override
    protected void renderReport(JasperPrint populatedReport, Map<String, Object> model, HttpServletResponse response)
	    throws Exception
    {
	// Keep the filled report and a fresh images map in the session before rendering
	SpringMvcUtil.getSession().setAttribute("net.sf.jasperreports.j2ee.jasper_print", populatedReport);
	SpringMvcUtil.getSession().setAttribute("IMAGES_MAP", new HashMap<String, Object>());
	// Storing comes before delegating, and setAttribute replaces any report or map that an earlier
	// request left in the same session.
	super.renderReport(populatedReport, model, response);
    }
}
