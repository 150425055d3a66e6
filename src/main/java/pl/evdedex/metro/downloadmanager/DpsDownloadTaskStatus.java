/*
 * Lifecycle states of a download task, each carrying a display label.
 */
package pl.evdedex.metro.downloadmanager;

public enum DpsDownloadTaskStatus {
	UNKNOWN("Unknown"), 
	DOWNLOADING("Downloading"), 
	PAUSED("Paused"), 
	SUCCEEDED("Succeeded"), 
	FAILED("Failed"), 
	CANCELLED("Cancelled");

	private final String _text;

	private DpsDownloadTaskStatus(String text) {
		_text = text;
	}
	
	/**
	 * Returns the label rather than the constant name, so CANCELLED is printed as "Cancelled" in
	 * the pause and resume logs.
	 */
	@Override
	public String toString() {
		return _text;
	}

}
