import net.sf.jodconverter.office.OfficeManager;

/**
 * Keeps the one office (OpenOffice or LibreOffice, headless) that the [doc] type converts with,
 * and restarts it when a conversion fails.
 */
public class EC_Manager
{
	private static EC_Manager instance = null;
	private final String instanceID = "EC_Manager-" + Long.toString(System.currentTimeMillis(), 36);
	private final OfficeManager officeManager = new OfficeManager();

	private EC_Manager()
	{
		officeManager.start();
		// The office process must not outlive the program.
		Runtime.getRuntime().addShutdownHook(new Thread(officeManager::stop));
	}

	public static synchronized EC_Manager getInstance()
	{
		if (instance == null)
			instance = new EC_Manager();
		return instance;
	}

	public static OfficeManager getOfficeManager()
	{
		return getInstance().officeManager;
	}

	public static String getInstanceID()
	{
		return getInstance().instanceID;
	}

	public static void resetOOo()
	{
		// Restart the office; the next try comes 5 seconds after the failure.
		OfficeManager manager = getOfficeManager();
		manager.stop();
		try {
			Thread.sleep(5000);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		manager.start();
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}
}
