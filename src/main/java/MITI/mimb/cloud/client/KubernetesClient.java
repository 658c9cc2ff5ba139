/*
 * Creates, watches and removes Kubernetes Jobs and CronJobs that run worker containers for
 * sessions, using the Kubernetes Java client. The constructor builds the API client and reads
 * tunable settings from Configuration. The start methods label the job and its pod template, place
 * the pod, mount the shared volume and submit it, writing the request and the response as YAML
 * into the session directory. The terminate methods find jobs by label selector, delete them, then
 * delete the pods that match the same selector. getWorkersStates lists pods by their pod-type
 * label, builds a WorkerState for each pod and hands it to a callback.
 */
package MITI.mimb.cloud.client;

import static MITI.messages.MimbCloudProvider.MCP.DEBUG;
import static MITI.messages.MimbCloudProvider.MCP.ERROR;

import MITI.mimb.cloud.configuration.Configuration;
import MITI.mimb.cloud.configuration.worker.job.AzureWorkerJobBuilder;
import MITI.mimb.cloud.configuration.worker.job.BasicWorkerJobBuilder;
import MITI.mimb.cloud.session.SessionController;
import MITI.mimb.cloud.session.request.ExtractDownloadsRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.CoreV1EventList;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateRunning;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1CronJobList;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1JobList;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1NamespaceList;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeCondition;
import io.kubernetes.client.openapi.models.V1NodeList;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1Status;
import io.kubernetes.client.util.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance holds one ApiClient plus the settings read when it was built. The input mount path,
 * input sub-path and worker command are static, so building a second instance overwrites them for
 * every instance.
 */
public class KubernetesClient {
	/**
	 * These two names are used as container names, as values of the JOB_TYPE and POD_TYPE labels,
	 * and as the node type passed to placePod. getWorkersStates selects pods by POD_TYPE equal to
	 * one of them.
	 */
	public static final String WORKER_CONTAINER_NAME = "mimb-worker";
	public static final String WORKER_DOWNLOADS_CONTAINER_NAME = "mimb-worker-downloads";

	/**
	 * Set on both the job and its pod template, so one selector on the session id finds the job
	 * and its pods. terminateJobBySessionId, terminateDownloadsCronJob and getSessionPod all
	 * select on it.
	 */
	public static final String WORKER_SESSION_ID_LABEL = "miti-sessionid";

	public static final String WORKER_TENANT_ID_LABEL = "tenantid";
	public static final String WORKER_VERSION_LABEL = "miti-worker-version";
	/**
	 * terminateCachedWorkers selects on this label with the value "true". WorkerState reads it
	 * with Boolean.valueOf, so a missing label counts as false.
	 */
	public static final String WORKER_IS_CACHED_LABEL = "miti-is-cached-worker";


	public static final String MITI_SESSION_PATH = "MITI_SESSION_PATH";
	public static final String JOB_TYPE = "miti-job-type";
	public static final String POD_TYPE = "miti-pod-type";
	public static final String EXECUTION_TYPE = "miti-execution-type";

	public static final String MITI_OEM_CALLER_ID = "MITI_OEM_CALLER_ID";

	/**
	 * The downloads directory is always mounted at this fixed path inside the container, whatever
	 * its path on the volume.
	 */
	public static final String DOWNLOADS_MOUNT_POINT = "/mnt/data/download";

	private ApiClient client = null;

	/**
	 * Default used only if the constructor fails before it reads Configuration.getGoServerless.
	 */
	Configuration.GoServerlessMode goServerlessMode = Configuration.GoServerlessMode.InsufficientResources;

	public static final String MITI_INPUT_TYPE = "MITI_INPUT_TYPE";
	String inputType = "";

	private static final String MITI_INPUT_MNT_PATH = "MITI_INPUT_MNT_PATH";
	private static String inputMntPath = "/mnt/input";
	private static final String MITI_INPUT_SUB_PATH = "MITI_INPUT_SUB_PATH";
	private static String inputSubPath = "input";
	private static final String WORKER_ENTRY_CMD = "MITI_WORKER_ENTRY_CMD";
	private static String workerCmd = "";
	public static final String TTL_AFTER_FINISHED = "MITI_K8S_JOB_TTL_AFTER_FINISHED_SEC";
	/**
	 * Time-to-live in seconds for finished one-shot downloads jobs. Cron jobs in this class do not
	 * use it.
	 */
	Integer jobTtlAfterFinished = 20;
	public static final String MITI_REQ_CPU_DEF = "MITI_CPU_REQ";
	String requestCPUDef = "300m";
	public static final String MITI_REQ_MEMORY_DEF = "MITI_MEMORY_REQ";
	String requestMemoryDef = "512M";

	public static final String MITI_REQ_CPU_DEF_SERVERLESS = "MITI_CPU_REQ_SERVERLESS";
	String requestCPUDefFargate = "2";
	public static final String MITI_REQ_MEMORY_DEF_SERVERLESS = "MITI_MEMORY_REQ_SERVERLESS";
	String requestMemoryDefFargate = "4G";

	public static final String MITI_WORKER_SLEEP_ON_COMPLETE = "MITI_WORKER_SLEEP_ON_COMPLETE";
	String workerSleepOnComplete = "0";

	public static final String MITI_DOWNLOADS_SCHEDULE = "MITI_DOWNLOADS_SCHEDULE";
	/**
	 * Standard five-field cron expression. The default runs the downloads job every ten minutes.
	 */
	String mitiDownloadsSchedule = "*/10 * * * *";

	private Configuration.CloudType cloudType = Configuration.CloudType.NONE;


