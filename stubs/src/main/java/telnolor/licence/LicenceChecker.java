// Stand-in for the host server's licence server client, which here always refuses.
package telnolor.licence;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The licence check of a product. No licence is ever found, and nothing can grant one. */
public final class LicenceChecker {

	private static final Logger log = Logger.getLogger(LicenceChecker.class.getCanonicalName());

	private LicenceChecker() {
	}

	/** Checks the product's licence, logs at WARNING that none was found and returns the checker. */
	public static LicenceChecker getLicenceChecker(String product) {
		log.log(Level.WARNING, "No licence found for product: {0}", product);
		return new LicenceChecker();
	}
}
