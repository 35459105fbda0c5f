package com.elsania.camerasdk.utils;

/**
 * Frames per second from the frames counted: count() once per frame, update() to
 * recompute the rate once at least a second has passed, getFps() to read it.
 */
public class FpsCounter {
	private int cnt;
	private long startTime = System.nanoTime();
	private float fps;

	public synchronized void count() {
		cnt++;
	}

	public synchronized void update() {
		long now = System.nanoTime();
		long elapsed = now - startTime;
		if (elapsed >= 1000000000L) {
			fps = cnt * 1000000000f / elapsed;
			cnt = 0;
			startTime = now;
		}
	}

	public synchronized float getFps() {
		return fps;
	}
}
