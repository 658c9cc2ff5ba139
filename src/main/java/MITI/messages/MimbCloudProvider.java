package MITI.messages;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Messages of the cloud provider agent.
 */
public class MimbCloudProvider {

	/**
	 * Log levels; each line carries the time and the level. DEBUG goes to standard output, ERROR
	 * to standard error.
	 */
	public enum MCP {
		DEBUG,
		ERROR;

		public void log(String message) {
			// Each line gets a new formatter, because a SimpleDateFormat instance is not safe to
			// share between threads.
			String line = String.format("%s %s %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), name(), message);
			if (this == ERROR) {
				System.err.println(line);
			} else {
				System.out.println(line);
			}
		}
	}
}
