package MITI.mimb.cloud.configuration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * MITI environment configuration class.
 * Provides also access to known environment variables
 * and their default values.
 */
public class Configuration {

    /**
     * Worker namespace name.
     */
    private final static String MITI_WORKER_NAMESPACE = "MITI_WORKER_NAMESPACE";
    private final static String MITI_WORKER_NAMESPACE_DEF_VALUE = "default";

    /**
     * Test system flag.
     */
    private final static String MITI_IS_TEST_SYSTEM = "MITI_IS_TEST_SYSTEM";
    private final static boolean MITI_IS_TEST_SYSTEM_DEF_VALUE = false;

    /**
     * Docker repository name.
     */
    private final static String MITI_DOCKER_REPOSITORY = "MITI_DOCKER_REPOSITORY";
    private final static String MITI_DOCKER_REPOSITORY_DEF_VALUE = "public.ecr.aws/c3n5p7e8";
    /**
     * Worker image name.
     */
    private final static String MITI_WORKER_IMAGE = "MITI_WORKER_IMAGE";
    private final static String MITI_WORKER_IMAGE_DEF_VALUE = "mimb_worker";
    

    /**
     * Debug Worker image name.
     */
    private final static String MITI_DBG_WORKER_IMAGE = "MITI_DBG_WORKER_IMAGE";
    private final static String MITI_DBG_WORKER_IMAGE_DEF_VALUE = "";
    
    /**
     * Downloads worker image name.
     */
    private final static String MITI_DOWNLOADS_WORKER_IMAGE = "MITI_DOWNLOADS_WORKER_IMAGE";
    private final static String MITI_DOWNLOADS_WORKER_IMAGE_DEF_VALUE = "mimb_worker_downloads";
    
    /**
     * Use cron for the downloads worker.
     */
    private final static String MITI_USE_DOWNLOADS_WORKER_CRON = "MITI_USE_DOWNLOADS_WORKER_CRON";
    private final static boolean MITI_USE_DOWNLOADS_WORKER_CRON_DEF_VALUE = true;

    /**
     * MIMB* versions to support.
     */
    private final static String MITI_MIMB_VERSIONS = "MITI_MIMB_VERSIONS";
    private final static String MITI_MIMB_VERSIONS_DEF_VALUE = "11.0 11.1";

    /**
     * PV mount path.
     */
    private final static String MITI_PV_MOUNT_PATH = "MITI_PV_MOUNT_PATH";

    private final static String MITI_PV_MOUNT_PATH_DEF_VALUE = "/mnt";

    /**
     * Tenants subpath
     */
    private final static String TENANTS_SUB_PATH = "MITI_TENANTS_SUB_PATH";
    private final static String TENANTS_SUB_PATH_DEF_VALUE = "tenants";

    /**
     * Print resource usage
     */
    private final static String MITI_PRINT_RES_USAGE = "MITI_PRINT_RES_USAGE";
    private final static boolean MITI_PRINT_RES_USAGE_DEF_VALUE = false;

    /**
     * Is multi tenant
     */
    final protected static String IS_MULTI_TENANT = "MITI_IS_MULTI_TENANT";
    private final static boolean IS_MULTI_TENANT_DEF_VALUE = false;

    /**
     * Single tenant name
     */
    final protected static String MITI_SINGLE_TENANT_NAME = "MITI_SINGLE_TENANT_NAME";
    private final static String MITI_SINGLE_TENANT_NAME_DEF_VALUE = "singleTenant";

    /**
     * Cloud environment
     */
    final protected static String MITI_ENV_TYPE = "MITI_ENV_TYPE";
    final protected static CloudType MITI_ENV_TYPE_DEF_VALUE = CloudType.NONE;

    /**
     * Session folder Time To Live in seconds
     */
    final private static String MITI_SESSION_FOLDER_TTL_SEC = "MITI_SESSION_FOLDER_TTL_SEC";
    /**
     * 60*60*24*5 = 432000 seconds, which is five days.
     */
    final private static int MITI_SESSION_FOLDER_TTL_SEC_DEF_VALUE = 60 * 60 * 24 * 5;

    /**
     * Session folder Time To Live interval in seconds
     */
    final private static String MITI_SESSION_FOLDER_TTL_INV = "MITI_SESSION_FOLDER_TTL_INV";
    /**
     * 60*60*24 = 86400 seconds, which is one day.
     */
    final private static int MITI_SESSION_FOLDER_TTL_INV_DEF_VALUE = 60 * 60 * 24;

