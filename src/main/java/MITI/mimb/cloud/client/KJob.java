/*
 * Wraps a V1Job built with its pod template in place, so the IJob default methods reach that
 * template through getPodTemplate without null checks. Container wraps a V1Container that
 * IJob.getContainer has already found or added in the pod spec. Its setters therefore change the
 * Job's container in place, and nothing has to be written back. getJob returns the live V1Job
 * after all edits.
 */
package MITI.mimb.cloud.client;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1JobSpec;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A batch/v1 Job with one pod template.
 */
public class KJob implements IJob {
	private V1Job job;

	public KJob(String name) {
		job = new V1Job().apiVersion("batch/v1").kind("Job")
				.metadata(new V1ObjectMeta().name(name))
				.spec(new V1JobSpec().template(IJob.newPodTemplate()));
	}

	/**
	 * A null TTL leaves the field unset.
	 */
	public void setTtlAfterFinished(Integer ttlSeconds) {
		job.getSpec().setTtlSecondsAfterFinished(ttlSeconds);
	}

	public V1Job getJob() {
		return job;
	}

	@Override
	public V1ObjectMeta getMetadata() {
		return job.getMetadata();
	}

	@Override
	public V1PodTemplateSpec getPodTemplate() {
		return job.getSpec().getTemplate();
	}

	/**
	 * One container of the pod template.
	 */
	public static class Container {
		private V1Container container;

		/**
		 * Package-private, so containers are obtained only through IJob.getContainer.
		 */
		Container(V1Container container) {
			this.container = container;
		}

		public void setImage(String image) {
			container.setImage(image);
		}

		public void setImagePullPolicy(String imagePullPolicy) {
			container.setImagePullPolicy(imagePullPolicy);
		}

		public void setCommand(String... command) {
			// Replaces any earlier command; the list is a fixed-size view over the varargs array.
			container.setCommand(Arrays.asList(command));
		}

		public void addVolumeMount(String volumeName, String mountPath, String subPath) {
			container.addVolumeMountsItem(new V1VolumeMount().name(volumeName).mountPath(mountPath).subPath(subPath));
		}

		/**
		 * Replaces the container's environment with the given variables.
		 */
		public void setEnvVars(Map<String, String> envVars) {
			// Replaces the whole environment, so all variables must be in the one map. The list
			// follows the map's iteration order, which a HashMap does not fix. A null value gives
			// a variable with no value.
			container.setEnv(envVars.entrySet().stream().map(var -> new V1EnvVar().name(var.getKey()).value(var.getValue())).collect(Collectors.toList()));
		}

		public void addResourceRequest(String resource, String quantity) {
			// Quantity.fromString parses strings such as "500m" or "2G" and throws on text it
			// cannot parse.
			getResources().putRequestsItem(resource, Quantity.fromString(quantity));
		}

		public void addResourceLimit(String resource, String quantity) {
			getResources().putLimitsItem(resource, Quantity.fromString(quantity));
		}

		/**
		 * Created on first use, so requests and limits share one requirements object.
		 */
		private V1ResourceRequirements getResources() {
			if(container.getResources() == null){
				container.setResources(new V1ResourceRequirements());
			}
			return container.getResources();
		}
	}
}
