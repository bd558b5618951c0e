/*
 * Callbacks for a login that was sent, succeeded or failed, each given the LoginProperties used.
 */
package JalvoVo.Listeners;

import JalvoVo.Properties.LoginProperties;

import java.util.EventObject;

public interface LoginListener {
	public void onLoginSent(EventObject e, LoginProperties loginProperties);
	public void onLoginSuccess(EventObject e, LoginProperties loginProperties);
	public void onLoginFailed(EventObject e, LoginProperties loginProperties);
}
