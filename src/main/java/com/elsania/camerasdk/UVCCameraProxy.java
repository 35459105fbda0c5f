/*
 * Manages one or more UVC cameras attached over USB by keeping a USBMonitor and a map from each
 * UsbDevice to its UVCCamera, and exposes per-device commands for preview, encoding, DFU, AI and
 * image-quality settings. Most commands that change a camera or the USB connection are posted to
 * one HandlerThreadHandler, so they run one at a time in call order on a background thread.
 * Getters and a few setters instead read the cameras map directly on the caller's thread. A
 * typical sequence is register, requestPermission or connectDevice, setUsbControlBlock, then
 * openCamera, which stores the camera and reports through every ConnectCallback; preview calls
 * follow, and closeCamera and unregister tear down. The cameras and controlBlocks maps, the
 * callback list, the filter flag, the cached still-image callback and the opened flag are shared
 * by the posted tasks and the direct calls.
 */
package com.elsania.camerasdk;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.elsania.camerasdk.callback.ConnectCallback;
import com.elsania.camerasdk.callback.IRndisCallback;
import com.elsania.camerasdk.utils.CoordInfo;
import com.elsania.camerasdk.utils.FaceInfo;
import com.elsania.camerasdk.utils.HandlerThreadHandler;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IDFUStatusCallback;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.IStillImageCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.uvccamera.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UVCCameraProxy {

	/**
	 * One camera per device, synchronized because the handler thread writes it while callers read
	 * it. openCamera adds opened cameras, sendDFUCMD and setDFUStatusCallback add unopened ones,
	 * and clearCamera and closeCamera remove entries. Most methods treat a missing entry as no
	 * camera and do nothing or return a default.
	 */
	Map<UsbDevice, UVCCamera> cameras = Collections.synchronizedMap(new HashMap<UsbDevice, UVCCamera>());
	private Context context;
	private USBMonitor usbMonitor;
	/**
	 * Copy-on-write, so the handler thread can loop over the callbacks in openCamera, startPreview
	 * and stopPreview while other threads add or remove entries. Each entry is also registered
	 * with usbMonitor.
	 */
	List<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<ConnectCallback>();
	/**
	 * Filled only by setUsbControlBlock. closeCamera reads it to close the USB device, and
	 * sendDFUCMD passes it to the camera.
	 */
	Map<UsbDevice, UsbControlBlock> controlBlocks = Collections.synchronizedMap(new HashMap<UsbDevice, UsbControlBlock>());
	/**
	 * Single background looper. Every posted Runnable runs on it in FIFO order, which is what
	 * makes the close and preview sequences below run in order.
	 */
	private HandlerThreadHandler handler;
	private String tag = UVCCameraProxy.class.getSimpleName();
	/**
	 * Chooses the device-filter resource in getDeviceList and, inverted, the value passed to
	 * setElsaniaDevice.
	 */
	private boolean useDeviceFilter = false;
	private Surface previewSurface;
	/**
	 * Result of the most recent openCamera attempt on any device, not tracked per device. It is
	 * passed to onCameraOpened.
	 */
	private boolean opened = false;

	/**
	 * Creates the monitor and its handler thread but does not register for USB events; register
	 * must be called separately.
	 */
	public UVCCameraProxy(Context context) {
		this.context = context;
		usbMonitor = new USBMonitor(context);
		handler = HandlerThreadHandler.createHandler(UVCCameraProxy.class.getSimpleName());
	}

	public USBMonitor getUSBMonitor() {
		return usbMonitor;
	}

	/**
	 * The surface is stored even when no camera exists yet. It is applied only if the device's
	 * camera is in the map when the task runs. Because tasks run in FIFO order, a call made after
	 * openCamera sees the opened camera.
	 */
	public void setPreviewDisplay(final UsbDevice device, final Surface surface) {
		Log.e(tag, "setPreviewDisplay");
		handler.post(new Runnable() {

			@Override
			public void run() {
				previewSurface = surface;
				try {
					if (cameras.get(device) != null && previewSurface != null) {
						cameras.get(device).setPreviewDisplay(previewSurface);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * The last still-image callback actually applied to a camera. It is only used to skip repeated
	 * identical set calls, and closeCamera, closeDevice, clearCamera and setDFUStatusCallback
	 * reset it to null so the next set goes through.
	 */
	private IStillImageCallback stillImageCallback = null;

	public void setStillImageCallback(final UsbDevice device, final IStillImageCallback callback) {
		// The check runs on the caller's thread, but the field is only updated inside the posted
		// task and only when a camera exists. Two quick calls with the same callback can therefore
		// both be posted.
		if (stillImageCallback != null && stillImageCallback.equals(callback)) {
			Log.e(tag, "setStillImageCallback equals return");
			return;
		}
		Log.e(tag, "setStillImageCallback");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameras.get(device) != null) {
					cameras.get(device).setStillImageCallback(callback);
					stillImageCallback = callback;
				}
			}
		});
	}

	/**
	 * Drops the device's camera from the map synchronously without calling destroy, unlike
	 * closeCamera. A following isCameraOpen returns false at once.
	 */
	public void clearCamera(UsbDevice device) {
		Log.e(tag, "clearCamera");
		stillImageCallback = null;
		if (cameras.get(device) != null) {
			cameras.remove(device);
		}
	}

	/**
	 * The contains check keeps the same callback from being added twice here and from being
	 * registered twice with the monitor.
	 */
	public void addConnectCallback(ConnectCallback connectCallback) {
		if (!connectCallbacks.contains(connectCallback)) {
			connectCallbacks.add(connectCallback);
			usbMonitor.addConnectCallback(connectCallback);
		}
		Log.e("WZX","isOpened = " + opened);
	}

	/**
	 * Removes the callback from both the local list and the monitor, and only if it was added
	 * through this class.
	 */
	public void removeConnectCallback(ConnectCallback connectCallback) {
		if (connectCallbacks.contains(connectCallback)) {
			connectCallbacks.remove(connectCallback);
			usbMonitor.removeConnectCallback(connectCallback);
		}
	}

	public void setUsbControlBlock(UsbDevice device, UsbControlBlock usbControlBlock) {
		controlBlocks.put(device, usbControlBlock);
	}

	/**
	 * stopPreview and closeDevice each post their own task before the destroy task is posted. FIFO
	 * execution therefore runs stop preview, close the USB control block, then destroy and remove
	 * the camera. If setUsbControlBlock was never called for the device, closeDevice receives
	 * null.
	 */
	public void closeCamera(final UsbDevice device) {
		Log.e(tag, "closeCamera");
		stillImageCallback = null;
		stopPreview(device);
		closeDevice(controlBlocks.get(device));
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).destroy();
						cameras.remove(device);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * The control block is closed on the handler thread, so the close is ordered after any camera
	 * work already queued.
	 */
	public void closeDevice(final UsbControlBlock controlBlock) {
		Log.e(tag, "closeDevice");
		stillImageCallback = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				usbMonitor.closeDevice(controlBlock);
			}
		});
	}

	/**
	 * Asks the monitor to open the device on the handler thread. This does not create a UVCCamera;
	 * openCamera does that.
	 */
	public void connectDevice(final UsbDevice device) {
		Log.e(tag, "connectDevice");
		handler.post(new Runnable() {
			@Override
			public void run() {
				usbMonitor.openDevice(device);
			}
		});
	}

	/**
	 * A new UVCCamera is put in the map only if open succeeds, but the callbacks are notified in
	 * both cases with the outcome. For example, if open throws, opened becomes false, each
	 * callback gets onCameraOpened(device, false), and the map is left unchanged.
	 */
	public void openCamera(final UsbControlBlock controlBlock) {

		Log.e(tag, "openCamera");
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					UVCCamera camera = new UVCCamera();
					camera.open(controlBlock);
					cameras.put(controlBlock.getDevice(), camera);
					opened = true;
				} catch (Exception e) {
					e.printStackTrace();
					opened = false;
				}
				if(connectCallbacks.size() > 0){
					for (ConnectCallback connectCallback : connectCallbacks) {
						connectCallback.onCameraOpened(controlBlock.getDevice(),opened);
					}
				}
			}
		});
	}

	/**
	 * Queued like the other USB operations, so a permission request issued after register runs
	 * after the monitor is registered.
	 */
	public void requestPermission(final UsbDevice device) {
		Log.e(tag, "requestPermission");
		handler.post(new Runnable() {
			@Override
			public void run() {
				usbMonitor.requestPermission(device);
			}
		});
	}

	/**
	 * If no camera exists, an unopened UVCCamera is placed in the map so the DFU command can be
	 * sent through the stored control block. The second null check then always passes.
	 * isCameraOpen reports true for such a placeholder.
	 */
	public void sendDFUCMD(final UsbDevice device,final String cmd){
		Log.e(tag, "sendDFUCMD cmd = " + cmd);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) == null) {
						cameras.put(device, new UVCCamera());
					}
					if (cameras.get(device) != null) {
						cameras.get(device).sendDFUCMD(cmd ,controlBlocks.get(device));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	public void setEncodeFrame(ByteBuffer encodeFrame){

	}

	/**
	 * Forwarded only when the camera exists at the time the task runs. Exceptions are printed and
	 * swallowed.
	 */
	public void setRequestIDR(final UsbDevice device ,final int value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setRequestIDR(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs on whatever thread calls it; startPreview calls it from the handler thread. With the
	 * filter off, the camera is first marked with setElsaniaDevice(true) before checkIfCTVDevice
	 * is asked. With no camera the result is false.
	 */
	public boolean checkCtvDevice(final UsbDevice device) {
		if (!useDeviceFilter && cameras.get(device) != null) {
			cameras.get(device).setElsaniaDevice(!useDeviceFilter);
		}
		return cameras.get(device) != null ? cameras.get(device).checkIfCTVDevice() : false;
	}

	/**
	 * Queued after any earlier DFU commands for the device, so the status change is applied in
	 * call order.
	 */
	public void setDFUStatus(final UsbDevice device ,final boolean value) {
		Log.e(tag, "setDFUStatus value = " + value);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setDFUStatus(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}



	/**
	 * Clears the cached still-image callback. Like sendDFUCMD, it creates an unopened placeholder
	 * camera when none exists so the callback has somewhere to attach.
	 */
	public void setDFUStatusCallback(final UsbDevice device,final IDFUStatusCallback dfuStatusCallback){
		Log.e(tag, "setDFUStatusCallback");
		stillImageCallback = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameras.get(device) == null) {
					cameras.put(device, new UVCCamera());
				}
				if (cameras.get(device) != null) {
					cameras.get(device).setDFUStatusCallback(dfuStatusCallback);
				}
			}
		});
	}

	/**
	 * Applied synchronously on the caller's thread, not through the handler.
	 */
	public void setRndisCallback(UsbDevice device,IRndisCallback callback){
		try {
			if (cameras.get(device) != null)
				cameras.get(device).setRndisCallback(callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a new thread rather than the handler, so it is not ordered against queued tasks such
	 * as openCamera. If the camera is not yet in the map when that thread runs, the type is
	 * silently dropped.
	 */
	public void setRndisType(final UsbDevice device ,final int type){
		new Thread(){
			@Override
			public void run() {
				if (cameras.get(device) != null)
					cameras.get(device).setRndisType(type);
			}
		}.start();
	}

	/**
	 * True for any map entry, including unopened placeholders from the DFU methods.
	 */
	public boolean isCameraOpen(UsbDevice device) {
		return cameras.get(device) != null;
	}

	/**
	 * The device check only shows a warning toast; preview still starts on a non-CTV device. The
	 * camera's parameters are refreshed before startPreview, and callbacks receive onStartPreview
	 * only when no exception was thrown.
	 */
	public void startPreview(final UsbDevice device) {
		Log.e(tag, "startPreview " + device.getDeviceName());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						if (!checkCtvDevice(device)) {
							Toast.makeText(context, context.getResources().getString(R.string.not_ctv_device),
									Toast.LENGTH_LONG).show();
						}
						cameras.get(device).updateCameraParams();
						cameras.get(device).startPreview();
						for (ConnectCallback connectCallback : connectCallbacks) {
							connectCallback.onStartPreview(device);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Updates the flag used by getDeviceList, the monitor's own filter setting and, when a device
	 * with a camera is given, that camera. The device may be null to change only the filter.
	 */
	public void setUseDeviceFilter(UsbDevice device, boolean useDeviceFilter) {
		this.useDeviceFilter = useDeviceFilter;
		usbMonitor.setUseDeviceFilter(useDeviceFilter);
		if (device != null && cameras.get(device) != null) {
			cameras.get(device).setElsaniaDevice(!useDeviceFilter);
		}
	}

	/**
	 * onStopPreview reaches the callbacks only when a camera existed and stopPreview did not
	 * throw.
	 */
	public void stopPreview(final UsbDevice device) {
		Log.e(tag, "stopPreview");
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).stopPreview();
						for (ConnectCallback connectCallback : connectCallbacks) {
							connectCallback.onStopPreview(device);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Registration with the monitor runs on the handler thread and any failure is printed, not
	 * thrown.
	 */
	public void register() {
		Log.e(tag, "register");
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					usbMonitor.register();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Runs directly on the caller's thread. Quitting the looper drops tasks that have not run yet,
	 * and later posts are not executed. The handler is only created in the constructor, so this
	 * instance cannot be used again after this call.
	 */
	public void unregister() {
		Log.e(tag, "unregister");
		usbMonitor.unregister();
		handler.getLooper().quit();
	}

	/**
	 * Applied only if the camera exists when the task runs. A call made before openCamera finishes
	 * is queued behind it.
	 */
	public void setFrameCallback(final UsbDevice device,final IFrameCallback callback) {
		Log.e(tag, "setFrameCallback");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameras.get(device) != null) {
					Log.e(tag, "setFrameCallback device = " + device.getDeviceName());
					cameras.get(device).setFrameCallback(callback, 0);
				}
			}
		});
	}

	/**
	 * Synchronous. It returns -1 when the device has no camera, otherwise whatever the camera
	 * returns.
	 */
	public int doTriggerStillImage(UsbDevice device){
		return cameras.get(device) != null ? cameras.get(device).doTriggerStillImage() : -1;
	}

	public void setCameraHumanFormFollow(final UsbDevice device ,final boolean value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setCameraHumanFormFollow(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reads on the caller's thread. It returns 255 when there is no camera, so callers can tell
	 * that apart from a camera-reported mode.
	 */
	public int getCameraHumanFormFollow(UsbDevice device){
		int mode = 255;
		if(cameras.get(device) != null){
			mode = cameras.get(device).getCameraHumanFormFollow();
		}
		Log.d("LIUX","getCameraHumanFormFollow:" + mode);
		return mode;
	}

	public void setCameraGOP(final UsbDevice device ,final int value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setCameraGOP(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns 0 when there is no camera. The same default is used by the bit rate, frame rate and
	 * JPEG factor getters below.
	 */
	public int getCameraGOP(UsbDevice device){
		int value = 0;
		if(cameras.get(device) != null){
			value = cameras.get(device).getCameraGOP();
		}
		Log.d("LIUX","getCameraGOP:" + value);
		return value;
	}

	public void setCameraBitRate(final UsbDevice device ,final int value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setCameraBitRate(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public int getCameraBitRate(UsbDevice device){
		int value = 0;
		if(cameras.get(device) != null){
			value = cameras.get(device).getCameraBitRate();
		}
		Log.d("LIUX","getCameraBitRate:" + value);
		return value;
	}

	public void setFrameRate(final UsbDevice device ,final int value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setFrameRate(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public int getFrameRate(UsbDevice device){
		int value = 0;
		if(cameras.get(device) != null){
			value = cameras.get(device).getFrameRate();
		}
		Log.d("LIUX","getFrameRate:" + value);
		return value;
	}

	public void setCameraJpegQFactor(final UsbDevice device ,final int value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setCameraJpegQFactor(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public int getCameraJpegQFactor(UsbDevice device){
		int value = 0;
		if(cameras.get(device) != null){
			value = cameras.get(device).getCameraJpegQFactor();
		}
		Log.d("LIUX","getCameraJpegQFactor:" + value);
		return value;
	}

	public void setCameraLDCLevel(final UsbDevice device ,final int value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setCameraLDCLevel(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Values outside 0..3 are reported as 0. For example, a camera value of 5 returns 0, and 2
	 * returns 2.
	 */
	public int getCameraLDCLevel(UsbDevice device){
		int value = 0;
		if(cameras.get(device) != null){
			value = cameras.get(device).getCameraLDCLevel();
		}
		Log.d("LIUX","getCameraLDCLevel:" + value);
		return value <= 3 && value >= 0 ? value : 0;
	}

	/**
	 * Returns an empty string when there is no camera or the camera returns null, so callers never
	 * receive null.
	 */
	public String getCameraFwVersion(UsbDevice device){
		String value = "";
		if(cameras.get(device) != null){
			Log.d("LIUX","getCameraFwVersion");
			value = cameras.get(device).getCameraFwVersion();
		}
		return value != null ? value : "";
	}

	public String getCameraModelName(UsbDevice device){
		String value = "";
		if(cameras.get(device) != null){
			Log.d("LIUX","getCameraModelName");
			value = cameras.get(device).getCameraModelName();
		}
		return value != null ? value : "";
	}

	public void setCameraUpDown(final UsbDevice device, final int value, final int type){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setCameraUpDown(value ,type);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns -1 when there is no camera.
	 */
	public int getCameraUpDown(UsbDevice device){
		int value = -1;
		if(cameras.get(device) != null){
			value = cameras.get(device).getCameraUpDown();
		}
		Log.d("LIUX","getCameraUpDown:" + value);
		return value;
	}

	public void setCameraMirrorValue(final UsbDevice device, final int value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setCameraMirrorValue(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each multi-stream setter forwards the stream index unchanged to the camera on the handler
	 * thread.
	 */
	public void setMutliStreamType(final UsbDevice device,final int index,final int type){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setMutliStreamType(index,type);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setMutliStreamSize(final UsbDevice device,final int index ,final int width,final int height){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setMutliStreamSize(index,width,height);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setMutliStreamFrameRate(final UsbDevice device,final int index ,final int frameRate){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setMutliStreamFrameRate(index,frameRate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Forwards the minimum, target and maximum rates and fpsRate together for one stream index.
	 */
	public void setMutliStreamBitRate(final UsbDevice device,final int index ,final int MinRate,final int targetRate,final int maxRate,final int fpsRate){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						Log.e("WZX", "setMutliStreamBitRate = "+fpsRate);
						cameras.get(device).setMutliStreamBitRate(index,MinRate,targetRate,maxRate,fpsRate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setMutliStreamGOP(final UsbDevice device,final int index ,final int gop){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setMutliStreamGOP(index,gop);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setMutliStreamKeyQP(final UsbDevice device,final int index ,final int keyqp){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setMutliStreamKeyQP(index,keyqp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setEachMutliStreamOn(final UsbDevice device,final int index ,final boolean enable){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setEachMutliStreamOn(index,enable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setAllMutliStreamOn(final UsbDevice device,final boolean enable){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setAllMutliStreamOn(enable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only the device is used; the camera's rebootCamera takes no argument.
	 */
	public void rebootCamera(final UsbDevice device,final int value){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).rebootCamera();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setStillImageSize(final UsbDevice device,final int width ,final int height) {
		Log.e(tag, "UVCCameraProxy setStillImageSize");
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).setStillImageSize(width ,height);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Flags: 0x80000001 brightness, 0x80000002 contrast, 0x80000100 backlight,
	// 0x80000008 saturation, 0x80000010 sharpness
	public int getVideoIQValue(UsbDevice device,int value) {
		// Unlike the other getters, this throws IllegalStateException both when there is no camera
		// and when the flag matches none of the five listed, instead of returning a default.
		int result = 0;
		if(cameras.get(device) != null){
			if (value==0x80000001) {
				result= cameras.get(device).getBrightness();
			}else if(value==0x80000002){
				result= cameras.get(device).getContrast();

			}else if(value==0x80000100){
				result= cameras.get(device).getBacklightComp();

			}else if(value==0x80000008){
				result= cameras.get(device).getSaturation();

			}else if(value==0x80000010){
				result= cameras.get(device).getSharpness();
			}else{
				throw new IllegalStateException();
			}
		}else{
			throw new IllegalStateException();
		}
		return result;
	}

	/**
	 * Runs synchronously on the caller's thread. Each branch writes the value and then reads it
	 * back, so the result is what the camera reports after the write and may differ from the
	 * requested value. Unknown flags or a missing camera throw IllegalStateException.
	 */
	public int setVideoIQValue(UsbDevice device,int type,int value) {
		int result = 0;
		Log.d("STRONG","setVideoIQ:flag:"+ type+";value:"+value);
		if(cameras.get(device) != null){
			if (type==0x80000001) {
				cameras.get(device).setBrightness(value);
				result=  cameras.get(device).getBrightness();
			}else if(type==0x80000002){
				cameras.get(device).setContrast(value);
				result= cameras.get(device).getContrast();

			}else if(type==0x80000100){
				cameras.get(device).setBacklightComp(value);
				result=cameras.get(device).getBacklightComp();

			}else if(type==0x80000008){
				cameras.get(device).setSaturation(value);
				result= cameras.get(device).getSaturation();

			}else if(type==0x80000010){
				cameras.get(device).setSharpness(value);
				result=  cameras.get(device).getSharpness();
			}else{
				throw new IllegalStateException();
			}
		}else{
			throw new IllegalStateException();
		}
		return result;
	}

	/**
	 * Resets the chosen control to its default and returns the value the camera reports
	 * afterwards. It throws under the same conditions as setVideoIQValue.
	 */
	public int resetVideoIQValue(UsbDevice device,int type) {
		int result = 0;
		if(cameras.get(device) != null){
			if (type==0x80000001) {
				cameras.get(device).resetBrightness();
				result=  cameras.get(device).getBrightness();
			}else if(type==0x80000002){
				cameras.get(device).resetContrast();
				result= cameras.get(device).getContrast();

			}else if(type==0x80000100){
				cameras.get(device).resetBacklightComp();
				result=cameras.get(device).getBacklightComp();

			}else if(type==0x80000008){
				cameras.get(device).resetSaturation();
				result= cameras.get(device).getSaturation();

			}else if(type==0x80000010){
				cameras.get(device).resetSharpness();
				result= cameras.get(device).getSharpness();
			}else{
				throw new IllegalStateException();
			}
		}else{
			throw new IllegalStateException();
		}
		return result;
	}

	/**
	 * Returns an empty list, never null, when there is no camera or the query throws.
	 */
	public List<Size> getSupportedPreviewSizes(UsbDevice device) {
		Log.e(tag, "getSupportedPreviewSizes");
		try {
			if (cameras.get(device) != null) {
				return cameras.get(device).getSupportedSizeList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<Size>();
	}

	public List<Size> getSupportedStillImageSizes(UsbDevice device) {
		try {
			if (cameras.get(device) != null) {
				return cameras.get(device).getSupportedStillImageSizeList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<Size>();
	}

	/**
	 * Returns null when there is no camera or the query throws.
	 */
	public Size getPreviewSize(UsbDevice device) {
		Log.e(tag, "getPreviewSize");
		try {
			if (cameras.get(device) != null) {
				return cameras.get(device).getPreviewSize();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This overload and the two below are queued on the handler, so calling one before
	 * startPreview applies the size before preview starts.
	 */
	public void setPreviewSize(final UsbDevice device,final int width, final int height, final int format) {
		Log.e(tag, "UVCCameraProxy setPreviewSize width = " + width + ",height = " + height + ",frameFormat = " + format);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null)
						cameras.get(device).setPreviewSize(width, height, format);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	public void setPreviewSize(final UsbDevice device,final int width,final int height,final int format ,final float bandwidth){
		Log.e(tag, "UVCCameraProxy setPreviewSize width = " + width + ",height = " + height + ",frameFormat = " + format+",bandwidth = "+bandwidth);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null)
						cameras.get(device).setPreviewSize(width, height, format ,bandwidth);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}


	/**
	 * fpsRate is passed in two argument positions of the camera's six-argument setPreviewSize.
	 */
	public void setPreviewSize(final UsbDevice device,final int width,final int height ,final int fpsRate ,
							   final int mode ,final float bandwidth){
		Log.e(tag, "UVCCameraProxy setPreviewSize width = " + width + ",height = " + height +",fps = "+fpsRate+ ",frameFormat = " + mode+",bandwidth = "+bandwidth);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null)
						cameras.get(device).setPreviewSize(width, height, fpsRate,fpsRate, mode ,bandwidth);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void startRecording() {
		
	}

	public void stopRecording() {
		
	}


	/**
	 * Returns null, not an empty list, when there is no camera. getBodyRect and the landmark
	 * getters below do the same.
	 */
	public List<List<Integer>> getAIFaceAttr(UsbDevice device) {
		List<List<Integer>> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getAIFaceAttr();
		}
		Log.d("WZX","getAIFaceAttr:"+result);
		return result;
	}

	public List<Rect> getBodyRect(UsbDevice device) {
		List<Rect> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getBodyRect();
		}
		return result;
	}

	public List<CoordInfo> getBodyPointCoord(UsbDevice device) {
		List<CoordInfo> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getBodyPointCoord();
		}
		Log.d("WZX","getBodyPointCoord:"+result);
		return result;
	}

	public List<FaceInfo> getFaceRect(UsbDevice device) {
		List<FaceInfo> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getFaceRect();
		}
		return result;
	}

	public List<CoordInfo> getMouthCoord(UsbDevice device) {
		List<CoordInfo> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getMouthCoord();
		}
		return result;
	}
	
	public List<CoordInfo> getNoseCoord(UsbDevice device) {
		List<CoordInfo> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getNoseCoord();
		}
		return result;
	}
	
	public List<CoordInfo> getEyeCoord(UsbDevice device) {
		List<CoordInfo> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getEyeCoord();
		}
		return result;
	}
	
	public List<CoordInfo> getEyebrowCoord(UsbDevice device) {
		List<CoordInfo> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getEyebrowCoord();
		}
		return result;
	}
	
	public List<CoordInfo> getChinCoord(UsbDevice device) {
		List<CoordInfo> result = null;
		if(cameras.get(device) != null){
			result = cameras.get(device).getChinCoord();
		}
		return result;
	}

	/**
	 * Starts from an empty list so a missing camera yields an empty result. When a camera exists,
	 * its returned list replaces it as is.
	 */
	public List<Integer> getFaceQuality(UsbDevice device) {
		List<Integer> result = new ArrayList<Integer>();
		if(cameras.get(device) != null){
			result = cameras.get(device).getFaceQuality();
		}
		Log.d("WZX","getFaceQuality:"+result);
		return result;
	}

	public void setPortraitMode(final UsbDevice device,final boolean value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(cameras.get(device)!=null){
						cameras.get(device).setPortraitMode(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public boolean getPortraitMode(UsbDevice device) {
		boolean result = false;
		if(cameras.get(device)!=null){
			result = cameras.get(device).getPortraitMode();
		}
		Log.d("WZX","getPortraitMode:"+result);
		return result;
	}

	public void setAIFuction(final UsbDevice device,final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(cameras.get(device)!=null){
						cameras.get(device).setAIFuction(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Any value outside 0..6 is reported as 0. For example, 7 or -1 become 0.
	 */
	public int getAIFuction(UsbDevice device) {
		int result = 0;
		if(cameras.get(device)!=null){
			result = cameras.get(device).getAIFuction();
		}
		Log.d("WZX","getAIFuction:"+result);
		if (result > 6 || result < 0) {
			result = 0;
		}
		return result;
	}

	public void setAIQuickMode(final UsbDevice device,final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(cameras.get(device)!=null){
						cameras.get(device).setAIQuickMode(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only 0 and 1 pass through; anything else is reported as 0.
	 */
	public int getAIQuickMode(UsbDevice device) {
		int result = 0;
		if(cameras.get(device)!=null){
			result = cameras.get(device).getAIQuickMode();
		}
		Log.d("WZX","getAIQuickMode:"+result);
		if (result > 1 || result < 0) {
			result = 0;
		}
		return result;
	}

	/**
	 * Returns null when there is no camera.
	 */
	public List<Integer> getHandAction(UsbDevice device) {
		List<Integer> result = null;
		if(cameras.get(device)!=null){
			result = cameras.get(device).getHandAction();
		}
		Log.d("WZX","getHandAction:"+result);
		return result;
	}

	/**
	 * Face-feature changes are queued, so a getAllFaceFeatureID call made right after may still
	 * see the old list.
	 */
	public void saveFaceFeature(final UsbDevice device, final int id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).saveFaceFeature( id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void delAllFaceFeature(final UsbDevice device) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).delAllFaceFeature();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void delFaceFeatureID(final UsbDevice device, final int id) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (cameras.get(device) != null) {
						cameras.get(device).delFaceFeatureID(id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Read on the caller's thread. It is empty when there is no camera, otherwise the camera's
	 * list.
	 */
	public List<Integer> getAllFaceFeatureID(UsbDevice device) {
		List<Integer> result = new ArrayList<Integer>();
		if(cameras.get(device)!=null){
			result = cameras.get(device).getAllFaceFeatureID();
		}
		Log.d("WZX","getAllFaceFeatureID:"+result);
		return result;
	}
	
	public List<FaceInfo> getCurFaceFeatureID(UsbDevice device) {
		List<FaceInfo> result = new ArrayList<FaceInfo>();
		if(cameras.get(device)!=null){
			result = cameras.get(device).getCurFaceFeatureID();
		}
		Log.d("WZX","getCurFaceFeatureID:"+result);
		return result;
	}

	/**
	 * Uses the context argument, not the stored one, to load the device filter. The resource
	 * chosen depends on useDeviceFilter, so call setUseDeviceFilter first for the intended list.
	 */
	public List<UsbDevice> getDeviceList(Context context) {
		Log.e(tag, "getDeviceList");
		final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(
				context,
				useDeviceFilter ? R.xml.device_filter : R.xml.device_filter_all);
		return usbMonitor.getDeviceList(filter);

	}
}
