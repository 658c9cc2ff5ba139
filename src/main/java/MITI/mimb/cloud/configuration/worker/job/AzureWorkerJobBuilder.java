package MITI.mimb.cloud.configuration.worker.job;

import MITI.mimb.cloud.client.IJob;
import MITI.mimb.cloud.client.KJob;
import MITI.mimb.cloud.configuration.Configuration;

import io.kubernetes.client.openapi.models.V1CSIVolumeSource;
import io.kubernetes.client.openapi.models.V1Volume;

import java.util.Map;

/**
 * On Azure there is no volume claim: the shared folders come from the Azure Files share
 * through its CSI driver.
 */
public class AzureWorkerJobBuilder {
	public static final String AZURE_FILE_CSI_DRIVER = "file.csi.azure.com";
	public static final String SHARE_VOLUME_NAME = "azure-share";

	/**
	 * Adds the share as one volume and mounts each entry of volumeMounts (mount path to sub-path
	 * in the share) from it. secretNamespace, when given, is where the driver finds the storage
	 * account secret; otherwise it looks in the pod's namespace.
	 */
	public static void setupMountPointsEx(IJob job, KJob.Container container, String secretNamespace, Map<String, String> volumeMounts) {
		// The share name and mount options are read from Configuration on each call.
		V1CSIVolumeSource share = new V1CSIVolumeSource().driver(AZURE_FILE_CSI_DRIVER)
				.putVolumeAttributesItem("shareName", Configuration.getCsiShareName())
				.putVolumeAttributesItem("mountOptions", Configuration.getCsiMountOptions());
		if (secretNamespace != null) {
			share.putVolumeAttributesItem("secretNamespace", secretNamespace);
		}
		// Every mount below uses this one volume, found by SHARE_VOLUME_NAME.
		job.addVolume(new V1Volume().name(SHARE_VOLUME_NAME).csi(share));
		// The key is the mount path in the container, the value is the path inside the share; the
		// order is the map's.
		volumeMounts.forEach((mountPath, subPath) -> container.addVolumeMount(SHARE_VOLUME_NAME, mountPath, subPath));
	}
}
