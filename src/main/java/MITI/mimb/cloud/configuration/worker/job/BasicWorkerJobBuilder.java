/*
 * Turns one StartSessionRequest into a worker KJob. Session, tenant, version and the cache flag
 * are read first. The Job is then named, labelled, given an execution type and placed, given its
 * container image, resource requests and limits and environment, and mounted. Its session folder
 * is created on disk along the way. getExecutionType decides between cluster, serverless and
 * reserved capacity, and that choice selects the node type, the node-selector flag and the default
 * resources. Every value comes from the request or from Configuration at call time.
 */
package MITI.mimb.cloud.configuration.worker.job;

import static MITI.mimb.cloud.client.KubernetesClient.EXECUTION_TYPE;
import static MITI.mimb.cloud.client.KubernetesClient.JOB_TYPE;
import static MITI.mimb.cloud.client.KubernetesClient.POD_TYPE;
import static MITI.mimb.cloud.client.KubernetesClient.WORKER_CONTAINER_NAME;
import static MITI.mimb.cloud.client.KubernetesClient.WORKER_IS_CACHED_LABEL;
import static MITI.mimb.cloud.client.KubernetesClient.WORKER_SESSION_ID_LABEL;
import static MITI.mimb.cloud.client.KubernetesClient.WORKER_TENANT_ID_LABEL;
import static MITI.mimb.cloud.client.KubernetesClient.WORKER_VERSION_LABEL;

import MITI.mimb.cloud.client.KJob;
import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.client.KubernetesClient.WorkerState.ExecutionType;
import MITI.mimb.cloud.configuration.Configuration;
import MITI.mimb.cloud.configuration.Configuration.GoServerlessMode;
import MITI.mimb.cloud.session.SessionController;
import MITI.mimb.cloud.session.request.StartSessionRequest;

import io.kubernetes.client.custom.Quantity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the worker Job of a session from its StartSessionRequest and the Configuration. The job
 * name, the placement and the mounts are made as for the downloads Job in KubernetesClient.
 */
public class BasicWorkerJobBuilder {
	/**
	 * The builder holds no state, so one shared instance serves all sessions.
	 */
	private static final BasicWorkerJobBuilder instance = new BasicWorkerJobBuilder();

	public static BasicWorkerJobBuilder get() {
		return instance;
	}

