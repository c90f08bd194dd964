package de.renvino.webweaver.api.model;

/**
 * A country key with the label shown for it. toString gives the label, so an ArrayAdapter of
 * countries lists the labels.
 */
public class Country {

	private String key;
	private String label;

	public Country(final String key, final String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return this.key;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
