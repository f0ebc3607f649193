import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.omnipilot.lassopro.LassoCall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

// The [doc] type as the example host runs it: the module loaded, one [doc] object, member calls on it.
public class EC_DocSuiteTest
{
	static final File WEB_ROOT = new File(System.getProperty("lasso.webroot"));

	LassoHost host;

	@Before
	public void load() throws Exception
	{
		host = new LassoHost();
	}

	// Writes a small RTF document of two pages at a web path under the web root.
	static String document(String webPath) throws IOException
	{
		File file = new File(WEB_ROOT, webPath);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "{\\rtf1\\ansi Hello letter one.\\par Second line.\\page Page two here.\\par}");
		return webPath;
	}

	static String text(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	// Runs a call that must succeed and gives its output.
	String output(String line) throws Exception
	{
		LassoCall call = host.run(line);
		assertEquals(call.resultMessage, 0, call.result);
		return call.output.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void createsDocOnSourceFileAndRefusesMissingOne() throws Exception
	{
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

	String convert(String member, String format) throws Exception
	{
		output(member);
		assertEquals(format, output("currentFormat"));
		return text(EC_DocSuite.tempFile);
	}

	@Test
	public void onConvertDescribesAndOnDestroyDeletesTempFile() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		output("toPDF");
		File temp = EC_DocSuite.tempFile;
		assertEquals("Doc Type - current source : letter.rtf - current format : .pdf", output("onConvert"));
		output("onDestroy");
		assertFalse(temp.exists());
	}

	@Test
	public void convertsAfterTheOfficeWasStopped() throws Exception
	{
		output("doc " + document("/in/letter.rtf"));
		EC_Manager.getOfficeManager().stop();
		output("toPDF");
		assertTrue(text(EC_DocSuite.tempFile).startsWith("%PDF"));
	}
}
