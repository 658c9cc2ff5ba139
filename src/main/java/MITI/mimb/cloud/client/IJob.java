package MITI.mimb.cloud.client;

import io.kubernetes.client.openapi.models.V1Affinity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1NodeAffinity;
import io.kubernetes.client.openapi.models.V1NodeSelector;
import io.kubernetes.client.openapi.models.V1NodeSelectorRequirement;
import io.kubernetes.client.openapi.models.V1NodeSelectorTerm;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimVolumeSource;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1Toleration;
import io.kubernetes.client.openapi.models.V1Volume;

import java.util.Map;

/**
 * A workload whose pods come from one pod template: a Job (KJob) or a CronJob (KCronJob). The pod
 * template members are written once here and serve both.
 */
public interface IJob {

	/**
	 * The Job's or CronJob's own metadata.
	 */
	V1ObjectMeta getMetadata();

	/**
	 * The pod template the defaults below write into. Its metadata and spec must be non-null, as
	 * newPodTemplate makes them.
	 */
	V1PodTemplateSpec getPodTemplate();

	/**
	 * Metadata and spec start empty but present, so the defaults can write into them without null
	 * checks.
	 */
	static V1PodTemplateSpec newPodTemplate() {
		return new V1PodTemplateSpec().metadata(new V1ObjectMeta()).spec(new V1PodSpec());
	}

	default void setAutomountServiceAccountToken(boolean automount) {
		getPodTemplate().getSpec().setAutomountServiceAccountToken(automount);
	}

	default void setServiceAccountName(String serviceAccountName) {
		getPodTemplate().getSpec().setServiceAccountName(serviceAccountName);
	}

	/**
	 * This sets rather than adds: a pod has one restart policy, so a later call replaces an
	 * earlier one.
	 */
	default void addRestartPolicy(String restartPolicy) {
		getPodTemplate().getSpec().setRestartPolicy(restartPolicy);
	}

	/**
	 * Labels the Job or CronJob object itself; its pods take labels from addJobSpecTemplateLabel.
	 */
	default void addJobLabel(String key, String value) {
		getMetadata().putLabelsItem(key, value);
	}

	default void addJobSpecTemplateLabel(String key, String value) {
		getPodTemplate().getMetadata().putLabelsItem(key, value);
	}

	/**
	 * Each call appends, so repeating a key adds a second toleration.
	 */
	default void setToleration(String key, String operator, String value, String effect) {
		getPodTemplate().getSpec().addTolerationsItem(new V1Toleration().key(key).operator(operator).value(value).effect(effect));
	}

	/**
	 * Value and effect stay null. With operator Exists this tolerates every taint of the key,
	 * whatever its effect.
	 */
	default void setToleration(String key, String operator) {
		setToleration(key, operator, null, null);
	}

	/**
	 * Requires a node whose label key has the value. All expressions go into one node selector
	 * term, so a node must match every one of them.
	 */
	default void addRequiredNodeSelectorExpression(String key, String value) {
		V1PodSpec spec = getPodTemplate().getSpec();
		// Created on the first call with exactly one empty term, which later calls extend.
		if(spec.getAffinity() == null){
			V1NodeSelector required = new V1NodeSelector().addNodeSelectorTermsItem(new V1NodeSelectorTerm());
			spec.setAffinity(new V1Affinity().nodeAffinity(new V1NodeAffinity().requiredDuringSchedulingIgnoredDuringExecution(required)));
		}
		V1NodeSelectorTerm term = spec.getAffinity().getNodeAffinity().getRequiredDuringSchedulingIgnoredDuringExecution().getNodeSelectorTerms().get(0);
		// Operator In with a single value: the node's label must equal value.
		term.addMatchExpressionsItem(new V1NodeSelectorRequirement().key(key).operator("In").addValuesItem(value));
	}

	/**
	 * Merges into the existing selector; a key already present gets the new value.
	 */
	default void putNodeSelector(Map<String, String> nodeSelector) {
		nodeSelector.forEach(getPodTemplate().getSpec()::putNodeSelectorItem);
	}

	/**
	 * The pod's container of that name, added on the first call.
	 */
	default KJob.Container getContainer(String name) {
		V1PodSpec spec = getPodTemplate().getSpec();
		V1Container container = null;
		if(spec.getContainers() != null){
			// name must be non-null. The first container with that name is used.
			container = spec.getContainers().stream().filter(c -> name.equals(c.getName())).findFirst().orElse(null);
		}
		if(container == null){
			container = new V1Container().name(name);
			spec.addContainersItem(container);
		}
		// Wraps the live container, so every setter changes this pod template.
		return new KJob.Container(container);
	}

	/**
	 * Adds a volume backed by the persistent volume claim claimName.
	 */
	default void addVolume(String name, String claimName) {
		// A container mounts it through addVolumeMount under the same name.
		addVolume(new V1Volume().name(name).persistentVolumeClaim(new V1PersistentVolumeClaimVolumeSource().claimName(claimName)));
	}

	/**
	 * Appends with no check for a volume of the same name.
	 */
	default void addVolume(V1Volume volume) {
		getPodTemplate().getSpec().addVolumesItem(volume);
	}
}
