package JalvoVo.Helpers.FTP;

/** Interface used to provide updated information on FTP operations.
 * 
 */
public interface FtpListener {
	/** Called when the FTP client begins connecting to the remote FTP
	 * server at the specified host.
	 */
	public void onConnect();
	
	/** Called when the FTP client disconnects from the remote FTP
	 * server.
	 */
	public void onDisconnect();
	
	/** Called each time the FTP attempts to log in to the remote host.
	 * 
	 */
	public void onLogin();
	
	/** Called when the SimpleFTP instance begins to store a file.
	 * 
	 */
	public void onBeginStore();

	/** Called as the SimpleFTP instance updates the store status.
	 * 
	 * @param percentComplete	the percentage complete for the current file stored
	 * by the SimpleFTP instance.
	 */
	public void onStoreUpdate(int percentComplete);
}
