/*
 * Carries three public string fields, and toString always returns an empty string.
 */
package it.ies.mdbdroid.customizations.taski;

public class Vie {
	public String CodeVia;
	public String DescVia;
	public String CodeComune;
	
	@Override
	public String toString() {
		return "";
	}
	
}
