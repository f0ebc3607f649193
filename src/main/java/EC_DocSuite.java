/*
 * Defines a Lasso custom type, [doc], whose instances hold a source office document and one
 * working output file, and convert, serve, save, print or fax it. registerLassoModule registers
 * format as the tag that builds the type, and format binds every name in members to memberFunc,
 * which dispatches on the called tag name to the conversion, output and setter methods. Office
 * conversions go through the static office manager taken from EC_Manager, image output runs
 * Ghostscript on an intermediate PDF, and print and fax pipe the PDF to lp through bash. The
 * fields srcFile, tempFile and currentFormat carry state between member calls on one instance, so
 * most members need a source set first by onCreate or doc.
 */
import com.omnipilot.lassopro.LassoCall;
import com.omnipilot.lassopro.LassoTagModule;
import com.omnipilot.lassopro.LassoTypeRef;
import com.omnipilot.lassopro.LassoValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jodconverter.OfficeDocumentConverter;
import net.sf.jodconverter.office.OfficeManager;
import net.sf.jodconverter.process.ProcessException;

/**
 * Lasso tag module providing the [doc] type, which converts office documents through OpenOffice
 * and can save, serve, print or fax the result.
 */
public class EC_DocSuite extends LassoTagModule
{
	/**
	 * Member names exposed on the [doc] type; all are bound to memberFunc, and a name with no
	 * matching branch there does nothing and returns 0.
	 */
	String members[] = new String[] { "toPDF", "toRTF", "toXML", "toHTML", "toText", "toJPG", "preview", "serve", "save", "print", "fax", "doc", "raw", "currentFormat", "source" };
	/**
	 * Resolved source document; null until setDoc finds an existing file, and cleared again on
	 * create and destroy.
	 */
	public File srcFile;	
	/**
	 * Output of the last conversion: a timestamped file in the system temp directory, a
	 * caller-chosen .html file, or a preview jpg; files ending in .html are never deleted by this
	 * class because they sit at the caller's chosen path.
	 */
	public File tempFile;
	/**
	 * Lower-cased suffix with its leading dot, such as ".pdf", describing the data currently held;
	 * null before a source is set and after a JPG page export.
	 */
	public String currentFormat; 
	/**
	 * Static, so every [doc] instance in the process shares the one manager set at module
	 * registration.
	 */
	public static EC_Manager officeDaemon = null;
	public static OfficeManager officeManager = null;
	
	public void registerLassoModule()
	{
		registerTagModule("DocSuite", "doc", "format", 3, "doc file");
		officeDaemon = EC_Manager.getInstance();
		// convert and convertToHTML pass this static manager to each converter they build, so it
		// must be set here before any member runs.
		officeManager = EC_Manager.getOfficeManager();
		System.out.println("**** " + EC_Manager.getInstanceID() + " The DocSuite has successfully retrieved an instance of the EC_Manager...");
	}
	
	public int logMessage(LassoCall theCall, String message)
	{
		// Log a message to the Lasso console and to the output stream.
		System.out.println(message);
		// The <br> keeps successive debug messages on separate lines in HTML output.
		theCall.outputTagData(message + "<br>");
		return 0;
	}
	
	public static String getParam(LassoCall theCall, String paramName)
	{
		// Test for a parameter and return its value if it exists.
		LassoValue tempValue = new LassoValue();
		// A nonzero result means the parameter is absent, which callers receive as null rather
		// than as an error.
		if (theCall.findTagParam(paramName, tempValue) != 0)
			return null;
		return tempValue.data();
	}
	
	public static String getFirstParam(LassoCall theCall)
	{
		// Return the name of the first parameter if there is one.
		LassoValue tempValue = new LassoValue();
		// Reads name(), the same field memberFunc parses for the first parameter, so a positional
		// value such as a path comes back as its text.
		if (theCall.getTagParam(0, tempValue) != 0)
			return null;
		return tempValue.name();
	}
	
	public static String resolvePaths(LassoCall theCall, String path)
	{	
		if (path == null) return null;
		// Qualifies the path against Lasso, resolves it, then converts it to the host's native
		// form; null passes straight through so callers can feed getParam results in directly.
		return LassoCall.getPlatformSpecificPath(theCall.resolvePath(theCall.fullyQualifyPath(path)));
	}
	