    /**
     * Request timeout in seconds
     */
    final private static String MITI_REQUEST_TIMEOUT_SEC = "MITI_REQUEST_TIMEOUT_SEC";
	/**
	 * 60*5 = 300 seconds.
	 */
	final private static int MITI_REQUEST_TIMEOUT_SEC_DEF_VALUE = 60 * 5;

    /**
     * Worker service account name
     */
    final private static String MITI_WORKER_SERVICE_ACCOUNT_NAME = "MITI_WORKER_SERVICE_ACCOUNT_NAME";
	final private static String MITI_WORKER_SERVICE_ACCOUNT_NAME_DEF_VALUE = "";

    /**
     * Use cached workers
     */
    final private static String MITI_USE_CACHED_WORKERS_COUNT = "MITI_USE_CACHED_WORKERS_COUNT";
	final private static int MITI_USE_CACHED_WORKERS_COUNT_DEF_VALUE = 2;
    
    /**
     * Use node selector of Nodepool type ?
     */
    final private static String MITI_USE_NODE_SELECTOR = "MITI_USE_NODE_SELECTOR";
	final private static boolean MITI_USE_NODE_SELECTOR_DEF_VALUE = false;

    final private static String MITI_WORKER_LOG_LEVEL = "MITI_WORKER_LOG_LEVEL";
    final private static String MITI_WORKER_LOG_LEVEL_DEF_VALUE = null;

    /**
     * CSI file share name and mount options.
     */
    final private static String MITI_CSI_SHARE_NAME = "MITI_CSI_SHARE_NAME";
    final private static String MITI_CSI_SHARE_NAME_DEF_VALUE = "miti-mimb-file-share";

    final private static String MITI_CSI_MOUNT_OPTIONS = "MITI_CSI_MOUNT_OPTIONS";
    final private static String MITI_CSI_MOUNT_OPTIONS_DEF_VALUE = "dir_mode=0777,file_mode=0777,cache=strict,actimeo=30,nosharesock";

    /**
     * Go serverless mode.
     */
    final private static String MITI_GO_SERVERLESS = "MITI_GO_SERVERLESS";
    final private static GoServerlessMode MITI_GO_SERVERLESS_DEF_VALUE = GoServerlessMode.InsufficientResources;

    /**
     * EKS cluster has reserved capacity.
     */
    private final static String MITI_HAS_RESERVED_CAPACITY = "MITI_HAS_RESERVED_CAPACITY";
    final private static boolean MITI_HAS_RESERVED_CAPACITY_DEF_VALUE = false;

    /**
     * Name of reserved capacity pool.
     */
    private final static String MITI_RESERVED_CAPACITY_POOL_NAME = "MITI_RESERVED_CAPACITY_POOL_NAME";
    final private static String MITI_RESERVED_CAPACITY_POOL_NAME_DEF_VALUE = "";

    /**
     * Configuration for how long to keep k8s job after it is marked as completed (complete/failed).
     */
    public final static String JOB_TTL_AFTER_FINISHED = "MITI_K8S_JOB_TTL_AFTER_FINISHED_SEC";
    /**
     * These non-final static defaults are read when each getter is called, so a change made to
     * them from within the package affects later calls.
     */
    static Integer jobTtlAfterFinished = 20;

    /**
     * Configuration for name of the volume claim.
     */
    public final static String VOLUME_CLAIM_NAME = "MITI_K8S_PVC_NAME";
    static String volumeClaimName = null;

    /**
     * Configuration for if to sleep the worker after finish (for debugging).
     */
    public final static String MITI_WORKER_SLEEP_ON_COMPLETE = "MITI_WORKER_SLEEP_ON_COMPLETE";
    static String workerSleepOnComplete = "0";

    /**
     * Configuration for the entry command to run.
     */
    public final static String WORKER_ENTRY_CMD = "MITI_WORKER_ENTRY_CMD";
    private static String workerCmd = "";

