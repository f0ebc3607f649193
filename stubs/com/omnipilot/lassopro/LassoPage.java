package com.omnipilot.lassopro;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Lasso server's page, which can't be had: it runs the tags and members that a page calls,
 * gathers their output and keeps the page's variables and HTTP result header.
 */
public class LassoPage
{
	public final ByteArrayOutputStream output = new ByteArrayOutputStream();
	public final Map<String, LassoTypeRef> variables = new HashMap<String, LassoTypeRef>();
	public String resultHeader;
	private final LassoTagModule module;

	public LassoPage(LassoTagModule module)
	{
		this.module = module;
	}

	// Calls a tag on a new instance of the module; a type that it makes is the new object, whose members then run
	// on that instance, its onCreate member first with the tag's params.
	public LassoCall callTag(String tagName, List<LassoValue> params) throws ReflectiveOperationException
	{
		LassoCall call = run(module.tags.get(tagName.toLowerCase()), tagName, params, null);
		if (call.result == 0 && call.created != null) {
			LassoCall create = callMember(call.created, "onCreate", params);
			call.result = create.result;
			call.resultMessage = create.resultMessage;
		}
		return call;
	}

	public LassoCall callMember(LassoTypeRef object, String memberName, List<LassoValue> params) throws ReflectiveOperationException
	{
		return run(object.members.get(memberName), memberName, params, object.module);
	}

	// The page's reply: the __html_reply__ variable's bytes; a null value gives an empty reply.
	public byte[] reply()
	{
		LassoTypeRef reply = variables.get("__html_reply__");
		return reply == null || reply.bytes == null ? new byte[0] : reply.bytes;
	}

	private LassoCall run(LassoTypeRef tag, String tagName, List<LassoValue> params, Object module) throws ReflectiveOperationException
	{
		if (tag == null)
			throw new NoSuchMethodException("No tag or member named " + tagName);
		LassoCall call = new LassoCall(this, tagName, params);
		if (module == null)
			module = Class.forName(tag.className).getDeclaredConstructor().newInstance();
		call.result = (Integer) module.getClass().getMethod(tag.methodName, LassoCall.class, int.class).invoke(module, call, params.size());
		if (call.created != null)
			call.created.module = module;
		output.writeBytes(call.output.toByteArray());
		return call;
	}
}
