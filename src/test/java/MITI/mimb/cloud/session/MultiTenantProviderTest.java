/*
 * Tests MultiTenantProvider end to end on KubeApiStub. Starting cached workers and sessions
 * creates Jobs, CronJobs, and Request.yaml and Response.yaml under the tenant's version folder.
 * Status and terminate follow the worker, the timers delete old session folders and print resource
 * usage, and the static move merges folder trees. Tests that keep provider in the field have it
 * released after them. The first test uses a local provider and the move test none, so in those
 * the field stays null and deinit skips it.
 */
package MITI.mimb.cloud.session;

import static MITI.mimb.cloud.session.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.configuration.Configuration;
import MITI.mimb.cloud.session.request.ExtractDownloadsRequest;
import MITI.mimb.cloud.session.request.GetSessionStatusRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest.GoServerlessOption;
import MITI.mimb.cloud.session.request.StartSessionRequest.UseWorkerCache;
import MITI.mimb.cloud.session.request.TerminateSessionRequest;
import MITI.mimb.cloud.session.response.ErrorResponse;
import MITI.mimb.cloud.session.response.GetSessionStateResponse;
import MITI.mimb.cloud.session.response.SessionResponse;
import MITI.mimb.cloud.session.response.StartSessionResponse;
import MITI.mimb.cloud.session.response.TerminateSessionResponse;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1CronJobSpec;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeSpec;
import io.kubernetes.client.openapi.models.V1NodeStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MultiTenantProviderTest {
	/**
	 * Label selector for downloads CronJobs: the job-type label equal to the downloads container
	 * name, the label the stale CronJob below carries.
	 */
	static final String DOWNLOADS_CRON = KubernetesClient.JOB_TYPE + "=" + KubernetesClient.WORKER_DOWNLOADS_CONTAINER_NAME;
	MultiTenantProvider provider;

	@AfterEach
	void deinit() {
		if (provider != null) {
			provider.deinit();
		}
	}

	@Test
	void startSubmitsDownloadsAndDeinitRemovesCronJobsAndCachedWorkers() throws Exception {
		// reset is called directly rather than through provider(), so the stale CronJob exists
		// before the constructor runs.
		reset();
		// The stale CronJob has no session label. The list asserted below holds only
		// downloads.11.1, which shows that starting removes existing downloads CronJobs.
		V1CronJob old = new V1CronJob().metadata(new V1ObjectMeta().name("old-downloads").putLabelsItem(KubernetesClient.JOB_TYPE, KubernetesClient.WORKER_DOWNLOADS_CONTAINER_NAME)).spec(new V1CronJobSpec());
		batch.createNamespacedCronJob(NS, old, null, null, null, null);

		// A local variable, not the field, so the AfterEach hook does not deinit this provider a
		// second time.
		MultiTenantProvider provider = new MultiTenantProvider();
		provider.startCachedWorker("tenant1", "11.1");

		List<V1CronJob> cronJobs = cronJobs(DOWNLOADS_CRON);
		assertEquals(List.of("downloads.11.1"), cronJobs.stream().map(job -> job.getMetadata().getLabels().get(KubernetesClient.WORKER_SESSION_ID_LABEL)).collect(Collectors.toList()));
		// Cron syntax for every tenth minute.
		assertEquals("*/10 * * * *", cronJobs.get(0).getSpec().getSchedule());
		assertEquals(1, jobs("miti-sessionid=downloads.11.1").size());
		assertEquals(1, jobs("miti-is-cached-worker=true").size());

		// deinit removes the downloads CronJobs and the cached worker Jobs and pods, but the
		// one-off downloads Job stays, as the last assertion shows.
		provider.deinit();
		assertTrue(cronJobs(DOWNLOADS_CRON).isEmpty());
		assertTrue(jobs("miti-is-cached-worker=true").isEmpty());
		assertTrue(pods("miti-is-cached-worker=true").isEmpty());
		assertEquals(1, jobs("miti-sessionid=downloads.11.1").size());
	}

	@Test
	void startSessionSubmitsWorkerJobAndSavesRequestAndResponse() throws Exception {
		provider = provider(false);
		SessionResponse response = provider.executeRequest(start("tenant1", "s1"));

		assertInstanceOf(StartSessionResponse.class, response);
		assertEquals(1, jobs("miti-sessionid=s1").size());
		// The session folder is derived from tenant, version 11.1 and session id; the request and
		// response are saved there as YAML.
		File folder = new File(SessionController.getSessionPath("tenant1", "11.1", "s1"));
		assertTrue(new File(folder, "Request.yaml").isFile());
		assertTrue(new File(folder, "Response.yaml").isFile());

		// the tenant folder is a file, so the session folder cannot be made
		File tenantFolder = Paths.get(Configuration.getMountPath(), Configuration.getTenantsSubPath(), "blocked").toFile();
		tenantFolder.getParentFile().mkdirs();
		tenantFolder.createNewFile();
		response = provider.executeRequest(start("blocked", "s2"));
		// The failure comes back as a response whose text is "Failed to start session", not as an
		// exception, and no Job is submitted for s2.
		assertEquals("Failed to start session", response.toString());
		assertTrue(jobs("miti-sessionid=s2").isEmpty());
	}

	@Test
	void startOfNewVersionFirstWaitsForItsDownloads() throws Exception {
		provider = provider(true);
		// This thread acts as the cluster. KubeApiStub pods stay Running until their status is
		// set, so the thread waits up to 10 s for the 12.0 downloads pod and marks it terminated
		// with Completed, which the start of version 12.0 waits for.
		Thread completer = new Thread(() -> {
			try {
				waitFor(() -> sessionPod("downloads.12.0") != null, 10);
				setPodStatus(sessionPod("downloads.12.0"), terminated("Completed"));
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		});
		completer.start();

		SessionResponse response = provider.executeRequest(new StartSessionRequest("tenant1", "12.0", "s3", "token", null, null, null, null, null, GoServerlessOption.DEFAULT, null, UseWorkerCache.NO));

		assertInstanceOf(StartSessionResponse.class, response);
		// the CronJob is made once the downloads Job completed
		assertEquals(1, cronJobs("miti-sessionid=downloads.12.0").size());
		assertEquals(1, jobs("miti-sessionid=s3").size());
	}

	@Test
	void statusFollowsTheWorkerAndTerminateDeletesIt() throws Exception {
		provider = provider(false);
		provider.executeRequest(start("tenant1", "s4"));

		GetSessionStateResponse state = (GetSessionStateResponse) provider.executeRequest(new GetSessionStatusRequest("tenant1", "s4"));
		assertFalse(state.isSessionCompleted());
		// One health check run after the container is marked Completed makes the session completed
		// and successful.
		setPodStatus(sessionPod("s4"), terminated("Completed"));
		runTask(provider, "sessionHealthcheckTimer");
		state = (GetSessionStateResponse) provider.executeRequest(new GetSessionStatusRequest("tenant1", "s4"));
		assertTrue(state.isSessionCompleted());
		assertTrue(state.isSessionSuccessful());

		// An unknown id gives a response whose text is "Session not found".
		assertEquals("Session not found", provider.executeRequest(new GetSessionStatusRequest("tenant1", "unknown")).toString());
		// another tenant does not see the session
		assertInstanceOf(ErrorResponse.class, provider.executeRequest(new GetSessionStatusRequest("tenant2", "s4")));

		// Terminate deletes the Job and its pods, after which the session is unknown to status as
		// well.
		assertInstanceOf(TerminateSessionResponse.class, provider.executeRequest(new TerminateSessionRequest("tenant1", "s4")));
		assertTrue(jobs("miti-sessionid=s4").isEmpty());
		assertTrue(pods("miti-sessionid=s4").isEmpty());
		assertEquals("Session not found", provider.executeRequest(new GetSessionStatusRequest("tenant1", "s4")).toString());
	}

	@Test
	void extractDownloadsSubmitsJobOrCronJob() throws Exception {
		provider = provider(false);
		// The last argument picks the kind: false submits a one-off Job, true a CronJob, as the
		// assertions below show.
		assertInstanceOf(StartSessionResponse.class, provider.executeRequest(new ExtractDownloadsRequest("tenant1", "11.1", "d1", "repo/downloads:11.1", false)));
		assertInstanceOf(StartSessionResponse.class, provider.executeRequest(new ExtractDownloadsRequest("tenant1", "11.1", "d2", "repo/downloads:11.1", true)));

		assertEquals("repo/downloads:11.1", jobs("miti-sessionid=d1").get(0).getSpec().getTemplate().getSpec().getContainers().get(0).getImage());
		assertTrue(cronJobs("miti-sessionid=d1").isEmpty());
		assertEquals(1, cronJobs("miti-sessionid=d2").size());
		assertTrue(jobs("miti-sessionid=d2").isEmpty());
		for (String sessionId : new String[] {"d1", "d2"}) {
			File folder = new File(SessionController.getSessionPath("tenant1", "11.1", sessionId));
			assertTrue(new File(folder, "Request.yaml").isFile());
			assertTrue(new File(folder, "Response.yaml").isFile());
		}
	}

	@Test
	void cleanupDeletesOnlyOldSessionFolders() throws Exception {
		// Cleanup runs only on the timer here, so the test polls up to 12 s for the old folder to
		// go.
		provider = provider(true);
		File sessions = new File(SessionController.getTenantVersionSessionFolder("miti-sys", "11.1"));
		File old = new File(sessions, "old");
		new File(old, "inner").mkdirs();
		Files.writeString(old.toPath().resolve("inner/file.txt"), "x");
		// The time to live is in seconds, hence the factor 1000. With a TTL of 3600 the folder
		// would date 3660 s back, 60 s past the limit.
		old.setLastModified(System.currentTimeMillis() - (Configuration.getSessionFolderTimeToLive() + 60) * 1000L);
		File fresh = new File(sessions, "fresh");
		// A fresh folder has the current modification time and must survive the same cleanup run.
		fresh.mkdirs();

		waitFor(() -> !old.exists(), 12);
		assertTrue(fresh.exists());
	}

	@Test
	void resourceUsagePrintsMemoryAndNodes() throws Exception {
		provider = provider(false);
		// Nodes are cluster-scoped, so KubeApiStub stores this one under api/v1/nodes without a
		// namespace.
		V1Node node = new V1Node().metadata(new V1ObjectMeta().name("node-1")).spec(new V1NodeSpec().providerID("provider-1"))
				.status(new V1NodeStatus().putCapacityItem("cpu", Quantity.fromString("4")));
		core.createNode(node, null, null, null, null);

		String printed = output(() -> runTask(provider, "resourceUsagePrintingTimer"));

		assertTrue(printed.contains("*MemoryUsage*"), printed);
		assertTrue(printed.contains("NodeName: node-1"), printed);
		assertTrue(printed.contains("nodeProviderId: provider-1"), printed);
	}

	@Test
	void moveMergesTreesAndKeepsFolderTimes() throws Exception {
		Path source = Files.createTempDirectory("source");
		Path dest = Files.createTempDirectory("dest");
		Files.createDirectories(source.resolve("a/b"));
		Files.writeString(source.resolve("a/b/one.txt"), "1");
		Files.writeString(source.resolve("top.txt"), "top");
		// dest already holds folder a and top.txt, so move has to merge into existing folders and
		// overwrite existing files.
		Files.createDirectories(dest.resolve("a"));
		Files.writeString(dest.resolve("a/kept.txt"), "kept");
		Files.writeString(dest.resolve("top.txt"), "old");
		long time = System.currentTimeMillis() - 3_600_000L;
		// The time is set after one.txt was written, because writing into a folder updates the
		// folder's time.
		source.resolve("a/b").toFile().setLastModified(time);

		MultiTenantProvider.move(source, dest);

		assertEquals("1", Files.readString(dest.resolve("a/b/one.txt")));
		assertEquals("top", Files.readString(dest.resolve("top.txt")));
		assertEquals("kept", Files.readString(dest.resolve("a/kept.txt")));
		assertFalse(Files.exists(source.resolve("a/b/one.txt")));
		// Compared in whole seconds, since file systems may keep modification times at coarser
		// precision.
		assertEquals(time / 1000, dest.resolve("a/b").toFile().lastModified() / 1000);
	}
}
