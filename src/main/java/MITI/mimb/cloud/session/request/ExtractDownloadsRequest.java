/*
 * Request to run an extract-downloads session with a given image, optionally as a cron job. The
 * serverless option starts at DEFAULT and changes only through setGoServerless.
 */
package MITI.mimb.cloud.session.request;

public class ExtractDownloadsRequest extends SessionRequest {

	private String dockerImage;
	private boolean isCronJob = false;
	StartSessionRequest.GoServerlessOption goServerlessOption = StartSessionRequest.GoServerlessOption.DEFAULT;

	public ExtractDownloadsRequest(String tenantId, String version, String sessionId, String dockerImage, boolean cronJob) {
		super(tenantId, version, sessionId);
		
		this.isCronJob = cronJob;
		this.dockerImage = dockerImage;
	}

	
	
	public String getDockerImage() {
		return dockerImage;
	}
	
	public StartSessionRequest.GoServerlessOption getGoServerlessOption() {
		return this.goServerlessOption;
	}

	public void setGoServerless(StartSessionRequest.GoServerlessOption option) {
		this.goServerlessOption = option;
	}
	
	public boolean isCronJob() {
		return isCronJob;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		
		// Tenant id, the cron flag and the serverless option are left out of this text.
		str.append("sessionId=" + this.sessionId);
		str.append(" version="+this.version);
		str.append(" image="+this.dockerImage);
		
		return str.toString();
	}


}
