/*
 * Result codes for comparing two versions, mapped both ways between integers and constants.
 * getType maps -3 to 1 onto constants, and any other integer falls back to SAME.
 */
package com.zoho.versioning;

public enum PatchType {
	MAJOR(-3),
	MINOR(-2),
	MAINTENANCE(-1),
	LOWER(1),
	SAME(0),
	;
	private final int type;
	private PatchType(int type) {
		this.type = type;
	}
	public static PatchType getType(int type) {
		if(type == -3) {
			return MAJOR;
		}
		else if(type == -2) {
			return MINOR;
		}
		else if(type == -1) {
			return MAINTENANCE;
		}
		else if(type == 1) {
			return LOWER;
		}
		return SAME;
	}
	@Override
	public String toString() {
		return name();
	}
	public int type() {
		return type;
	}
}
