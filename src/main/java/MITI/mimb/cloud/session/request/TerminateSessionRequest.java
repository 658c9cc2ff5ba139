/*
 * Termination request naming only tenant and session; its version is always null.
 */
package MITI.mimb.cloud.session.request;

public class TerminateSessionRequest extends SessionRequest {

	public TerminateSessionRequest(String tenantId, String sessionId) {
		super(tenantId, null,sessionId);
	}

	
}
