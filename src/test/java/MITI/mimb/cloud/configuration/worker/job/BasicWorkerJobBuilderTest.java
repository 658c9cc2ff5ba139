/*
 * Builds worker pod templates through BasicWorkerJobBuilder from requests made by StandIn.start or
 * by the full constructor. It checks labels, default and requested resources, environment,
 * command, mounts, placement and the session folder on disk. The helpers flatten a container into
 * a resources string, an environment map and a match-expression string, so each assertion compares
 * one short value. The expected numbers are those of the test configuration.
 */
package MITI.mimb.cloud.configuration.worker.job;

import static MITI.mimb.cloud.session.StandIn.start;
import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.session.SessionController;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest.GoServerlessOption;
import MITI.mimb.cloud.session.request.StartSessionRequest.UseWorkerCache;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;

import java.io.File;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BasicWorkerJobBuilderTest {

	static V1PodTemplateSpec build(StartSessionRequest request) throws Exception {
		// Every build uses namespace "default" and keeps only the pod template.
		return BasicWorkerJobBuilder.get().build("default", request).getJob().getSpec().getTemplate();
	}

	static Map<String, String> env(V1Container container) {
		// Null-valued variables are dropped because Collectors.toMap throws on a null value.
		return container.getEnv().stream().filter(var -> var.getValue() != null).collect(Collectors.toMap(V1EnvVar::getName, V1EnvVar::getValue));
	}

	static String resources(V1Container container) {
		// Format is "requestCpu/requestMemory limitCpu", with "-" when there are no limits; a
		// request with cpu "8", memory "5G" and CPU limit "3" reads "8/5G 3".
		return container.getResources().getRequests().get("cpu").toSuffixedString() + "/" + container.getResources().getRequests().get("memory").toSuffixedString()
				+ " " + (container.getResources().getLimits() == null ? "-" : container.getResources().getLimits().get("cpu").toSuffixedString());
	}

	@Test
	void clusterWorkerCarriesLabelsDefaultsTokenAndMounts() throws Exception {
		// The short form gives version "11.1", token "token", the default serverless option and no
		// cache.
		V1PodTemplateSpec pod = build(start("tenant1", "b1"));
		Map<String, String> labels = pod.getMetadata().getLabels();
		V1Container container = pod.getSpec().getContainers().get(0);
		String sessionPath = SessionController.getSessionPath("tenant1", "11.1", "b1");

		assertEquals("b1", labels.get(KubernetesClient.WORKER_SESSION_ID_LABEL));
		assertEquals("11.1", labels.get(KubernetesClient.WORKER_VERSION_LABEL));
		assertEquals("false", labels.get(KubernetesClient.WORKER_IS_CACHED_LABEL));
		assertEquals("mimb-worker", labels.get(KubernetesClient.POD_TYPE));
		assertEquals("CLUSTER", labels.get(KubernetesClient.EXECUTION_TYPE));
		// A cluster worker with no target node gets no affinity under this configuration.
		assertNull(pod.getSpec().getAffinity());
		assertEquals("1/2G -", resources(container));
		assertEquals("token", env(container).get(KubernetesClient.MITI_OEM_CALLER_ID));
		assertEquals(sessionPath, env(container).get(KubernetesClient.MITI_SESSION_PATH));
		assertNull(container.getCommand());
		assertEquals("test-pvc", pod.getSpec().getVolumes().get(0).getPersistentVolumeClaim().getClaimName());
		Map<String, String> mounts = container.getVolumeMounts().stream().collect(Collectors.toMap(mount -> mount.getMountPath(), mount -> mount.getSubPath()));
		assertEquals("data/11.1/downloads", mounts.get(KubernetesClient.DOWNLOADS_MOUNT_POINT));
		// The sub-path matches the session folder's layout under the shared volume.
		assertEquals("tenants/tenant1/mimb/11.1/sessions/b1", mounts.get(sessionPath));
		assertTrue(mounts.containsKey(SessionController.getCachePath("tenant1", "11.1")));
		assertTrue(mounts.containsKey(SessionController.getFASPath("tenant1", "11.1")));
		// Building has the side effect of creating the session folder.
		assertTrue(new File(sessionPath).isDirectory());
	}

	@Test
	void resourcesAndPlacementFollowTheRequest() throws Exception {
		// GO_SERVERLESS switches both the label and the default resources.
		V1PodTemplateSpec serverless = build(start("tenant1", "b2", GoServerlessOption.GO_SERVERLESS, UseWorkerCache.NO));
		assertEquals("SERVERLESS", serverless.getMetadata().getLabels().get(KubernetesClient.EXECUTION_TYPE));
		assertEquals("2/4G -", resources(serverless.getSpec().getContainers().get(0)));

		// ONLY_START makes a cached worker: no token in its environment, and a shell command that
		// names the waiting flag file.
		V1PodTemplateSpec cached = build(start("tenant1", "b3", GoServerlessOption.DEFAULT, UseWorkerCache.ONLY_START));
		V1Container cachedContainer = cached.getSpec().getContainers().get(0);
		assertEquals("true", cached.getMetadata().getLabels().get(KubernetesClient.WORKER_IS_CACHED_LABEL));
		assertEquals("500m/1G -", resources(cachedContainer));
		assertFalse(env(cachedContainer).containsKey(KubernetesClient.MITI_OEM_CALLER_ID));
		assertTrue(cachedContainer.getCommand().get(2).contains("cached_worker_waiting.flag"));

		// cpu "8" is over the reserved threshold, but no reserved capacity is configured here
		V1PodTemplateSpec sized = build(new StartSessionRequest("tenant1", "11.1", "b4", "token", null, "3", "6G", "8", "5G", GoServerlessOption.NO_SERVERLESS, "node-7", UseWorkerCache.NO));
		assertEquals("CLUSTER", sized.getMetadata().getLabels().get(KubernetesClient.EXECUTION_TYPE));
		// Requested values override the defaults, and the CPU limit is set only because the
		// request gives one.
		assertEquals("8/5G 3", resources(sized.getSpec().getContainers().get(0)));
		assertEquals("kubernetes.io/hostname In [node-7]", expression(sized));
	}

	static String expression(V1PodTemplateSpec pod) {
		// Reads term 0 only, since IJob puts every required expression there.
		return pod.getSpec().getAffinity().getNodeAffinity().getRequiredDuringSchedulingIgnoredDuringExecution().getNodeSelectorTerms().get(0).getMatchExpressions().stream()
				.map(e -> e.getKey() + " " + e.getOperator() + " " + e.getValues()).collect(Collectors.joining(", "));
	}
}
