package com.zoho.versioning;

import com.zoho.versioning.exception.UnsupportedPatternException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version of the form MAJOR.MINOR.MAINTENANCE.
 */
public class SemVer implements Comparable<SemVer> {

	private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

	private final int[] parts = new int[3];

	public SemVer(String version) {
		Matcher matcher = version == null ? null : PATTERN.matcher(version.trim());
		if(matcher == null || !matcher.matches()) {
			throw new UnsupportedPatternException("Unsupported version pattern : " + version);
		}
		for(int i = 0; i < parts.length; i++) {
			parts[i] = Integer.parseInt(matcher.group(i + 1));
		}
	}

	/**
	 * How this version stands to the other: -3, -2 or -1 when it is lower by the major, minor or
	 * maintenance number, 0 when they are the same and 1 when it is higher.
	 */
	@Override
	public int compareTo(SemVer other) {
		for(int i = 0; i < parts.length; i++) {
			if(parts[i] != other.parts[i]) {
				return parts[i] < other.parts[i] ? i - 3 : 1;
			}
		}
		return 0;
	}
}
