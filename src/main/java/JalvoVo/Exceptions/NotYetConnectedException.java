/*
 * Checked exception for an unconnected device; the message constructor removes the first element
 * of the stack trace.
 */
package JalvoVo.Exceptions;

public class NotYetConnectedException extends Exception
{
	public NotYetConnectedException()
	{
		super("Device Not Connected");
	}

	public NotYetConnectedException(String ErrorMsg)
	{
		super(ErrorMsg);
		StackTraceElement[] STE = new StackTraceElement[super.getStackTrace().length-1];
		System.arraycopy(super.getStackTrace(),1,STE,0, STE.length);
		super.setStackTrace(STE);
	}
}