    public final static String MITI_CACHED_WORKER_ENTRY_CMD = "MITI_CACHED_WORKER_ENTRY_CMD";
    /**
     * The shell, not Java, expands ${MITI_SESSION_PATH}, so the worker container must have it set.
     * The loop polls every 5 seconds while the waiting flag file is missing or empty, and ends once
     * the trigger is written into it. Then MITI_OEM_CALLER_ID is exported from oem.token only if
     * that file exists.
     */
    private static String cachedWorkerCmd = "while [ ! -s \"${MITI_SESSION_PATH}/cached_worker_waiting.flag\" ] ; " +
    "  do  " +
    "  sleep 5 ; done ; if [ -f \"${MITI_SESSION_PATH}/oem.token\" ] ; then export MITI_OEM_CALLER_ID=$(cat ${MITI_SESSION_PATH}/oem.token); fi  ;";

    /**
     * Configuration for the input type, mount path and sub path.
     */
    public final static String MITI_INPUT_TYPE = "MITI_INPUT_TYPE";
    static String inputType = "";

    private final static String MITI_INPUT_MNT_PATH = "MITI_INPUT_MNT_PATH";
    private static String inputMntPath = "/mnt/input";

    private final static String MITI_INPUT_SUB_PATH = "MITI_INPUT_SUB_PATH";
    private static String inputSubPath = "input";


    /**
     * Default CPU AND MEMORY requests.
     */
    public final static String MITI_REQ_CPU_DEF = "MITI_CPU_REQ";
    /**
     * These are strings that are passed through as given, for example "500m" or "2G"; they are not
     * parsed or validated here.
     */
    static String requestCPUDef = "1";
    public final static String MITI_REQ_MEMORY_DEF = "MITI_MEMORY_REQ";
    static String requestMemoryDef = "2G";

    public final static String MITI_REQ_CPU_DEF_CACHED = "MITI_CPU_REQ_CACHED";
    static String requestCPUDefCached = "500m";
    public final static String MITI_REQ_MEMORY_DEF_CACHED = "MITI_MEMORY_REQ_CACHED";
    static String requestMemoryDefCached = "1G";

    public final static String MITI_REQ_CPU_DEF_SERVERLESS = "MITI_CPU_REQ_SERVERLESS";
    static String requestCPUDefFargate = "2";
    public final static String MITI_REQ_MEMORY_DEF_SERVERLESS = "MITI_MEMORY_REQ_SERVERLESS";
    static String requestMemoryDefFargate = "4G";

    /**
     * Configuration for the use of reserved node over CPU.
     */
    public final static String MITI_USE_RESERVED_OVER_CPU = "MITI_USE_RESERVED_OVER_CPU";
    static int reservedOverCpu = 4;
    /**
     * Configuration for the use of reserved node over Memory.
     */
    public final static String MITI_USE_RESERVED_OVER_MEMORY = "MITI_USE_RESERVED_OVER_MEMORY";
    static int reservedOverMemory = 16;

    /**
     * How long to wait (at max) for pod transition, in seconds.
     */
    public final static String MITI_POD_TRANSITION_TIMEOUT_SEC = "MITI_POD_TRANSITION_TIMEOUT_SEC";
    static int podTransitionTimeoutSec = 300;


    /**
     * This enum represents possible cloud environment types
     */
    public static enum CloudType {
        DOCKER,
        AWSEKS,
        GCP,
        AZURE,
        NONE;

        /**
         * Matching ignores letter case; null or unknown text gives NONE, so a misspelt
         * MITI_ENV_TYPE is indistinguishable from an unset one.
         */
        public static CloudType get(String value) {
            if (value != null) {
                for (CloudType type : CloudType.values()) {
                	if (type.name().equalsIgnoreCase(value)) {
                		return type;
                	}
                }
            }
            return CloudType.NONE;
        }
    }

    /**
     * This enum represents possible go serverless options
     */
    public static enum GoServerlessMode {
        Always,
        InsufficientResources,
        Never;

        /**
         * Matching ignores letter case, so "always" and "ALWAYS" both give Always; null or any
         * unknown text gives Never, which differs from the class default of InsufficientResources.
         */
        public static GoServerlessMode get(String value) {
            if (value != null) {
                for (GoServerlessMode type : GoServerlessMode.values()) {
                	if (type.name().equalsIgnoreCase(value)) {
                		return type;
                	}
                }
            }
            return GoServerlessMode.Never;
        }
    }

    /**
     * Get namespace name.
     *
     * @return Namespace name.
     */
    public static String getNamespace() {
        return getParameter(MITI_WORKER_NAMESPACE, MITI_WORKER_NAMESPACE_DEF_VALUE);
    }

