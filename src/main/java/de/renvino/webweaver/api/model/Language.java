package de.renvino.webweaver.api.model;

/**
 * A language code with the label shown for it. toString gives the label, so an ArrayAdapter of
 * languages lists the labels.
 */
public class Language {

	private String locale;
	private String label;

	public Language(final String locale, final String label) {
		this.locale = locale;
		this.label = label;
	}

	public String getLocale() {
		return this.locale;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