	public String getPathOfFile(String fullPath)
	{
		// The search for the last separator starts at length-2 so a trailing separator is skipped:
		// "/a/b/" gives "/a" and "/a/b/c.doc" gives "/a/b"; a bare name with no separator falls
		// back to srcFile's directory, which needs srcFile set.
		if (fullPath.indexOf(File.separator) > -1)
			return fullPath.substring(0, fullPath.lastIndexOf(File.separator, fullPath.length() - 2));
		else
			return getPathOfFile(srcFile.getAbsolutePath());
	}
	
	public static String getFileName(String fullPath)
	{
		// With no separator lastIndexOf yields -1, so the start is 0 and the whole string is
		// returned.
		return fullPath.substring(fullPath.lastIndexOf(File.separator) + 1,
								  fullPath.length());
	}
	
	
	public static String getFileSuffix(String path)
	{
		// Keeps the dot and lower-cases the result, so "Report.PDF" gives ".pdf"; the path must
		// contain a dot.
		return path.substring(path.lastIndexOf("."),
						      path.length()).toLowerCase();
	}
	
	public String setFileSuffix(String path)
	{
		// Replaces everything from the last dot with currentFormat: "out.doc" with currentFormat
		// ".pdf" becomes "out.pdf"; with currentFormat null the path is returned unchanged.
		if (currentFormat != null && getFileSuffix(path) != currentFormat)
			return path.substring(0, path.lastIndexOf('.')) + currentFormat;
		else
			return path;
	}
	
	// Quote a value so that bash treats it as a single literal word.
	private static String shellQuote(String value)
	{
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens it, so it's
		// becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	public int format(LassoCall theCall, int params)
	{
		// Create the document type by declaring all of its methods.
		int err = 0;
		
		try {
				LassoTypeRef docType = new LassoTypeRef();
				// A failure to allocate the type aborts before any member is added and returns the
				// allocation's error code.
				if ((err = theCall.typeAllocCustom(docType, "doc")) != 0) {
					theCall.setResultMessage("[doc] type : couldn't instantiate the doc type.");
					return err;
				}
				
				LassoTypeRef memberFunction = new LassoTypeRef();
				String tagClassName = getClass().getName();
									
				for (int i = 0; i < members.length; i++) 
				{
					// One handler serves every member; the first allocation or add failure stops
					// the loop and returns that error with the member's name in the message.
					if (((err = theCall.typeAllocTag(memberFunction, tagClassName, "memberFunc")) != 0) 
						|| ((err = theCall.typeAddMember(docType, members[i], memberFunction)) != 0)) {
						theCall.setResultMessage("[doc] type : error adding member " + members[i]);
						return err;
					}
				}
				
				// Lifecycle handlers are attached without checking the add result, and their
				// failures leave err at the value the member loop left, which is 0.
				if (theCall.typeAllocTag(memberFunction, tagClassName, "destroyFunc") == 0)
					theCall.typeAddMember(docType, "onDestroy", memberFunction);
				
				if (theCall.typeAllocTag(memberFunction, tagClassName, "createFunc") == 0)
					theCall.typeAddMember(docType, "onCreate", memberFunction);
				
				if (theCall.typeAllocTag(memberFunction, tagClassName, "convertFunc") == 0)
					theCall.typeAddMember(docType, "onConvert", memberFunction);
		} 
		catch(Exception e) {
			System.err.print(e.toString());
			theCall.setResultMessage("[doc] type : " + e.getMessage());
			// Any exception while building the type is logged to stderr and reported as a fixed
			// error code.
			return -9984;
		}
		return err;
	}
	
	public int destroyFunc(LassoCall theCall, int params)
	{
		// Cleanup the temp file, if any.
		try {
			// Caller-placed .html output is kept; any other temp file is removed with the
			// instance.
			if (tempFile != null && !tempFile.getName().endsWith(".html")) {
				tempFile.delete();
			}
		} 		
		catch (Exception e) {
			theCall.setResultMessage("[doc] type : The temp file " + tempFile.getName() + " could not be deleted because : " + e.getMessage());
			return -9953;
		}
		
		tempFile = null;
		srcFile = null;
		System.gc();
		return 0;
	}
	
	public int createFunc(LassoCall theCall, int params)
	{
		// Called upon instantiation; resets the state and sets the source doc.
		srcFile = null;
		tempFile = null;
		currentFormat = null;
		return setDoc(theCall);
	}
	
	public int convertFunc(LassoCall theCall, int params)
	{
		// Returns only a small message about the object in use.
		return theCall.outputTagData("Doc Type - current source : " + (srcFile == null ? "No source file defined." : srcFile.getName()) + " - current format : " + (currentFormat == null ? "None" : currentFormat));
	}
	
	public int setDoc(LassoCall theCall)
	{
		// Set the source doc file.
		boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ?
						  true : false);

		// An explicit -doc takes precedence over the first positional parameter; with neither, the
		// current source is left as it is and 0 is returned.
		String docFile = resolvePaths(theCall, getParam(theCall, "-doc") != null ?
											   getParam(theCall, "-doc") : getFirstParam(theCall));

		if (docFile == null) return 0;
		
		if (debug) {
			logMessage(theCall, "The doc file is : " + docFile);
			logMessage(theCall, "The doc file internal path is : " + LassoCall.getInternalPath(docFile));
		}
		
		srcFile = new File(docFile);
		// A path that does not exist leaves srcFile null, so later members fail with their
		// no-source message.
		if (!srcFile.exists()) {
			srcFile = null;
			theCall.setResultMessage("[doc] type : The source file \"" + getFileName(docFile) +"\" was not found.");
			return -9984;
		}		
		
		// The source's own suffix becomes the format, so "Letter.DOCX" gives ".docx".
		currentFormat = getFileSuffix(srcFile.getName());
		
		return 0;
	}
	
