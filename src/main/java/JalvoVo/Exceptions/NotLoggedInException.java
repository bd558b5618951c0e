/*
 * Checked exception for a missing login; the message constructor removes the first stack trace
 * element before storing it.
 */
package JalvoVo.Exceptions;

public class NotLoggedInException extends Exception
{
	public NotLoggedInException()
	{
		super("Not Logged In");
	}

	public NotLoggedInException(String ErrorMsg)
	{
		super(ErrorMsg);
		StackTraceElement[] STE = new StackTraceElement[super.getStackTrace().length-1];
		System.arraycopy(super.getStackTrace(),1,STE,0, STE.length);
		super.setStackTrace(STE);
	}
}
