/*
 * Holds a success flag fixed at construction plus keyed results added through chainable calls, so
 * one JSON response can carry several values.
 */
package pt.bratevex.dif.presentation.ajax;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class to enable multiple results for a JSON response.
 * 
 **/
public class JSONResponseDescriptor {

	private Map<String, Object> results = new HashMap<String, Object>();

	private boolean				success;

	public JSONResponseDescriptor(boolean success) {

		this.success = success;
	}

	public JSONResponseDescriptor add(String key,
			Object value) {

		// A repeated key replaces its earlier value, since results is a HashMap.
		this.results.put(key, value);
		return this;
	}

	public Map<String, Object> getResults() {

		// Returns the live map, so caller changes alter these results.
		return this.results;
	}

	public boolean isSuccess() {

		return success;
	}
}
