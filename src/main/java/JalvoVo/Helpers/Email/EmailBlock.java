/*
 * Mirrors one e-mail block folder of the Jnior registry as nine string fields: Email/<block>/ for
 * a named block, or Email/ for the default block. commit() maps each field onto its registry path
 * by replacing the BLOCK/ placeholder with the block name, then sends all nine keys in one
 * blocking write. get() requests the same paths without blocking and registers this object as the
 * RegistryListener, so onRegistryKeyReceived stores each arriving value in its field; it then
 * polls until every key has arrived. clear() removes the block's folder, or the default block's
 * keys. blockName is shared mutable state, because get() and commit() append the trailing slash to
 * it in place, once.
 */
package JalvoVo.Helpers.Email;

import JalvoVo.Exceptions.CommandTimeoutException;
import JalvoVo.Exceptions.NotLoggedInException;
import JalvoVo.Exceptions.NotYetConnectedException;
import JalvoVo.Helpers.Debug.Debug;
import JalvoVo.JniorSession;
import JalvoVo.Listeners.RegistryListener;
import JalvoVo.Registry.Registry;
import JalvoVo.Registry.RegistryKey;
import JalvoVo.Registry.RegistryRequest;

import java.util.EventObject;

/**
 * Used to configure an email block register folder on a Jnior.  <br>
 * To construct a blank block folder you would write code such as:<br><br>
 * EmailBlock eb			= new EmailBlock(m_session, "foobar"); <br>
 * eb.set(toAddress, "Test message", "This is a test message."); <br>
 * eb.commit();<br><br>
 * Constructing a blank (empty) default folder is as follows:<br><br>
 * EmailBlock eb			= new EmailBlock(m_session, ""); // or EmailBlock.DEFAULT_BLOCK <br>
 * eb.set(toAddress, "Test message", "This is a test message.");<br>
 * eb.commit();<br><br>
 * To delete a block registry use code like:<br><br>
 * EmailBlock eb			= new EmailBlock(m_session, "foobar"); <br>
 * eb.clear();<br><br>
 * To clear the default block registry use:<br><br>
 * EmailBlock eb			= new EmailBlock(m_session, ""); <br>
 * eb.clear();<br>
 * or <br>
 * EmailBlock eb			= new EmailBlock(m_session, EmailBlock.DEFAULT_BLOCK); <br>
 * eb.clear();
 */
public class EmailBlock implements RegistryListener
{
	/**
	 * The name must not be null, since it is compared at once. Any case of "default" becomes the
	 * empty default name, so "Default" and "" address the same Email/ paths.
	 */
	public 						EmailBlock(JniorSession session, String name)
		{
			this.m_session 		= session;
			
			/* Users can pass the block as 'default' instead of using a blank string
			 * but to keep things the same internally, we use the blockname.
			 */
			if (name.equalsIgnoreCase("default"))
				name					= "";
			this.blockName			= name;
		}
	
	/**
	 * Sets the options for the blank EmailBlock instance.
	 * 
	 * @param toAddress			the e-mail address of the recipient.
	 * @param subject			the e-mail subject of the message.
	 * @param message			the message of the e-mail.
	 */
	public void	set(String toAddress, String subject, String message)
		{
			// Only these three fields are set. From, Cc, Bcc, the two file fields and attachments
			// keep their current values, which commit() still writes.
			this.toAddress		= toAddress;
			this.subject		= subject;
			this.message		= message;
		}

	/**
	 * Returns the To-Address field of the email block, or an empty
	 * string if it has not been set.
	 * 
	 * @return a reference to the string containing the e-mail 
	 * 'To Address' field.
	 */
	public String				getToAddress()
		{
			// Unlike the other getters, a field that was never set or read gives an empty string
			// here rather than null.
			return (this.toAddress == null ? "" : this.toAddress);
		}
	
	/**
	 * Returns the Subject field of the email block if the
	 * object is fully constructed, null otherwise.
	 * 
	 * @return a reference to the string contain the e-mail  
	 * 'Subject' field.
	 */
	public String				getSubject()
		{
			// Null until set() or get() supplies it.
			return (this.subject);
		}
	
