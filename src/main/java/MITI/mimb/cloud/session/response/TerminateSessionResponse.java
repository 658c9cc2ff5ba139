/*
 * Response to a terminate request, carrying only the session id.
 */
package MITI.mimb.cloud.session.response;

public class TerminateSessionResponse extends SessionResponse {

	public TerminateSessionResponse(String sessionId) {
		super(sessionId);
	}

	
}
