/*
 * Holds one login's username and password, an encoding flag that is true unless changed, and a
 * login level.
 */
package JalvoVo.Properties;

public class LoginProperties {
	private String username 		 = null;
	private String password 		 = null;
	private boolean useEncoding 	 = true;
	/**
	 * The level stays -1 until setLoginLevel is called.
	 */
	private int loginLevel 			 = -1;

	public LoginProperties(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public void setUseEncoding(boolean useEncoding) {
		this.useEncoding = useEncoding;
	}
	
	public boolean getUseEncoding() {
		return this.useEncoding;
	}
	
	public void setLoginLevel(int level) {
		this.loginLevel = level;
	}
	
	public int getLoginLevel() {
		return this.loginLevel;
	}
}