	public int convert(LassoCall theCall, String fileSuffix)
	{
		if (srcFile == null) {
			theCall.setResultMessage("[doc] type : A source file must be provided for the conversion.");
			return -9956;
		}
		
		boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ?
						  true : false);
		
		try {
			// The previous temp output is removed first unless it is caller-placed .html.
			if (tempFile != null && !tempFile.getName().endsWith(".html")) {
				if (tempFile.exists())
					tempFile.delete();
			}
			String pathToTempDir = System.getProperty("java.io.tmpdir");
			// The name is "EC_OOo_" plus the current milliseconds plus the suffix, such as
			// EC_OOo_<millis>.pdf, and the office converter picks the target format from that
			// suffix.
			tempFile = new File(pathToTempDir,
								"EC_OOo_" +
								Long.toString(System.currentTimeMillis()) + fileSuffix);
			if (debug) logMessage(theCall, "The temp file is : " + tempFile.getAbsolutePath());
			// Up to five attempts; after each failure the office process is reset, and the fifth
			// failure is rethrown to the outer handler.
			for (int i = 0; i < 5; ++i) {
				try { 
					(new OfficeDocumentConverter(officeManager)).convert(srcFile, tempFile);
					break; // exception free, so we break out of the 'for' loop. 
				}
				catch (Exception se) { 
					System.out.println("**** " + EC_Manager.getInstanceID() + " An exception was thrown while trying to convert the document : " + se.getMessage() + " - Will try again in 5 seconds...");
					EC_Manager.resetOOo();
					if (i == 4) throw se; // the last try failed too: no converted file exists.
				}				
			}
		}
		catch (Exception e) {
			if (debug) logMessage(theCall, e.getMessage());
			theCall.setResultMessage("[doc] type : An unknown exception was thrown in the convert function : " + e.getMessage());
			return -9953;
		}
		
		// Reached only after a successful conversion, so a failure leaves the previous format in
		// place.
		currentFormat = fileSuffix;
		
