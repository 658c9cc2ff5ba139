/*
 * Response that carries an error message for a session.
 */
package MITI.mimb.cloud.session.response;

public class ErrorResponse extends SessionResponse {

	String errMsg = "";
	
	public ErrorResponse(String sessionId, String errMsg) {
		super(sessionId);
		this.errMsg = errMsg;
	}
	
	@Override public String toString() {
		// Returns only the message; the session id is not included.
		return errMsg;
	}


	
	
}