	/**
	 * Each Configuration.getParameter call is given the field's current value as its default, so
	 * the built-in values above survive when a parameter is unset. An IOException from building
	 * the client is wrapped in a plain Exception.
	 */
	public KubernetesClient() throws Exception {
		try {
			client = Config.defaultClient();
			cloudType = Configuration.getCloudType();
			// On every cloud type except Azure, the shared volume is mounted through a persistent
			// volume claim, so construction fails without a claim name. Azure mounts go through
			// AzureWorkerJobBuilder instead.
			if(cloudType!= Configuration.CloudType.AZURE){
				if(!Configuration.hasVolumeClaimName()){
					throw new Exception("MITI_K8S_PVC_NAME is not set");
				}
			}

			goServerlessMode = Configuration.getGoServerless();
			jobTtlAfterFinished = Configuration.getIntParameter(TTL_AFTER_FINISHED, jobTtlAfterFinished);
			inputSubPath = Configuration.getParameter(MITI_INPUT_SUB_PATH, inputSubPath);
			inputMntPath = Configuration.getParameter(MITI_INPUT_MNT_PATH, inputMntPath);
			workerCmd = Configuration.getParameter(WORKER_ENTRY_CMD, workerCmd);
			inputType = Configuration.getParameter(MITI_INPUT_TYPE, "");

			requestCPUDef = Configuration.getParameter(MITI_REQ_CPU_DEF, requestCPUDef);
			requestMemoryDef = Configuration.getParameter(MITI_REQ_MEMORY_DEF, requestMemoryDef);

			requestCPUDefFargate = Configuration.getParameter(MITI_REQ_CPU_DEF_SERVERLESS, requestCPUDefFargate);
			requestMemoryDefFargate = Configuration.getParameter(MITI_REQ_MEMORY_DEF_SERVERLESS, requestMemoryDefFargate);


			workerSleepOnComplete = Configuration.getParameter(MITI_WORKER_SLEEP_ON_COMPLETE, workerSleepOnComplete);
			mitiDownloadsSchedule = Configuration.getParameter(MITI_DOWNLOADS_SCHEDULE, mitiDownloadsSchedule);

		} catch (IOException e) {
			throw new Exception(e);
		}
	}

	/**
	 * Builds either a CronJob or a one-shot Job for the downloads worker and submits it to the
	 * namespace. It returns true on success; any API error is rethrown carrying the server's
	 * response body.
	 */
	public boolean startDownloadsJob(String namespace, ExtractDownloadsRequest extractRequest) throws Exception {

		String sessionId = extractRequest.getSessionId();
		String tenantId = extractRequest.getTenantId();
		String version = extractRequest.getVersion();
		boolean bCron = extractRequest.isCronJob();

		String downloadsPath = SessionController.getDownloadsPath(version);

		String sessionPath = SessionController.getSessionPath(tenantId, version, sessionId);

		DEBUG.log(String.format("Creating sessionPath: %s",sessionPath));
		// The session directory must exist before saveRequest and saveResponse write their YAML
		// files into it, and before it is mounted.
		new File(sessionPath).mkdirs();


		String dockerImage = extractRequest.getDockerImage();

		String workerType = KubernetesClient.WORKER_DOWNLOADS_CONTAINER_NAME;

		StartSessionRequest.GoServerlessOption fargateOption = extractRequest.getGoServerlessOption();

		DEBUG.log(extractRequest.toString());

		String jobName = getJobName(sessionId);

		IJob job = null;

		// A CronJob gets the configured schedule and a successful-jobs history limit of 0. A plain
		// Job gets the finished-job time-to-live instead. Both paths share the IJob calls that
		// follow.
		if(bCron){
			DEBUG.log("Cron JobName=" + jobName );
			job = new KCronJob(jobName);
			((KCronJob) job).setSchedule(mitiDownloadsSchedule);
			((KCronJob) job).setSuccessfulJobsHistoryLimit(0);
		} else {
			job = new KJob(jobName);
			DEBUG.log("JobName=" + jobName );
			((KJob) job).setTtlAfterFinished(jobTtlAfterFinished);
		}
		job.setAutomountServiceAccountToken(false);
		job.addRestartPolicy("Never");

		job.addJobLabel(WORKER_SESSION_ID_LABEL, sessionId);
		job.addJobLabel(JOB_TYPE, workerType);

		job.addJobLabel(WORKER_TENANT_ID_LABEL, tenantId);


		// The pod template labels are what the pod-listing selectors in getWorkersStates match.
		// WorkerState later parses the EXECUTION_TYPE label with Enum.valueOf, so every pod it
		// reads must carry this label with an exact enum name.
		job.addJobSpecTemplateLabel(WORKER_SESSION_ID_LABEL, sessionId);
		job.addJobSpecTemplateLabel(POD_TYPE, workerType);

		job.addJobSpecTemplateLabel(WORKER_TENANT_ID_LABEL, tenantId);

		job.addJobSpecTemplateLabel(EXECUTION_TYPE, WorkerState.ExecutionType.CLUSTER.toString());

		// Example: with a DEFAULT request option and a configured mode of InsufficientResources
		// this is false, so placePod adds no serverless settings.
		boolean allowGoServerless = isGoServerless(fargateOption, goServerlessMode);

		placePod(job, workerType, Configuration.isUseNodeSelector(), allowGoServerless);


		// The container is fetched by the same name used as the pod-type label, so both refer to
		// the downloads worker.
		KJob.Container container = job.getContainer(workerType);
		container.setImage(dockerImage);
		container.setImagePullPolicy("Always");


		Map<String, String> volumeMounts = new HashMap<>();


		// Sub-paths are taken relative to the volume root. Each path must start with the mount path
		// plus a separator. For example, with mount path "/mnt/efs" and downloads path
		// "/mnt/efs/dl/v1", the sub-path is "dl/v1". The session path is mounted at the same
		// absolute path it has here, so the worker sees the same location.
		volumeMounts.put(DOWNLOADS_MOUNT_POINT, getSubPath(downloadsPath));
		// The session path serves as both the mount point and the source of the sub-path. For
		// example, with mount path "/mnt/efs" and session path "/mnt/efs/t/v/s", the container
		// sees "/mnt/efs/t/v/s" backed by sub-path "t/v/s".
		volumeMounts.put(sessionPath, getSubPath(sessionPath));

		// The namespace is passed as null here. On non-Azure clouds this call also creates each
		// mount directory locally and can throw IOException.
		setupMountPoints(job, container, null, volumeMounts);

		Map<String,String> var = new HashMap<>();
		var.put(MITI_SESSION_PATH, sessionPath);
		var.put(MITI_WORKER_SLEEP_ON_COMPLETE, workerSleepOnComplete);
		var.put(WORKER_ENTRY_CMD, workerCmd);

		container.setEnvVars(var);

		try {
			BatchV1Api b = new BatchV1Api(client);

			String requestText = "";
			String responseText = "";
			// The request YAML is saved before the create call, so it is on disk even when the API
			// rejects the job. The response is saved only after a successful create.
			if(bCron){
				requestText = ((KCronJob)job).getJob().toString();
				saveRequest("", requestText, sessionPath);

				V1CronJob response = b.createNamespacedCronJob(namespace, ((KCronJob)job).getJob(), null, null, null, null);
				responseText = response.toString();
				saveResponse("", responseText, sessionPath);

			} else{
				requestText = ((KJob)job).getJob().toString();
				saveRequest("", requestText, sessionPath);

				V1Job response = b.createNamespacedJob(namespace, ((KJob)job).getJob(), null, null,  null,  null);
				responseText = response.toString();
				saveResponse("", responseText, sessionPath);
			}
		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
			throw new Exception(e.getResponseBody(), e);
		}

		return true;
	}

