/*
 * Checked exception with a fixed default message; the constructor taking a message removes the
 * first element from its stack trace.
 */
package JalvoVo.Exceptions;

/**
 * Thrown when an action requires a reboot.
 */
public class RequiresRebootException extends Exception
{
	public RequiresRebootException()
	{
		super("This action requires a reboot");
	}

	public RequiresRebootException(String ErrorMsg)
	{
		super(ErrorMsg);
		StackTraceElement[] STE = new StackTraceElement[super.getStackTrace().length-1];
		System.arraycopy(super.getStackTrace(),1,STE,0, STE.length);
		super.setStackTrace(STE);
	}
}
