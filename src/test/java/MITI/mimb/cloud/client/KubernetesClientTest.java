/*
 * Exercises KubernetesClient in two ways. createNamespace is called repeatedly and the result is
 * read back from the namespaces listed by StandIn.core. WorkerState is fed container states and
 * last pod events, and each combination is checked for the WorkerStatus it reports. The status
 * helper builds one labelled pod per case, so the cases share no state.
 */
package MITI.mimb.cloud.client;

import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.client.KubernetesClient.WorkerState;
import MITI.mimb.cloud.client.KubernetesClient.WorkerStatus;
import MITI.mimb.cloud.session.StandIn;

import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateRunning;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;

import java.time.OffsetDateTime;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class KubernetesClientTest {

	@Test
	void createNamespaceOnlyWhenMissing() throws Exception {
		// Clears namespaces left by earlier tests so the listing holds only this test's names.
		StandIn.reset();
		KubernetesClient client = new KubernetesClient();
		client.createNamespace("tenant-ns");
		// A repeated name must not create a second namespace.
		client.createNamespace("tenant-ns");
		client.createNamespace("other-ns");

		// Sorted so the check does not depend on listing order.
		assertEquals("[other-ns, tenant-ns]", StandIn.core.listNamespace(null, null, null, null, null, null, null, null, null, null)
				.getItems().stream().map(ns -> ns.getMetadata().getName()).sorted().collect(Collectors.toList()).toString());
	}

	static WorkerStatus status(V1ContainerState state, String eventReason) {
		// The execution type is read from the pod label, so every case runs as a SERVERLESS
		// worker.
		V1Pod pod = new V1Pod().metadata(new V1ObjectMeta().putLabelsItem(KubernetesClient.EXECUTION_TYPE, "SERVERLESS")).spec(new V1PodSpec());
		WorkerState worker = new WorkerState(pod);
		worker.setContainerLastState(state);
		// A null reason means no pod event at all.
		if (eventReason != null) {
			worker.setLastPodEvent(new CoreV1Event().reason(eventReason));
		}
		assertEquals(WorkerState.ExecutionType.SERVERLESS, worker.getExecutionType());
		return worker.getWorkerContainerStatus();
	}

	@Test
	void containerStatesAndEventsMapToWorkerStatus() {
		assertEquals(WorkerStatus.RUNNING, status(new V1ContainerState().running(new V1ContainerStateRunning().startedAt(OffsetDateTime.now())), null));
		// A terminated container is COMPLETED only with reason "Completed"; any other reason, such
		// as "OOMKilled", is FAILED.
		assertEquals(WorkerStatus.COMPLETED, status(new V1ContainerState().terminated(new V1ContainerStateTerminated().reason("Completed")), null));
		assertEquals(WorkerStatus.FAILED, status(new V1ContainerState().terminated(new V1ContainerStateTerminated().reason("OOMKilled")), null));
		// A waiting reason decides too: an image pull back-off fails, while "ContainerCreating" is
		// still pending.
		assertEquals(WorkerStatus.FAILED, status(new V1ContainerState().waiting(new V1ContainerStateWaiting().reason("ImagePullBackOff")), null));
		assertEquals(WorkerStatus.PENDING, status(new V1ContainerState().waiting(new V1ContainerStateWaiting().reason("ContainerCreating")), null));
		// With no container state, the last pod event decides: "Scheduled" is pending and
		// "FailedScaleUp" is failed.
		assertEquals(WorkerStatus.PENDING, status(null, "Scheduled"));
		assertEquals(WorkerStatus.FAILED, status(null, "FailedScaleUp"));
		// A failing event overrides a still-waiting container.
		assertEquals(WorkerStatus.FAILED, status(new V1ContainerState().waiting(new V1ContainerStateWaiting().reason("ContainerCreating")), "ProviderCreateFailed"));
		// a running container is not failed by an old event
		assertEquals(WorkerStatus.RUNNING, status(new V1ContainerState().running(new V1ContainerStateRunning().startedAt(OffsetDateTime.now())), "FailedScaleUp"));
	}
}
