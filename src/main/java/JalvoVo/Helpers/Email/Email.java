/*
 * Writes the Jnior's e-mail retry settings as registry values through the session's Registry. Each
 * setter builds a one-key RegistryRequest for its path, stores the number as decimal text, and
 * sends it with a blocking write. The session must be connected and logged in before either setter
 * is called. The two setters share no state apart from the session.
 */
package JalvoVo.Helpers.Email;

import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.JniorSession;
import JalvoVo.Registry.Registry;
import JalvoVo.Registry.RegistryKey;
import JalvoVo.Registry.RegistryRequest;

/** Used to set the e-mail retry settings on the Jnior.
 * 
 */
public class Email 
{
	//------------------------------------------------------------------------------------------
	// Private class members
	//------------------------------------------------------------------------------------------
	/** JniorSession instance */
	private JniorSession 	m_session 		= null;
	
	/** Variables for registry interface */
	private static final String REG_RETRY_COUNT				= "Email/RetryCount";
	private static final String REG_RETRY_DELAY				= "Email/RetryDelay";

	
	/**
	 * The session is kept for its Registry instance, which each setter looks up anew on every
	 * call. It must not be null when a setter runs.
	 */
	public Email(JniorSession session)
	{
		this.m_session = session;
	}
	
	/** The default email block. */
	private EmailBlock defaultBlock = null;

	/**
	 * Set the number of times the Jnior should attempt to resend
	 * the e-mail before giving up.
	 * 
	 * @param numRetries the number of times the Jnior should attempt to resend the e-mail
	 * @throws CommandTimeoutException
	 * @throws NotYetConnectedException
	 * @throws NotLoggedInException
	 */
	public void setRetryCount(int numRetries) throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		Registry registry = m_session.getRegistryInstance();

		RegistryRequest request = new RegistryRequest();
		RegistryKey rk = registry.getRegKey(REG_RETRY_COUNT);
		// The registry holds values as text, so the count is sent as its decimal string; for
		// example 3 becomes "3". No range check is done here.
		rk.setValue(Integer.toString(numRetries));
		request.addKey(rk);
		
		// Send value to Jnior: This call blocks.
		registry.writeRegistry(request, true);
	}
	
	/**
	 * Set the time delay between e-mail retries.
	 * 
	 * @param numSeconds    the time delay between e-mail retries.
	 * @throws CommandTimeoutException
	 * @throws NotYetConnectedException
	 * @throws NotLoggedInException
	 */
	public void setRetryDelay(int numSeconds) throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
	{
		Registry registry = m_session.getRegistryInstance();

		RegistryRequest request = new RegistryRequest();
		RegistryKey rk = registry.getRegKey(REG_RETRY_DELAY);
		// The delay is given in seconds and converted the same way, so 30 becomes "30".
		rk.setValue(Integer.toString(numSeconds));
		request.addKey(rk);
		
		// Send value to Jnior: This call blocks.
		registry.writeRegistry(request, true);
	}
}
