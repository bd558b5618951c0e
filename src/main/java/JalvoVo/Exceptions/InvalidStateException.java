/*
 * Checked exception for a bad I/O state; the message constructor strips the first stack trace
 * element.
 */
package JalvoVo.Exceptions;

public class InvalidStateException extends Exception
{
	public InvalidStateException()
	{
		super("Invalid I/O State");
	}

	public InvalidStateException(String ErrorMsg)
	{
		super(ErrorMsg);
		StackTraceElement[] STE = new StackTraceElement[super.getStackTrace().length-1];
		System.arraycopy(super.getStackTrace(),1,STE,0, STE.length);
		super.setStackTrace(STE);
	}
}
