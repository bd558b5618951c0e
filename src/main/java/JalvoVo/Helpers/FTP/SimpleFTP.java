/*
 * Implements a minimal FTP client over one control socket. connect() opens the socket, checks the
 * 220 greeting and logs in with USER and PASS. Commands such as pwd, cwd, bin, ascii and stor then
 * each send one line and judge the server's reply by its three-digit code. Uploads use passive
 * mode, opening a second socket to the address the server names. All methods share socket, reader
 * and writer and are synchronized so commands and replies stay paired, and a non-null socket marks
 * the client as connected.
 */
package JalvoVo.Helpers.FTP;

import JalvoVo.Helpers.Debug.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * A simple, 100% Java implementation of an FTP client library.  Very basic...
 * only supports what we need to upload data and firmware files to the Jnior.
 */
public class SimpleFTP
{
	/** Handle for listener to report status of the FTP session */
	FtpListener listener = null;
	
	/** Debug flag */
	private static boolean DEBUG = false;
	
	/** Socket connected to the FTP server */
	private Socket socket = null;

	/** Used for reading the responses from the server */
	private BufferedReader reader = null;

	/** Used for writing commands to the server */
	private BufferedWriter writer = null;

	/**
	 * Sets the listener interface for the SimpleFTP instance.
	 * 
	 * @param listener		used to report status from the SimpleFTP class.
	 */
	public void setListener(FtpListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Connects to the FTP server at the specified host on Port 21 using the
	 * anonymous user name.
	 */
	public synchronized void connect(String host) throws IOException
	{
		// Port 21 is the standard FTP control port; this call passes on to the anonymous login
		// below.
		connect(host, 21);
	}

	/**
	 * Connects to the FTP server at the specified host / port using the
	 * anonymous user name.
	 */
	public synchronized void connect(String host, int port) throws IOException
	{
		connect(host, port, "anonymous", "anonymous");
	}

	/**
	 * Connects to the FTP server at the specified host / port using the
	 * given user name and password.
	 */
	public synchronized void connect(String host, int port, String user, String password)
		throws IOException
	{
		// onConnect fires before the already-connected check, so a listener sees it even when the
		// call then throws.
		if (listener != null)
			listener.onConnect();
		
		if (socket != null)
		{
			throw new IOException("SimpleFTP is already connected. Disconnect first.");
		}

		socket = new Socket(host, port);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

		try
		{
			// Each reply is compared with a code followed by a space, as in "220 Ready". Any other
			// first line, including a multi-line form such as "220-", makes the call throw.
			String response = readLine();

			if (!response.startsWith("220 "))
			{
				throw new IOException("SimpleFTP received an unknown response when connecting to the FTP server: " + response);
			}
			
			if (listener != null)
				listener.onLogin();
			
			sendLine("USER " + user);

			response = readLine();

			// 331 means the user was accepted and a password is needed. 230 below means the login
			// succeeded.
			if (!response.startsWith("331 "))
			{
				throw new IOException("SimpleFTP received an unknown response after sending the user: " + response);
			}

			sendLine("PASS " + password);

			response = readLine();

			if (!response.startsWith("230 "))
			{
				throw new IOException("SimpleFTP was unable to log in with the supplied password: " + response);
			}
		}
		catch (IOException e)
		{
			// A failed login closes the socket and leaves the client disconnected.
			if (socket != null)
				socket.close();
			socket = null;
			throw e;
		}
	}

	/**
	 * Disconnects from the FTP server.
	 */
	public synchronized void disconnect() throws IOException
	{
		try
		{
			if (listener != null)
				listener.onDisconnect();
			
			sendLine("QUIT");
		}
		finally
		{
			// Closed and cleared even if sending QUIT fails, so connect() can be called again. The
			// QUIT reply is not read.
			if (socket != null)
				socket.close();
			socket = null;
		}
	}

	/**
	 * Returns the current working directory on the server.
	 */
	public synchronized String pwd() throws IOException
	{
		sendLine("PWD");

		String dir = null;
		String response = readLine();

		if (response.startsWith("257 "))
		{
			// Extracts the quoted path, so 257 "/intdisk1" is current directory gives /intdisk1.
			// Without a closing quote, or with any code but 257, the result is null.
			int firstQuote = response.indexOf('\"');
			int secondQuote = response.indexOf('\"', firstQuote + 1);

			if (secondQuote > 0)
			{
				dir = response.substring(firstQuote + 1, secondQuote);
			}
		}

		return dir;
	}

	/**
	 * Changes the working directory on the server.
	 */
	public synchronized boolean cwd(String dir) throws IOException
	{
		sendLine("CWD " + dir);

		String response = readLine();

		// 250 is the success reply to CWD; any other reply gives false.
		return (response.startsWith("250 "));
	}

	/**
	 * Uploads the specified file to the FTP server.  This file can be either
	 * a text file or binary file.
	 */
	public synchronized boolean stor(File file) throws IOException
	{
		if (file.isDirectory())
		{
			throw new IOException("SimpleFTP cannot upload a directory.");
		}

		// Only the file's name is sent, so the upload lands in the server's current working
		// directory under that name.
		String filename = file.getName();
		long totalFileSize = file.length();

		try (FileInputStream inputStream = new FileInputStream(file))
		{
			return stor(inputStream, filename, totalFileSize);
		}
	}

	/**
	 * Uploads the specified InputStream as a file to the server.  The
	 * absolute filename passed in should be the /full/path/to/destinationfile
	 * (i.e., /intdisk1/jnior.jar).  The InputStream is closed once the data
	 * has been sent.
	 * 
	 * @param inputStream		the input stream to read data from along with its
	 * absolute filename on the Jnior.
	 * @param absoluteFileName	the absolute filename (/intdisk1/jnior.jar) to
	 * save the data under on the Jnior.
	 * @param totalFileSize		the total size of the file, used to report progress.
	 * @exception java.io.IOException if problems occur during network communications.
	 * 
	 * @return true if the upload completed successfully, false otherwise.
	 */
	public synchronized boolean stor(InputStream inputStream, String absoluteFileName, long totalFileSize)
		throws IOException
	{
		if (listener != null)
			listener.onBeginStore();
		
		BufferedInputStream bistream = new BufferedInputStream(inputStream);

		// Request a data transfer port on the server
		sendLine("PASV");
		String response = readLine();

		if (!response.startsWith("227 "))
		{
			throw new IOException("SimpleFTP could not request passive mode: " + response);
		}

		String ip = null;
		int port = -1;
		int opening = response.indexOf('(');
		int closing = response.indexOf(')', opening + 1);

		if (closing > 0)
		{
			String dataLink = response.substring(opening + 1, closing);
			StringTokenizer tokenizer = new StringTokenizer(dataLink, ",");

			try
			{
				ip = (tokenizer.nextToken() + "." + tokenizer.nextToken() + "." + 
						tokenizer.nextToken() + "." + tokenizer.nextToken());
				port = Integer.parseInt(tokenizer.nextToken()) * 256 + 
						Integer.parseInt(tokenizer.nextToken());

			}
			catch (Exception e)
			{
				throw new IOException("SimpleFTP received bad data link information: " + response);
			}
		}

		sendLine("STOR " + absoluteFileName);

		// The data connection is opened after STOR is sent, and the 125 or 150 reply is read only
		// once it is open.
		Socket dataSocket = new Socket(ip, port);

		response = readLine();

		if (!response.startsWith("125 ") && !response.startsWith("150 "))
		{
			dataSocket.close();
			throw new IOException("SimpleFTP was not allowed to send the file: " + response);
		}

		BufferedOutputStream bostream = new BufferedOutputStream(dataSocket.getOutputStream());
		byte[] buffer = new byte[4096];
		int bytesRead = 0;
		int bytesTransferred = 0;

		while ((bytesRead = bistream.read(buffer)) != -1)
		{
			bostream.write(buffer, 0, bytesRead);
			bytesTransferred += bytesRead;
			
			if (listener != null)
			{
				// Return percentage complete.
				double percentComplete = (double)bytesTransferred / totalFileSize * 100;
				listener.onStoreUpdate((int)percentComplete);
			}
		}

		bostream.flush();
		// Closing the data socket marks the end of the file for the server, which then sends the
		// final reply read below. A 226 reply means the transfer completed.
		bostream.close();
		bistream.close();

		response = readLine();

		return response.startsWith("226 ");
	}

	/**
	 * Sets the file type to be transferred to binary.  This is the
	 * most frequently used file type and should be the default.
	 */
	public synchronized boolean bin() throws IOException
	{
		sendLine("TYPE I");

		String response = readLine();

		return (response.startsWith("200 "));
	}

	/**
	 * Sets the file type to be transferred to ASCII.  Used for text files.
	 * Binary should be used by default.
	 */
	public synchronized boolean ascii() throws IOException
	{
		// TYPE A selects ASCII transfer.
		sendLine("TYPE A");

		String response = readLine();

		return (response.startsWith("200 "));
	}

	/**
	 * Sends a line of text to the FTP server.
	 */
	private void sendLine(String line) throws IOException
	{
		if (socket == null)
		{
			throw new IOException("SimpleFTP is not connected.");
		}

		try
		{
			// FTP commands end in CR LF. The writer is flushed so the command leaves at once.
			writer.write(line + "\r\n");
			writer.flush();

			if (DEBUG)
				Debug.log("> " + line);

		}
		catch (IOException e)
		{
			// A failed write marks the client disconnected, so later commands throw "not
			// connected" until connect() runs again.
			socket = null;
			throw e;
		}
	}

	/**
	 * Reads a line of text from the FTP server.
	 */
	private String readLine() throws IOException
	{
		// Blocks until the server sends a full line. No connection check is made here, so it
		// depends on the reader set by connect(). A closed control connection is an IOException.
		String line = reader.readLine();

		if (line == null)
			throw new IOException("SimpleFTP lost the connection to the FTP server.");

		if (DEBUG)
			Debug.log("< " + line);

		return line;
	}
}
