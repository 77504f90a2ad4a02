package unnamed;

/**
 * The game's dialog and page controller: opens and fills the pages that packets and page
 * buttons ask for, keeps the dialog and guide state that other classes read.
 */
public final class DialogHost {

	private static DialogHost instance;

	public static DialogHost getInstance() {
		if (instance == null) {
			instance = new DialogHost();
		}
		return instance;
	}

	// ---- part A ----

	// ---- part B ----

	// ---- part C ----
}
