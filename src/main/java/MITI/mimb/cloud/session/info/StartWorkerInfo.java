/*
 * Session info for a start-session request that also records whether the worker is cached.
 */
package MITI.mimb.cloud.session.info;

import MITI.mimb.cloud.session.request.StartSessionRequest;

public class StartWorkerInfo extends AbstractSessionInfo<StartSessionRequest> {

	boolean isCached = false;
	public StartWorkerInfo(String sessionId, StartSessionRequest sessionRequest) {
		super(sessionId, sessionRequest);
		// Seeded from isCreateCachedWorker, so ONLY_START and USE_CACHED requests both start as
		// cached; setCached can change the value later.
		isCached = sessionRequest.isCreateCachedWorker();
	}
	
	public boolean isCached() {
		return isCached;
	}
	
	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}

	
}
