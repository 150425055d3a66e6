/*
 * Singleton factory that builds download runnables. The manager calls it when no runnable exists
 * yet for a destination, passing itself so the runnable can reach it.
 */
package pl.evdedex.metro.downloadmanager;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;

@Singleton
public class DpsDownloadRunnableFactory {

	@Inject
	public DpsDownloadRunnableFactory() {
	}

	/**
	 * Every call returns a new runnable. Reuse per destination is handled by the manager, not
	 * here.
	 */
	public DpsDownloadRunnable createRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to,
                                              String md5, List<NameValuePair> requestParams) {
		return new DpsDownloadRunnable(downloadManager, from, temp, to, md5, requestParams);
	}

}
