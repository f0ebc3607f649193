/*
 * Tests the [doc] module as LassoHost runs it. Each test gets a new host, so a new module
 * instance, page and [doc] object. It writes an RTF source under the web root, runs member calls
 * as command lines, and checks result codes and messages, currentFormat, the module's temp file,
 * files written under the web root, the page's header and reply, and jobs left in the spool
 * folders. The web root is cleared once before the whole class, not before each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.omnipilot.lassopro.LassoCall;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The [doc] type as the example host runs it: the module loaded, one [doc] object, member calls on it.
public class EC_DocSuiteTest
{
	/**
	 * The lasso.webroot setting must be given: new File(null) throws NullPointerException, so the
	 * class would fail to load.
	 */
	static final File WEB_ROOT = new File(System.getProperty("lasso.webroot"));
	static final File SPOOL = new File("/var/spool/docstore");

	LassoHost host;

	/**
	 * A folder that does not exist is left alone.
	 */
	static void delete(File folder) throws IOException
	{
		if (folder.exists())
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				// Reverse order deletes each file before its folder, since File.delete does not
				// remove a folder that still has entries.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
	}

	@BeforeClass
	public static void clearWebRoot() throws IOException
	{
		delete(WEB_ROOT);
	}

	@Before
	public void load() throws Exception
	{
		// A fresh host per test keeps the page's variables, result header and output from leaking
		// between tests.
		host = new LassoHost();
	}

	// The module instance that runs the members of the host's [doc] object.
	EC_DocSuite module()
	{
		// LassoPage.run stores on the created type the module instance that ran the doc tag, and
		// later member calls run on that instance.
		return (EC_DocSuite) host.doc.module;
	}

	// Writes a small RTF document of two pages at a web path under the web root.
	static String document(String webPath) throws IOException
	{
		File file = new File(WEB_ROOT, webPath);
		file.getParentFile().mkdirs();
		// The \page break gives the document two pages, which the toJPG tests count.
		Files.writeString(file.toPath(), "{\\rtf1\\ansi Hello letter one.\\par Second line.\\page Page two here.\\par}");
		return webPath;
	}

	static String text(File file) throws IOException
	{
		// ISO-8859-1 maps each byte to one char, so binary PDF and JPEG data survive as text for
		// prefix and equality checks.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	// Runs a call that must succeed and gives its output.
	String output(String line) throws Exception
	{
		LassoCall call = host.run(line);
		// The module's message is the assertion message, so a failure shows why the call was
		// refused.
		assertEquals(call.resultMessage, 0, call.result);
		return call.output.toString(StandardCharsets.UTF_8);
	}

	// Runs a call that must fail with -9956 and that message.
	void refused(String line, String message) throws Exception
	{
		LassoCall call = host.run(line);
		// -9956 is the same code that the stub's LassoCall returns for a missing param.
		assertEquals(-9956, call.result);
		assertEquals("[doc] type : " + message, call.resultMessage);
	}

	@Test
	public void createsDocOnSourceFileAndRefusesMissingOne() throws Exception
	{
		// callTag runs the tag on a new module instance and then its onCreate with the same
		// params; the result and message are onCreate's.
		LassoCall create = host.page.callTag("doc", LassoHost.params(document("/in/letter.rtf")));
		assertEquals(0, create.result);
		assertEquals("letter.rtf", host.page.callMember(create.created, "source", LassoHost.params()).output.toString());

		LassoCall missing = host.page.callTag("doc", LassoHost.params("/in/none.rtf"));
		assertEquals(-9984, missing.result);
		assertEquals("[doc] type : The source file \"none.rtf\" was not found.", missing.resultMessage);
	}

	@Test
	public void convertsToEachFormat() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		assertTrue(convert("toPDF", ".pdf").startsWith("%PDF"));
		assertTrue(convert("toRTF", ".rtf").startsWith("{\\rtf"));
		assertTrue(convert("toXML", ".xml").matches("(?s)<\\?xml.*<office:document.*Page two here.*"));
		assertTrue(convert("toText", ".txt").contains("Hello letter one.\nSecond line."));
	}

	@Test
	public void convertFailsWhenTheOfficeCannotConvertTheSource() throws Exception
	{
		output("doc " + document("/in/gone.rtf"));
		// Deleting the source after setting it makes the office conversion fail; currentFormat
		// must keep the source's .rtf.
		new File(WEB_ROOT, "in/gone.rtf").delete();
		assertEquals(-9953, host.run("toPDF").result);
		assertEquals(".rtf", output("currentFormat"));
	}

	@Test
	public void eachDocObjectKeepsItsOwnFiles() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		output("toPDF");
		// The second host has its own module instance, so its onDestroy must not touch the first
		// object's temp file.
		LassoHost other = new LassoHost();
		other.run("doc " + document("/in/other.rtf"));
		other.run("toText");
		other.run("onDestroy");
		assertEquals("letter.rtf", output("source"));
		assertEquals(".pdf", output("currentFormat"));
		assertTrue(text(module().tempFile).startsWith("%PDF"));
	}

	String convert(String member, String format) throws Exception
	{
		output(member);
		// currentFormat is the converted file's suffix with its dot, such as ".pdf".
		assertEquals(format, output("currentFormat"));
		return text(module().tempFile);
	}

	@Test
	public void onConvertDescribesAndOnDestroyDeletesTempFile() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		output("toPDF");
		File temp = module().tempFile;
		assertEquals("Doc Type - current source : letter.rtf - current format : .pdf", output("onConvert"));
		output("onDestroy");
		assertFalse(temp.exists());
	}

	@Test
	public void convertsAfterTheOfficeWasStopped() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		// Stopping the shared office makes OfficeManager.office() throw until start is called
		// again, so a successful toPDF shows that the module got the office running again.
		EC_Manager.getOfficeManager().stop();
		output("toPDF");
		assertTrue(text(module().tempFile).startsWith("%PDF"));
	}

	@Test
	public void toHTMLWritesAtWebPathAndNeedsOne() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		refused("toHTML", "A path and file name is required to store the html files.");

		// The suffix .html is added to the given web path, and -force lets the missing folders be
		// made.
		output("toHTML /html/new/page -force");
		assertTrue(text(new File(WEB_ROOT, "html/new/page.html")).matches("(?is).*<html.*Page two here.*"));
		assertEquals(".html", output("currentFormat"));
		output("save /html/copy.pdf");
		// After toHTML, saving under another name writes nothing.
		assertFalse(new File(WEB_ROOT, "html/copy.pdf").exists());
		output("serve");
		// After toHTML, serve redirects to the HTML page instead of sending bytes.
		assertEquals("HTTP/1.1 301 Moved Permanently\r\nLocation: /html/new/page.html\r\n\r\n", host.page.resultHeader);
		output("toPDF");
		assertTrue(new File(WEB_ROOT, "html/new/page.html").exists());
	}

	@Test
	public void savesConvertedFile() throws Exception
	{
		output("doc " + document("/in/save.rtf"));
		output("toPDF");
		output("save /saved/new/copy.pdf -force");
		assertTrue(text(new File(WEB_ROOT, "saved/new/copy.pdf")).startsWith("%PDF"));
	}

	@Test
	public void saveConvertsToTargetOrSavesBesideSource() throws Exception
	{
		output("doc " + document("/in/beside.rtf"));
		// A target with another suffix makes save convert to it; with no path it writes beside the
		// source, so beside.rtf becomes beside.pdf.
		output("save /in/target.txt");
		assertTrue(text(new File(WEB_ROOT, "in/target.txt")).contains("Page two here."));
		output("toPDF");
		output("save");
		assertTrue(text(new File(WEB_ROOT, "in/beside.pdf")).startsWith("%PDF"));
	}

	@Test
	public void servesConvertedFileAsResponse() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		output("toPDF");
		output("serve name.pdf");
		byte[] pdf = Files.readAllBytes(module().tempFile.toPath());
		// Content-Length must equal the temp file's size, and the body is the page's
		// __html_reply__ variable.
		assertEquals("HTTP/1.0 200 OK\r\nLasso/8.5.x\r\nContent-Type: application/pdf\r\nContent-Length:" + pdf.length
			+ "\r\nContent-Disposition: attachment; filename=\"name.pdf\"\r\n", host.page.resultHeader);
		assertArrayEquals(pdf, host.page.reply());
	}

	@Test
	public void rawOutputsConvertedFileElseSource() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		// Before any conversion raw gives the source itself; the RTF is ASCII, so UTF-8 and
		// ISO-8859-1 decode it alike.
		assertEquals(text(new File(WEB_ROOT, "in/letter.rtf")), output("raw"));
		output("toText");
		assertTrue(output("raw").contains("Page two here."));
	}

	@Test
	public void saveServeAndRawNeedSource() throws Exception
	{
		refused("save", "No source file has been provided nor a conversion done.");
		refused("serve", "There is no source or converted file to serve.");
		refused("raw", "There is no data to return.");
	}

	static BufferedImage jpeg(File file) throws IOException
	{
		// The first three bytes must be the JPEG start bytes before ImageIO is asked to read the
		// file.
		assertTrue(file.getName(), text(file).startsWith("\u00ff\u00d8\u00ff"));
		return ImageIO.read(file);
	}

	@Test
	public void toJPGRendersEachPage() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		output("toJPG -path=/pages -pageName=p -resolution=72 -force -wait");
		// At 72 dpi a 612-pixel width is 8.5 inches.
		assertEquals(612, jpeg(new File(WEB_ROOT, "pages/p_1.jpg")).getWidth());
		assertEquals(612, jpeg(new File(WEB_ROOT, "pages/p_2.jpg")).getWidth());
		// The two pages give exactly two images.
		assertFalse(new File(WEB_ROOT, "pages/p_3.jpg").exists());
	}

	@Test
	public void toJPGLimitsPagesInGrayBesideSource() throws Exception
	{
		output("doc " + document("/gray/letter.rtf"));
		// Rendering only page 2 still numbers the output from 1, and with no -path or -pageName
		// the files are named page_N beside the source.
		output("toJPG -resolution=36 -firstPage=2 -lastPage=2 -grayscale -wait");
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, jpeg(new File(WEB_ROOT, "gray/page_1.jpg")).getType());
		assertFalse(new File(WEB_ROOT, "gray/page_2.jpg").exists());
	}

	@Test
	public void previewIsTheCurrentJPEGOfItsPage() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		output("preview -page=1 -wait");
		String first = output("raw");
		output("preview -page=2 -wait");
		assertEquals(".jpg", output("currentFormat"));
		output("save /preview/page.jpg -force");
		// 1275 pixels over the same 8.5 inches is 150 dpi when no resolution is given.
		assertEquals(1275, jpeg(new File(WEB_ROOT, "preview/page.jpg")).getWidth());
		assertFalse(first.equals(output("raw")));
		output("serve");
		assertTrue(host.page.resultHeader.contains("Content-Type: image/jpeg"));
	}

	@Test
	public void toJPGAndPreviewNeedSource() throws Exception
	{
		refused("toJPG", "A source file must be provided for the conversion.");
		refused("preview", "A source file must be provided for the conversion.");
	}

	// The document and options of the job that the stand-in device of the queue stored, waited for up to 30 s.
	static String[] storedJob(String queue) throws Exception
	{
		// 300 tries with a 100 ms sleep after each miss give the 30 s limit; the job's document is
		// the .options file's path without that suffix.
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			File[] options = new File(SPOOL, queue).listFiles((folder, name) -> name.endsWith(".options"));
			if (options != null && options.length > 0)
				return new String[] { text(new File(options[0].getPath().replace(".options", ""))), text(options[0]) };
		}
		throw new AssertionError("No job was stored for the queue " + queue);
	}

	@Test
	public void printSendsThePDFToTheQueue() throws Exception
	{
		// Clearing the queue folder first keeps a job left by an earlier run from being read.
		delete(new File(SPOOL, "office"));
		output("doc " + document("/in/letter.rtf"));
		output("print office -wait");
		assertEquals(".pdf", output("currentFormat"));
		assertEquals(text(module().tempFile), storedJob("office")[0]);
	}

	@Test
	public void faxSendsThePDFWithThePhoneNumber() throws Exception
	{
		delete(new File(SPOOL, "fax"));
		output("doc " + document("/in/letter.rtf"));
		output("fax 555-0100 -faxDriver=fax -wait");
		assertEquals(".pdf", output("currentFormat"));
		String[] job = storedJob("fax");
		assertEquals(text(module().tempFile), job[0]);
		assertTrue(job[1].contains("phone=555-0100"));
	}

	@Test
	public void printAndFaxNeedTheirArguments() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		// fax is checked for its number before its driver, so each refusal needs one more argument
		// than the last.
		refused("print", "The printer name was not specified.");
		refused("fax", "The number to fax to was not specified.");
		refused("fax 555-0100", "The fax driver was not specified.");
	}
}
