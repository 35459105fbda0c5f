package com.elsania.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.elsania.usbcamera.utils.Util;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Video recording. */
public class RecordTest extends AppTest {
	final File movies = new File(Environment.getExternalStorageDirectory(), "Movies/TVCamera");

	@Before
	public void setUp() throws Exception {
		host.plugCamera("9381", "/dev/bus/usb/001/002");
		// Enough free space to record. The next test shows that 500 is refused.
		host.freeMb = 4000;
	}

	@Test
	public void enterRecordsTheCamerasH264AndTheMicrophoneIntoAnMp4() throws Exception {
		host.launch(null);
		steps("MENU TAP:Record_video ENTER");
		host.run(1500);
		assertTrue(host.screen(), host.screen().matches("Recording 00:0[2-9] .*"));
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.decibelBarlayout).getVisibility());
		// A level above 0 shows that microphone samples reach the meter.
		assertTrue(((ProgressBar) host.activity.findViewById(R.id.decibelBar0)).getProgress() > 0);
		host.step("ENTER");
		File[] videos = movies.listFiles();
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName(), videos[0].getName().matches("H264_\\d+\\.mp4"));
		// Robolectric's MediaMuxer writes the samples as they come; its AAC encoder passes the PCM through
		byte[] mp4 = Files.readAllBytes(videos[0].toPath());
		// The start code 00 00 00 01 followed by 0x67 is an H.264 NAL header of type 7 (SPS) with
		// nal_ref_idc 3.
		assertTrue(new String(mp4, "ISO-8859-1").contains("\0\0\0\1\u0067")); // the camera's SPS (IDR frames)
		assertTrue(hasTone(mp4));
	}

	/** Whether 100 16-bit samples in a row follow the microphone's 440 Hz tone: s[k+1] = 2cos(w) s[k] - s[k-1], peak near 3000. */
	static boolean hasTone(byte[] b) {
		// 2π·440/44100 ≈ 0.0627, so c ≈ 1.9961. A pure sine obeys s2 = c·s1 − s0, and the error
		// bound of 5 allows for rounding to 16 bits.
		double c = 2 * Math.cos(2 * Math.PI * 440 / 44100);
		// Tries both byte alignments, since the samples may start at an odd offset in the file.
		for (int a = 0; a < 2; a++) {
			int run = 0, peak = 0;
			for (int i = a + 4; i + 1 < b.length; i += 2) {
				// Little-endian signed 16-bit samples: the low byte is masked, and the high byte
				// keeps its sign through the shift and the cast.
				int s0 = (short) (b[i - 4] & 0xff | b[i - 3] << 8), s1 = (short) (b[i - 2] & 0xff | b[i - 1] << 8), s2 = (short) (b[i] & 0xff | b[i + 1] << 8);
				boolean tone = Math.abs(s2 - (c * s1 - s0)) < 5;
				run = tone ? run + 1 : 0;
				// peak resets with the run, so it is the largest amplitude within the current run
				// only.
				peak = tone ? Math.max(peak, Math.abs(s2)) : 0;
				// 100 samples are about one 440 Hz period (44100/440 ≈ 100.2), so the run passes a
				// crest. Silence also fits the recurrence, and the peak test rejects it.
				if (run >= 100 && peak > 2900) return true;
			}
		}
		return false;
	}

	@Test
	public void tooLittleSpaceOrAnMjpegPreviewIsNotRecorded() {
		host.freeMb = 500;
		host.launch(null);
		steps("MENU TAP:Record_video ENTER");
		assertEquals(String.format(host.activity.getString(R.string.no_available_space), 500), host.toast());
		host.freeMb = 4000;
		host.registerStats(Environment.getExternalStorageDirectory());
		steps("BACK MENU TAP:Camera_settings TAP:Resolution");
		// Seven steps down reach MJPEG 1920 X 1080, one entry above the 3840 one reached with
		// eight in PhotoTest.
		for (int i = 0; i < 7; i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.step("ENTER"); // MJPEG 1920 X 1080
		steps("MENU TAP:Record_video ENTER");
		assertEquals(host.activity.getString(R.string.not_support_record_type), host.toast());
		// Neither refused try leaves a file behind.
		assertEquals(0, movies.listFiles().length);
	}

	/** An H.265 key frame whose first 200 bytes hold a VPS and an SPS but no PPS has no parameter sets: the search ends. */
	@Test
	public void h265ParameterSetsWithoutAPpsAreNotFound() throws Exception {
		byte[] frame = new byte[300];
		// NAL header 0x40 is type 32 (VPS) and 0x42 at byte 40 is type 33 (SPS). The rest is
		// zeros, so no type 34 (PPS, 0x44) appears.
		System.arraycopy(new byte[]{0, 0, 0, 1, 0x40, 1}, 0, frame, 0, 6);
		System.arraycopy(new byte[]{0, 0, 0, 1, 0x42, 1}, 0, frame, 40, 6);
		// The search runs on its own thread with a 10 s limit, so a search that loops fails the
		// test with a timeout instead of hanging it.
		FutureTask<byte[]> search = new FutureTask<>(() -> Util.get_h265_vps_sps_pps(ByteBuffer.wrap(frame)));
		Thread thread = new Thread(search);
		thread.setDaemon(true); // a search that never ends does not keep the JVM
		thread.start();
		assertNull(search.get(10, TimeUnit.SECONDS));
	}
}
