/*
 * Holds the options for starting a worker session and works out which container image it will run.
 * The constructor layers the image in a fixed order: first the configured worker image, then a tag
 * built from the version's major.minor, then any image the caller gave, and last a configured
 * debug image that replaces the result outright. The two middle layers go through
 * parseImageString, which merges repository, separator and tag over the current value. Resource
 * limits, requests and target node are stored as given; getLimitCpuNumber and getTargetNode map
 * null to an empty string.
 */
package MITI.mimb.cloud.session.request;

import MITI.mimb.cloud.configuration.Configuration;

import java.util.Arrays;

public class StartSessionRequest extends SessionRequest {

	/**
	 * ONLY_START and USE_CACHED both make isCreateCachedWorker true; only USE_CACHED makes
	 * isUseCachedWorker true.
	 */
	public enum UseWorkerCache {
		NO,
		ONLY_START,
		USE_CACHED
	}
	
	public enum GoServerlessOption {
		DEFAULT,
		NO_SERVERLESS, 
		GO_SERVERLESS
	}
	
	String version = "";
	String oemPartnerToken = "";
	String dockerImage = "";
	String limitCpuNumber = "";
	String limitMemorySize = "";
	String requestedCpuNumber = "";
	String requestedMemorySize = "";
	GoServerlessOption goServerlessOption = GoServerlessOption.DEFAULT;
	String targetNode = "";
	UseWorkerCache useWorkerCache = UseWorkerCache.NO;
	
	public StartSessionRequest(String tenantId, String version, String sessionId, String oemPartnerToken, String dockerImage, String limitCpuNumber, String limitMemorySize,
			String requestedCpuNumber, String requestedMemorySize, GoServerlessOption goServerlessOption, String targetNode, UseWorkerCache useWorkerCache) {
		
		// The base constructor stores the version; getVersion and toString read that base field.
		super(tenantId, version, sessionId);
		
		this.oemPartnerToken = oemPartnerToken;
		
		this.limitCpuNumber = limitCpuNumber;
		this.limitMemorySize = limitMemorySize;
		this.requestedCpuNumber = requestedCpuNumber;
		this.requestedMemorySize = requestedMemorySize;
		this.goServerlessOption = goServerlessOption;
		this.targetNode=targetNode;
		this.useWorkerCache = useWorkerCache;
		
		//first set the dockerImage from the default configuration
		String workerImage = Configuration.getWorkerImage();
		this.dockerImage = workerImage;
		
		//from the version string extract major.minor version
		if (!version.isEmpty()) {
			String[] splitted = version.split("\\.");
			String imageTag = version; //default if we do not have at least 2 items in version
			// For example, "10.2.7" splits into three parts and yields tag "10.2", while "11" has
			// a single part and stays "11"; the leading ':' makes parseImageString treat the value
			// as a tag-only override.
			if (splitted.length >= 2) imageTag = String.format("%s.%s", splitted[0], splitted[1]);
			this.dockerImage = parseImageString(workerImage, ":"+imageTag);
		}
		
		//now check if the startsession call has specified more specifically an image
		if (dockerImage != null) this.dockerImage = parseImageString(this.dockerImage, dockerImage);
		
		//a configured debug worker image overrides everything else
		String dbgWorkerImage = Configuration.getDBGWorkerImage();
		if (!dbgWorkerImage.isEmpty()) this.dockerImage = dbgWorkerImage;
		
	}
	
	/**
	 * Merges a full or partial image reference over a base one. The split point is the first ':'
	 * or '@' after the last '/', so a registry port stays in the repository. A part missing from
	 * the override keeps the base's part. A blank or null override returns the base unchanged.
	 */
	public static String parseImageString(String realImageString, String overrideImageString) {
		if (overrideImageString == null || overrideImageString.trim().isEmpty()) return realImageString;
		
		String repository = "";
		String tag = "";
		String operand = "";
		String[] operands = new String[] {":", "@"};
				
		// Worked example: the base "host:5000/team/worker:latest" splits after the last '/',
		// giving repository "host:5000/team/worker", operand ":" and tag "latest"; the override
		// ":10.2" then replaces only operand and tag, giving "host:5000/team/worker:10.2". The
		// base pass runs first, so any parts the override has win.
		for (String image: Arrays.asList(realImageString.trim(), overrideImageString.trim())) {
			// Searches for ':' and '@' starting just past the last '/' and keeps the earliest hit,
			// or -1 when neither appears.
			int index = Arrays.stream(operands).map(cfg -> { return image.indexOf(cfg, image.lastIndexOf('/') + 1); }).filter(cfg -> {return cfg >= 0; }).min(Integer::compareTo).orElse(-1);
			if (index < 0) {
				repository = image;
			} else {
				// An index of 0 means the image starts with the separator, as in ":10.2", so the
				// repository from the previous pass is kept.
				if (index > 0) repository = image.substring(0, index);
				operand = image.substring(index, index+1);
				tag = image.substring(index+1);
			}
		}
		
		return repository + operand + tag;
	}

	
	
	public String getOemPartnerToken() {
		return this.oemPartnerToken;
	}
	
	public String getDockerImage() {
		return this.dockerImage;
	}
	
	public String getLimitCpuNumber() {
		// Unlike getLimitMemorySize and the requested getters, this maps a null value to an empty
		// string.
		return this.limitCpuNumber == null ? "" : this.limitCpuNumber;
	}
	
	public String getLimitMemorySize() {
		return this.limitMemorySize;
	}

	
	public String getRequestedCpuNumber() {
		return this.requestedCpuNumber;
	}

	
	public String getRequestedMemorySize() {
		return this.requestedMemorySize;
	}
	
	public StartSessionRequest.GoServerlessOption getGoServerlessOption() {
		return this.goServerlessOption;
	}

	public void setGoServerless(GoServerlessOption option) {
		this.goServerlessOption = option;
	}
	
	public String getTargetNode() {
		return this.targetNode == null ? "" : this.targetNode;
	}
	
	public boolean isUseCachedWorker() {
		return useWorkerCache == UseWorkerCache.USE_CACHED;
	}
	
	public boolean isCreateCachedWorker() {
		return useWorkerCache == UseWorkerCache.USE_CACHED || useWorkerCache == UseWorkerCache.ONLY_START;
	}
	
	
	public void convertToCachedWorker() {
		
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		
		str.append("sessionId=" + this.sessionId);
		str.append(" version="+super.version);
		str.append(" image="+this.dockerImage);
		// The optional size and node fields are appended only when non-null and non-empty; the
		// serverless option is always appended.
		if (limitCpuNumber!= null && !limitCpuNumber.isEmpty()) str.append(" limitCpuNumber="+this.limitCpuNumber);
		if (limitMemorySize!= null && !limitMemorySize.isEmpty()) str.append(" limitMemorySize="+this.limitMemorySize);
		if (requestedCpuNumber!= null && !requestedCpuNumber.isEmpty()) str.append(" requestedCpuNumber="+this.requestedCpuNumber);
		if (requestedMemorySize!= null && !requestedMemorySize.isEmpty()) str.append(" requestedMemorySize="+this.requestedMemorySize);
		str.append(" goServerlessOption="+this.goServerlessOption.toString());
		if (targetNode!= null && !this.targetNode.isEmpty()) str.append(" targetNode="+this.targetNode);
		
		return str.toString();
	}
}
