import com.omnipilot.lassopro.LassoCall;
import com.omnipilot.lassopro.LassoPage;
import com.omnipilot.lassopro.LassoTypeRef;
import com.omnipilot.lassopro.LassoValue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Example host, a stand-in for the Lasso server: it loads the [doc] module, then runs the calls given on its
 * command line on one [doc] object, e.g.  "doc /in/letter.rtf" toPDF "save /out/letter.pdf -force"
 * (first word the member; -name=value a named param, -name a flag, anything else unnamed).
 * Web paths lie under the setting lasso.webroot (default: the current folder). The console (the module's log,
 * each call's output and, on an error, its code and message) goes to standard error; the page's response,
 * after onDestroy, to standard output.
 */
public class LassoHost
{
	final LassoPage page;
	final LassoTypeRef doc;

	LassoHost() throws ReflectiveOperationException
	{
		EC_DocSuite module = new EC_DocSuite();
		module.registerLassoModule();
		page = new LassoPage(module);
		doc = page.callTag("doc", params()).created;
	}

	// Runs one call, such as "save /out/letter.pdf -force", on the [doc] object.
	LassoCall run(String line) throws ReflectiveOperationException
	{
		String[] words = line.trim().split("\\s+");
		return page.callMember(doc, words[0], params(Arrays.copyOfRange(words, 1, words.length)));
	}

	static List<LassoValue> params(String... words)
	{
		List<LassoValue> params = new ArrayList<LassoValue>();
		for (String word : words) {
			int equals = word.indexOf('=');
			if (word.startsWith("-") && equals > 0)
				params.add(new LassoValue(word.substring(0, equals), word.substring(equals + 1)));
			else
				params.add(new LassoValue(word, null));
		}
		return params;
	}

	public static void main(String[] args) throws Exception
	{
		PrintStream response = System.out;
		System.setOut(System.err);
		LassoHost host = new LassoHost();
		for (String line : args) {
			LassoCall call = host.run(line);
			System.err.println("[" + line + "] " + call.output);
			if (call.result != 0)
				System.err.println("  error " + call.result + ": " + call.resultMessage);
		}
		host.page.callMember(host.doc, "onDestroy", params());
		if (host.page.resultHeader != null) {
			response.print(host.page.resultHeader);
			response.write(host.page.reply());
		}
		else
			response.write(host.page.output.toByteArray());
		response.flush();
		System.exit(0);
	}
}
