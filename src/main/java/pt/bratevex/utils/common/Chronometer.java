package pt.bratevex.utils.common;

/**
 * Measures elapsed time. It starts when created; start() restarts it and end() stops it.
 */
public class Chronometer {

	private long startTime;

	private Long endTime = null;

	public Chronometer() {
		start();
	}

	public void start() {
		startTime = System.currentTimeMillis();
		endTime = null;
	}

	public void end() {
		endTime = System.currentTimeMillis();
	}

	/**
	 * Milliseconds from start until end(), or until now if still running.
	 */
	public long getTimePassed() {
		// After end() the value stays fixed until start() is called again.
		return (endTime == null ? System.currentTimeMillis() : endTime) - startTime;
	}

	/**
	 * The time passed as "1h 2m 3s 250ms", starting at the largest non zero unit.
	 */
	public String getTimePassedAsFormattedString() {
		long millis = getTimePassed();
		// 3723250 ms gives "1h 2m 3s 250ms"; 500 ms gives just "500ms".
		long hours = millis / 3600000;
		long minutes = (millis / 60000) % 60;
		long seconds = (millis / 1000) % 60;
		StringBuilder result = new StringBuilder();
		if (hours > 0) {
			result.append(hours).append("h ");
		}
		// Lower units are shown once a higher one is: 3600005 ms gives "1h 0m 0s 5ms".
		if (hours > 0 || minutes > 0) {
			result.append(minutes).append("m ");
		}
		if (result.length() > 0 || seconds > 0) {
			result.append(seconds).append("s ");
		}
		result.append(millis % 1000).append("ms");
		return result.toString();
	}
}
