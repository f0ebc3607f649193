package com.omnipilot.lassopro;

/**
 * Stand-in for the Lasso server's LassoValue, which can't be had: a tag param or a tag name.
 * An unnamed param's name is its value; a named one (-path=/x) has a name and data; a flag has only its name.
 */
public class LassoValue
{
	static final int STRING_TYPE = 0x7374726E; // 'strn': the host's params are text

	String name;
	String data;
	int type;

	public LassoValue()
	{
	}

	public LassoValue(String name, String data)
	{
		this.name = name;
		this.data = data;
		this.type = STRING_TYPE;
	}

	public String name()
	{
		return name;
	}

	public String data()
	{
		return data;
	}

	public int type()
	{
		return type;
	}
}
