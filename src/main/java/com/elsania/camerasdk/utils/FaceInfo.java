/*
 * A mutable record of one detected face: its rect plus five int attributes. The constructor keeps
 * the given Rect itself rather than a copy, so later changes to that Rect show here.
 */
package com.elsania.camerasdk.utils;

import android.graphics.Rect;

public class FaceInfo {
	public Rect rect;
	public int age;
	public int distance;
	public int gender;
	public int metre;
	public int id;

	public FaceInfo(Rect rect, int age, int distance, int gender, int metre, int id) {
		this.rect = rect;
		this.age = age;
		this.distance = distance;
		this.gender = gender;
		this.metre = metre;
		this.id = id;
	}

	@Override
	public String toString() {
		return "FaceInfo{rect=" + rect + ",age=" + age + ",distance=" + distance + ",gender=" + gender
				+ ",metre=" + metre + ",id=" + id + "}";
	}
}