	/**
	 * Returns the message field of the email block if the
	 * object is fully constructed, null otherwise.
	 * 
	 * @return a reference to the string contain the e-mail 
	 * 'Message' field.
	 */
	public String 				getMessage()
		{
			return (this.message);
		}
	
	/** Used to set the from address for the email */
	public void 				setFromAddress(String fromAddress)
		{
			this.fromAddress 	= fromAddress;
		}
	
	/** Used to get the from address from the email object */
	public String 				getFromAddress()
		{
			return (this.fromAddress);
		}
	
	/** Used to set the Carbon-copy address for the email */
	public void 				setCcAddress(String ccAddress)
		{
			this.ccAddress 		= ccAddress;
		}
	
	/** Used to get the Carbon-copy address from the email object */
	public String 				getCcAddress()
		{
			return (this.ccAddress);
		}
	
	/** Used to set the Blind-carbon-copy address for the email */
	public void 				setBccAddress(String bccAddress)
		{
			this.bccAddress 	= bccAddress;
		}
	
	/** Used to get the Blind carbon-copy address from the email object */ 
	public String 				getBccAddress()
		{
			return (this.bccAddress);
		}
	
	/** Used to set the message file to use with the email object */
	public void 				setMessageFile(String messageFile)
		{
			this.messageFile 	= messageFile;
		}
	
	/** Used to get the name of the message file for the email object */
	public String 				getMessageFile() 
		{
			return (this.messageFile);
		}
	
	/** Used to set the HTML file for the email message */ 
	public void 				setHtmlMessageFile(String htmlMessageFile)
		{
			this.htmlMessageFile 	= htmlMessageFile;
		}
	
	/** Used to get the HTML message file from the email object */
	public String 				getHtmlMessageFile()
		{
			return (this.htmlMessageFile);
		}
	
	/** Used to set the email attachments */
	public void 				setAttachments(String attachments)
		{
			this.attachments	= attachments;
		}
	
	/** Used to get the email attachments */
	public String 				getAttachments()
		{
			return (this.attachments);
		}
	
