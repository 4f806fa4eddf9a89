package pt.bratevex.dif.presentation.ajax;

import java.util.List;

/**
 * A page of results and the total count of the results the filter matched.
 */
public class FilteredResults {

	private final List<?> results;
	/**
	 * Counts every match, not just this page, so it can exceed results.size(). It is boxed, so
	 * null is accepted.
	 */
	private final Long totalCount;

	public FilteredResults(List<?> results, Long totalCount) {
		this.results = results;
		this.totalCount = totalCount;
	}

	public List<?> getResults() {
		return results;
	}

	public Long getTotalCount() {
		return totalCount;
	}
}
