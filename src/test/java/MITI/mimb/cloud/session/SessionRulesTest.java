/*
 * Unit tests with no cluster. They cover how StartSessionRequest derives the worker image from
 * version and override, how TimeMap's MapCleaner drops expired entries, and how Scheduler.Task
 * runs onIntervalElapsed only once its interval has passed.
 */
package MITI.mimb.cloud.session;

import static org.junit.jupiter.api.Assertions.*;

import MITI.mimb.cloud.configuration.Configuration;
import MITI.mimb.cloud.session.request.StartSessionRequest;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SessionRulesTest {

	@Test
	void workerImageFromVersionAndOverride() {
		// ":tag" swaps the tag and "@digest" replaces it. A name without either replaces the
		// repository but keeps the base tag. A blank override keeps the base. A registry port's
		// colon is not taken as the tag.
		assertEquals("repo/w:2.3", StartSessionRequest.parseImageString("repo/w:1.0", ":2.3"));
		assertEquals("other:1.0", StartSessionRequest.parseImageString("repo/w:1.0", "other"));
		assertEquals("repo/w@sha256:ab", StartSessionRequest.parseImageString("repo/w:1.0", "@sha256:ab"));
		assertEquals("repo/w:1.0", StartSessionRequest.parseImageString("repo/w:1.0", " "));
		assertEquals("host:5000/repo/w:2.3", StartSessionRequest.parseImageString("host:5000/repo/w:1.0", ":2.3"));

		String image = Configuration.getWorkerImage();
		// The tag is the version's first two parts, so "11.2.3" becomes ":11.2" and "12" stays
		// ":12". An empty override counts as none, and an empty version gives the bare image.
		assertEquals(image + ":11.2", new StartSessionRequest("t", "11.2.3", "s", null, null, null, null, null, null, null, null, null).getDockerImage());
		assertEquals(image + ":12", new StartSessionRequest("t", "12", "s", null, null, null, null, null, null, null, null, null).getDockerImage());
		assertEquals(image + ":7.0", new StartSessionRequest("t", "11.2.3", "s", null, ":7.0", null, null, null, null, null, null, null).getDockerImage());
		assertEquals(image + ":11.2", new StartSessionRequest("t", "11.2.3", "s", null, "", null, null, null, null, null, null, null).getDockerImage());
		assertEquals("other:11.2", new StartSessionRequest("t", "11.2.3", "s", null, "other", null, null, null, null, null, null, null).getDockerImage());
		assertEquals(image, new StartSessionRequest("t", "", "s", null, null, null, null, null, null, null, null, null).getDockerImage());
	}

	@Test
	void timeMapDropsEntriesPastTheirTtl() throws Exception {
		// As used here, the second argument is the time to live. -1 leaves the entry already
		// expired when the cleaner runs, while 30 keeps it.
		TimeMap<String, String> expiring = new TimeMap<>(1, -1);
		TimeMap<String, String> kept = new TimeMap<>(1, 30);
		expiring.put("a", "1");
		kept.put("a", "1");

		// The cleaner is an inner class bound to the map and runs once directly, not on a timer.
		expiring.new MapCleaner(expiring).run();
		kept.new MapCleaner(kept).run();

		assertFalse(expiring.containsKey("a"));
		assertEquals("1", kept.get("a"));
	}

	@Test
	void taskRunsOnlyOnceItsIntervalPassed() {
		AtomicInteger runs = new AtomicInteger();
		Scheduler.Task task = new Scheduler.Task("t", 10) {
			@Override
			public void onIntervalElapsed() {
				runs.incrementAndGet();
			}
		};
		// Called right after creation, within the 10 s interval, so nothing runs.
		task.internalCall();
		assertEquals(0, runs.get());
		// With lastUpdated 10 s back, the first call runs the task. The second does not, so
		// running resets lastUpdated and the count ends at 1.
		task.lastUpdated = LocalDateTime.now().minusSeconds(10);
		task.internalCall();
		task.internalCall();
		assertEquals(1, runs.get());
	}
}
