/*
 * Wraps a V1CronJob whose spec nests a job template, which in turn holds the pod template made by
 * IJob.newPodTemplate. Because the constructor builds that whole chain, getPodTemplate never meets
 * a null, and every IJob default method (labels, tolerations, affinity, containers, volumes)
 * writes into the CronJob's nested pod template. setSchedule and setSuccessfulJobsHistoryLimit
 * write the CronJob spec itself, and getJob returns the live object they all change.
 */
package MITI.mimb.cloud.client;

import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1CronJobSpec;
import io.kubernetes.client.openapi.models.V1JobSpec;
import io.kubernetes.client.openapi.models.V1JobTemplateSpec;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;

/**
 * A batch/v1 CronJob; its job template carries the pod template.
 */
public class KCronJob implements IJob {
	private V1CronJob cronJob;

	public KCronJob(String name) {
		V1JobSpec jobSpec = new V1JobSpec().template(IJob.newPodTemplate());
		cronJob = new V1CronJob().apiVersion("batch/v1").kind("CronJob")
				.metadata(new V1ObjectMeta().name(name))
				.spec(new V1CronJobSpec().jobTemplate(new V1JobTemplateSpec().spec(jobSpec)));
	}

	public void setSchedule(String schedule) {
		cronJob.getSpec().setSchedule(schedule);
	}

	public void setSuccessfulJobsHistoryLimit(int limit) {
		cronJob.getSpec().setSuccessfulJobsHistoryLimit(limit);
	}

	public V1CronJob getJob() {
		return cronJob;
	}

	@Override
	public V1ObjectMeta getMetadata() {
		return cronJob.getMetadata();
	}

	@Override
	public V1PodTemplateSpec getPodTemplate() {
		// Path spec.jobTemplate.spec.template; the pod template is two levels deeper than in KJob.
		return cronJob.getSpec().getJobTemplate().getSpec().getTemplate();
	}
}
