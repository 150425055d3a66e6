/*
 * Field holder for article preview entitlement data. By default previews are disabled, the counts
 * are zero and the consumed set is empty.
 */
package pl.evdedex.metro.entitlement;

import java.util.HashSet;
import java.util.Set;

public class ArticlePreviewResponse extends EntitlementResponse {
	public boolean enabled = false;
	public String period = null;
	public int threshold = 0;
	public long nextPeriodStart = 0L;
	public int remainingPreviews = 0;
	public Set<String> consumedPreviews = new HashSet<String>();
}
