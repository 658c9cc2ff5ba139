/*
 * Base for all session responses, holding only the id of the session they refer to.
 */
package MITI.mimb.cloud.session.response;

public abstract class  SessionResponse {

	String sessionId;
	
	public SessionResponse(String sessionId) {
		super();
		this.sessionId = sessionId;
	}
	
	public String getSessionId() {
		return sessionId;
	}

}
