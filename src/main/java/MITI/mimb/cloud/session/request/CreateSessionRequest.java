/*
 * A session request that carries only tenant, version and session id.
 */
package MITI.mimb.cloud.session.request;

public class CreateSessionRequest extends SessionRequest {

	public CreateSessionRequest(String tenantid, String version, String sessionId) {
		super(tenantid, version, sessionId);
	}

	
}
