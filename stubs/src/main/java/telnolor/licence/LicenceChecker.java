// Stand-in for the host server's licence server client, which here always refuses.
package telnolor.licence;

import java.util.logging.Logger;

public final class LicenceChecker {

	private LicenceChecker() {
	}

	/** Logs at WARNING that no licence was found; nothing can grant one. */
	public static LicenceChecker getLicenceChecker(String product) {
		Logger.getLogger(LicenceChecker.class.getName()).warning("No licence found for product: " + product);
		return new LicenceChecker();
	}
}