	/**
	 * The whole Job spec comes from BasicWorkerJobBuilder. Unlike startDownloadsJob, this method
	 * does not create the session directory; if it is missing, the two saves only print a stack
	 * trace and the job is still submitted.
	 */
	public boolean startWorkerJob(String namespace, StartSessionRequest request) throws Exception {

		String sessionId = request.getSessionId();
		String version = request.getVersion();

		String sessionPath = SessionController.getSessionPath(request.getTenantId(), version, sessionId);

		BatchV1Api b = new BatchV1Api(client);

		KJob job = BasicWorkerJobBuilder.get().build(namespace, request);

		try {

			String requestText = job.getJob().toString();
			saveRequest("", requestText, sessionPath);

			V1Job response = b.createNamespacedJob(namespace, job.getJob(), null, null,  null,  null);
			String responseText = response.toString();
			saveResponse("", responseText, sessionPath);
		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
			throw new Exception(e.getResponseBody(), e);
		}
		return true;
	}

	private void saveRequest(String prefix, String text, String path){
		saveEx(prefix, text, "Request.yaml", path);
	}
	private void saveResponse(String prefix, String text, String path){
		saveEx(prefix, text, "Response.yaml", path);
	}
	/**
	 * Writes the text as UTF-8 to path/prefix+suffix and replaces any earlier file of that name.
	 * Every call shown passes an empty prefix, so the files are simply Request.yaml and
	 * Response.yaml. I/O errors are printed and swallowed, so a failed save never stops job
	 * creation.
	 */
	private void saveEx(String prefix, String text, String suffix, String path){
		try (OutputStream fos = new FileOutputStream(new File(path, prefix + suffix));
			 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)
		) {
			writer.write(text);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps letters, digits, hyphens and dots in the session id, turns every other character into
	 * a hyphen, and appends the current epoch milliseconds. Example: "ab_c/1" becomes "ab-c-1-"
	 * followed by the millisecond count. Two calls within the same millisecond give the same name.
	 */
	public static String getJobName(String sessionId) {
		String jobName;
		long time = System.currentTimeMillis();
		String sessId = sessionId.replaceAll("[^0-9a-zA-Z-.]", "-");
		jobName = sessId + "-" + time;
		return jobName;
	}

	/**
	 * Because && binds tighter than ||, this is true for GO_SERVERLESS regardless of the mode, and
	 * for DEFAULT only when the mode is Always. Every other option gives false.
	 */
	public static boolean isGoServerless(StartSessionRequest.GoServerlessOption fargateOption, Configuration.GoServerlessMode goServerlessMode) {
		return fargateOption == StartSessionRequest.GoServerlessOption.DEFAULT && goServerlessMode == Configuration.GoServerlessMode.Always || fargateOption == StartSessionRequest.GoServerlessOption.GO_SERVERLESS;
	}

	/**
	 * Places the pods of the downloads and the worker Jobs: on nodes of nodeType when
	 * useNodeSelector is set, and on the cloud's serverless nodes when allowGoServerless is set.
	 */
	public static void placePod(IJob job, String nodeType, boolean useNodeSelector, boolean allowGoServerless) {
		// The cloud type is read again from Configuration rather than from an instance field,
		// because this method is static.
		Configuration.CloudType cloudType = Configuration.getCloudType();

		// With node selection on, the pod tolerates the NoSchedule taint POD_TYPE=nodeType and
		// must run on nodes labelled the same way.
		if(useNodeSelector)
		{
			job.setToleration(POD_TYPE, "Equal", nodeType, "NoSchedule");
			job.addRequiredNodeSelectorExpression(POD_TYPE, nodeType);
		}

		if( allowGoServerless )
		{
			// On EKS only a pod template label is added. No toleration or node selector is set for
			// this case.
			if(cloudType == Configuration.CloudType.AWSEKS) {

				job.addJobSpecTemplateLabel("node-type", "fargate");

				DEBUG.log("Marking pod to run on fargate. JobName=" + job.getMetadata().getName());
			}
			// On Azure the pod tolerates any value of the virtual-kubelet provider taint, and all
			// three node-selector labels must match. The two cloud checks are independent, and any
			// other cloud type gets nothing extra.
			if(cloudType == Configuration.CloudType.AZURE){
				job.setToleration("virtual-kubelet.io/provider", "Exists");
				Map<String, String> nodeSelector = new HashMap<>();

				nodeSelector.put("beta.kubernetes.io/os", "linux");
				nodeSelector.put("kubernetes.io/role", "agent");
				nodeSelector.put("type", "virtual-kubelet");
				job.putNodeSelector(nodeSelector);
			}
		}
	}

	/**
	 * Mounts each entry of volumeMounts (mount path to sub-path on the shared volume) into the
	 * container, through the configured claim or, on Azure, through AzureWorkerJobBuilder.
	 */
	public static void setupMountPoints(IJob job, KJob.Container container, String namespace, Map<String, String> volumeMounts) throws IOException {
		if(Configuration.getCloudType()==Configuration.CloudType.AZURE){
			AzureWorkerJobBuilder.setupMountPointsEx(job, container, namespace, volumeMounts);
		}
		else{
			// Every mount point shares the single volume named "efs" from the claim. The entries
			// differ only in mount path and sub-path, and each mount path is created as a local
			// directory first.
			job.addVolume("efs", Configuration.getVolumeClaimName());
			for(Map.Entry<String, String> volumeMount : volumeMounts.entrySet()){
				Files.createDirectories(Paths.get(volumeMount.getKey()));
				container.addVolumeMount("efs", volumeMount.getKey(),volumeMount.getValue() );
			}
		}
	}

	/**
	 * The path relative to the volume root; it must start with the mount path plus a separator.
	 */
	public static String getSubPath(String path) {
		// Only the length of the mount path is used; the characters are not compared. A path no
		// longer than the mount path plus one character throws StringIndexOutOfBoundsException,
		// and one exactly one character longer gives an empty sub-path.
		return path.substring(Configuration.getMountPath().length() + 1);
	}

	public void terminateDownloadsCronJobs(String namespace) throws Exception {
		// Selects every CronJob whose JOB_TYPE label marks it as a downloads job, across all
		// sessions in the namespace.
		String labelSelector = String.format("%s=%s",JOB_TYPE, KubernetesClient.WORKER_DOWNLOADS_CONTAINER_NAME);
		terminateCronJobs(namespace, labelSelector);
	}

	public void terminateDownloadsCronJob(String namespace, String sessionId) throws Exception {
		String labelSelector = String.format("%s=%s", WORKER_SESSION_ID_LABEL, sessionId);
		terminateCronJobs(namespace, labelSelector);
	}

	/**
	 * Deletes the CronJobs matched by the selector one by one, then deletes every pod whose labels
	 * match the same selector in a single collection call. An ApiException from any step stops the
	 * remaining steps and is rethrown with the response body.
	 */
	public void terminateCronJobs(String namespace, String labelSelector) throws Exception {
		try {
			DEBUG.log("Terminating Downloads Cron jobs");

			BatchV1Api b = new BatchV1Api(client);

			CoreV1Api k8sApi = new CoreV1Api(client);

			String pretty = null;
			boolean allowWatchBookmarks = false;
			String continueToken = null;
			String fieldSelector = null;

			Integer limit = null;
			String resourceVersion = null;
			String resourceVersionMatch = null;
			Boolean watch = null;

			DEBUG.log("Looking for jobs by labelSelector: " + labelSelector);

			V1CronJobList cronJobs = b.listNamespacedCronJob(
					namespace,
					pretty,
					allowWatchBookmarks,
					continueToken,
					fieldSelector,
					labelSelector,
					limit,
					resourceVersion,
					resourceVersionMatch,
					timeoutSeconds,
					watch
			);
			// An empty list skips the loop, but the pod collection delete below still runs.
			if (cronJobs.getItems().size() > 0) {
				DEBUG.log(String.format("Found %d downloads cronjob(s).", cronJobs.getItems().size()));
				for (V1CronJob item : cronJobs.getItems()) {

					String name = item.getMetadata().getName();
					DEBUG.log(String.format("Deleting %s job", name));

					b.deleteNamespacedCronJob(
							name,
							namespace,
							null,
							null,
							null, //grace period in seconds
							null,
							null,
							null

					);

				}
			}
			// The server's status for the collection delete is only logged; it is not checked.
			DEBUG.log("Deleting cronjob's pod...");
			V1Status deleteResult = k8sApi.deleteCollectionNamespacedPod(
					namespace,
					null,
					null,
					null,
					null,
					null, //grace period in seconds
					labelSelector,
					null,
					null,
					null,
					null,
					null,
					timeoutSeconds,
					null
			);

			DEBUG.log(deleteResult.toString());

		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
			throw new Exception(e.getResponseBody(), e);
		}
	}

	public void terminateCachedWorkers(String namespace) throws Exception {
		DEBUG.log("Terminating cached workers");
		String labelSelector = String.format("%s=%s",WORKER_IS_CACHED_LABEL,"true");
		terminateJob(namespace, labelSelector);
	}

	public void terminateJobBySessionId(String namespace, String sessionId) throws Exception {
		DEBUG.log("Terminating session " + sessionId);
		String labelSelector = String.format("%s=%s",WORKER_SESSION_ID_LABEL,sessionId);
		terminateJob(namespace, labelSelector);
	}

	/**
	 * Lists the Jobs that match the selector and deletes each one with a zero grace period. It
	 * then removes the pods that match the same selector through a separate collection delete,
	 * also with zero grace, instead of relying on the job deletion. The 30-second timeout applies
	 * to the list and collection calls.
	 */
	public void terminateJob(String namespace, String labelSelector) throws Exception {

		try {


			BatchV1Api b = new BatchV1Api(client);

			CoreV1Api k8sApi = new CoreV1Api(client);

			String pretty = null;
			boolean allowWatchBookmarks = false;
			String continueToken = null;
			String fieldSelector = null;

			Integer limit = null;
			String resourceVersion = null;
			String resourceVersionMatch = null;
			Boolean watch = null;

			DEBUG.log("Looking for jobs by labelSelector: " + labelSelector);

			V1JobList jobs = b.listNamespacedJob(
					namespace,
					pretty,
					allowWatchBookmarks,
					continueToken,
					fieldSelector,
					labelSelector,
					limit,
					resourceVersion,
					resourceVersionMatch,
					timeoutSeconds,
					watch
			);
			if (jobs.getItems().size() > 0) {
				DEBUG.log(String.format("Found %d job(s).", jobs.getItems().size()));
				for (V1Job item : jobs.getItems()) {

					String name = item.getMetadata().getName();
					DEBUG.log(String.format("Deleting %s job", name));

					b.deleteNamespacedJob(name, namespace, null, null, 0, null, null, null);

				}
			}
			DEBUG.log("Deleting pod...");

			k8sApi.deleteCollectionNamespacedPod(
					namespace,
					null,
					null,
					null,
					null,
					0, //grace period in seconds
					labelSelector,
					null,
					null,
					null,
					null,
					null,
					timeoutSeconds,
					null
			);

		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
			throw new Exception(e.getResponseBody(), e);
		}
	}

	/**
	 * Container reasons that getWorkerContainerStatus treats as failure. A reason found in either
	 * list gives FAILED.
	 */
	static String[] waitingStates = {"CrashLoopBackOff", "ErrImagePull", "ImagePullBackOff", "CreateContainerConfigError", "InvalidImageName", "CreateContainerError"};
	static String[] terminatedStates =  {"OOMKilled", "Error", "ContainerCannotRun", "DeadlineExceeded"};
	/**
	 * Timeout in seconds passed to the list and collection-delete calls of this class, except the
	 * node listing and the session pod lookup.
	 */
	final int timeoutSeconds = 30;
	/**
	 * Reports the state of every regular worker pod and then every downloads pod in the
	 * namespace, with one callback per pod. API errors are logged and not rethrown, so the caller may
	 * simply get fewer callbacks.
	 */
	public void getWorkersStates(String namespace, IOnWorkerStateUpdate callback) throws Exception {

		try {
			CoreV1Api api = new CoreV1Api(client);

			String labelSelector = String.format("%s=%s", POD_TYPE, WORKER_CONTAINER_NAME);
			// The regular workers are reported first, then the downloads pods. An API error on the
			// first list skips the second list as well.
			V1PodList podList = api.listNamespacedPod(
					namespace,
					null,
					false,
					null,
					null,
					labelSelector,
					null,
					null,
					null,
					timeoutSeconds,
					false);
			checkStatus(callback, podList);

			labelSelector = String.format("%s=%s", POD_TYPE, WORKER_DOWNLOADS_CONTAINER_NAME);
			V1PodList podListCron = api.listNamespacedPod(
					namespace,
					null,
					false,
					null,
					null,
					labelSelector,
					null,
					null,
					null,
					timeoutSeconds,
					false);
			checkStatus(callback, podListCron);

		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the events whose involvedObject.name equals the pod's name and returns the final
	 * item in the list the server sends. It returns null when there are no events or when the API
	 * call fails, because that error is only logged.
	 */
	public CoreV1Event getLastEvent(V1Pod pod){
		CoreV1Event lastEvent = null;
		String namespace = pod.getMetadata().getNamespace();
		try {
			String fieldSelector = String.format("involvedObject.name=%s", pod.getMetadata().getName());
			CoreV1Api api = new CoreV1Api(client);
			boolean allowWatchBookmarks = false;
			CoreV1EventList eventsList = api.listNamespacedEvent(
					namespace,
					null,
					allowWatchBookmarks,
					null,
					fieldSelector,
					null,
					null,
					null,
					null,
					timeoutSeconds,
					false
			);
			List<CoreV1Event> items = eventsList.getItems();
			if(items!=null && items.size()>0){
				lastEvent = items.get(items.size()-1);
			}
		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
		}
		return lastEvent;
	}



	public void printNodesInfo(){
		try {
			CoreV1Api api = new CoreV1Api(client);
			// Node listing uses its own 15-second timeout. Each node's name, UID, provider id,
			// allocatable resources, capacity and conditions are written as one debug line.
			V1NodeList nodes = api.listNode(null,false, null, null, null, null, null, null,15,null);

			if(nodes!=null){
				for(V1Node node : nodes.getItems()){
					String nodeName = node.getMetadata().getName();
					String nodeUID = node.getMetadata().getUid();
					String nodeProviderId = node.getSpec().getProviderID();

					Map<String, Quantity> allocatable = node.getStatus().getAllocatable();
					Map<String, Quantity> capacity = node.getStatus().getCapacity();
					List<V1NodeCondition> conditions = node.getStatus().getConditions();

					StringBuilder nodeInfo = new StringBuilder();
					nodeInfo.append(String.format("NodeName: %s", nodeName ) );
					nodeInfo.append(String.format(" nodeUID: %s", nodeUID ) );
					nodeInfo.append(String.format(" nodeProviderId: %s", nodeProviderId ) );
					nodeInfo.append(String.format(" allocatable: %s", allocatable ) );
					nodeInfo.append(String.format(" capacity: %s", capacity ) );
					nodeInfo.append(String.format(" conditions: %s", conditions ) );
					DEBUG.log(nodeInfo.toString());
				}
			}
		} catch (ApiException e) {
			DEBUG.log(String.format("ResponseBody: %s",e.getResponseBody()));
			e.printStackTrace();

		}

	}

	/**
	 * Calls the callback once per pod, in list order. Each pod costs an extra events API call
	 * inside getWorkerState, so a large list means many requests.
	 */
	public void checkStatus(IOnWorkerStateUpdate callback, V1PodList podList) {
		if(podList.getItems().size()>0)
		{
			DEBUG.log(String.format("Found %d active pods.", podList.getItems().size()));
		}
		for (V1Pod pod : podList.getItems()) {

			WorkerState workerState = getWorkerState(pod);
			callback.onUpdate(workerState);

		}

	}


	/**
	 * A snapshot of one worker pod: identifying labels from the pod metadata, plus the condition,
	 * container state and event that getWorkerState sets after construction. The status methods
	 * interpret that snapshot.
	 */
	public static class WorkerState {
		String tenantId = "";
		String sessionId = "";
		String version = "";
		String namespace = "";
		String podName = "";
		String nodeName = "";
		V1PodCondition podLastCondition = null;
		V1ContainerState containerLastState = null;
		CoreV1Event lastPodEvent = null;
		boolean isCachedWorker = false;

		public enum ExecutionType{
			CLUSTER,
			SERVERLESS,
			RESERVED_CAPACITY
		}

		protected ExecutionType executionType = ExecutionType.CLUSTER;

		/**
		 * Enum.valueOf throws on a missing or unknown EXECUTION_TYPE label, so such a pod cannot
		 * be turned into a WorkerState. Missing session, version or tenant labels leave those
		 * fields null, and a missing cached label gives false.
		 */
		public WorkerState(V1Pod pod){
			Map<String, String> labels = pod.getMetadata().getLabels();
			executionType = ExecutionType.valueOf(labels.get(EXECUTION_TYPE));
			sessionId = labels.get(WORKER_SESSION_ID_LABEL);
			version = labels.get(WORKER_VERSION_LABEL);
			tenantId = labels.get(WORKER_TENANT_ID_LABEL);
			podName = pod.getMetadata().getName();
			nodeName = pod.getSpec().getNodeName();
			namespace = pod.getMetadata().getNamespace();
			isCachedWorker = Boolean.valueOf(labels.get(WORKER_IS_CACHED_LABEL));
		}
		public void setLastPodEvent(CoreV1Event lastPodEvent) {
			this.lastPodEvent = lastPodEvent;
		}

		/**
		 * Running overwrites a waiting reason, and a waiting reason overwrites a terminated one,
		 * because the checks run in that order. A reason in neither list and not Completed or
		 * Running leaves PENDING. A PENDING result then becomes FAILED if the last pod event is
		 * ProviderCreateFailed or FailedScaleUp. Example: a waiting reason of "ContainerCreating"
		 * with a last event of "FailedScaleUp" gives FAILED.
		 */
		public WorkerStatus getWorkerContainerStatus() {
			WorkerStatus workerStatus = WorkerStatus.PENDING;
			if(containerLastState!=null) {
				String reason = "";
				V1ContainerStateTerminated containerTerminated = containerLastState.getTerminated();
				V1ContainerStateWaiting containerWaiting = containerLastState.getWaiting();
				V1ContainerStateRunning containerRunning = containerLastState.getRunning();
				if (containerTerminated != null) {
					reason = containerTerminated.getReason();
				}
				if (containerWaiting != null) {
					reason = containerWaiting.getReason();
				}
				if (containerRunning != null) {
					reason = "Running";
				}
				if (!reason.isEmpty()) {

					if (Arrays.asList(waitingStates).contains(reason)) {
						workerStatus = WorkerStatus.FAILED;
					} else if (Arrays.asList(terminatedStates).contains(reason)) {
						workerStatus = WorkerStatus.FAILED;
					} else if (reason.equals("Completed")) {
						workerStatus = WorkerStatus.COMPLETED;
					} else if (reason.equals("Running")) {
						workerStatus = WorkerStatus.RUNNING;
					}
				}
			}
			if(workerStatus == WorkerStatus.PENDING)
			{
				if(lastPodEvent!=null)
				{
					String eventReason = lastPodEvent.getReason();
					if(eventReason.equals("ProviderCreateFailed") || eventReason.equals("FailedScaleUp")){
						workerStatus = WorkerStatus.FAILED;
					}
				}
			}
			return workerStatus;
		}

		/**
		 * Joins three parts with ". ": the pod condition message, the container detail and the
		 * last event message. For a running container the detail is its start time in local form;
		 * otherwise it is the terminated or waiting message. A null part is formatted as the word
		 * "null".
		 */
		public String getWorkerContainerStatusReason() {
			String containerReason = "";
			if(containerLastState!=null) {
				V1ContainerStateRunning containerRunning = containerLastState.getRunning();
				V1ContainerStateTerminated containerTerminated = containerLastState.getTerminated();
				V1ContainerStateWaiting containerWaiting = containerLastState.getWaiting();

				if (containerRunning != null) {
					OffsetDateTime startedAt = containerRunning.getStartedAt();
					LocalDateTime localDateTime = startedAt.toLocalDateTime();
					containerReason = "Started at: " + localDateTime.toString();
				} else if (containerTerminated != null) {
					containerReason = containerTerminated.getMessage();
				} else if (containerWaiting != null) {
					containerReason = containerWaiting.getMessage();
				}
			}
			String eventMsg = "";
			if(lastPodEvent!=null){
				eventMsg = lastPodEvent.getMessage();
			}
			return String.format("%s. %s. %s", getPodConditionReasonMsg(), containerReason, eventMsg);
		}

		public String getPodConditionReason() {
			String reason = "";
			if (podLastCondition != null) {
				reason = podLastCondition.getReason();
			}
			// A condition whose reason is null also gives an empty string, so callers never
			// receive null from this method.
			return reason == null ? "":reason;
		}

		/**
		 * True when the first pod condition last changed more than the configured timeout ago,
		 * counted in whole seconds, with both times taken with their offsets.
		 */
		public boolean isTransitionExceeded() {
			// The count comes from Duration.between, so a transition time in the future gives a
			// negative count and false.
			boolean exceeded = false;
			if (podLastCondition != null) {
				OffsetDateTime lastTransitionTime = podLastCondition.getLastTransitionTime();
				long totalSeconds = Duration.between(lastTransitionTime, OffsetDateTime.now()).getSeconds();
				exceeded = totalSeconds > Configuration.getPodTransitionTimeout();
			}
			return exceeded;
		}

		/**
		 * Unlike getPodConditionReason, this returns the condition message as it is, which may be
		 * null.
		 */
		public String getPodConditionReasonMsg() {
			String msg = "";
			if (podLastCondition != null) {
				msg = podLastCondition.getMessage();
			}
			return msg;
		}

		public String getTenantId() {
			return tenantId;
		}

		public String getSessionId() {
			return sessionId;
		}



		public String getPodName() {
			return podName;
		}

		public String getNodeName() {
			return nodeName;
		}

		public void setPodLastCondition(V1PodCondition lastCondition) {
			podLastCondition = lastCondition;
		}

		public void setContainerLastState(V1ContainerState containerLastState) {
			this.containerLastState = containerLastState;
		}

		public ExecutionType getExecutionType() {
			return executionType;
		}

		public boolean isCachedWorker() {
			return isCachedWorker;
		}

		@Override
		public String toString() {
			String workerStateEx = "";
			String sessId = String.format("SessionId: %s", sessionId);
			String execType = String.format("ExecType: %s", executionType.toString());
			String sPodStatus = "";
			String sPodCondition = "";
			String sPodNodeName = "";
			String sPodName = String.format("PodName: %s", getPodName());
			String sPodLastEvent = "";
			String sContainerState = "";
			sPodNodeName = String.format("NodeName: %s", getNodeName());
			WorkerStatus workerContainerStatus = getWorkerContainerStatus();
			sPodStatus = String.format("WorkerStatus: %s", workerContainerStatus.toString());

			String podConditionReason = "";
			String podConditionMsg = "";
			if (podLastCondition != null) {
				podConditionReason = podLastCondition.getReason();
				podConditionMsg = podLastCondition.getMessage();
				sPodCondition = String.format("PodLastConditionReason: %s, PodLastConditionMsg: %s", podConditionReason, podConditionMsg);
			}
			String containerReason = "";
			String containerMsg = "";
			if(containerLastState!=null){
				V1ContainerStateRunning containerRunning = containerLastState.getRunning();
				V1ContainerStateTerminated containerTerminated = containerLastState.getTerminated();
				V1ContainerStateWaiting containerWaiting = containerLastState.getWaiting();

				containerMsg = "";
				if (containerRunning != null) {
					OffsetDateTime startedAt = containerRunning.getStartedAt();
					LocalDateTime localDateTime = startedAt.toLocalDateTime();
					containerMsg = "Started at: " + localDateTime.toString();
				} else if (containerTerminated != null) {
					containerMsg = containerTerminated.getMessage();
					containerReason = containerTerminated.getReason();
				} else if (containerWaiting != null) {
					containerMsg = containerWaiting.getMessage();
					containerReason = containerWaiting.getReason();
				}
				sContainerState = String.format("ContainerStateReason: %s, Msg: %s", containerReason, containerMsg);
			}
			String podEventReason = "";
			String podEventMsg = "";
			if(lastPodEvent!=null){
				podEventReason = lastPodEvent.getReason();
				podEventMsg = lastPodEvent.getMessage();
				sPodLastEvent = String.format("LastPodEventReason: %s, Msg: %s", podEventReason, podEventMsg);
			}

			workerStateEx =  String.format("%s, %s, %s, %s, %s, %s, %s, %s",
					sessId,
					execType,
					sPodStatus,
					sPodCondition,
					sContainerState,
					sPodLastEvent,
					sPodName,
					sPodNodeName
			);
			return workerStateEx;
		}

		public String getVersion() {
			return version;
		}
	}
	/**
	 * Each status carries a fixed integer code, readable through getValue, that follows the
	 * declaration order from 0 to 3.
	 */
	public enum WorkerStatus{
		COMPLETED(0),
		PENDING(1),
		FAILED(2),
		RUNNING(3);

		private final int value;

		WorkerStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	/**
	 * The condition stored is the first entry of the pod's condition list, and the container state
	 * is that of the first container status. The last event requires an extra API call. Any piece
	 * that is absent stays null in the WorkerState.
	 */
	private WorkerState getWorkerState(V1Pod pod) {
		WorkerState workerState = new WorkerState(pod);
		V1PodStatus podStatus = pod.getStatus();

		List<V1PodCondition> conditions = podStatus.getConditions();
		if(conditions!=null && conditions.size() > 0){
			V1PodCondition lastCondition = conditions.get(0);
			if(lastCondition!=null){
				workerState.setPodLastCondition(lastCondition);
			}
		}
		List<V1ContainerStatus> containerStatuses = podStatus.getContainerStatuses();
		if(containerStatuses!=null && containerStatuses.size() > 0){
			V1ContainerState containerState = containerStatuses.get(0).getState();
			workerState.setContainerLastState(containerState);
		}
		CoreV1Event lastEvent = getLastEvent(pod);
		if(lastEvent!=null){
			workerState.setLastPodEvent(lastEvent);
		}
		return workerState;
	}

	/**
	 * Lists all namespaces and creates one only if none has exactly this name, so calling it again
	 * for an existing namespace does nothing. API errors are rethrown with the response body.
	 */
	public void createNamespace(String namespaceName) throws Exception {
		CoreV1Api api = new CoreV1Api(client);
		try {
			V1NamespaceList namespaceList = api.listNamespace(null, true, null, null, null, null, null, null, null, null);
			V1Namespace found = namespaceList.getItems().stream().filter(namespace -> namespace.getMetadata().getName().equals(namespaceName)).findAny().orElse(null);
			if(found == null)
			{
				V1Namespace newNamespace = new V1Namespace();
				V1ObjectMeta meta = new V1ObjectMeta();
				meta.setName(namespaceName);
				newNamespace.setMetadata(meta);

				api.createNamespace(newNamespace, null, null, null, null);
			}
		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
			throw new Exception(e.getResponseBody(), e);
		}
	}
	private V1Pod getSessionPod(String namespace, String sessionId){

		String labelSelector = String.format("%s=%s", WORKER_SESSION_ID_LABEL, sessionId);
		CoreV1Api api = new CoreV1Api(client);
		V1Pod sessionPod = null;
		try {
			// This lookup passes a timeout of 0 instead of the shared timeoutSeconds.
			V1PodList podList = api.listNamespacedPod(namespace, null, false, null, null, labelSelector, null, null, null, 0, false);
			if(podList.getItems().size()>0)
			{
				// When several pods match, the first one listed is used and the count is logged as
				// an error. No match or an API error returns null.
				sessionPod = podList.getItems().get(0);
				if(podList.getItems().size()>1)
				{
					ERROR.log(String.format("Too many pods (%d) for the session %s", podList.getItems().size(), sessionId));
				}
			}
			else
			{
				ERROR.log(String.format("Cloud not find Pod for the session %s", sessionId));
			}
		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
		}
		return  sessionPod;
	}
	/**
	 * Returns the name of the recreated pod, or null when no pod matches the session or the
	 * restart fails.
	 */
	public String restartSessionPod(String namespace, String sessionId){
		String newPodName = null;
		V1Pod pod = getSessionPod(namespace, sessionId);
		if(pod!= null)
		{
			V1Pod restartedPod = restartPod(namespace, pod);
			if(restartedPod != null){

				newPodName = restartedPod.getMetadata().getName();
			}

		}
		return newPodName;
	}

	private V1Pod restartPod(String namespace, V1Pod oldPod){

		// The delete runs before the create. If the create fails after a successful delete, the
		// old pod stays deleted and null is returned.
		try {
			deletePod(namespace, oldPod);
			return createPod(namespace, oldPod);
		} catch (ApiException e) {
			DEBUG.log(e.getResponseBody());
			e.printStackTrace();
		}

		return null;
	}

	private void deletePod(String namespace, V1Pod pod) throws ApiException {
		CoreV1Api api = new CoreV1Api(client);

		String name = pod.getMetadata().getName();

		// A zero grace period asks the server to remove the pod at once.
		api.deleteNamespacedPod(name, namespace, null, null, 0, null, null, null);
		DEBUG.log(String.format("Deleted pod %s", name));
	}

	private V1Pod createPod(String namespace, V1Pod pod) throws ApiException {
		CoreV1Api api = new CoreV1Api(client);
		//delete resource version
		pod.getMetadata().setResourceVersion(null);

		V1Pod result = api.createNamespacedPod(namespace, pod, null, null, null, null);
		DEBUG.log(String.format("Created pod %s", result.getMetadata().getName()));

		return result;
	}

	/**
	 * Implemented by callers of getWorkersStates. checkStatus invokes it once for each listed pod.
	 */
	public interface IOnWorkerStateUpdate {
		public void onUpdate(WorkerState workerState);
	}

	/**
	 * Returns the mode read from Configuration at construction. startDownloadsJob combines it with
	 * the request's option through isGoServerless.
	 */
	public Configuration.GoServerlessMode getServerlessMode() {
		return goServerlessMode;
	}
}
