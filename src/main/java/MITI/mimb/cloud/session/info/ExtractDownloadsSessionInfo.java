/*
 * Session info for an extract-downloads request that adds nothing to the state handling of the
 * base class.
 */
package MITI.mimb.cloud.session.info;

import MITI.mimb.cloud.session.request.ExtractDownloadsRequest;

public class ExtractDownloadsSessionInfo extends AbstractSessionInfo<ExtractDownloadsRequest> {

	
	public ExtractDownloadsSessionInfo(String sessionId, ExtractDownloadsRequest sessionRequest) {
		super(sessionId, sessionRequest);
	}
	
}
