// Stand-in for the Vitamio player library (no registry serves it): its decoders are the
// platform's own here, so they are always present.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