	public KJob build(String namespace, StartSessionRequest request) throws Exception {
		String sessionId = request.getSessionId();
		String tenantId = request.getTenantId();
		String version = request.getVersion();
		boolean cached = request.isCreateCachedWorker();
		// One path serves three uses: the session path variable, a mount path, and the folder
		// created below.
		String sessionPath = SessionController.getSessionPath(tenantId, version, sessionId);

		// The name derives from the session id, so each session maps to one Job name.
		KJob job = new KJob(KubernetesClient.getJobName(sessionId));
		job.setTtlAfterFinished(Configuration.getJobTtlAfterFinished());
		job.addRestartPolicy("Never");
		String serviceAccount = Configuration.getWorkerServiceAccoutName();
		if (!serviceAccount.isEmpty()) {
			job.setServiceAccountName(serviceAccount);
		}

		// The Job and its pods carry the same labels, so both are found by session, tenant,
		// version and cache state.
		Map<String, String> labels = new HashMap<>();
		labels.put(WORKER_SESSION_ID_LABEL, sessionId);
		labels.put(WORKER_TENANT_ID_LABEL, tenantId);
		labels.put(WORKER_VERSION_LABEL, version);
		labels.put(WORKER_IS_CACHED_LABEL, String.valueOf(cached));
		labels.forEach(job::addJobLabel);
		labels.forEach(job::addJobSpecTemplateLabel);
		// The Job and the pod get different type keys with the same value; the test shows that
		// value as "mimb-worker".
		job.addJobLabel(JOB_TYPE, WORKER_CONTAINER_NAME);
		job.addJobSpecTemplateLabel(POD_TYPE, WORKER_CONTAINER_NAME);

		ExecutionType executionType = getExecutionType(request);
		// WorkerState reads this label back to know a pod's execution type, as
		// KubernetesClientTest shows.
		job.addJobSpecTemplateLabel(EXECUTION_TYPE, executionType.toString());
		boolean reserved = executionType == ExecutionType.RESERVED_CAPACITY;
		boolean serverless = executionType == ExecutionType.SERVERLESS;
		// The reserved pool is selected as a node type of its own.
		String nodeType = reserved ? Configuration.getReservedCapacityPoolName() : WORKER_CONTAINER_NAME;
		// Reserved capacity always uses a node selector; otherwise the configuration decides.
		KubernetesClient.placePod(job, nodeType, reserved || Configuration.isUseNodeSelector(), serverless);
		// Added after placePod; IJob puts every required expression into node selector term 0.
		// Target "node-7" gives "kubernetes.io/hostname In [node-7]".
		if (!request.getTargetNode().isEmpty()) {
			job.addRequiredNodeSelectorExpression("kubernetes.io/hostname", request.getTargetNode());
		}

		KJob.Container container = job.getContainer(WORKER_CONTAINER_NAME);
		container.setImage(request.getDockerImage());
		container.setImagePullPolicy("Always");

		// Default precedence is serverless, then cached, then regular. With the test configuration
		// this gives 2/4G, 500m/1G and 1/2G.
		String cpu = serverless ? Configuration.getReqCpuServerless() : cached ? Configuration.getReqCpuCached() : Configuration.getReqCpu();
		String memory = serverless ? Configuration.getReqMemoryServerless() : cached ? Configuration.getReqMemoryCached() : Configuration.getReqMemory();
		// A non-empty requested value overrides the default. Limits are set only when given, so a
		// default worker has none.
		container.addResourceRequest("cpu", isEmpty(request.getRequestedCpuNumber()) ? cpu : request.getRequestedCpuNumber());
		container.addResourceRequest("memory", isEmpty(request.getRequestedMemorySize()) ? memory : request.getRequestedMemorySize());
		if (!isEmpty(request.getLimitCpuNumber())) {
			container.addResourceLimit("cpu", request.getLimitCpuNumber());
		}
		if (!isEmpty(request.getLimitMemorySize())) {
			container.addResourceLimit("memory", request.getLimitMemorySize());
		}

		Map<String, String> var = new HashMap<>();
		var.put(KubernetesClient.MITI_SESSION_PATH, sessionPath);
		var.put(Configuration.MITI_WORKER_SLEEP_ON_COMPLETE, Configuration.getWorkerSleepSecOnComplete());
		var.put(Configuration.WORKER_ENTRY_CMD, Configuration.getWorkerEntryCmd());
		if (Configuration.getWorkerLogLevel() != null) {
			var.put("MITI_WORKER_LOG_LEVEL", Configuration.getWorkerLogLevel());
		}
		if (cached) {
			// A cached worker waits for its trigger and reads oem.token before the entry command.
			container.setCommand("/bin/sh", "-c", Configuration.getCachedWorkerEntryCmd() + " " + Configuration.getWorkerEntryCmd());
		} else {
			// Only a non-cached worker gets the partner token in its environment. CachedTest shows
			// that a cached worker receives it later through oem.token.
			var.put(KubernetesClient.MITI_OEM_CALLER_ID, request.getOemPartnerToken());
		}
		// Called once with the full map, because setEnvVars replaces the container's environment.
		container.setEnvVars(var);

		Map<String, String> volumeMounts = new HashMap<>();
		// Mount path maps to sub-path, and a repeated mount path overwrites the earlier entry.
		// Downloads use a fixed mount point; the test shows its sub-path as "data/11.1/downloads".
		volumeMounts.put(KubernetesClient.DOWNLOADS_MOUNT_POINT, KubernetesClient.getSubPath(SessionController.getDownloadsPath(version)));
		for (String path : new String[] {sessionPath, SessionController.getCachePath(tenantId, version), SessionController.getFASPath(tenantId, version)}) {
			// These folders are mounted at the same path they have here. The session folder's
			// sub-path is, for example, "tenants/tenant1/mimb/11.1/sessions/b1".
			volumeMounts.put(path, KubernetesClient.getSubPath(path));
		}
		// The input mount is added only when an input type is configured.
		if (!Configuration.getInputType().isEmpty()) {
			volumeMounts.put(Configuration.getInputMountPath(), Configuration.getInputMountSubPath());
		}
		// The session folder must exist before Request.yaml is written into it.
		new File(sessionPath).mkdirs();
		// The test shows the first volume backed by the configured claim, "test-pvc".
		KubernetesClient.setupMountPoints(job, container, namespace, volumeMounts);

		return job;
	}

	/**
	 * Serverless as for the downloads Job. Reserved capacity, when configured, takes a serverless
	 * request under mode Never, and a request whose CPU or memory (GiB) reaches its thresholds.
	 */
	ExecutionType getExecutionType(StartSessionRequest request) {
		GoServerlessMode mode = Configuration.getGoServerless();
		boolean serverless = KubernetesClient.isGoServerless(request.getGoServerlessOption(), mode);
		// If reserved capacity is configured: a serverless request goes reserved only under mode
		// Never, and a non-serverless request goes reserved when it is over a threshold. The
		// test's cpu "8" stays CLUSTER because reserved capacity is absent there.
		if (Configuration.hasReservedCapacity() && (serverless ? mode == GoServerlessMode.Never : isOverReservedThreshold(request))) {
			return ExecutionType.RESERVED_CAPACITY;
		}
		return serverless ? ExecutionType.SERVERLESS : ExecutionType.CLUSTER;
	}

	private boolean isOverReservedThreshold(StartSessionRequest request) {
		String cpu = request.getRequestedCpuNumber();
		String memory = request.getRequestedMemorySize();
		// Quantity numbers are bytes, so "6Gi" gives 6 GiB, while decimal "6G" gives 6e9 /
		// 1073741824 ≈ 5.59 GiB.
		double gib = 1024 * 1024 * 1024;
		// && binds tighter than ||; each check is skipped when its value is empty, so a request
		// with neither value is never over a threshold.
		return !isEmpty(cpu) && Quantity.fromString(cpu).getNumber().doubleValue() >= Configuration.getUseReservedOverCPU()
				|| !isEmpty(memory) && Quantity.fromString(memory).getNumber().doubleValue() / gib >= Configuration.getUseReservedOverMemory();
	}

	/**
	 * Null and empty both mean "not given".
	 */
	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
