/*
 * Tests that under Azure, with serverless always on, the downloads Job made at construction and a
 * session's worker Job both use one Azure File CSI volume for the share and mount only it. Both
 * are also pinned to the virtual kubelet by node selector and toleration.
 */
package MITI.mimb.cloud.session;

import static MITI.mimb.cloud.session.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.configuration.worker.job.AzureWorkerJobBuilder;

import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1Volume;

import org.junit.jupiter.api.Test;

/**
 * Runs with MITI_ENV_TYPE=AZURE and MITI_GO_SERVERLESS=Always.
 */
class ServerlessAzureTest {

	/**
	 * secretNamespace is null for the downloads Job and the test namespace for a session worker,
	 * as the two calls show. allMatch also passes when a container has no mounts.
	 */
	static void assertOnShareAndVirtualKubelet(V1PodSpec pod, String secretNamespace) {
		assertEquals(1, pod.getVolumes().size());
		V1Volume volume = pod.getVolumes().get(0);
		assertNull(volume.getPersistentVolumeClaim());
		assertEquals(AzureWorkerJobBuilder.AZURE_FILE_CSI_DRIVER, volume.getCsi().getDriver());
		assertEquals("miti-mimb-file-share", volume.getCsi().getVolumeAttributes().get("shareName"));
		assertEquals(secretNamespace, volume.getCsi().getVolumeAttributes().get("secretNamespace"));
		assertTrue(pod.getContainers().get(0).getVolumeMounts().stream().allMatch(mount -> mount.getName().equals(volume.getName())));
		assertEquals("virtual-kubelet", pod.getNodeSelector().get("type"));
		assertEquals("virtual-kubelet.io/provider", pod.getTolerations().get(0).getKey());
	}

	@Test
	void downloadsAndWorkersMountTheShareAndRunServerless() throws Exception {
		MultiTenantProvider provider = provider(false);
		try {
			// downloads.11.1 already exists right after construction, before any request.
			assertOnShareAndVirtualKubelet(jobs("miti-sessionid=downloads.11.1").get(0).getSpec().getTemplate().getSpec(), null);

			provider.executeRequest(start("tenant1", "z1"));
			assertOnShareAndVirtualKubelet(jobs("miti-sessionid=z1").get(0).getSpec().getTemplate().getSpec(), NS);
			assertEquals("SERVERLESS", sessionPod("z1").getMetadata().getLabels().get("miti-execution-type"));
		} finally {
			provider.deinit();
		}
	}
}
