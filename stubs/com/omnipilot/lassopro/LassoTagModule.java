package com.omnipilot.lassopro;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Lasso server's LassoTagModule, which can't be had: the base of a Java tag module.
 * It keeps the tags that the module registers, for the host's page (LassoPage) to call.
 */
public abstract class LassoTagModule
{
	final Map<String, LassoTypeRef> tags = new HashMap<String, LassoTypeRef>();

	public void registerTagModule(String moduleName, String tagName, String methodName, int flags, String description)
	{
		LassoTypeRef tag = new LassoTypeRef();
		tag.className = getClass().getName();
		tag.methodName = methodName;
		tags.put(tagName.toLowerCase(), tag);
	}
}
