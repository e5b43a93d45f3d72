package ch.schiller.commons;

public final class Strings {

	private Strings() {}

	/**
	 * @return true if the text is null, empty or only white space
	 */
	public static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}
}
