/*
 * Immutable holder for a session name and key, built by LastFmUtil.getSession from stored
 * preferences.
 */
package app.json;

public final class Session {
	public final String sessionName;
	public final String sessionKey;

	public Session(String sessionName, String sessionKey) {
		this.sessionName = sessionName;
		this.sessionKey = sessionKey;
	}
}