    public static String getDockerRepositoryUrl() {
        return getParameter(MITI_DOCKER_REPOSITORY, MITI_DOCKER_REPOSITORY_DEF_VALUE);
    }

    public static String getDownloadsImage() {
        String registry = getDockerRepositoryUrl();
        // This joins the repository and image with a slash, for example
        // "<repository>/mimb_worker_downloads" with the defaults.
        return registry + "/" + getParameter(MITI_DOWNLOADS_WORKER_IMAGE, MITI_DOWNLOADS_WORKER_IMAGE_DEF_VALUE);
    }

    public static boolean useDownloadsCron() {
        return  getBoolParameter(MITI_USE_DOWNLOADS_WORKER_CRON, MITI_USE_DOWNLOADS_WORKER_CRON_DEF_VALUE);
    }

    /**
     * Get Image name.
     *
     * @return Image name.
     */
    public static String getWorkerImage() {
        String registry = getDockerRepositoryUrl();
        // This joins the repository and image with a slash, for example "<repository>/mimb_worker"
        // with the defaults.
        return registry + "/" + getParameter(MITI_WORKER_IMAGE, MITI_WORKER_IMAGE_DEF_VALUE);
    }

    /**
     * Get Debug Image name.
     *
     * @return Image name.
     */
    public static String getDBGWorkerImage() {
        // Unlike the other image getters, this value is not prefixed with the repository, and it
        // defaults to an empty string.
        return getParameter(MITI_DBG_WORKER_IMAGE, MITI_DBG_WORKER_IMAGE_DEF_VALUE);
    }

    /**
     * Is test system.
     *
     * @return True for test system.
     */
    public static boolean isTestSystem() {
        return (getBoolParameter(MITI_IS_TEST_SYSTEM, MITI_IS_TEST_SYSTEM_DEF_VALUE));
    }

    
    public static String getTenantsSubPath() {
        return getParameter(TENANTS_SUB_PATH, TENANTS_SUB_PATH_DEF_VALUE);
    }

    /**
     * Get mount path
     * @return worker mount path
     */
    public static String getMountPath() {
        return getParameter(MITI_PV_MOUNT_PATH, MITI_PV_MOUNT_PATH_DEF_VALUE);
    }

    /**
     * Get mimb versions
     * @return Set if versions supported
     */
    public static Set<String> getMimbVersions() {
        Set<String> mimbVersions = new HashSet<>();
        String versionsStr = getParameter(MITI_MIMB_VERSIONS, MITI_MIMB_VERSIONS_DEF_VALUE).trim();
        if (!versionsStr.isEmpty()) {
            // Splitting on a single space keeps empty tokens between repeated spaces, so "11.0
            // 11.1" yields {"11.0", "", "11.1"}; the trim only strips the ends. The default yields
            // {"11.0", "11.1"}, and a blank value yields an empty set.
            String[] versions = versionsStr.split(" ");
            mimbVersions.addAll(Arrays.asList(versions));
        }
        return mimbVersions;
    }

