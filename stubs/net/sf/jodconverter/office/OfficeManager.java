package net.sf.jodconverter.office;

import net.sf.jodconverter.process.ProcessException;

import org.jodconverter.core.office.OfficeException;
import org.jodconverter.local.office.LocalOfficeManager;

/**
 * Replacement for the early JODConverter 3 office manager, which no registry serves: it starts and stops
 * one headless LibreOffice through the served jodconverter-local, and can start it again after a stop.
 */
public class OfficeManager
{
	private LocalOfficeManager office;

	public synchronized void start()
	{
		if (office != null)
			return;
		LocalOfficeManager manager = LocalOfficeManager.make();
		try {
			manager.start();
		}
		catch (OfficeException e) {
			throw new ProcessException("The office could not be started: " + e.getMessage(), e);
		}
		office = manager;
	}

	public synchronized void stop()
	{
		if (office == null)
			return;
		try {
			office.stop();
		}
		catch (OfficeException e) {
			throw new ProcessException("The office could not be stopped: " + e.getMessage(), e);
		}
		finally {
			office = null;
		}
	}

	// The running office, for the converter.
	public synchronized org.jodconverter.core.office.OfficeManager office()
	{
		if (office == null)
			throw new ProcessException("The office is not running.", null);
		return office;
	}
}
