/*
 * Checked exception for unimplemented actions; the message constructor removes the first element
 * of its recorded stack trace.
 */
package JalvoVo.Exceptions;

public class NotYetImplementedException extends Exception
{
	public NotYetImplementedException()
	{
		super("Not Yet Implemented");
	}
	public NotYetImplementedException(String ErrorMsg)
	{
		super(ErrorMsg);
		StackTraceElement[] STE = new StackTraceElement[super.getStackTrace().length-1];
		System.arraycopy(super.getStackTrace(),1,STE,0, STE.length);
		super.setStackTrace(STE);
	}
}
