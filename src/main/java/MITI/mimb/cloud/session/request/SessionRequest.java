/*
 * Base for all session requests, holding session id, tenant id and version. The values are set
 * only in this constructor and are exposed through getters.
 */
package MITI.mimb.cloud.session.request;

public abstract class SessionRequest {
	String sessionId;
	String tenantId;
	String version;
	
	public SessionRequest(String tenantId, String version, String sessionId) {
		super();
		this.sessionId = sessionId;
		this.version = version;
		this.tenantId =tenantId;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	public String getTenantId() {
		return this.tenantId;
	}

}
