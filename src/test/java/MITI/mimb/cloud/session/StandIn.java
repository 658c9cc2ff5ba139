/*
 * Shared static helpers for the session tests. reset starts KubeApiStub on its default port once
 * per JVM and builds CoreV1Api and BatchV1Api from Config.defaultClient, then empties the stub for
 * each test. provider builds a MultiTenantProvider on that empty state, and the other helpers
 * build requests, list objects by label in the default namespace, rewrite pod status, wait and
 * capture output. Since all state is static, tests in one JVM share one stub and would wipe each
 * other's objects if run in parallel.
 */
package MITI.mimb.cloud.session;

import MITI.mimb.cloud.session.request.StartSessionRequest;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.Callable;

import kubestub.KubeApiStub;

/**
 * The Kubernetes API stand-in for the tests: started once, emptied for each test, and read and
 * moved on through the client as a cluster would be.
 */
public class StandIn {
	public static final String NS = "default";
	private static KubeApiStub stub;
	public static CoreV1Api core;
	public static BatchV1Api batch;

	/**
	 * synchronized so that concurrent first calls do not both bind a stub to the same port.
	 */
	public static synchronized void reset() throws Exception {
		if (stub == null) {
			stub = new KubeApiStub(KubeApiStub.DEFAULT_PORT);
			ApiClient client = Config.defaultClient();
			core = new CoreV1Api(client);
			batch = new BatchV1Api(client);
		}
		stub.clear();
	}

	/**
	 * A provider on an empty stand-in. Without the timer, the test runs the tasks itself.
	 */
	public static MultiTenantProvider provider(boolean timer) throws Exception {
		// The stub is emptied before construction, because the constructor already creates objects
		// such as the downloads Job.
		reset();
		MultiTenantProvider provider = new MultiTenantProvider();
		if (!timer) {
			// Closing the scheduler stops its timer, but its tasks stay listed in scheduler.tasks,
			// where runTask finds them.
			provider.scheduler.close();
		}
		return provider;
	}

	public static void runTask(MultiTenantProvider provider, String name) {
		// Calls onIntervalElapsed directly, skipping the interval gate of internalCall; an unknown
		// name throws NoSuchElementException.
		provider.scheduler.tasks.stream().filter(task -> task.name.equals(name)).findFirst().orElseThrow().onIntervalElapsed();
	}

	public static StartSessionRequest start(String tenantId, String sessionId, StartSessionRequest.GoServerlessOption option, StartSessionRequest.UseWorkerCache cache) {
		// Every started session uses version 11.1 and the token "token".
		return new StartSessionRequest(tenantId, "11.1", sessionId, "token", null, null, null, null, null, option, null, cache);
	}

	public static StartSessionRequest start(String tenantId, String sessionId) {
		return start(tenantId, sessionId, StartSessionRequest.GoServerlessOption.DEFAULT, StartSessionRequest.UseWorkerCache.NO);
	}

	public static List<V1Pod> pods(String labelSelector) throws ApiException {
		return core.listNamespacedPod(NS, null, null, null, null, labelSelector, null, null, null, null, null).getItems();
	}

	public static List<V1Job> jobs(String labelSelector) throws ApiException {
		return batch.listNamespacedJob(NS, null, null, null, null, labelSelector, null, null, null, null, null).getItems();
	}

	public static List<V1CronJob> cronJobs(String labelSelector) throws ApiException {
		return batch.listNamespacedCronJob(NS, null, null, null, null, labelSelector, null, null, null, null, null).getItems();
	}

	public static V1Pod sessionPod(String sessionId) throws ApiException {
		List<V1Pod> pods = pods("miti-sessionid=" + sessionId);
		// Returns the first pod in the stub's insertion order, or null when the session has none,
		// which waitFor callers poll on.
		return pods.isEmpty() ? null : pods.get(0);
	}

	public static void setPodStatus(V1Pod pod, V1PodStatus status) throws ApiException {
		// pod.status mutates the given object and replaces the whole status, so earlier conditions
		// and container statuses are dropped.
		core.replaceNamespacedPodStatus(pod.getMetadata().getName(), NS, pod.status(status), null, null, null, null);
	}

	public static V1PodStatus waiting(String reason) {
		return containerState(new V1ContainerState().waiting(new V1ContainerStateWaiting().reason(reason).message(reason + " message")));
	}

	public static V1PodStatus terminated(String reason) {
		return containerState(new V1ContainerState().terminated(new V1ContainerStateTerminated().exitCode(0).reason(reason)));
	}

	private static V1PodStatus containerState(V1ContainerState state) {
		// A single container status named worker carries the state.
		return new V1PodStatus().addContainerStatusesItem(new V1ContainerStatus().name("worker").state(state));
	}

	/**
	 * A pod that is not scheduled for the reason, since the given time.
	 */
	public static V1PodStatus notScheduled(String reason, OffsetDateTime since) {
		return new V1PodStatus().addConditionsItem(new V1PodCondition().type("PodScheduled").status("False").reason(reason).lastTransitionTime(since));
	}

	public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
		// Polls every 200 ms and checks the condition before the deadline. The wait can overrun by
		// one sleep plus one call, and a condition that is already true returns at once.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Not reached in " + seconds + " s");
			}
			Thread.sleep(200);
		}
	}

	/**
	 * What the action prints, on standard output and error.
	 */
	public static String output(Runnable action) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush, and both streams point to one buffer, so stdout and stderr text interleave in
		// the order printed.
		PrintStream capture = new PrintStream(bytes, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			action.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Decoded with the platform default charset, the same one the PrintStream encoded with.
		return bytes.toString();
	}
}