	/**
	 * Reads the email block fields from the Jnior registry and waits until all
	 * of them have been received.
	 */
	public void 				get()
		throws CommandTimeoutException, NotYetConnectedException
		{
			Registry			registry		= m_session.getRegistryInstance();
			// The request is kept in a field so the polling loop below can read its progress while
			// replies are delivered to onRegistryKeyReceived.
			this.request							= new RegistryRequest();
			
			//----------------------------------------------------------------------------------------------
			// Add all register keys to the request.
			//----------------------------------------------------------------------------------------------
			if (!this.blockName.equals("") && !this.blockName.endsWith("/"))
				this.blockName					+= "/";
			
			// The slash is added to blockName in place, so "foobar" becomes "foobar/" and this
			// path becomes Email/foobar/ToAddress. The default name stays empty, giving
			// Email/ToAddress. A name that already ends in the slash keeps it as it is.
			RegistryKey key						= registry.getRegKey(REG_TO_ADDRESS.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			key									= registry.getRegKey(REG_FROM_ADDRESS.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			key									= registry.getRegKey(REG_CC_ADDRESS.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			key									= registry.getRegKey(REG_BCC_ADDRESS.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			key									= registry.getRegKey(REG_SUBJECT.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			key									= registry.getRegKey(REG_MESSAGE.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			key									= registry.getRegKey(REG_MESSAGE_FILE.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			key									= registry.getRegKey(REG_HTML_MESSAGE_FILE.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			key									= registry.getRegKey(REG_ATTACHMENTS.replace("BLOCK/", this.blockName));
			this.request.addKey(key);
			
			// The listener is attached before the read is issued, so replies for these keys reach
			// onRegistryKeyReceived.
			this.request.addRegistryListener(this);
			
			// Request value from Jnior: Do not block until the request is received.
			registry.readRegistry(this.request, false, false);
			
			// Wait for the remaining items to be received from the Jnior.
			long start							= System.currentTimeMillis();
			while (this.request.getPercentReceived() < 100.0)
			{
				// Polls every 50 ms until the request reports all keys received. After 30 seconds
				// without them the read has timed out; an interrupt ends the wait and stays set.
				if (System.currentTimeMillis() - start > 30000)
					throw new CommandTimeoutException();
				try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
			}
		}
	
	/**
	 * Used to clear the path -- delete the registry folder.
	 * 
	 * @exception CommandTimeoutException
	 * @exception NotYetConnectedException
	 * @exception NotLoggedInException
	 */
	public void				clear()
		throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException
		{
			Registry registry = m_session.getRegistryInstance();
			// The block name gives the folder path without its trailing slash: "foobar" removes
			// Email/foobar, also after get() or commit() added the slash. The default block's keys
			// lie in Email beside the named blocks and the retry settings, so only its nine keys
			// are written empty.
			if (!this.blockName.equals(""))
				registry.removeFolder(("Email/" + this.blockName).replaceAll("/$", ""));
			else
			{
				RegistryRequest request = new RegistryRequest();
				for (String path : new String[] {REG_TO_ADDRESS, REG_FROM_ADDRESS, REG_CC_ADDRESS, REG_BCC_ADDRESS, REG_SUBJECT,
						REG_MESSAGE, REG_MESSAGE_FILE, REG_HTML_MESSAGE_FILE, REG_ATTACHMENTS})
					request.addKey(registry.getRegKey(path.replace("BLOCK/", ""), ""));
				registry.writeRegistry(request, true);
			}
		}
	
	/**
	 * Commits the changes contained in the EmailBlock to the Jnior registry.
	 * 
	 * @exception NotYetConnectedException
	 * @exception NotLoggedInException
	 * @exception CommandTimeoutException
	 */
	public void	commit()
		throws NotYetConnectedException, NotLoggedInException, CommandTimeoutException
		{
			// A fresh local request is built here, and the request cached by get() is left
			// untouched.
			Registry 			registry		= m_session.getRegistryInstance();
			RegistryRequest 	request			= new RegistryRequest();
			
			// The literal "<default>" is also accepted as the default block and is mapped to the
			// empty name.
			if (this.blockName.equals("<default>"))
			{
				this.blockName					= "";
			}
			
			if (!this.blockName.equals(""))
			{
				this.blockName					+= "/";
			}
			
			// Collapses the doubled slash left when get() or an earlier commit() already suffixed
			// the name. For example, "foobar/" becomes "foobar//" above and is reduced back to
			// "foobar/", so repeated calls keep writing the same paths.
			this.blockName						= this.blockName.replace("//", "/");
			
			RegistryKey key;
			
			// Every field is written, including ones never set, so a commit sets all nine keys of
			// the block to this object's current values.
			key									= registry.getRegKey(REG_TO_ADDRESS.replace("BLOCK/", this.blockName), this.toAddress);
			request.addKey(key);

			key									= registry.getRegKey(REG_FROM_ADDRESS.replace("BLOCK/", this.blockName), this.fromAddress);
			request.addKey(key);
			
			key									= registry.getRegKey(REG_CC_ADDRESS.replace("BLOCK/", this.blockName), this.ccAddress);
			request.addKey(key);
			
			key									= registry.getRegKey(REG_BCC_ADDRESS.replace("BLOCK/", this.blockName), this.bccAddress);
			request.addKey(key);
			
			key									= registry.getRegKey(REG_SUBJECT.replace("BLOCK/", this.blockName), this.subject);
			request.addKey(key);
			
			key									= registry.getRegKey(REG_MESSAGE.replace("BLOCK/", this.blockName), this.message);
			request.addKey(key);
			
			key									= registry.getRegKey(REG_MESSAGE_FILE.replace("BLOCK/", this.blockName), this.messageFile);
			request.addKey(key);
			
			key									= registry.getRegKey(REG_HTML_MESSAGE_FILE.replace("BLOCK/", this.blockName), this.htmlMessageFile);
			request.addKey(key);
			
			key									= registry.getRegKey(REG_ATTACHMENTS.replace("BLOCK/", this.blockName), this.attachments);
			request.addKey(key);
			
			// Blocking write of all nine keys in a single request.
			registry.writeRegistry(request, true);
		}

	/** @see RegistryListener */
	public void 				onRegistryKeyReceived(EventObject eventObj, RegistryKey key)
		{
			// Matches on the key text after a slash; the > 0 test relies on the "Email/" prefix
			// coming before it. /MessageFile must be tested before /Message, because
			// "Email/x/MessageFile" also contains "/Message". /HTMLMessageFile contains neither of
			// those, since its slash comes before HTML.
			if (key.getKey().indexOf("/ToAddress") > 0)
				this.toAddress			= key.getValue();

			else if (key.getKey().indexOf("/FromAddress") > 0)
				this.fromAddress		= key.getValue();
	
			else if(key.getKey().indexOf("/CcAddress") > 0)
				this.ccAddress			= key.getValue();

			else if(key.getKey().indexOf("/BccAddress") > 0)
				this.bccAddress			= key.getValue();

			else if (key.getKey().indexOf("/Subject") > 0)
				this.subject			= key.getValue();

			else if (key.getKey().indexOf("/MessageFile") > 0)
				this.messageFile		= key.getValue();

			else if (key.getKey().indexOf("/Message") > 0)
				this.message			= key.getValue();

			else if (key.getKey().indexOf("/HTMLMessageFile") > 0)
				this.htmlMessageFile	= key.getValue();

			else if (key.getKey().indexOf("/Attachments") > 0)
				this.attachments		= key.getValue();
			else
				Debug.log("Unhandled key = " + key.toString());
		}
	
	/** @see RegistryListener */
	public void 				onRegistryListReceived(EventObject eventObj, String key, String[] list)
	{
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Begin public class constants.
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Constant representing the default email block path.  Pass this with the Email class to access the default email configuration block.
	 */
	public static final String	DEFAULT_BLOCK			= "";
	
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Begin private class members.
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Debug flag.
	 */
	private static final boolean		DEBUG					= false;
	
	/**
	 * JniorSession instance
	 */
	private JniorSession 		m_session 				= null;
	
	/**
	 * Registry supporting variables for interface
	 */
	private static final String	REG_FROM_ADDRESS		= "Email/BLOCK/FromAddress";
	/**
	 * Each path carries the BLOCK/ placeholder. get() and commit() replace it with the block name
	 * plus a slash, or with nothing for the default block.
	 */
	private static final String	REG_TO_ADDRESS			= "Email/BLOCK/ToAddress";
	private static final String	REG_CC_ADDRESS			= "Email/BLOCK/CcAddress";
	private static final String	REG_BCC_ADDRESS			= "Email/BLOCK/BccAddress";
	private static final String	REG_SUBJECT				= "Email/BLOCK/Subject";
	private static final String	REG_MESSAGE				= "Email/BLOCK/Message";
	private static final String REG_MESSAGE_FILE		= "Email/BLOCK/MessageFile";
	private static final String REG_HTML_MESSAGE_FILE	= "Email/BLOCK/HTMLMessageFile";
	private static final String REG_ATTACHMENTS			= "Email/BLOCK/Attachments";
	
	/**
	 * Email block name and fields.
	 */
	private String				blockName;
	/**
	 * Field values stay null until a setter, set(), or a reply to get() fills them.
	 */
	private String				fromAddress;
	private String				toAddress;
	private String				ccAddress;
	private String				bccAddress;
	private String				subject;
	private String				message;
	private String				messageFile;
	private String				htmlMessageFile;
	/**
	 * Attachments are kept as the single string stored in the registry; no splitting is done here.
	 */
	private String				attachments;
	
	/** Cached RegistryRequest */
	private RegistryRequest 	request;
}
