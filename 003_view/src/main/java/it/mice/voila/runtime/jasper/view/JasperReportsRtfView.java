/*
 * Serves a filled Jasper report as an RTF document through Spring's single-format report view,
 * with the Word content type.
 */
package it.mice.voila.runtime.jasper.view;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;

import org.springframework.web.servlet.view.jasperreports.AbstractJasperReportsSingleFormatView;

public class JasperReportsRtfView extends AbstractJasperReportsSingleFormatView
{
    public JasperReportsRtfView()
    {
	super();
	setContentType("application/vnd.ms-word");
    }

    @Override
    protected JRExporter createExporter()
    {
	return new JRRtfExporter();
    }

    @Override
    protected boolean useWriter()
    {
	// False makes the base view send exporter output to the response's byte stream rather than a
	// character writer.
	return false;
    }
}
