package MITI.mimb.cloud.session;

import static MITI.mimb.cloud.session.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.configuration.Configuration;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.response.StartSessionResponse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Runs with MITI_USE_CACHED_WORKERS_COUNT=1.
 */
class CachedTest {

	@Test
	void poolKeepsWaitingWorkerAndHandsOutRunningOne() throws Exception {
		MultiTenantProvider provider = provider(false);
		String tenant = Configuration.getSingleTenantName();
		try {
			runTask(provider, "cachedWorkersTimer");
			runTask(provider, "cachedWorkersTimer");
			assertEquals(1, jobs("miti-is-cached-worker=true").size());
			String waiting = jobs("miti-is-cached-worker=true").get(0).getMetadata().getLabels().get(KubernetesClient.WORKER_SESSION_ID_LABEL);
			File folder = new File(SessionController.getSessionPath(tenant, "11.1", waiting));
			assertTrue(new File(folder, MultiTenantProvider.CACHED_WORKER_WAITING_FLAG_FILE_NAME).isFile());
			assertTrue(new File(folder, MultiTenantProvider.CACHED_WORKER_OEM_FILE_NAME).isFile());

			// only a running worker is handed out; a replacement is started each time
			assertNull(provider.getCachedSessionId(null, null));
			runTask(provider, "sessionHealthcheckTimer");
			String handed = provider.getCachedSessionId(null, null);
			assertTrue(handed.startsWith("cached-"), handed);
			assertEquals(3, jobs("miti-is-cached-worker=true").size());

			StartSessionRequest use = new StartSessionRequest(tenant, "11.1", handed, "partner", null, null, null, null, null,
					StartSessionRequest.GoServerlessOption.DEFAULT, null, StartSessionRequest.UseWorkerCache.USE_CACHED);
			assertInstanceOf(StartSessionResponse.class, provider.executeRequest(use));
			File handedFolder = new File(SessionController.getSessionPath(tenant, "11.1", handed));
			assertEquals("<partner>", Files.readString(handedFolder.toPath().resolve(MultiTenantProvider.CACHED_WORKER_OEM_FILE_NAME)));
			assertTrue(Files.readString(handedFolder.toPath().resolve(MultiTenantProvider.CACHED_WORKER_WAITING_FLAG_FILE_NAME)).startsWith("Trigger:"));
			assertEquals(3, jobs("miti-is-cached-worker=true").size());
		} finally {
			provider.deinit();
		}
	}
}
