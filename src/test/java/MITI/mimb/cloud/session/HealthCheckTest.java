/*
 * Tests the provider's session health check against KubeApiStub. Each test starts a session
 * through executeRequest, then rewrites the worker pod's status or adds stray Jobs and pods. It
 * then runs the sessionHealthcheckTimer task by hand, or lets the timer run it, and reads the
 * session state and the Jobs and pods left under the miti-sessionid label. Every test must assign
 * provider before anything else, since deinit calls it without a null check.
 */
package MITI.mimb.cloud.session;

import static MITI.mimb.cloud.session.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.session.request.GetSessionStatusRequest;
import MITI.mimb.cloud.session.response.GetSessionStateResponse;

import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1Pod;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HealthCheckTest {
	MultiTenantProvider provider;

	@AfterEach
	void deinit() {
		provider.deinit();
	}

	/**
	 * Queries as tenant1, the tenant every test starts under. Each assertion calls it anew, so it
	 * sees the state after the latest check rather than an old response.
	 */
	GetSessionStateResponse status(String sessionId) {
		return (GetSessionStateResponse) provider.executeRequest(new GetSessionStatusRequest("tenant1", sessionId));
	}

	@Test
	void schedulerFailsCrashingWorkerAndDeletesIt() throws Exception {
		// The timer stays on here, so the health check runs by itself and the test only polls for
		// completion, for up to 15 s.
		provider = provider(true);
		provider.executeRequest(start("tenant1", "h1"));
		// StandIn.waiting gives the message "CrashLoopBackOff message", and the failure reason
		// asserted below has to carry that text.
		setPodStatus(sessionPod("h1"), waiting("CrashLoopBackOff"));

		waitFor(() -> status("h1").isSessionCompleted(), 15);

		assertFalse(status("h1").isSessionSuccessful());
		assertTrue(status("h1").getReason().contains("CrashLoopBackOff message"), status("h1").getReason());
		assertTrue(jobs("miti-sessionid=h1").isEmpty());
		assertTrue(pods("miti-sessionid=h1").isEmpty());
	}

	@Test
	void runningWorkerStaysAndPodsOfUnknownSessionsAreDeleted() throws Exception {
		provider = provider(false);
		provider.executeRequest(start("tenant1", "h2"));
		V1Job ghost = jobs("miti-sessionid=h2").get(0);
		// The ghost Job copies h2's Job under a new name and session label, with resourceVersion
		// cleared so it is sent as a new object; it belongs to a session the provider never
		// started.
		ghost.getMetadata().name("ghost").putLabelsItem(KubernetesClient.WORKER_SESSION_ID_LABEL, "ghost").setResourceVersion(null);
		// The template label is changed too, because KubeApiStub builds the Job's pod from the
		// template, so the pod carries miti-sessionid=ghost.
		ghost.getSpec().getTemplate().getMetadata().putLabelsItem(KubernetesClient.WORKER_SESSION_ID_LABEL, "ghost");
		batch.createNamespacedJob(NS, ghost, null, null, null, null);

		// With the scheduler closed, this is the only health check run, and it runs synchronously.
		runTask(provider, "sessionHealthcheckTimer");

		assertEquals(1, pods("miti-sessionid=h2").size());
		assertTrue(status("h2").getReason().contains("Started at: "), status("h2").getReason());
		assertFalse(status("h2").isSessionCompleted());
		assertTrue(pods("miti-sessionid=ghost").isEmpty());
		assertTrue(jobs("miti-sessionid=ghost").isEmpty());
	}

	@Test
	void secondPodOfSessionIsLogged() throws Exception {
		provider = provider(false);
		provider.executeRequest(start("tenant1", "h3"));
		V1Pod copy = sessionPod("h3");
		// Same labels as h3's pod, including miti-sessionid=h3, but a new name; KubeApiStub keys
		// pods by name, so both pods exist.
		copy.getMetadata().name("h3-copy").setResourceVersion(null);
		core.createNamespacedPod(NS, copy, null, null, null, null);

		String printed = output(() -> runTask(provider, "sessionHealthcheckTimer"));

		assertTrue(printed.contains("ERROR Session h3 has 2 pods running!"), printed);
	}

	@Test
	void unschedulableClusterWorkerRestartsServerlessThenTimesOut() throws Exception {
		provider = provider(false);
		provider.executeRequest(start("tenant1", "h4"));
		String firstJob = jobs("miti-sessionid=h4").get(0).getMetadata().getName();
		// Unschedulable since now, so the state is not yet old enough to time out; the first check
		// restarts the worker instead.
		setPodStatus(sessionPod("h4"), notScheduled("Unschedulable", OffsetDateTime.now()));

		runTask(provider, "sessionHealthcheckTimer");

		List<V1Job> jobs = jobs("miti-sessionid=h4");
		assertEquals(1, jobs.size());
		// A different Job name with a count of one shows the cluster Job was replaced, not joined
		// by a second Job.
		assertNotEquals(firstJob, jobs.get(0).getMetadata().getName());
		assertEquals("SERVERLESS", jobs.get(0).getSpec().getTemplate().getMetadata().getLabels().get(KubernetesClient.EXECUTION_TYPE));
		assertFalse(status("h4").isSessionCompleted());

		// a serverless worker is not restarted again: it fails once the transition took too long
		setPodStatus(sessionPod("h4"), notScheduled("Unschedulable", OffsetDateTime.now()));
		runTask(provider, "sessionHealthcheckTimer");
		assertFalse(status("h4").isSessionCompleted());
		// The condition is dated a day back, so it is older than the transition limit the provider
		// applies, and this check fails the session.
		setPodStatus(sessionPod("h4"), notScheduled("insufficientResources", OffsetDateTime.now().minusDays(1)));
		runTask(provider, "sessionHealthcheckTimer");
		assertTrue(status("h4").isSessionCompleted());
		assertTrue(status("h4").getReason().startsWith("State transition timed out"), status("h4").getReason());
		assertTrue(jobs("miti-sessionid=h4").isEmpty());
	}

	@Test
	void fargateCapacityRestartsThePod() throws Exception {
		provider = provider(false);
		provider.executeRequest(start("tenant1", "h5"));
		V1Pod pod = sessionPod("h5");
		setPodStatus(pod, notScheduled("INSUFFICIENT_FARGATE_CAPACITY", OffsetDateTime.now()));

		runTask(provider, "sessionHealthcheckTimer");

		V1Pod restarted = sessionPod("h5");
		// KubeApiStub keeps the uid on a PUT and gives a new one only on a POST, so the same name
		// with a new uid means the pod was deleted and created again.
		assertEquals(pod.getMetadata().getName(), restarted.getMetadata().getName());
		assertNotEquals(pod.getMetadata().getUid(), restarted.getMetadata().getUid());
		assertFalse(status("h5").isSessionCompleted());
	}
}
