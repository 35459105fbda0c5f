package com.elsania.camerasdk.callback;

/**
 * AI results the camera sends over its RNDIS link, as JSON text.
 */
public interface IRndisCallback {

	void onFaceInfo(String faceInfo);

	void onBodyInfo(String bodyInfo);
}
