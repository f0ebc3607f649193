package com.omnipilot.lassopro;

import java.util.Map;

/**
 * Stand-in for the Lasso server's LassoTypeRef, which can't be had: a reference to a value of the page,
 * here a string's bytes, a tag (a method of a module class) or a custom type with its members.
 */
public class LassoTypeRef
{
	byte[] bytes;
	String className;
	String methodName;
	Map<String, LassoTypeRef> members;
	// The module instance that made a custom type and runs its members.
	public Object module;

	LassoTypeRef copy()
	{
		LassoTypeRef copy = new LassoTypeRef();
		copy.bytes = bytes;
		copy.className = className;
		copy.methodName = methodName;
		copy.members = members;
		return copy;
	}
}