		return 0;
	}

	public int convertToHTML(LassoCall theCall)
	{
		if (srcFile == null)
		{
			theCall.setResultMessage("[doc] type : A source file must be provided for the conversion.");
			return -9956;
		}

		boolean force = (theCall.tagParamIsDefined("-force") == 0 ? true : false);

		boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ? true : false);
				
		// The first positional parameter names the HTML target, and it is required because no temp
		// location is used for HTML.
		String htmlFile = getFirstParam(theCall);
		
		if (htmlFile == null) {
			theCall.setResultMessage("[doc] type : A path and file name is required to store the html files.");
			return -9956;
		}
		
		// "site/report" becomes "site/report.html"; a name already ending in .html is kept.
		if (!htmlFile.endsWith(".html")) htmlFile = htmlFile + ".html";
		String file = getFileName(htmlFile);
		// The file name comes from the unresolved text while the directory comes from the resolved
		// native path.
		String path = getPathOfFile(resolvePaths(theCall, htmlFile));

		try {
			if (force) {
				// -force creates any missing directories before writing.
				new File(path).mkdirs();
			}
			
			if (tempFile != null && tempFile.exists() && !tempFile.getName().endsWith(".html")) {
				tempFile.delete();
			}
			// tempFile now points at the final output, which saveFile treats as already saved and
			// destroy leaves in place.
			tempFile = new File(path,
								file);
			
			if (debug) logMessage(theCall,"The htmlPath is : " + path);
			if (debug) logMessage(theCall,"The htmlFile file is : " + file);
			if (debug) logMessage(theCall,"The temp file is : " + tempFile.getAbsolutePath());
			(new OfficeDocumentConverter(officeManager)).convert(srcFile, tempFile);
		}
		catch (ProcessException pe) 
		{
			if (debug) logMessage(theCall, pe.getMessage());
			theCall.setResultMessage("[doc] type : A connection to OpenOffice could not be established. - " + pe.getMessage());
			return -9953;
		}
		catch (Exception e)
		{
			if (debug) logMessage(theCall, e.getMessage());
			theCall.setResultMessage("[doc] type : An unknown exception was thrown while converting to html : " + e.getMessage());
			return -9953;
		}
		
		currentFormat = ".html";		
		
		return 0;
	}
	
	public int convertToJPG(LassoCall theCall)
	{
		// Ghostscript rasterizes a PDF, so the document is converted first and tempFile becomes
		// that PDF.
		int pdfError = convert(theCall, ".pdf"); // we create the pdf first...
		if (pdfError != 0) return pdfError; 
		
		boolean force = (theCall.tagParamIsDefined("-force") == 0 ? true : false);
		boolean wait = (theCall.tagParamIsDefined("-wait") == 0 ? true : false);
		boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ? true : false);
		
		String colorScheme = (theCall.tagParamIsDefined("-grayscale") == 0 ? "jpeggray" : "jpeg");
		String dpi = (getParam(theCall, "-resolution") == null ? "150" : getParam(theCall, "-resolution")); // default is 150 dpi
		String fileName = (getParam(theCall, "-pageName") == null ? "page" : getParam(theCall, "-pageName"));  // default is page
		// Without -path the pages go beside the source document.
		String fileRoot = (getParam(theCall, "-path") == null ? getPathOfFile(srcFile.getAbsolutePath()) : resolvePaths(theCall, getParam(theCall, "-path")));
		String firstPage = getParam(theCall, "-firstPage");
		String lastPage = getParam(theCall, "-lastPage");
		
		
		// A trailing separator is added so the file name can be appended directly.
		fileRoot = (fileRoot.endsWith(File.separator) ? fileRoot : fileRoot + File.separator);
		
		String shellCmd[];
		
		// On Windows each argument goes to the process as its own array element, so no quoting is
		// needed; the bash branch instead quotes every caller-supplied value with shellQuote.
		if (EC_Manager.isWindows()) {
			List<String> gsArgs = new ArrayList<String>();
			gsArgs.add("C:\\Program Files\\gs\\gs8.63\\bin\\gswin32c.exe");
			gsArgs.add("-dSAFER");
			gsArgs.add("-dBATCH");
			gsArgs.add("-dNOPAUSE");
			gsArgs.add("-sDEVICE=" + colorScheme);
			gsArgs.add("-r" + dpi);
			gsArgs.add("-dTextAlphaBits=4");
			gsArgs.add("-dGraphicsAlphaBits=4");
			gsArgs.add("-dMaxStripSize=8192");
			if (firstPage != null) gsArgs.add("-dFirstPage=" + firstPage);
			if (lastPage != null) gsArgs.add("-dLastPage=" + lastPage);
			// Ghostscript replaces %d with the page number, giving page_1.jpg, page_2.jpg and so
			// on.
			gsArgs.add("-sOutputFile=" + fileRoot + fileName + "_%d.jpg");
			gsArgs.add(tempFile.getAbsolutePath());
			shellCmd = gsArgs.toArray(new String[gsArgs.size()]);
		}
		else 
		{
			shellCmd = new String[] {"/bin/bash", "-c", "/usr/local/bin/gs -dSAFER -dBATCH -dNOPAUSE -sDEVICE=" + colorScheme + " -r" + shellQuote(dpi) + " -dTextAlphaBits=4 -dGraphicsAlphaBits=4 -dMaxStripSize=8192 " + (firstPage == null ? "" : "-dFirstPage=" + shellQuote(firstPage) + " ") + (lastPage == null ? "" : "-dLastPage=" + shellQuote(lastPage) + " ") + "-sOutputFile=" + shellQuote(fileRoot + fileName + "_%d.jpg") + " " + shellQuote(tempFile.getAbsolutePath())};	
		}
		
		// On the bash branch the last element is the whole command line; on Windows it is only the
		// input PDF path.
		if (debug) logMessage(theCall, "The command to GhostScript is - " + shellCmd[shellCmd.length - 1]);
		
		try  {
			if (force) new File(fileRoot).mkdirs();
			Process p = Runtime.getRuntime().exec(shellCmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String msg;
			// Ghostscript's standard output is scanned line by line; the specific error texts are
			// tested before the generic one so that branch catches only the rest, and any match
			// kills the process.
			while ((msg = reader.readLine()) != null) {
				if (debug) theCall.outputTagData(msg);  // echo the process output when debugging.
				if (msg.indexOf("OS error: 13") > -1) {
					theCall.setResultMessage("[doc] type : You do not have sufficient OS permission to write to your directory \"" + fileRoot + "\".");
					p.destroy();
					return -9961;
				}
				if (msg.indexOf("OS error: 2") > -1) {
					theCall.setResultMessage("[doc] type : The specified path \"" + fileRoot + "\" does not exist. Your file(s) could not be written.");
					p.destroy();
					return -9984;
				}
				if (msg.indexOf("OS error") > -1) {
					theCall.setResultMessage("[doc] type : An unknown error occurred during the conversion and the files could not be saved.");
					p.destroy();
					return -9961;
				}
			}
			reader.close();
			// Wait for process to finish only if requested.
			if (wait) p.waitFor();
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
			
			// The intermediate PDF is removed and nothing is held afterwards, which is why
			// currentFormat is cleared below.
			tempFile.delete();
			tempFile = null;
		}
		catch (Exception e) {
			theCall.setResultMessage("[doc] type : The following error occurred whiel trying to convert the .doc file to .jpg - " + e.getMessage());
			return -9953;
		}
		
		currentFormat = null;
		return 0;
	}
	
	public int createPreview(LassoCall theCall)
	{
		int pdfError = convert(theCall, ".pdf"); // we create the pdf first...
		if (pdfError != 0) return pdfError; 
		
		boolean wait = (theCall.tagParamIsDefined("-wait") == 0 ? true : false);
		boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ? true : false);
		
		String colorScheme = (theCall.tagParamIsDefined("-grayscale") == 0 ? "jpeggray" : "jpeg");
		String dpi = (getParam(theCall, "-resolution") == null ? "150" : getParam(theCall, "-resolution")); // default is 150 dpi
		// The same page number is passed as first and last page, so exactly one page is rendered,
		// page 1 by default.
		String pageNum = (getParam(theCall, "-page") == null ? "1" : getParam(theCall, "-page"));  // default is 1
		
		String tempPath = System.getProperty("java.io.tmpdir");
		if (!tempPath.endsWith(File.separator))
			tempPath = tempPath + File.separator;
		// The preview goes to the system temp directory under the same timestamped naming scheme
		// as convert.
		String tempPreviewName = tempPath + "EC_OOo_" + Long.toString(System.currentTimeMillis()) + ".jpg";
		
		if (debug) logMessage(theCall, "The temp jpg name is " + tempPreviewName);
		
		String shellCmd[];
		
		if (EC_Manager.isWindows()) {
			shellCmd = new String[] {"C:\\Program Files\\gs\\gs8.63\\bin\\gswin32c.exe", "-dSAFER", "-dBATCH", "-dNOPAUSE", "-sDEVICE=" + colorScheme, "-r" + dpi, "-dTextAlphaBits=4", "-dGraphicsAlphaBits=4", "-dMaxStripSize=8192", "-dFirstPage=" + pageNum, "-dLastPage=" + pageNum, "-sOutputFile=" + tempPreviewName, tempFile.getAbsolutePath()};
		}
		else 
		{
			shellCmd = new String[] {"/bin/bash", "-c", "/usr/local/bin/gs -dSAFER -dBATCH -dNOPAUSE -sDEVICE=" + colorScheme + " -r" + shellQuote(dpi) + " -dTextAlphaBits=4 -dGraphicsAlphaBits=4 -dMaxStripSize=8192 -dFirstPage=" + shellQuote(pageNum) + " -dLastPage=" + shellQuote(pageNum) + " -sOutputFile=" +  shellQuote(tempPreviewName) + " " + shellQuote(tempFile.getAbsolutePath())};	
		}
		
		if (debug) logMessage(theCall, "The command to GhostScript is - " + shellCmd[shellCmd.length - 1]);
		
		try  {
			Process p = Runtime.getRuntime().exec(shellCmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String msg;
			while ((msg = reader.readLine()) != null) {
				if (debug) theCall.outputTagData(msg);  // echo the process output when debugging.
				// Any error text aborts the preview and kills the process.
				if (msg.indexOf("OS error") > -1) {
					theCall.setResultMessage("[doc] type : An unknown error occurred and Ghostscript was unable to complete the conversion.");
					p.destroy();
					return -9961;
				}
			}
			reader.close();
			// Wait for process to finish only if requested.
			if (wait) p.waitFor();
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
			
			tempFile.delete();
			// The PDF is discarded and the preview becomes the held output, so serve, raw and save
			// deliver the jpg.
			tempFile = new File(tempPreviewName);
		}
		catch (Exception e) {
			theCall.setResultMessage("[doc] type : The following error occurred whiel trying to convert the .doc file to .jpg - " + e.getMessage());
			return -9953;
		}
		
		currentFormat = ".jpg";
		return 0;
	}
	
	public int saveFile(LassoCall theCall)
	{
		if (srcFile == null) {
			theCall.setResultMessage("[doc] type : No source file has been provided nor a conversion done.");
			return -9956;
		}
		
		// HTML output was written to its final place during conversion, so there is nothing to
		// copy.
		if (tempFile != null && tempFile.getName().endsWith(".html"))
			return 0; // a conversion to html has already occurred and the files are already saved.
		
		try {
			boolean force = (theCall.tagParamIsDefined("-force") == 0 ? true : false);
			boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ? true : false);
			
			// With no target given the file is written over the source's own path.
			String targetFile = getFirstParam(theCall) == null ? srcFile.getAbsolutePath() : resolvePaths(theCall, getFirstParam(theCall));
			// When nothing has been converted yet, the target's suffix picks the conversion:
			// save("out.pdf") on a fresh document converts to PDF first.
			if (tempFile == null) convert(theCall, getFileSuffix(targetFile));
			// The target is forced to the held format: after toPDF, save("out.doc") writes
			// out.pdf.
			targetFile = setFileSuffix(targetFile);
			if (debug) logMessage(theCall, "SaveFile: The save file name is " + targetFile);
			if (force) 
				new File(getPathOfFile(targetFile)).mkdirs();
			
			// Both streams are closed by try-with-resources even when the copy fails.
			try (FileInputStream fi = new FileInputStream(tempFile.getAbsolutePath());
				 FileOutputStream fo = new FileOutputStream(targetFile)) {
				byte[] bytes = new byte[fi.available()]; // not recommended but this would be weird for the array to big, we hope!
				fi.read(bytes);
				fo.write(bytes);
			}
		}
		catch (Exception e) {
			theCall.setResultMessage("[doc] type : The file could not be saved because : " + e.getMessage());
			return -9984;
		}
		return 0;
	}

	public int serveFile(LassoCall theCall)
	{
		boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ? true : false);
		
		if (srcFile == null) {
			theCall.setResultMessage("[doc] type : There is no source or converted file to serve.");
			return -9956;
		}
		
		try {		
			if (currentFormat == ".html") {				
				// Resolving the separator gives the web root's native path, which is stripped from
				// the HTML file's path: root "/srv/www" and file "/srv/www/out/r.html" give
				// "/out/r.html"; Pattern.quote makes the root match literally.
				String pathToRoot = resolvePaths(theCall, File.separator);
				String pathToFile = tempFile.getAbsolutePath().replaceFirst(Pattern.quote(pathToRoot), "");
				if (debug) {
					logMessage(theCall, "The pathToRoot is " + pathToRoot);
					logMessage(theCall, "The path to file is " + pathToFile);
				}
				
				
	
				String redirectResponse = "HTTP/1.1 301 Moved Permanently\r\nLocation: " + pathToFile + "\r\n\r\n";
				if (debug) logMessage(theCall, "The header returned on the redirect is " + redirectResponse);
				theCall.setResultHeader(redirectResponse);
				theCall.setVariable2("__html_reply__", null); // this hopefully forces Lasso to ignore any existing data, such as a converted file.
			}
			else {
				// MIME types are chosen by suffix, and any suffix not listed is sent as
				// application/octet-stream.
				Map<String, String> fileSuffixes = new HashMap<String, String>();
				fileSuffixes.put(".doc", "application/msword");
				fileSuffixes.put(".docx", "application/msword");
				fileSuffixes.put(".pdf", "application/pdf");
				fileSuffixes.put(".rtf", "application/rtf");
				fileSuffixes.put(".xml", "application/xml");
				fileSuffixes.put(".txt", "application/octet-stream");
				fileSuffixes.put(".text", "application/octet-stream");	
				fileSuffixes.put(".html", "text/html");
				fileSuffixes.put(".jpg", "image/jpeg");
	
				// The held conversion is served when there is one, otherwise the source itself.
				File serveFile = (tempFile == null ? srcFile : tempFile);
				String serveName = getFirstParam(theCall) == null ? getFileName(serveFile.getName()) : getFirstParam(theCall);
				// The download name gets the held format's suffix, so serving a PDF under
				// "report.doc" sends report.pdf.
				serveName = setFileSuffix(serveName);
				String serveType = (fileSuffixes.get(getFileSuffix(serveName)) == null ? "application/octet-stream" : fileSuffixes.get(getFileSuffix(serveName)));
	
				if (debug) {
					logMessage(theCall, "The file being served is " + serveFile.getAbsolutePath());
					logMessage(theCall, "The serve file name will be " + serveName);
					logMessage(theCall, "The serve mime file type is " + serveType);
				}
				
				FileInputStream fi = new FileInputStream(serveFile);
				byte[] bytes = new byte[fi.available()]; // not recommended but this would be weird for the array to big, we hope!
				fi.read(bytes);
				fi.close();
				
				String response = "HTTP/1.0 200 OK\r\nLasso/8.5.x\r\nContent-Type: " + serveType + 
									"\r\nContent-Length:" + Integer.toString(bytes.length) +
									"\r\nContent-Disposition: attachment; filename=\"" + serveName + "\"\r\n"; // the filename is quoted to allow special characters
									
				if (debug) logMessage(theCall, "The header returned on the redirect is " + response);
					
				theCall.setResultHeader(response);
				LassoTypeRef returnValue = new LassoTypeRef();
				// The file bytes become the reply body through __html_reply__, together with the
				// hand-built header.
				theCall.typeAllocString(returnValue, bytes);
				theCall.setVariable2("__html_reply__", returnValue);
			}
		} 
		catch (IOException e) {
			theCall.setResultMessage("[doc] type : Uknown Exception : " + e.getMessage());
			return -9953;
		}
		return 0;
	}

	
	public int printFile(LassoCall theCall)
	{		
		if (srcFile == null) {
			theCall.setResultMessage("[doc] type : No source file has been specified.");
			return -9956;
		}
		
		// We always print the pdf version.
		if (tempFile == null || !tempFile.getName().endsWith(".pdf")) {
			if (tempFile != null && !tempFile.getName().endsWith(".html")) {
				tempFile.delete();
				tempFile = null;
			}
			int pdfError = convert(theCall, ".pdf");
			if (pdfError != 0) return pdfError; 
		}
		
		boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ? true : false);
		boolean wait = (theCall.tagParamIsDefined("-wait") == 0 ? true : false);
		String printerName = getFirstParam(theCall);
		
		// The printer name is the first positional parameter and is required.
		if (printerName == null) {
			theCall.setResultMessage("[doc] type : The printer name was not specified.");
			return -9956;
		}
			
		if (debug) System.out.println("The printer name is " + printerName); 
		
		String shellCmd[];
		// The PDF is piped to lp through bash, with both the file path and the printer name passed
		// through shellQuote.
		shellCmd = new String[] {"/bin/bash", "-c", "cat " + shellQuote(tempFile.getAbsolutePath()) + " | lp -d " + shellQuote(printerName)};
		
		if (debug) System.out.println("The printer command is " + shellCmd[2]); 
		
		try  {
			Process p = Runtime.getRuntime().exec(shellCmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String msg;
			// Output is read to its end and echoed only under -debug.
			while ((msg = reader.readLine()) != null) {
				if (debug) theCall.outputTagData(msg);  // echo the process output when debugging.
			}
			reader.close();
			
			// Wait for process to finish only if requested.
			if (wait) p.waitFor();
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
		}
		catch (Exception e) {
			theCall.setResultMessage("[doc] type : The following error occurred whiel trying to print the file - " + e.getMessage());
			return -9953;
		}
		
		currentFormat = ".pdf";
		return 0;
	
	}
	
	public int faxFile(LassoCall theCall)
	{		
		if (srcFile == null) {
			theCall.setResultMessage("[doc] type : No source file has been specified.");
			return -9956;
		}
		
		// We always fax the pdf version.
		if (tempFile == null || !tempFile.getName().endsWith(".pdf")) {
			if (tempFile != null && !tempFile.getName().endsWith(".html")) {
				tempFile.delete();
				tempFile = null;
			}
			int pdfError = convert(theCall, ".pdf");
			if (pdfError != 0) return pdfError; 
		}
		
		boolean debug = (theCall.tagParamIsDefined("-debug") == 0 ? true : false);
		boolean wait = (theCall.tagParamIsDefined("-wait") == 0 ? true : false);
		
		String faxDriver = getParam(theCall, "-faxDriver");
		String faxNumber = getFirstParam(theCall);
		
		if (faxNumber == null) {
			theCall.setResultMessage("[doc] type : The number to fax to was not specified.");
			return -9956;
		}
		
		// Both the destination number and the -faxDriver queue are required before anything is
		// sent.
		if (faxDriver == null) {
			theCall.setResultMessage("[doc] type : The fax driver was not specified.");
			return -9956;
		}
		
		if (debug) {
			System.out.println("The fax driver is " + faxDriver);
			System.out.println("The fax number is " + faxNumber); 
		}
		
		String shellCmd[];
		// The fax driver is used as the lp destination and the number is passed as the lp option
		// phone=, both quoted with shellQuote.
		shellCmd = new String[] {"/bin/bash", "-c", "cat " + shellQuote(tempFile.getAbsolutePath()) + " | lp -d " + shellQuote(faxDriver) + " -o phone=" + shellQuote(faxNumber)};
		
		if (debug) System.out.println("The fax command is " + shellCmd[2]); 
		
		try  {
			Process p = Runtime.getRuntime().exec(shellCmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String msg;
			while ((msg = reader.readLine()) != null) {
				if (debug) theCall.outputTagData(msg);  // echo the process output when debugging.
			}
			reader.close();
			
			// Wait for process to finish only if requested.
			if (wait) p.waitFor();
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
		}
		catch (Exception e) {
			theCall.setResultMessage("[doc] type : The following error occurred whiel trying to fax the file - " + e.getMessage());
			return -9953;
		}
		
		currentFormat = ".pdf";
		return 0;
	
	}
	
	public int returnRawData(LassoCall theCall)
	{
		if (srcFile == null) {
			theCall.setResultMessage("[doc] type : There is no data to return.");
			return -9956;
		}
		
		try {
			// Returns the converted file's bytes when one is held, otherwise the source's, written
			// straight into the tag output.
			FileInputStream fi = new FileInputStream(tempFile == null ? srcFile.getAbsolutePath() : tempFile.getAbsolutePath());
			byte[] bytes = new byte[fi.available()]; // not recommended but this would be weird for the array to big, we hope!
			fi.read(bytes);
			fi.close();
			theCall.outputTagBytes(bytes);
		} catch (Exception e) {
			theCall.setResultMessage("[doc] type : Uknown Exception : " + e.getMessage());
			return -9953;
		}
		return 0;
	}
	
	public int memberFunc(LassoCall theCall, int params)
	{
		LassoValue tagNameAsValue = new LassoValue();
		// The called member's name is the tag name, and an empty or unreadable name is rejected
		// before dispatch.
		if (theCall.getTagName(tagNameAsValue) != 0 
			|| tagNameAsValue.name() == null || tagNameAsValue.name().length() < 1) {
				return -9956;
		}
		
		int intVal = -1;
		LassoValue firstParam = new LassoValue();
		if (theCall.getTagParam(0, firstParam) == 0) {
			if (firstParam.type() == 1819242087) {
				try {
					intVal = Integer.parseInt(firstParam.name());
				}
				catch (Exception drop) {
					intVal = -1; 				
				}
			}
			else {
				intVal = 0;
			}
		}	
		
		// Dispatch compares the member name without regard to case, and the first match returns
		// that method's result.
		if (tagNameAsValue.name().equalsIgnoreCase("toPDF") ) {
				return convert(theCall, ".pdf");
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("toRTF") ) {
				return convert(theCall, ".rtf");
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("toXML") ) {
				return convert(theCall, ".xml");
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("toHTML") ) {
				return convertToHTML(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("toText") ) {
				return convert(theCall, ".txt");
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("toJPG") ) {
				return convertToJPG(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("preview") ) {
				return createPreview(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("doc") ) {
				// -doc(targetfile)
				return setDoc(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("save") ) {
				return saveFile(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("serve") ) {
				return serveFile(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("print") ) {
				return printFile(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("fax") ) {
				return faxFile(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("raw") ) {
				return returnRawData(theCall);
		}
		
		if (tagNameAsValue.name().equalsIgnoreCase("currentFormat") ) {
				// Outputs null when no source has been set.
				return theCall.outputTagData(currentFormat);
		}
		

		if (tagNameAsValue.name().equalsIgnoreCase("source") ) {
			// Reports only the source's file name in Lasso's internal path form.
			return theCall.outputTagData(srcFile == null ? "No source file specified." : LassoCall.getInternalPath(srcFile.getName()));
		}
		return 0;
	}

}
