package net.sf.jodconverter;

import java.io.File;

import net.sf.jodconverter.office.OfficeManager;
import net.sf.jodconverter.process.ProcessException;

import org.jodconverter.core.document.DefaultDocumentFormatRegistry;
import org.jodconverter.core.document.DocumentFamily;
import org.jodconverter.core.document.DocumentFormat;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.OfficeConnectionException;

/**
 * Replacement for the early JODConverter 3 converter, which no registry serves: it converts a document by
 * the suffix of the output file (.pdf, .rtf, .txt, .html, .xml) through the served jodconverter-local.
 */
public class OfficeDocumentConverter
{
	// The registry has no .xml: this is LibreOffice's flat XML of a text document.
	private static final DocumentFormat XML = DocumentFormat.builder().name("Flat XML").extension("xml")
		.mediaType("application/xml").storeFilterName(DocumentFamily.TEXT, "OpenDocument Text Flat XML").build();

	private final OfficeManager officeManager;

	public OfficeDocumentConverter(OfficeManager officeManager)
	{
		this.officeManager = officeManager;
	}

	public void convert(File inputFile, File outputFile)
	{
		String name = outputFile.getName();
		String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		DocumentFormat format = suffix.equals("xml") ? XML : DefaultDocumentFormatRegistry.getFormatByExtension(suffix);
		if (format == null)
			throw new IllegalArgumentException("There is no conversion to ." + suffix);
		try {
			LocalConverter.make(officeManager.office()).convert(inputFile).to(outputFile).as(format).execute();
		}
		catch (OfficeConnectionException e) {
			throw new ProcessException(e.getMessage(), e);
		}
		catch (OfficeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
