/*
 * Drives MultiTenantProvider's timers by name through StandIn.runTask and watches the
 * cached-worker Jobs by label. The test fills the pool and checks the waiting worker's files. It
 * then hands out a worker, starts a session on it, and runs container commands in a local shell.
 * This proves that only the triggered worker leaves its wait. Each step depends on the state the
 * previous one left, so the order of calls matters.
 */
package MITI.mimb.cloud.session;

import static MITI.mimb.cloud.session.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.configuration.Configuration;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.response.StartSessionResponse;

import io.kubernetes.client.openapi.models.V1Container;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs with MITI_USE_CACHED_WORKERS_COUNT=1 and an entry command that prints $MITI_OEM_CALLER_ID.
 */
class CachedTest {

	@Test
	void poolKeepsWaitingWorkerAndHandsOutRunningOne() throws Exception {
		MultiTenantProvider provider = provider(false);
		String tenant = Configuration.getSingleTenantName();
		try {
			runTask(provider, "cachedWorkersTimer");
			// Two timer runs still leave one cached Job, so the pool is filled up to the count and
			// not once per run.
			runTask(provider, "cachedWorkersTimer");
			assertEquals(1, jobs("miti-is-cached-worker=true").size());
			String waiting = jobs("miti-is-cached-worker=true").get(0).getMetadata().getLabels().get(KubernetesClient.WORKER_SESSION_ID_LABEL);
			File folder = new File(SessionController.getSessionPath(tenant, "11.1", waiting));
			// A waiting worker's folder already holds both the flag file and the oem file.
			assertTrue(new File(folder, MultiTenantProvider.CACHED_WORKER_WAITING_FLAG_FILE_NAME).isFile());
			assertTrue(new File(folder, MultiTenantProvider.CACHED_WORKER_OEM_FILE_NAME).isFile());

			// only a running worker is handed out; a replacement is started each time
			assertNull(provider.getCachedSessionId(null, null));
			// After one health check run, the waiting worker can be handed out.
			runTask(provider, "sessionHealthcheckTimer");
			String handed = provider.getCachedSessionId(null, null);
			assertTrue(handed.startsWith("cached-"), handed);
			// 1 waiting Job + 1 replacement for the null hand-out + 1 for the successful one = 3.
			assertEquals(3, jobs("miti-is-cached-worker=true").size());

			StartSessionRequest use = new StartSessionRequest(tenant, "11.1", handed, "partner", null, null, null, null, null,
					StartSessionRequest.GoServerlessOption.DEFAULT, null, StartSessionRequest.UseWorkerCache.USE_CACHED);
			// Using the handed-out id starts no new Job; it writes the token into oem.token and a
			// trigger into the flag file.
			assertInstanceOf(StartSessionResponse.class, provider.executeRequest(use));
			File handedFolder = new File(SessionController.getSessionPath(tenant, "11.1", handed));
			assertEquals("<partner>", Files.readString(handedFolder.toPath().resolve(MultiTenantProvider.CACHED_WORKER_OEM_FILE_NAME)));
			assertTrue(Files.readString(handedFolder.toPath().resolve(MultiTenantProvider.CACHED_WORKER_WAITING_FLAG_FILE_NAME)).startsWith("Trigger:"));
			assertEquals(3, jobs("miti-is-cached-worker=true").size());

			// the trigger releases the handed-out worker into its entry command; the others keep waiting
			Process worker = runWorkerCommand(handed);
			// The 10-second wait bounds a worker that never leaves its wait; "still waiting" then
			// makes the assertion below fail with readable text.
			String printed = worker.waitFor(10, TimeUnit.SECONDS) ? new String(worker.getInputStream().readAllBytes()).trim() : "still waiting";
			worker.destroy();
			// The printed variable equals the oem.token contents, since a cached worker's Job has
			// no token in its environment.
			assertEquals("<partner>", printed);
			String other = jobs("miti-is-cached-worker=true").stream().map(job -> job.getMetadata().getLabels().get(KubernetesClient.WORKER_SESSION_ID_LABEL))
					.filter(id -> !id.equals(handed)).findFirst().orElseThrow();
			Process waitingWorker = runWorkerCommand(other);
			// Without a trigger, the other worker is still blocked after 2 seconds.
			assertFalse(waitingWorker.waitFor(2, TimeUnit.SECONDS));
			waitingWorker.destroy();
		} finally {
			// Stops the provider even when an assertion fails.
			provider.deinit();
		}
	}

	/**
	 * Runs the command of the session's worker container in a shell here, with the session path of its Job.
	 */
	private static Process runWorkerCommand(String sessionId) throws Exception {
		// The Job is found by its session label, and its first container is the worker.
		V1Container container = jobs(KubernetesClient.WORKER_SESSION_ID_LABEL + "=" + sessionId).get(0).getSpec().getTemplate().getSpec().getContainers().get(0);
		ProcessBuilder builder = new ProcessBuilder(container.getCommand()).redirectErrorStream(true);
		// ProcessBuilder starts from this process's environment; only the session path is added,
		// so the command finds the session's flag and oem files.
		container.getEnv().stream().filter(env -> env.getName().equals(KubernetesClient.MITI_SESSION_PATH))
				.forEach(env -> builder.environment().put(env.getName(), env.getValue()));
		return builder.start();
	}
}
