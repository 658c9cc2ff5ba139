/*
 * Each request object goes through the one MultiTenantProvider's executeRequest, which returns a
 * SessionResponse, and print picks what to show from that response's runtime type. The id from
 * getNewSessionId ties the start, status and terminate calls to the same session. The provider is
 * shut down with deinit only after the last request.
 */
import MITI.mimb.cloud.session.MultiTenantProvider;
import MITI.mimb.cloud.session.request.GetSessionStatusRequest;
import MITI.mimb.cloud.session.request.StartSessionRequest;
import MITI.mimb.cloud.session.request.TerminateSessionRequest;
import MITI.mimb.cloud.session.response.ErrorResponse;
import MITI.mimb.cloud.session.response.GetSessionStateResponse;
import MITI.mimb.cloud.session.response.SessionResponse;

/**
 * Starts a worker session, reads its status, asks for the status of an unknown session,
 * terminates the session and stops the provider, printing each response.
 */
public class SessionExample {

	public static void main(String[] args) throws Exception {
		MultiTenantProvider provider = new MultiTenantProvider();
		String sessionId = MultiTenantProvider.getNewSessionId();

		// By the argument order the builder test checks, the worker asks for 1 CPU and 2G of
		// memory and gets a CPU limit of 2; serverless stays at the configured default and the
		// worker cache is not used.
		print(provider.executeRequest(new StartSessionRequest("tenant1", "11.1", sessionId, "partner-token", null, "2", "4G", "1", "2G",
				StartSessionRequest.GoServerlessOption.DEFAULT, null, StartSessionRequest.UseWorkerCache.NO)));
		print(provider.executeRequest(new GetSessionStatusRequest("tenant1", sessionId)));
		// Shows which response type comes back for an id that was never started.
		print(provider.executeRequest(new GetSessionStatusRequest("tenant1", "no-such-session")));
		print(provider.executeRequest(new TerminateSessionRequest("tenant1", sessionId)));

		provider.deinit();
		// The provider's scheduler timer keeps the JVM running, as Agent relies on, so the example
		// ends the process explicitly after deinit.
		System.exit(0);
	}

	static void print(SessionResponse response) {
		String text = response.getClass().getSimpleName() + " sessionId=" + response.getSessionId();
		// Only state responses carry completion and reason; other types print just their class and
		// session id.
		if (response instanceof GetSessionStateResponse) {
			GetSessionStateResponse state = (GetSessionStateResponse) response;
			text += String.format(" completed=%s successful=%s reason=%s", state.isSessionCompleted(), state.isSessionSuccessful(), state.getReason());
		} else if (response instanceof ErrorResponse) {
			// The error text comes from the response's own toString.
			text += " error=" + response;
		}
		System.out.println(">>> " + text);
	}
}
