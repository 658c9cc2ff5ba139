/*
 * Tests worker placement when the environment gives reserved capacity, by reading each pod's
 * execution-type label, node-affinity match expressions and toleration values. An explicit
 * GO_SERVERLESS and a 16Gi memory request go to the reserved pool, while 15Gi stays on the cluster
 * pool. A single health check moves an unschedulable cluster worker to the reserved pool.
 */
package MITI.mimb.cloud.session;

import static MITI.mimb.cloud.session.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest.GoServerlessOption;
import MITI.mimb.cloud.session.request.StartSessionRequest.UseWorkerCache;

import io.kubernetes.client.openapi.models.V1Pod;

import java.time.OffsetDateTime;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Runs with MITI_GO_SERVERLESS=Never, reserved capacity in the pool reserved-pool, and the node
 * selector on.
 */
class ReservedTest {

	/**
	 * Flattens placement into "type key=value,... toleration,...", reading only the first node
	 * selector term and the first value of each expression, such as "CLUSTER
	 * miti-pod-type=mimb-worker mimb-worker". A pod without affinity or tolerations throws here.
	 */
	static String placement(V1Pod pod) {
		return pod.getMetadata().getLabels().get(KubernetesClient.EXECUTION_TYPE) + " "
				+ pod.getSpec().getAffinity().getNodeAffinity().getRequiredDuringSchedulingIgnoredDuringExecution().getNodeSelectorTerms().get(0).getMatchExpressions().stream()
				.map(e -> e.getKey() + "=" + e.getValues().get(0)).collect(Collectors.joining(",")) + " "
				+ pod.getSpec().getTolerations().stream().map(t -> t.getValue()).collect(Collectors.joining(","));
	}

	@Test
	void serverlessAndLargeRequestsGoToReservedPool() throws Exception {
		MultiTenantProvider provider = provider(false);
		try {
			provider.executeRequest(start("tenant1", "r1", GoServerlessOption.GO_SERVERLESS, UseWorkerCache.NO));
			// 16Gi and 15Gi, both with cpu "1", bracket the memory size above which a request
			// leaves the cluster pool.
			provider.executeRequest(new StartSessionRequest("tenant1", "11.1", "r2", "token", null, null, null, "1", "16Gi", GoServerlessOption.DEFAULT, null, UseWorkerCache.NO));
			provider.executeRequest(new StartSessionRequest("tenant1", "11.1", "r3", "token", null, null, null, "1", "15Gi", GoServerlessOption.DEFAULT, null, UseWorkerCache.NO));

			assertEquals("RESERVED_CAPACITY miti-pod-type=reserved-pool reserved-pool", placement(sessionPod("r1")));
			assertEquals("RESERVED_CAPACITY miti-pod-type=reserved-pool reserved-pool", placement(sessionPod("r2")));
			assertEquals("CLUSTER miti-pod-type=mimb-worker mimb-worker", placement(sessionPod("r3")));

			// under Never an unschedulable cluster worker moves to the reserved pool
			setPodStatus(sessionPod("r3"), notScheduled("Unschedulable", OffsetDateTime.now()));
			runTask(provider, "sessionHealthcheckTimer");
			assertEquals("RESERVED_CAPACITY miti-pod-type=reserved-pool reserved-pool", placement(sessionPod("r3")));
			// Still one Job for r3, so the cluster Job was replaced rather than joined by a
			// reserved one.
			assertEquals(1, jobs("miti-sessionid=r3").size());
		} finally {
			provider.deinit();
		}
	}
}
