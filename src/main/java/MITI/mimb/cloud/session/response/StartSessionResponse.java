/*
 * Response to a start request, carrying only the session id.
 */
package MITI.mimb.cloud.session.response;

public class StartSessionResponse extends SessionResponse {

	public StartSessionResponse(String sessionId) {
		super(sessionId);
	}

	
}
