package MITI.mimb.cloud;

import MITI.mimb.cloud.session.MultiTenantProvider;

/**
 * Starts the agent. MultiTenantProvider submits the downloads and starts the scheduler, whose timer
 * keeps the agent running; deinit() runs when the JVM shuts down.
 */
public class Agent {

	public static void main(String[] args) throws Exception {
		MultiTenantProvider provider = new MultiTenantProvider();
		// main returns at once. The hook frees the provider when the JVM stops, including on
		// SIGTERM.
		Runtime.getRuntime().addShutdownHook(new Thread(provider::deinit));
	}
}
