package pt.bratevex.dif.controller.interfaces;

import java.util.List;

/**
 * Names parameters (in lower case) that are never sanitized.
 */
public interface IDIFTrustedParameters {

	/**
	 * Names are matched in lower case.
	 */
	public List<String> getTrustedParameters();

}
