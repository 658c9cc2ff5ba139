/*
 * Tracks worker and downloads sessions by session id in a map that drops entries left unaccessed,
 * and drives their Kubernetes jobs through the client. executeRequest sends each request, by its
 * type, to a start, terminate, status or downloads handler and wraps the outcome in a response.
 * Cluster reports arrive through onSessionStatusUpdate, which can rerun an unschedulable session
 * as serverless or restart a pod that lacks Fargate capacity before it records the new state.
 * checkSessionsUpdateExceeded fails incomplete sessions whose updates have stopped. Static helpers
 * build tenant and version folder paths under the configured mount.
 */
package MITI.mimb.cloud.session;

import MITI.messages.MimbCloudProvider.MCP;
import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.client.KubernetesClient.WorkerState;
import MITI.mimb.cloud.client.KubernetesClient.WorkerStatus;
import MITI.mimb.cloud.configuration.Configuration;
import MITI.mimb.cloud.configuration.Configuration.CloudType;
import MITI.mimb.cloud.configuration.Configuration.GoServerlessMode;
import MITI.mimb.cloud.session.info.AbstractSessionInfo;
import MITI.mimb.cloud.session.info.ExtractDownloadsSessionInfo;
import MITI.mimb.cloud.session.info.StartWorkerInfo;
import MITI.mimb.cloud.session.request.ExtractDownloadsRequest;
import MITI.mimb.cloud.session.request.GetSessionStatusRequest;
import MITI.mimb.cloud.session.request.SessionRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.request.TerminateSessionRequest;
import MITI.mimb.cloud.session.response.ErrorResponse;
import MITI.mimb.cloud.session.response.GetSessionStateResponse;
import MITI.mimb.cloud.session.response.SessionResponse;
import MITI.mimb.cloud.session.response.StartSessionResponse;
import MITI.mimb.cloud.session.response.TerminateSessionResponse;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class SessionController {
	String namespace = null;
	String tenantId = null;
	/**
	 * Keyed by session id; the constructor checks it every 5 minutes and drops entries whose last
	 * access is more than 30 minutes old.
	 */
	TimeMap<String, AbstractSessionInfo<?>> activeSessions;
	KubernetesClient k8sClient;	
	Configuration.GoServerlessMode goServerlessMode;
	String[] waitingStates = new String[] {
		"CrashLoopBackOff",
		"ErrImagePull",
		"ImagePullBackOff",		
		"CreateContainerConfigError",
		"InvalidImageName",
		"CreateContainerError",
	};
	
	String[] terminatedStates = new String[] {
			"OOMKilled",
			"Error",
			"ContainerCannotRun",
			"DeadlineExceeded"
	};

	private CloudType cloudType;

	public enum SessionState  {
		 COMPLETED (0), 
		 PENDING  (1),
		 FAILED   (2),
		 RUNNING  (3), 
		 TERMINATED (4);
		 
		 private final int value;
		 SessionState (int value) {
		        this.value = value;
		    }
		 public int getValue() {
		        return value;
		    }
		
		/**
		 * Maps a worker status to a session state; any status other than the four listed becomes
		 * FAILED, so TERMINATED is never produced here.
		 */
		static SessionState from(WorkerStatus status) {
			switch (status) {
			case COMPLETED:
				return COMPLETED;

			case FAILED:
				return FAILED;

			case PENDING:
				return PENDING;
				
			case RUNNING:
				return RUNNING;
				
			default:
				return FAILED;	
			}
		}
		
	};
	
	public SessionController(String namespace, 
			String tenantId,
			KubernetesClient k8sClient) {		
		this.activeSessions = new TimeMap<String, AbstractSessionInfo<?>>(5);
		this.cloudType = CloudType.NONE;
		
		this.k8sClient = k8sClient;		
		this.namespace = namespace;
		// Read once here, so later changes to the client's serverless mode do not reach this
		// controller.
		this.goServerlessMode = k8sClient.getServerlessMode();
		this.cloudType = Configuration.getCloudType();
		this.tenantId = tenantId;
	} 
		
	/**
	 * Snapshots the incomplete sessions into a list before the loop, then terminates the job and
	 * fails each one whose isLastUpdateExceeded(3) check is true.
	 */
	public void checkSessionsUpdateExceeded() {
		var expiredSessions = activeSessions.values()
		.stream()
		.filter(info -> !info.isCompleted())
		.collect(Collectors.toList());
	  for (var abstractInfo : expiredSessions) {
		  if (abstractInfo.isLastUpdateExceeded(3)) {
				  var sessionId = abstractInfo.getSessionId();
				  MCP.ERROR.log(String.format("Last update exceeded for sessionId: %s. Session failed.", sessionId));
				try {
					// A termination error is only printed; the session is still marked failed
					// below.
					k8sClient.terminateJobBySessionId(namespace, sessionId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				abstractInfo.setFailed("Session failed. Last update time exceeded.");
		  }
	  }		 	
	}
	
	/**
	 * Returns whether the reported session id is known; a state for an unknown id is logged and
	 * changes nothing.
	 */
	public boolean onSessionStatusUpdate(WorkerState state) {
		
		var sessionId = state.getSessionId();
		var info = activeSessions.get(sessionId);		
		var found = info != null;
		if (found) {				
				MCP.DEBUG.log(String.format("Duration: %s, SessionFolder=%s, WorkerState=%s", info.getUpTime(), info.getSessionFolder(), state));		
				var workerContainerStatus = state.getWorkerContainerStatus();
				var failed = workerContainerStatus == WorkerStatus.FAILED;
				var message = state.getWorkerContainerStatusReason();
				if (!failed) {
					
					// Scheduling reasons that mean missing resources lead either to a serverless
					// rerun or, when that is not allowed, to failure once the state transition
					// times out; otherwise the session keeps waiting.
					var podConditionReason = state.getPodConditionReason();
					if (podConditionReason.equals("insufficientResources") || podConditionReason.equals("Unschedulable")) {
						if (canRunServerless(state)) {
							// restart session as 'serverless'
							failed = !terminateAndRunSessionServerless(namespace, info, state);
							if (failed) {
								message = "Failed to run 'serverless'";
								MCP.ERROR.log(String.format("SessionId: %s failed to go 'serverless'", sessionId));
							}
						} else {
							if (state.isTransitionExceeded()) {
								failed = true;
								message = "State transition timed out. " + message;
								try {
									k8sClient.terminateJobBySessionId(namespace, sessionId);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}	
					} else if (podConditionReason.equals("INSUFFICIENT_FARGATE_CAPACITY")) {
						// A null pod name means the restart did not happen, and the session is
						// failed.
						var restartedPodName = k8sClient.restartSessionPod(namespace, sessionId);
						
						if (restartedPodName != null) {
							MCP.DEBUG.log(String.format("SessionId: %s restarted with new PodName: %s due to %s condtition", sessionId, restartedPodName, podConditionReason));
						} else {
							failed = true;
							message = "Failed restart pod due to 'INSUFFICIENT_FARGATE_CAPACITY'";
							MCP.ERROR.log(String.format("SessionId: %s failed to reschedule to Fargate", sessionId));
						}
					}
				}
				
				// Example: a RUNNING container with reason Unschedulable whose serverless rerun
				// starts keeps failed false, so the state becomes RUNNING with the container
				// reason as message.
				if (failed) {
					info.setFailed(message);
				} else {
					info.setStatus(SessionState.from(workerContainerStatus), message);
				}
		} else {
			MCP.DEBUG.log(String.format("SessionId %s not found for %s tenant among %d active sessions", sessionId, tenantId, activeSessions.size()));
		}
		
		 return found;
	}
	

	/**
	 * True only outside GCP, for CLUSTER execution, and with mode InsufficientResources or Always,
	 * or mode Never with reserved capacity; any other mode gives false.
	 */
	private boolean 
	canRunServerless(WorkerState state) {
		boolean result = false;
		
		// do not run 'serverless' in GCP
		if (cloudType != CloudType.GCP) {
		
			// run only 'cluster' worker sessions
			if (state.getExecutionType() == WorkerState.ExecutionType.CLUSTER) {			
				
				
				if (goServerlessMode == GoServerlessMode.Never) {
					// check if 'Reserved' capacity is available
					if (Configuration.hasReservedCapacity()) {
						result = true;
					}					
				} else if (goServerlessMode == GoServerlessMode.InsufficientResources ||
						goServerlessMode == GoServerlessMode.Always) {
					result = true;
				}
				
			}
		} 
		
		return result;
	}
	
	/**
	 * Terminates the current job first, then resubmits the session's stored request flagged
	 * GO_SERVERLESS. Returns false on an exception or an unsupported request type, and in both
	 * cases the old job may already be gone.
	 */
	private boolean
	terminateAndRunSessionServerless(String ns, AbstractSessionInfo<?> info, WorkerState state) {
		boolean started = false;
		
		var sessionId = info.getSessionId();
		MCP.DEBUG.log("Trying to run 'serverless' sessionid=" + sessionId);
		try {
			k8sClient.terminateJobBySessionId(ns, sessionId);
		
			var sessionRequest = info.getSessionRequest();
			if (sessionRequest instanceof ExtractDownloadsRequest) {
				var request = (ExtractDownloadsRequest)sessionRequest;
				request.setGoServerless(StartSessionRequest.GoServerlessOption.GO_SERVERLESS);
				started = k8sClient.startDownloadsJob(ns, request);
			} else if (sessionRequest instanceof StartSessionRequest) { 
				var request = (StartSessionRequest)sessionRequest;
				request.setGoServerless(StartSessionRequest.GoServerlessOption.GO_SERVERLESS);
				started = k8sClient.startWorkerJob(ns, request);
			} else {
				MCP.ERROR.log(String.format("Unsupported session type: %s", info.getClass().toString()));
			} 
		} catch (Exception e) {
			MCP.ERROR.log("Failed to run session 'serverless' sessionid=" + sessionId + ". " + e.toString());
			e.printStackTrace();
		}
		
		return started;
	}
	
	/**
	 * Exceptions become an ErrorResponse carrying the exception message; a request of a type not
	 * listed leaves the response null.
	 */
	public SessionResponse executeRequest(SessionRequest request) {
		SessionResponse response = null;
		var sessionId = request.getSessionId();
		
		try {
			if (request instanceof StartSessionRequest) {
					
				if (startWorkerSession((StartSessionRequest)request)) {
					response = new StartSessionResponse(sessionId);
				} else {
					response = new ErrorResponse(sessionId, "Failed to start session");
				}
				
			} else if (request instanceof TerminateSessionRequest) {
				
				// Always answers with a TerminateSessionResponse, because terminateSession catches
				// its own errors, even for an unknown session.
				terminateSession((TerminateSessionRequest)request);
				response = new TerminateSessionResponse(sessionId);
			} else if (request instanceof GetSessionStatusRequest) {
				
				// Goes through getSessionInfo, so each status poll refreshes the session's access
				// time and keeps it from expiring.
				var sessionInfo = getSessionInfo(request.getSessionId());
				if (sessionInfo != null) {
					var completed = sessionInfo.isCompleted();
					var successfull = sessionInfo.isSuccessfull();
					response = new GetSessionStateResponse(sessionId, completed, successfull, sessionInfo.getReason());
				} else {
					response = new ErrorResponse(sessionId, "Session not found");
				}
			}  else if (request instanceof ExtractDownloadsRequest) {			
				if (startDownloads((ExtractDownloadsRequest)request)) {
					response = new StartSessionResponse(sessionId);
				} else {
					response = new ErrorResponse(sessionId, "Failed to start extract downloads session");
				}
			}
		} catch (Exception e) {							
			e.printStackTrace();
			response = new ErrorResponse(sessionId, e.getMessage());
		}
		
		return response;
	}
	
	/**
	 * The session is stored before the job launch, so a status update arriving while
	 * startWorkerJob runs finds it. A launch exception marks it failed but leaves it in the map,
	 * and the method returns false.
	 */
	private boolean startWorkerSession(StartSessionRequest request) {		
		var info = new StartWorkerInfo(request.getSessionId(), request);
		info.setCached(request.isCreateCachedWorker());
		 activeSessions.put(request.getSessionId(), info);	
		 activeSessions.updateLastAccess(request.getSessionId());
		
		boolean started = false;
		try {
			started = k8sClient.startWorkerJob(namespace, request);
		} catch (Exception e) {
			info.setFailed(e.getMessage());
			MCP.ERROR.log(String.format("Could not start session %s. %s", request.toString(), e.toString()));
			e.printStackTrace();
		}
		return started;
	}
	
	/**
	 * Returns the StartWorkerInfo sessions flagged as cached; downloads sessions are never
	 * included.
	 */
	public List<StartWorkerInfo> getCachedWorkers() {
		var cached = activeSessions.values().stream()
				.filter(info -> {
					boolean result = false;
					if (info instanceof StartWorkerInfo) {
						result = ((StartWorkerInfo)info).isCached();
					}
					return result;
				})
				.map(info -> (StartWorkerInfo)info)
				.collect(Collectors.toList());
		return cached;
	}
	
	private void terminateSession(TerminateSessionRequest request) {
		
		var sessionId = request.getSessionId();
		// Removed before the job is terminated, so later status queries answer "Session not found"
		// even if termination fails.
		var info = activeSessions.remove(sessionId);
		try {
			
			if (info != null) {
				info.setTerminated("Session terminated by the terminate request.");
			}
			k8sClient.terminateJobBySessionId(namespace, sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Only a found session gets its access time refreshed, so lookups of unknown ids add nothing
	 * to the expiry map.
	 */
	private AbstractSessionInfo<?> getSessionInfo(String sessionId) {
		var info = this.activeSessions.get(sessionId);
		if (info != null) {
			this.activeSessions.updateLastAccess(sessionId);
		}
		return info;
	}
	
	
	/**
	 * Unlike startWorkerSession, a launch exception is rethrown after the session is marked
	 * failed, and executeRequest turns it into an ErrorResponse.
	 */
	public synchronized boolean startDownloads(ExtractDownloadsRequest request) throws Exception {
		
		 MCP.DEBUG.log("Starting DOWNLOADS");
		 var info = new ExtractDownloadsSessionInfo(request.getSessionId(), request);
		 activeSessions.put(request.getSessionId(), info);
		 activeSessions.updateLastAccess(request.getSessionId());
		 
		 MCP.DEBUG.log("Added session DOWNLOADS");
		 
		 try {
			 return k8sClient.startDownloadsJob(namespace, request);
		 } catch (Exception e) {
			 info.setFailed(e.getMessage());
			 throw e;
		 } 
	}
	
	/**
	 * Example: mount /m, tenants sub-path t, tenant a and version 1 give /m/t/a/mimb/1.
	 */
	public static String getTenantVersionFolder(String tenant, String version) {
		return Paths.get(Configuration.getMountPath(), Configuration.getTenantsSubPath(), tenant, "mimb", version).toString();
	}
	
	public static String getTenantVersionSessionFolder(String tenant, String version) {
		return Paths.get(getTenantVersionFolder(tenant, version), "sessions").toString();
	}
	
	/**
	 * Same result as getTenantVersionSessionFolder with the session id appended, e.g.
	 * /m/t/a/mimb/1/sessions/s1.
	 */
	public static String getSessionPath(String tenant, String version, String sessionId) {
		return Paths.get(getTenantVersionFolder(tenant, version), "sessions", sessionId).toString();
	}
	
	public static String getDownloadsPath(String version) {
		// Downloads live per version under <mount>/data, shared by all tenants.
		return Paths.get(Configuration.getMountPath(), "data", version, "downloads").toString();		
	}
	
	/**
	 * The single element "MIMB/cache" holds a slash; on a Unix path system it resolves to two
	 * folders, ending in data/MIMB/cache.
	 */
	public static String getCachePath(String tenant, String version) {
		return Paths.get(getTenantVersionFolder(tenant, version), "data", "MIMB/cache").toString();		
	}
	
	public static String getFASPath(String tenant, String version) {
		return Paths.get(getTenantVersionFolder(tenant, version), "data", "fas").toString();		
	}


	
	
}
