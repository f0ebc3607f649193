package com.omnipilot.lassopro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the Lasso server's LassoCall, which can't be had: one call of a tag or a member on a page,
 * with its name and params, its output, result code and message. Web paths of a page lie under the web root,
 * the setting lasso.webroot (default: the current folder).
 */
public class LassoCall
{
	static final String WEB_ROOT = Paths.get(System.getProperty("lasso.webroot", "")).toAbsolutePath().normalize().toString();
	static final int PARAM_NOT_FOUND = -9956;

	public final ByteArrayOutputStream output = new ByteArrayOutputStream();
	public String resultMessage;
	public int result;
	public LassoTypeRef created;
	final LassoPage page;
	final String tagName;
	final List<LassoValue> params;

	LassoCall(LassoPage page, String tagName, List<LassoValue> params)
	{
		this.page = page;
		this.tagName = tagName;
		this.params = params;
	}

	public int getTagName(LassoValue value)
	{
		value.name = tagName;
		return 0;
	}

	public int getTagParam(int index, LassoValue value)
	{
		if (index < 0 || index >= params.size())
			return PARAM_NOT_FOUND;
		LassoValue param = params.get(index);
		value.name = param.name;
		value.data = param.data;
		value.type = param.type;
		return 0;
	}

	public int findTagParam(String name, LassoValue value)
	{
		for (int i = 0; i < params.size(); i++)
			if (params.get(i).name.equalsIgnoreCase(name))
				return getTagParam(i, value);
		return PARAM_NOT_FOUND;
	}

	public int tagParamIsDefined(String name)
	{
		return findTagParam(name, new LassoValue());
	}

	public int outputTagData(String data)
	{
		return data == null ? 0 : outputTagBytes(data.getBytes(StandardCharsets.UTF_8));
	}

	public int outputTagBytes(byte[] bytes)
	{
		output.writeBytes(bytes);
		return 0;
	}

	public void setResultMessage(String message)
	{
		resultMessage = message;
	}

	public void setResultHeader(String header)
	{
		page.resultHeader = header;
	}

	public int setVariable2(String name, LassoTypeRef value)
	{
		page.variables.put(name, value);
		return 0;
	}

	// A relative path is relative to the page, which lies at the web root.
	public String fullyQualifyPath(String path)
	{
		return path.startsWith("/") ? path : "/" + path;
	}

	public String resolvePath(String path)
	{
		return Paths.get(WEB_ROOT, path).toString();
	}

	public static String getPlatformSpecificPath(String path)
	{
		return path.replace('/', File.separatorChar);
	}

	public static String getInternalPath(String path)
	{
		return path.replace(File.separatorChar, '/');
	}

	public int typeAllocCustom(LassoTypeRef type, String typeName)
	{
		type.members = new TreeMap<String, LassoTypeRef>(String.CASE_INSENSITIVE_ORDER);
		created = type;
		return 0;
	}

	public int typeAllocTag(LassoTypeRef tag, String className, String methodName)
	{
		tag.className = className;
		tag.methodName = methodName;
		return 0;
	}

	public int typeAddMember(LassoTypeRef type, String name, LassoTypeRef member)
	{
		type.members.put(name, member.copy());
		return 0;
	}

	public int typeAllocString(LassoTypeRef string, byte[] bytes)
	{
		string.bytes = bytes;
		return 0;
	}
}
