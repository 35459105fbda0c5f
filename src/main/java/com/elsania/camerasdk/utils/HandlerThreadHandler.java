package com.elsania.camerasdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A Handler running on its own started HandlerThread; quit its looper to end the thread.
 */
public class HandlerThreadHandler extends Handler {

	private HandlerThreadHandler(Looper looper) {
		super(looper);
	}

	public static HandlerThreadHandler createHandler(String name) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		return new HandlerThreadHandler(thread.getLooper());
	}
}
