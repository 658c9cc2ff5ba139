/*
 * Tests SessionController.checkSessionsUpdateExceeded on a controller for tenant1 over
 * KubeApiStub. Three workers started with UseWorkerCache.ONLY_START have their lastUpdated aged by
 * hand, and the check fails and deletes the Job of only the unfinished one past 30 seconds.
 */
package MITI.mimb.cloud.session.info;

import static MITI.mimb.cloud.session.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.client.KubernetesClient;
import MITI.mimb.cloud.session.SessionController;
import MITI.mimb.cloud.session.request.GetSessionStatusRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.response.GetSessionStateResponse;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class SessionUpdateExceededTest {

	@Test
	void unfinishedSessionWithoutUpdateFor30sFails() throws Exception {
		reset();
		// A controller built directly with its own KubernetesClient, with no provider or
		// scheduler, so the check runs only when called below.
		SessionController controller = new SessionController(NS, "tenant1", new KubernetesClient());
		for (String sessionId : new String[] {"u1", "u2", "u3"}) {
			// With ONLY_START the sessions appear in getCachedWorkers, which the loop below reads.
			controller.executeRequest(start("tenant1", sessionId, StartSessionRequest.GoServerlessOption.DEFAULT, StartSessionRequest.UseWorkerCache.ONLY_START));
		}
		for (StartWorkerInfo info : controller.getCachedWorkers()) {
			if (info.getSessionId().equals("u2")) {
				info.setStatus(SessionController.SessionState.COMPLETED, "Completed");
			}
			// u3 is aged 29 s and the others 31 s, so the limit lies between them. u2 is old too,
			// but already completed, so it stays successful.
			info.lastUpdated = LocalDateTime.now().minusSeconds(info.getSessionId().equals("u3") ? 29 : 31);
		}

		controller.checkSessionsUpdateExceeded();

		GetSessionStateResponse u1 = (GetSessionStateResponse) controller.executeRequest(new GetSessionStatusRequest("tenant1", "u1"));
		assertTrue(u1.isSessionCompleted());
		assertEquals("Session failed. Last update time exceeded.", u1.getReason());
		assertTrue(jobs("miti-sessionid=u1").isEmpty());
		assertTrue(((GetSessionStateResponse) controller.executeRequest(new GetSessionStatusRequest("tenant1", "u2"))).isSessionSuccessful());
		assertFalse(((GetSessionStateResponse) controller.executeRequest(new GetSessionStatusRequest("tenant1", "u3"))).isSessionCompleted());
		assertEquals(1, jobs("miti-sessionid=u3").size());
	}
}
