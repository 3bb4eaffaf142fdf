/*
 * Component that describes itself and compares versions with SemVer. Both compare and getPatchType
 * parse their strings into SemVer objects, and getPatchType turns the comparison result into a
 * PatchType.
 */
package com.zoho.versioning;

public class Versioning implements Component {

	@Override
	public String name() {
		return "Versioning";
	}

	@Override
	public String version() {
		return "1.0.0";
	}

	@Override
	public String description() {
		return "Versioning Component for Zoho Applications";
	}

	@Override
	public String[] componentType() {
		return new String[]{"Component"};
	}

	@Override
	public String[][] dependencies() {
		// Returns null rather than an empty array, and VersioningService skips a null dependency
		// list.
		return null;
	}

	@Override
	public PatchType getPatchType(String sVersion) {
		// Compares this component's own version with the given one, so a SemVer result of -2
		// becomes MINOR and any result outside -3 to 1 becomes SAME.
		return PatchType.getType(new SemVer(version()).compareTo(new SemVer(sVersion)));
	}

	@Override
	public int compare(String v1, String v2) {
		return new SemVer(v1).compareTo(new SemVer(v2));
	}

}
