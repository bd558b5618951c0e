/*
 * Checked exception with a timeout default message; the message constructor drops the first stack
 * trace element.
 */
package JalvoVo.Exceptions;

public class CommandTimeoutException extends Exception
{
	public CommandTimeoutException()
	{
		super("Command Timed Out");
	}

	public CommandTimeoutException(String ErrorMsg)
	{
		super(ErrorMsg);
		StackTraceElement[] STE = new StackTraceElement[super.getStackTrace().length-1];
		System.arraycopy(super.getStackTrace(),1,STE,0, STE.length);
		super.setStackTrace(STE);
	}
}
