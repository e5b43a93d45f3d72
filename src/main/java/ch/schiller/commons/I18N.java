package ch.schiller.commons;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class I18N {

	private I18N() {}

	/**
	 * Reads the text of the key from the {@code Bundle} resource bundle in the owner's package.
	 *
	 * @param owner class whose package holds the bundle
	 * @param key the key of the text
	 * @param args the values of the text's {@link MessageFormat} placeholders
	 * @return the formatted text
	 */
	public static String translate(Class<?> owner, String key, Object... args) {
		ResourceBundle bundle = ResourceBundle.getBundle(owner.getPackageName() + ".Bundle");
		return MessageFormat.format(bundle.getString(key), args);
	}
}
