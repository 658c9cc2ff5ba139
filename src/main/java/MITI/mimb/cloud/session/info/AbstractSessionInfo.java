/*
 * Tracks the lifecycle of one session around the request that created it. State begins PENDING
 * with reason "Created", and setStatus, setFailed and setTerminated each replace state and reason
 * and stamp lastUpdated. Tenant and version are copied from the request once, at construction, and
 * together with the session id they build the session folder path. Status checks read only the
 * state, while getUpTime and isLastUpdateExceeded compare the creation and last-update times with
 * the current clock.
 */
package MITI.mimb.cloud.session.info;

import MITI.mimb.cloud.session.SessionController;
import MITI.mimb.cloud.session.request.SessionRequest;

import java.time.Duration;
import java.time.LocalDateTime;

public abstract class AbstractSessionInfo<T extends SessionRequest> {
	
	private String sessionId;
	private SessionController.SessionState state = SessionController.SessionState.PENDING;
	private String stateReason = "";
	/**
	 * created and lastUpdated start equal, so a session whose state never changes is judged stale
	 * counting from its creation time.
	 */
	LocalDateTime created = LocalDateTime.now();
	LocalDateTime lastUpdated = created;
	String tenantId = "";
	String version = "";
	
	protected T sessionRequest;
	
	/**
	 * sessionRequest must be non-null, since its tenant and version are read here.
	 */
	public AbstractSessionInfo(String sessionId, T sessionRequest) {
		super();
		this.sessionId = sessionId;
		this.stateReason = "Created";
		this.tenantId = sessionRequest.getTenantId();
		this.version = sessionRequest.getVersion();
		this.sessionRequest = sessionRequest;
	}
	
	public T getSessionRequest() {
		return this.sessionRequest;
	}
	
	public void setStatus(SessionController.SessionState state, String stateReason) {
		this.state = state;
		this.stateReason = stateReason;
		this.lastUpdated = LocalDateTime.now();
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void  setFailed(String errMsg) {
		this.state = SessionController.SessionState.FAILED;
		this.stateReason = errMsg; 
		this.lastUpdated = LocalDateTime.now();
	}
	
	public void  setTerminated(String errMsg) {
		this.state = SessionController.SessionState.TERMINATED;
		this.stateReason = errMsg; 
		this.lastUpdated = LocalDateTime.now();
	}
	
	/**
	 * True for every state other than PENDING and RUNNING, so FAILED and TERMINATED count as
	 * completed, even though only COMPLETED counts as successful.
	 */
	public boolean isCompleted() {
		return !(this.state == SessionController.SessionState.PENDING 
				|| this.state == SessionController.SessionState.RUNNING);
	}
	
	public boolean isSuccessfull() {
		return this.state == SessionController.SessionState.COMPLETED;
	}

	public boolean isRunning() {
		return this.state == SessionController.SessionState.RUNNING;
	}
	
	public String getReason() {
		return stateReason;
	}
	
	// minutes:seconds since creation; minutes are not wrapped at one hour
	public String getUpTime() {
		long secs = Duration.between(created, LocalDateTime.now()).getSeconds();
		// For example, 125 seconds gives "02:05" and 3700 seconds gives "61:40".
		return String.format("%02d:%02d", secs / 60, secs % 60);
	}
	
	public String getSessionFolder() {
		return SessionController.getSessionPath(this.tenantId, this.version, this.sessionId);
	}
	
	/**
	 * Allows 10 seconds per interval; for example, 3 means stale after more than 30 seconds.
	 */
	public boolean isLastUpdateExceeded(int intervalCount) {
		// An intervalCount of 0 marks the session stale once one whole second has passed without
		// an update.
		return Duration.between(lastUpdated, LocalDateTime.now()).getSeconds() > 10*intervalCount;
	}
	
	@Override
	public String toString() {
		// Calls getUpTime and getSessionFolder, so the uptime shown is measured at the moment of
		// the call.
		return String.format("SessionInfo sessionid=%s, state=%s, reason=%s, uptime=%s, sessionfolder=%s", this.sessionId, this.state.toString(), stateReason, getUpTime(), getSessionFolder());
	}

	public String getTenantId() {
		return tenantId;
	}
	
	public String getVersion() {
		return version;
	}
	
	
}
