package net.sf.jodconverter.process;

/**
 * Replacement for the early JODConverter 3 class of that name, which no registry serves:
 * thrown when the office can't be reached.
 */
public class ProcessException extends RuntimeException
{
	public ProcessException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
