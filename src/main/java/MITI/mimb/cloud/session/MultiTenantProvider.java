/*
 * Routes session requests to one SessionController per tenant, creating each on first use and
 * keeping it in a synchronized map, and runs background upkeep through a Scheduler. The
 * constructor registers the system tenant controller and seeds the known versions from
 * configuration. It then adds periodic tasks for orphan session folder cleanup, resource printing,
 * cached worker top-up and worker health checks, and starts downloads for each version.
 * executeRequest is the entry point for all requests. Before the first StartSessionRequest of an
 * unseen version it runs a downloads session and waits for it, and for cached worker starts it
 * writes token and flag files instead of calling the controller. deinit stops the scheduler and
 * removes the downloads cron jobs and cached workers in Kubernetes.
 */
package MITI.mimb.cloud.session;

import MITI.messages.MimbCloudProvider.MCP;
import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.configuration.Configuration;
import MITI.mimb.cloud.session.Scheduler.Task;
import MITI.mimb.cloud.session.info.StartWorkerInfo;
import MITI.mimb.cloud.session.request.ExtractDownloadsRequest;
import MITI.mimb.cloud.session.request.GetSessionStatusRequest;
import MITI.mimb.cloud.session.request.SessionRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest.GoServerlessOption;
import MITI.mimb.cloud.session.request.StartSessionRequest.UseWorkerCache;
import MITI.mimb.cloud.session.request.TerminateSessionRequest;
import MITI.mimb.cloud.session.response.ErrorResponse;
import MITI.mimb.cloud.session.response.GetSessionStateResponse;
import MITI.mimb.cloud.session.response.SessionResponse;
import MITI.mimb.cloud.session.response.StartSessionResponse;
import MITI.util.DateUtil;
import MITI.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides partly isolated session controllers and resources environment for different tenants.
 * Same resources and services are shared between controllers. (k8s Node service)
 *
 */
public class MultiTenantProvider {

	// Tenant Id for the service sessions
	String systemTenantId = "miti-sys"; 
	
	/**
	 * Tenant id to controller; getTenantSessionController synchronizes on this map so that lookup
	 * and insert happen as one step and each tenant gets a single controller.
	 */
	Map<String, SessionController> tenantControllers = Collections.synchronizedMap(new HashMap<String, SessionController>());
	/**
	 * Versions whose downloads have been requested; executeRequest uses membership to decide
	 * whether a first start must run downloads, and the cleanup task uses it to choose which
	 * version folders to scan.
	 */
	Set<String> requestedVersions = Collections.synchronizedSet(new HashSet<>());
	KubernetesClient kubernetesClient = null;
	
	String namespace = null;
	
	// Internal timer interval
	public static final int SESSION_CHECK_INV = 10;
	/**
	 * Seconds; Task.internalCall compares intervals against whole elapsed seconds on a 5 second
	 * tick, so a 10 second task runs about every 10 seconds and this one about every 600.
	 */
	static final int RESOURCE_CHECK_INV = 10 * 60;
	
	/**
	 * Marker files in a cached worker's session folder: startCachedWorker creates both empty, and
	 * executeRequest fills them when a start request takes over that cached worker.
	 */
	public static final String CACHED_WORKER_WAITING_FLAG_FILE_NAME = "cached_worker_waiting.flag";
	public static final String CACHED_WORKER_OEM_FILE_NAME = "oem.token"; 

	// Start Scheduler
	Scheduler scheduler = new Scheduler();