    /**
     * Get integer parameter.
     *
     * @param name Key
     * @param defaultValue Default value.
     * @return Parameter value, int.
     */
    public static int getIntParameter(String name, int defaultValue) {
        // An unset, empty or non-numeric value falls back to the default; a number outside the int
        // range also throws NumberFormatException and falls back.
        int result = defaultValue;
        String paramStr = getParameter(name, null);
        if (paramStr != null && !paramStr.isEmpty()) {
            try {
                result = Integer.parseInt(paramStr);
            } catch (NumberFormatException ex) {
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * Get double parameter.
     *
     * @param name Key
     * @param defaultValue Default value.
     * @return Parameter value, double.
     */
    public static double getDoubleParameter(String name, double defaultValue) {
        // An unset, empty or unparsable value falls back to the default.
        double result = defaultValue;
        String paramStr = getParameter(name, null);
        if (paramStr != null && !paramStr.isEmpty()) {
            try {
                result = Double.parseDouble(paramStr);
            } catch (NumberFormatException ex) {
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * Get boolean parameter.
     *
     * @param name Key
     * @param defaultValue Default value.
     * @return Parameter value, boolean.
     */
    private static boolean getBoolParameter(String name, boolean defaultValue) {
        // Boolean.parseBoolean never throws, so any set value other than "true" in any letter case
        // yields false; a set but empty value also yields false rather than the default, because
        // the default is only used when the variable is absent.
        boolean result = false;
        String paramStr = getParameter(name, Boolean.toString(defaultValue));
        if (paramStr != null && !paramStr.isEmpty()) {
            try {
                result = Boolean.parseBoolean(paramStr);
            } catch (NumberFormatException ex) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Get parameter.
     *
     * @param name Key
     * @param defaultValue Default value.
     * @return Parameter value.
     */
    public static String getParameter(String name, String defaultValue) {
        // The environment is read on every call, so nothing here is cached. A variable that is set
        // to an empty string returns "" and not the default.
        return System.getenv().getOrDefault(name, defaultValue);
    }


    /**
     * Gets parameter, throws if parameter is not set.
     *
     * @param name Key
     * @return Parameter value.
     */
    public static String ensureGetParameter(String name) throws Exception {
        // An empty value is treated the same as an unset one and throws.
        String result = getParameter(name, null);
        if (result != null && !result.isEmpty()) {
            return result;
        } else {
            throw new Exception(name + " parameter is not set");
        }
    }

    public static boolean isPrintResourcesUsage() {
        return  getBoolParameter(MITI_PRINT_RES_USAGE, MITI_PRINT_RES_USAGE_DEF_VALUE);
    }

    public static CloudType getCloudType() {
        CloudType result = MITI_ENV_TYPE_DEF_VALUE;
        String strCloudType = getParameter(MITI_ENV_TYPE, null);
        // When the variable is unset, the result is NONE, which is the same value CloudType.get
        // returns for unknown text.
        if (strCloudType != null) {
            result = CloudType.get(strCloudType);
        }
        return result;
    }

    public static boolean isMultitenant() {
        return  getBoolParameter(IS_MULTI_TENANT, IS_MULTI_TENANT_DEF_VALUE);
    }

    public static String getSingleTenantName() {
        return getParameter(MITI_SINGLE_TENANT_NAME, MITI_SINGLE_TENANT_NAME_DEF_VALUE);
    }

    public static int getSessionFolderTimeToLive() {
        return  getIntParameter(MITI_SESSION_FOLDER_TTL_SEC, MITI_SESSION_FOLDER_TTL_SEC_DEF_VALUE);
    }

    public static int getSessionFolderTimeToLiveInterval() {
        return  getIntParameter(MITI_SESSION_FOLDER_TTL_INV, MITI_SESSION_FOLDER_TTL_INV_DEF_VALUE);
    }

    public static int getRequestTimeOut() {
        return  getIntParameter(MITI_REQUEST_TIMEOUT_SEC, MITI_REQUEST_TIMEOUT_SEC_DEF_VALUE);
    }
    
    /**
     * MITI_GO_SERVERLESS wins when both it and MITI_USE_FARGATE are set. InsufficientResources
     * comes back only when neither is set; a set but unrecognised value maps to Never through
     * GoServerlessMode.get.
     */
    public static GoServerlessMode getGoServerless() {
        GoServerlessMode result = MITI_GO_SERVERLESS_DEF_VALUE;
        String strServerless = getParameter(MITI_GO_SERVERLESS, null);
        // for backward compatability we handle the deprecated  MITI_USE_FARGATE
        if (strServerless == null) {
            strServerless = getParameter("MITI_USE_FARGATE", null);
        }
        if (strServerless != null) {
            result = GoServerlessMode.get(strServerless);
        }
        return result;
    }

    public static boolean hasReservedCapacity() {
        return  getBoolParameter(MITI_HAS_RESERVED_CAPACITY, MITI_HAS_RESERVED_CAPACITY_DEF_VALUE);
    }

    public static String getReservedCapacityPoolName() {
        return getParameter(MITI_RESERVED_CAPACITY_POOL_NAME, MITI_RESERVED_CAPACITY_POOL_NAME_DEF_VALUE);
    }

    public static int getJobTtlAfterFinished() {
        return  getIntParameter(JOB_TTL_AFTER_FINISHED, jobTtlAfterFinished);
    }

    public static String getVolumeClaimName() {
        return getParameter(VOLUME_CLAIM_NAME, volumeClaimName);
    }

    /**
     * The default claim name is null, so this is true only when MITI_K8S_PVC_NAME is set to a
     * non-empty value.
     */
    public static boolean hasVolumeClaimName() {
        String value = getVolumeClaimName();
        return value != null && !value.isEmpty();
    }

    public static String getWorkerSleepSecOnComplete() {
        return  getParameter(MITI_WORKER_SLEEP_ON_COMPLETE, workerSleepOnComplete);
    }

    public static String getWorkerEntryCmd() {
        return  getParameter(WORKER_ENTRY_CMD, workerCmd);
    }

    public static String getCachedWorkerEntryCmd() {
        return  getParameter(MITI_CACHED_WORKER_ENTRY_CMD, cachedWorkerCmd);
    }

    public static String getInputType() {
        return  getParameter(MITI_INPUT_TYPE, inputType );
    }

    public static String getInputMountPath() {
        return  getParameter(MITI_INPUT_MNT_PATH, inputMntPath);
    }

    public static String getInputMountSubPath() {
        return  getParameter(MITI_INPUT_SUB_PATH, inputSubPath);
    }

    public static String getReqCpu() {
        return  getParameter(MITI_REQ_CPU_DEF, requestCPUDef);
    }

    public static String getReqMemory() {
        return  getParameter(MITI_REQ_MEMORY_DEF, requestMemoryDef);
    }

    public static String getReqCpuCached() {
        return  getParameter(MITI_REQ_CPU_DEF_CACHED, requestCPUDefCached);
    }

    public static String getReqMemoryCached() {
        return  getParameter(MITI_REQ_MEMORY_DEF_CACHED, requestMemoryDefCached);
    }

    public static String getReqCpuServerless() {
        return  getParameter(MITI_REQ_CPU_DEF_SERVERLESS, requestCPUDefFargate);
    }

    public static String getReqMemoryServerless() {
        return  getParameter(MITI_REQ_MEMORY_DEF_SERVERLESS, requestMemoryDefFargate);
    }

    public static double getUseReservedOverCPU() {
        // The int default 4 widens to 4.0.
        return  getDoubleParameter(MITI_USE_RESERVED_OVER_CPU, reservedOverCpu);
    }

    public static double getUseReservedOverMemory() {
        // The int default 16 widens to 16.0.
        return  getDoubleParameter(MITI_USE_RESERVED_OVER_MEMORY, reservedOverMemory);
    }

    public static int getPodTransitionTimeout() {
        return  getIntParameter(MITI_POD_TRANSITION_TIMEOUT_SEC, podTransitionTimeoutSec);
    }
    /**
     * get worker service account name
     * @return worker service account name
     */
    public static String getWorkerServiceAccoutName() {
        return  getParameter(MITI_WORKER_SERVICE_ACCOUNT_NAME, MITI_WORKER_SERVICE_ACCOUNT_NAME_DEF_VALUE);
    }

    /**
     * Should use cached workers?
     * @return true if the cached workers count is positive
     */
    public static boolean isUseCachedWorkers() {
        // Zero or any negative count disables cached workers; an unparsable value falls back to
        // the default of 2 and so keeps them on.
        return getCachedWorkersCount() > 0;
    }

    /**
     * Get cached workers count
     * @return cached workers count
     */
    public static int getCachedWorkersCount() {
        return  getIntParameter(MITI_USE_CACHED_WORKERS_COUNT, MITI_USE_CACHED_WORKERS_COUNT_DEF_VALUE);
    }

    /**
     * Get default MIMB* version
     */
    public static String getDefaultVersion() {
        // This value is fixed in code and is not read from MITI_MIMB_VERSIONS; it matches an entry
        // in that setting's default list.
        return "11.1";
    }
    
    /**
     * is use node selector according to Nodepool type?
     * @return true to use the node selector
     */
    public static boolean isUseNodeSelector() {
        return getBoolParameter(MITI_USE_NODE_SELECTOR, MITI_USE_NODE_SELECTOR_DEF_VALUE);
    }

    /**
     * The default is null, so callers get null when MITI_WORKER_LOG_LEVEL is unset.
     */
    public static String getWorkerLogLevel() {
        return getParameter(MITI_WORKER_LOG_LEVEL, MITI_WORKER_LOG_LEVEL_DEF_VALUE);
    }

    public static String getCsiShareName() {
        return getParameter(MITI_CSI_SHARE_NAME, MITI_CSI_SHARE_NAME_DEF_VALUE);
    }

    public static String getCsiMountOptions() {
        return getParameter(MITI_CSI_MOUNT_OPTIONS, MITI_CSI_MOUNT_OPTIONS_DEF_VALUE);
    }
}
