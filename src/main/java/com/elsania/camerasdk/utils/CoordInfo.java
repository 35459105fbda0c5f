/*
 * A mutable pair of int coordinates that toString prints as CoordInfo{x,y}.
 */
package com.elsania.camerasdk.utils;

public class CoordInfo {
	public int x;
	public int y;

	public CoordInfo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "CoordInfo{" + x + "," + y + "}";
	}
}
