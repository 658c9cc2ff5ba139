/*
 * Status query identified by tenant and session id; its version is always null.
 */
package MITI.mimb.cloud.session.request;

public class GetSessionStatusRequest extends SessionRequest {

	public GetSessionStatusRequest(String tenantid, String sessionId) {
		super(tenantid, null, sessionId);
	}

	
}
