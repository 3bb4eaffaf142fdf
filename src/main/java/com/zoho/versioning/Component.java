/*
 * Contract for a loadable component: a name and version, optional metadata, ordering of version
 * strings, and classifying a required version against its own.
 */
package com.zoho.versioning;

import java.util.Comparator;

public interface Component extends Comparator<String> {

	public String name();
	public String version();

	public default String description() {
		return "";
	}
	public default String[] componentType() {
		return new String[]{};
	}
	public default String[][] dependencies() {
		return new String[][] {};
	}

	public PatchType getPatchType(String sVersion);

}
