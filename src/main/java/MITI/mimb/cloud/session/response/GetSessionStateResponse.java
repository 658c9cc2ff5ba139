/*
 * Snapshot of a session's state: a completed flag, a successful flag and a reason, all fixed at
 * construction since no setters exist.
 */
package MITI.mimb.cloud.session.response;

public class GetSessionStateResponse extends SessionResponse {

	boolean isSessionCompleted = false;
	boolean isSessionSuccessful = false;
	String reason = "";
	
	public GetSessionStateResponse(String sessionId, boolean isCompleted, boolean isSuccessful, String reason) {
		super(sessionId);
		
		this.isSessionCompleted = isCompleted;
		this.isSessionSuccessful = isSuccessful;
		this.reason = reason;
	}

	public boolean isSessionCompleted() {
		return isSessionCompleted;
	}
	
	public boolean isSessionSuccessful() {
		return isSessionSuccessful;
	}
	
	public String getReason() {
		return reason;
	}
	
}