	/**
	 * Each Task counts its creation time as its last run, so none of the tasks added below fires
	 * before its own interval has passed, even though the scheduler timer is already ticking.
	 */
	public MultiTenantProvider() throws Exception 
	{ 
		namespace = Configuration.getNamespace();
		kubernetesClient = new KubernetesClient();
		// Registered eagerly because downloads sessions and their status polls are sent under the
		// system tenant id.
		SessionController sc = new SessionController(namespace, systemTenantId, kubernetesClient);
		tenantControllers.put(systemTenantId, sc);
		
		requestedVersions.addAll(Configuration.getMimbVersions());
			
		//
		//  Session Folder Cleanup
		//  
		scheduler.addTask(new Task("sessionFolderCleanupTimer", Configuration.getSessionFolderTimeToLiveInterval()) {

			@Override
			public void onIntervalElapsed() {
				// TTL in seconds; an entry is deleted once its last modification is more than
				// ttl*1000 ms old, e.g. with ttl 3600 a folder untouched for 61 minutes is
				// removed.
				int ttl = Configuration.getSessionFolderTimeToLive();
				// Process tenant controllers
				Set<String> sessionTenantIds = new HashSet<String>();
				// Snapshots of the shared collections, so the loops below don't hold their locks
				// and aren't affected by controllers or versions added meanwhile.
				sessionTenantIds.addAll(tenantControllers.keySet());
				Set<String> versions = new HashSet<>();
				versions.addAll(requestedVersions);
				for(String sessionTenantId : sessionTenantIds)
				{
					// Process versions folders
					for(String version : versions)
					{
						String path = SessionController.getTenantVersionSessionFolder(sessionTenantId, version);
						File tenantVersionFolder = new File(path);
						if(tenantVersionFolder.exists())
						{
							// Every entry directly under the tenant/version folder counts as a
							// session folder, and its age is judged only by the entry's own
							// lastModified time.
							for(File orphanFolder : tenantVersionFolder.listFiles())
							{
								if(System.currentTimeMillis() - orphanFolder.lastModified() > ttl * 1000)
								{
									// Only a successful delete is logged; an entry that fails to
									// delete stays in place and is checked again on the next run.
									if(FileUtil.delete(orphanFolder))
									{
										MCP.DEBUG.log("Deleted orphan session folder " + orphanFolder.getAbsolutePath());
									}
								}
							}
						}
					}
				}
			}
		});
		
		////////////////////////////////////////////////////////////////////////////////////////////////
		// Resources observations
		// Timer to gather resource usage statistic
		if(Configuration.isPrintResourcesUsage())
		{
			scheduler.addTask(new Task("resourceUsagePrintingTimer", RESOURCE_CHECK_INV) {

				@Override
				public void onIntervalElapsed() {
					printMemUsage();
					kubernetesClient.printNodesInfo();
				}
			});
		}
		
		//
		//  Cached workers maintenance
		//  
		if (Configuration.isUseCachedWorkers() && !Configuration.isMultitenant())
		{
			// Count and tenant name are read once here, so the task keeps using these values for
			// its whole life.
			int cachedWorkersCount = Configuration.getCachedWorkersCount();
			String singleTenant = Configuration.getSingleTenantName();
			scheduler.addTask(new Task("cachedWorkersTimer", SESSION_CHECK_INV) {

				@Override
				public void onIntervalElapsed() 
				{
					try
					{
						SessionController tenantController = getTenantSessionController(singleTenant);
						for(String version : Configuration.getMimbVersions())
						{
							List<StartWorkerInfo> cachedSessions = tenantController.getCachedWorkers().stream().filter(info->info.getVersion().equals(version)).collect(Collectors.toList());
							String cachedSessionIds = cachedSessions.stream().map(info->info.getSessionId()).collect(Collectors.joining(", "));
							MCP.DEBUG.log(String.format("Version '%s' has cached sessions ids: %s", version, cachedSessionIds));
							// Workers whose last update exceeds the limit of 2 are terminated
							// below and not counted, e.g. with cachedWorkersCount 3, one fresh and
							// one stale worker, the stale one is terminated and two new workers
							// are started.
							long count = cachedSessions.stream().filter(info->(info.getVersion().equals(version) && !info.isLastUpdateExceeded(2))).count();
							
							cachedSessions.stream().filter(info->info.isLastUpdateExceeded(2))
								.forEach(info->{executeRequest(new TerminateSessionRequest(info.getTenantId(), info.getSessionId()));});
							
							// Each iteration starts one worker synchronously; count is advanced
							// locally without rereading the controller's list, even when a start
							// fails.
							while(count < cachedWorkersCount)
							{
								MCP.DEBUG.log(String.format("Cached workers count %d for version %s is less than requested %d for tenant %s. Starting cached Worker...", count, version, cachedWorkersCount, singleTenant));
								startCachedWorker(singleTenant, version );
								count += 1;
							}
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
			});
		}
		
		
		// Process sessions status updates (completed, failed ...)
		scheduler.addTask(new Task("sessionHealthcheckTimer", SESSION_CHECK_INV) {
			@Override
			public void onIntervalElapsed() 
			{
				try
				{
					MCP.DEBUG.log("Starting 'sessions updated exceeded' check...");
					List<String> toTerminate = new ArrayList<>();
					// Collects every pod name seen per session during the scan, so sessions with
					// more than one pod can be reported afterwards.
					Map<String, Set<String>> observedSessions = new HashMap<>(); // SessionId to Driver Pod Name
					
					// The callback runs once per worker found in the namespace; it only records
					// decisions, and terminations happen after the scan completes.
					kubernetesClient.getWorkersStates(namespace, new KubernetesClient.IOnWorkerStateUpdate() {
						
						@Override
						public void onUpdate(KubernetesClient.WorkerState worker) 
						{
							String tenantId = worker.getTenantId();
							String sessionId = worker.getSessionId();
							String podName = worker.getPodName();
							KubernetesClient.WorkerStatus status = worker.getWorkerContainerStatus();
							{ // Observe sessions with its pods
								Set<String> observedPods = observedSessions.get(sessionId);
								if(null == observedPods )
								{
									observedPods = new HashSet<String>();
									observedSessions.put(sessionId, observedPods);
								}
								observedPods.add(podName);
							}
							boolean active = false;
							// A worker whose tenant has no controller in this provider keeps
							// active false and is terminated.
							SessionController controller = tenantControllers.get(worker.getTenantId());
							
							if(controller != null) 
							{
								// The controller reports whether it still tracks the session; a
								// tracked session is still terminated if its container status is
								// FAILED.
								active = controller.onSessionStatusUpdate(worker);
							}					
							
							if(!active)
							{
								MCP.ERROR.log(String.format("SessionId: %s is inactive and will be terminated.", sessionId));
								toTerminate.add(sessionId);
							}else if(status == KubernetesClient.WorkerStatus.FAILED)
							{
								MCP.ERROR.log(String.format("SessionId: %s has failed for tenantId: %s and will be terminated.", sessionId, tenantId));
								toTerminate.add(sessionId);
							}
						}
					});
					
					for(Entry<String, Set<String>> observedSession : observedSessions.entrySet())
					{
						if(observedSession.getValue().size() > 1)
						{
							MCP.ERROR.log(String.format("Session %s has %d pods running!", observedSession.getKey(), observedSession.getValue().size()));
						}
					}
					
					for(String sessionId : toTerminate)
					{
						kubernetesClient.terminateJobBySessionId(namespace, sessionId);
					}
					
					MCP.DEBUG.log("Starting 'sessions status update exceeded' check...");
					// After the Kubernetes states are applied, each controller checks its own
					// sessions for missed status updates.
					for(Entry<String, SessionController> entry : tenantControllers.entrySet())
					{
						SessionController ctrl = entry.getValue();	
						ctrl.checkSessionsUpdateExceeded();
					}
						
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
		});
		
		// Start downloads for the configured versions
		initDownloadsProcess();
	}
	
	/**
	 * The scheduler is closed first so that no further task run starts workers or downloads while
	 * they are being removed; each removal below is attempted even if the other fails.
	 */
	public void deinit() {
		if(scheduler != null)
			scheduler.close();
		
		try
		{
			MCP.DEBUG.log("Terminating cronjobs...");
			kubernetesClient.terminateDownloadsCronJobs(namespace);
			
		}catch(Exception e)
		{
			MCP.ERROR.log("Terminating cronjobs failed ");
		}
		
		try
		{
			MCP.DEBUG.log("Terminating cashed workers...");
			kubernetesClient.terminateCachedWorkers(namespace);
			
		}catch(Exception e)
		{
			MCP.ERROR.log("Terminating cached workers failed ");
		}
	}
	
	/**
	 * Generates unique session identifier
	 * @return A unique identifier made of thread id and timestamp
	 */
	public static String getNewSessionId() {
		// Ids combine the thread id with a millisecond timestamp, so two ids differ only if the
		// thread or the millisecond differs.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yy-MM-dd-HH-mm-ss-SSS");
		String timeStamp = DateUtil.formatDate(System.currentTimeMillis(), dateFormatter);
		String sessionId = String.format("%d-%s", Thread.currentThread().getId(), timeStamp);
		return sessionId;
	}
	
	
	/**
	 * Prepares a "cached-" session folder holding both marker files empty, then sends a
	 * StartSessionRequest whose job fields are all null, marked ONLY_START.
	 */
	public void startCachedWorker(String tenantId, String version)
	{
		String mrn = null;
		String notifyEmail = null; 
		String elements = null; 
		String environment = null; 
		String securityAlias = null; 
		String oembId = null;
		GoServerlessOption goserverless = GoServerlessOption.DEFAULT;
		String workerImage = null;
		
		String sessionId = "cached-" + getNewSessionId();
		
		// Create oem.token and flag
		String fullSessionPath = SessionController.getSessionPath(tenantId, version, sessionId); 
		// Created first because Files.createFile throws when the parent folder is missing.
		new File(fullSessionPath).mkdirs();
		
		try {
			// Create flag file and oem token file
			Files.createFile(Paths.get(fullSessionPath, CACHED_WORKER_WAITING_FLAG_FILE_NAME));
			Files.createFile(Paths.get(fullSessionPath, CACHED_WORKER_OEM_FILE_NAME));
			// Sent through executeRequest, so a version not yet in requestedVersions first gets
			// its downloads run and awaited.
			SessionResponse resp = executeRequest(new StartSessionRequest(tenantId, version, sessionId, mrn, elements, notifyEmail, environment, securityAlias, oembId, goserverless, workerImage, UseWorkerCache.ONLY_START));
			if(resp instanceof ErrorResponse)
			{
				MCP.ERROR.log("Failed to start cached worker. " + resp.toString());
			}else
			{
				MCP.DEBUG.log(String.format("Started cached worker sessionId: %s, version: %s, tenantId: %s", sessionId, version, tenantId));
			}
		}catch(Exception e)
		{
			MCP.ERROR.log("Exception while starting cached worker. " + e.toString());
			e.printStackTrace();
		}
	}
	
	private void initDownloadsProcess() 
	{
		
		// Delete all downloads cronjobs
		try
		{
			MCP.DEBUG.log("Terminating cronjobs...");
			// All downloads cron jobs are removed before any are created, so the ones scheduled
			// afterwards come only from requestedVersions.
			kubernetesClient.terminateDownloadsCronJobs(namespace);
		}catch(Exception e)
		{
			MCP.ERROR.log("Terminating cronjobs failed ");
		}
		
		if(requestedVersions.size() > 0)
		{
			for(String version : requestedVersions)
			{
				requestedVersions.add(version);
				
				// Run downloads
				sendDownloadsRequest(version, false);
				
				// Schedule downloads if supported
				if(Configuration.useDownloadsCron())
				{
					sendDownloadsRequest(version, true);// create cronjob
				}
			}
		
		}else
		{
			MCP.ERROR.log("No mimb versions found. Check MITI_MIMB_VERSIONS in agent deployment");
		}
	}
	
	//////////////////////////////////////////////////////////////////
	// JVM memory usage observation
	static Runtime rt = Runtime.getRuntime();
	/**
	 * Static readings shared by all instances; a line is logged only when total or free memory
	 * changed since the last logged reading.
	 */
	static long prevTotal = 0;
	static long prevFree = rt.freeMemory();	
	private static void printMemUsage() 
	{
		long total = rt.totalMemory();
        long free = rt.freeMemory();
        
        if(total != prevTotal || free != prevFree) 
        {
        	long used = total - free;
        	long prevUsed = prevTotal - prevFree;
        	MCP.DEBUG.log("*MemoryUsage* " + 
            		"Total: " + total / 1024 / 1024 + "Mb" + ", " +
            		"Used: " + used / 1024 / 1024 + "Mb, " + "\u2206Used: " + ((used - prevUsed) / 1024 / 1024 ) + "Mb" + ", " +
            		"Free: " + free / 1024 / 1024 + "Mb, " + "\u2206Free: " + ((free - prevFree) / 1024 / 1024) + "Mb"
            		);
        	
        	prevTotal = total;
        	prevFree = free;
        }

	}
	
	/**
	 * Polls the downloads session under the system tenant every 10 seconds and returns true only
	 * when a status response reports completion.
	 */
	private boolean waitForDownloadsComplete(String sessionId)
	{
		boolean completed = false;
		// Wait for downloads load synchronously
		try
		{
			final int maxAttempts = 18;
			int attempt = 0;
			while(true)
			{
				SessionResponse resp = executeRequest(new GetSessionStatusRequest(systemTenantId, sessionId));
				if(resp instanceof ErrorResponse)
				{
					MCP.DEBUG.log(resp.toString());
					break;
				}else				if(resp instanceof GetSessionStateResponse)
				{
					GetSessionStateResponse stateResp = (GetSessionStateResponse)resp;
					if(stateResp.isSessionCompleted())
					{
						MCP.DEBUG.log("Extracting downloads COMPLETE");
						completed = true;
						break;
					}else
					{
						MCP.DEBUG.log("Waiting extracting downloads to complete...");
					}
				}
				
				Thread.sleep(1000 * 10);  //wait for 10 sec
				// The check comes after the sleep and post-increments, so a session that never
				// completes is polled 19 times over about 190 seconds before attempt ends at 19.
				if(attempt++ >= maxAttempts)
				{
					break;
				}
			}	
			
			// Reached also after an ErrorResponse, when attempt is below the limit, so the cronjob
			// is only terminated on timeout.
			if(attempt >= maxAttempts)
			{
				kubernetesClient.terminateDownloadsCronJob(namespace, sessionId);
			}
			
		}catch(Exception e)
		{
			MCP.ERROR.log("Terminating cronjobs failed ");
		}
		
		return completed;
	}

	/**
	 * For a version X the image is the downloads image tagged :X and the id is downloads.X. The
	 * one-off run and the cron job for a version therefore share an id. The result is null when
	 * the request fails.
	 */
	private String sendDownloadsRequest(String version, boolean repeatedDownloads) 
	{
		String image = Configuration.getDownloadsImage() + ":" + version;
		String jobSessionId = "downloads." + version;
		MCP.DEBUG.log(String.format("Creating CronJob session: %s", jobSessionId));
		
		//Send session request
		SessionResponse resp = executeRequest(new ExtractDownloadsRequest(systemTenantId, version, jobSessionId, image, repeatedDownloads));
		
		if(resp instanceof ErrorResponse)
		{
			MCP.ERROR.log(String.format("Failed to start downloads for the version %s. Msg: %s", version, resp.toString()));  
			jobSessionId = null;
		}
		
		return jobSessionId;
	}

	/**
	 * Provides access to the proper tenant controller of the request.
	 * Ensures that first download process will be started before any other request will be processes 
	 * @param request
	 * @return SessionResponse
	 */
	public synchronized SessionResponse executeRequest(SessionRequest request)
	{
		// The method is synchronized on the provider, so a first start that waits up to about 190
		// seconds for downloads blocks every other request until it returns, including requests
		// from the scheduler tasks.
		String tenantId =  request.getTenantId();
		
		SessionController ctrl = getTenantSessionController(tenantId);
		
		if(request instanceof StartSessionRequest)  // On first start all downloads load
		{
			StartSessionRequest startRequest = (StartSessionRequest)request;
			String version = request.getVersion();
			
			// Execute downloads if it is not yet done
			if(!requestedVersions.contains(version))
			{
				// The version is recorded before its downloads run, so later starts of the same
				// version don't retry a failed or timed-out download; the cron job is created only
				// when the wait reported completion.
				requestedVersions.add(version);
				boolean completed = false;

				String sessionId = sendDownloadsRequest(version, false);
				
				if(sessionId != null)
				{
					completed = waitForDownloadsComplete(sessionId);
				}
				
				// Schedule downloads if supported
				if(completed && Configuration.useDownloadsCron())
				{
					sendDownloadsRequest(version, true);// create cronjob
				}
			}
			
			// The request's session folder is expected to be one prepared by startCachedWorker; if
			// a write fails, the IOException is printed and the request falls through to the
			// controller.
			if(startRequest.isUseCachedWorker())
			{
				
				MCP.DEBUG.log("Using cached session: " + startRequest.getSessionId());
				// Write oem.token and cached worker flag file
				String fullSessionPath = SessionController.getSessionPath(tenantId, request.getVersion(), request.getSessionId());
				
				try {
					// Write oem.token file
					try(OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(new File(fullSessionPath, CACHED_WORKER_OEM_FILE_NAME)), StandardCharsets.UTF_8))
					{
						// The token is wrapped in angle brackets, e.g. token abc is written as
						// <abc>.
						osWriter.write("<" + startRequest.getOemPartnerToken() + ">");
					} 
					
					try(OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(new File(fullSessionPath, CACHED_WORKER_WAITING_FLAG_FILE_NAME)), StandardCharsets.UTF_8))
					{
						// Overwrites the empty flag file with a Trigger line holding the current
						// HH:mm:ss time.
						osWriter.write("Trigger:" + DateUtil.formatDate(System.currentTimeMillis(), new SimpleDateFormat("HH:mm:ss")) + System.lineSeparator()); // Write Start time stamp
					} 
					
					return new StartSessionResponse(request.getSessionId());
					
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return ctrl.executeRequest(request);
	}

	/**
	 * Moves a tree from source to dest. Directories are recreated at the target and files are
	 * moved with replacement. Each target directory then gets back its source modification time.
	 * Source directories stay in place, emptied of files.
	 */
	public static void move(Path source, Path dest) throws IOException 
	{
		class FileMover extends SimpleFileVisitor<Path> 
		{
			private Path source;
			private Path target;
			// Source folder times as they were before their files were moved out
			private Map<Path, FileTime> folderTimes = new HashMap<>();

			FileMover(Path source, Path target) 
			{
				this.source = source;
				this.target = target;
			}

			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException 
			{

				Path newFile = this.target.resolve(this.source.relativize(file));
				Files.move(file, newFile, StandardCopyOption.REPLACE_EXISTING);

				MCP.DEBUG.log(String.format("Moved %s to %s", file, newFile ));
				
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException 
			{
				final Path newDir = this.target.resolve(this.source.relativize(dir));
				// Recorded before the children are visited, because moving files out changes the
				// source directory's modification time.
				folderTimes.put(dir, attrs.lastModifiedTime());
				try {
					// Copying a directory creates it empty; when the target already exists with
					// contents, DirectoryNotEmptyException is ignored so the files merge into it.
					Files.copy(dir, newDir, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
				} catch (final DirectoryNotEmptyException ex) {
					
				}

				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException 
			{
				final Path newLastModifiedPath = this.target.resolve(this.source.relativize(dir));
				final FileTime time = folderTimes.get(dir);
				// Done after the children are moved, since moving files into it (and out of the
				// source) updates the directories' modification times.
				Files.setLastModifiedTime(newLastModifiedPath, time);

				return FileVisitResult.CONTINUE;
			}

		}

		final FileMover fileMover = new FileMover(source, dest);

		Files.walkFileTree(source, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, fileMover);
	}
	
	/**
	 * @param tenantId
	 * @param version
	 * @return Returns active cached worker session. If cached worker session is not found return null. The session will be removed from the cached workers pool
	 */
	private StartWorkerInfo getCachedWorkerSession(String tenantId, String version)
	{
		SessionController tenantController = getTenantSessionController(tenantId);
		StartWorkerInfo cachedSession = tenantController.
				getCachedWorkers()
				.stream()
				.filter(info->(info.getTenantId().equals(tenantId) && info.getVersion().equals(version) && info.isRunning()))
				.findFirst()
				.orElse(null);
		
		if(cachedSession != null)
		{
			cachedSession.setCached(false);
		}
		
		return cachedSession;
	}

	/**
	 * @param tenantId
	 * @return Tenant Session Controller for particular request
	 */
	public SessionController getTenantSessionController(String tenantId) 
	{
		// Locks the same monitor that Collections.synchronizedMap uses, so two threads asking for
		// an unknown tenant at the same time still get one controller.
		synchronized(tenantControllers)
		{
			SessionController ctrl = tenantControllers.get(tenantId);
			
			if(ctrl == null)
			{
				 ctrl = new SessionController(namespace, tenantId, kubernetesClient);
				 tenantControllers.put(tenantId, ctrl);
			}
			
			return ctrl;
		}
	}

	/**
	 * In case cached worker is supported, returns session id of the worker, which is waiting for the trigger and activation
	 * @return Id of free cached worker. If not available - returns null
	 */
	public String getCachedSessionId(String tenantId, String version) 
	{
		// Works only in single-tenant mode with cached workers enabled; an empty tenant or version
		// falls back to the configured default. It first starts a new cached worker, then claims
		// the first running match, which can be an older worker than the one just started.
		String result = null;
		
		if(!Configuration.isMultitenant() && Configuration.isUseCachedWorkers())
		{
			if(tenantId == null || tenantId.isEmpty())
			{
				tenantId = Configuration.getSingleTenantName();
			}
			
			if(version == null || version.isEmpty())
			{
				version = Configuration.getDefaultVersion();
			}
			
			startCachedWorker(tenantId, version);
			
			StartWorkerInfo info = getCachedWorkerSession(tenantId, version);
			if(info != null)
			{
				result = info.getSessionId();
			}
		}
	
		return result;
	}
}
