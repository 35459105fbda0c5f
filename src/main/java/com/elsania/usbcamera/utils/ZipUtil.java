/*
 * Extracts a zip archive into a target directory, optionally limited to named entries, while
 * posting progress messages to a Handler. Entries go first into a temp folder beside the target.
 * That folder's contents are then copied into the target with Util.copyDirectory, or its single
 * subfolder's contents if that is all it holds, and the temp folder is deleted. The handler and
 * name filter are static: the constructors set them and the static unZip reads them, so
 * constructing an instance changes them for every later call.
 */
package com.elsania.usbcamera.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elsania.usbcamera.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	/**
	 * Entry names to extract, or every entry when empty; names must equal ZipEntry.getName
	 * exactly, folder prefixes included.
	 */
	private static List<String> file_names = new ArrayList<String>();
	private static final String TAG = "ZipUtil";
	private static Handler mHandler;
	/**
	 * Leaves the handler and filter from any earlier construction in place.
	 */
	public ZipUtil() {
	}

	public ZipUtil(Handler handler) {
		mHandler = handler;
	}
	public ZipUtil(Handler handler,List<String> files) {
		mHandler = handler;
		// A null list keeps the previous filter, so a filter stays until replaced.
		if(files!=null){
			file_names = files;
		}
	}



	public static void unZip(File zipFile, File targetDir) throws IOException {
		Message msg = new Message();
		msg.what = MainActivity.UNZIP_PROGRESS;
		// An arg1 of -1 marks the start, sent before any entry is read.
		msg.arg1 = -1;
		if (mHandler != null) {
			mHandler.sendMessage(msg);
		}
		ZipFile zip = new ZipFile(zipFile);
		// temp sits beside targetDir, so targetDir needs a parent, and anything already named temp
		// there is removed in the finally block.
		File tempDir = new File(targetDir.getParent()+ File.separator + "temp");
		int num = 0;
		// The stream walks the entries in order, while the ZipFile supplies each entry's content.
		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			if(!tempDir.exists()){
				tempDir.mkdirs();
			}
			byte[] buf = new byte[1024];
			while(true){
				ZipEntry zipEntry = zipInputStream.getNextEntry();
				if(zipEntry == null){
					break;
				}
				String zipEntryName = zipEntry.getName();
				Log.e("WZX111","unZip = " + zipEntryName);
				if(zipEntryName.contains("__MACOSX")){
					zipInputStream.closeEntry();
					continue;
				}
				File outFile = new File(tempDir, zipEntryName);
				// Skip entries that would resolve outside the temp directory
				if(!outFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)){
					continue;
				}
				if(zipEntry.isDirectory()){
					outFile.mkdirs();
				}else{
					if(file_names.size()>0){
						if(!file_names.contains(zipEntryName)){
							continue;
						}
					}
					num++;
					InputStream is = zip.getInputStream(zipEntry);
					int len = 0;
					int available = is.available();
					int total_len = 0;
					Log.e(TAG,zipEntryName + ", inputStream.available() = " + is.available());

					try (is; FileOutputStream fileOutputStream = new FileOutputStream(outFile)){
						while((len = is.read(buf)) >= 0){
							total_len+=len;
							if (mHandler != null) {
								msg = new Message();
								msg.what = MainActivity.UNZIP_PROGRESS;
								// Percent of available() read so far: 512 of 2048 bytes gives 25.
								msg.arg1 = (int) (total_len * 100f / available);
								if(file_names.size()==0){
									msg.obj = "("+num+")";
								}else {
									// The total shown is half the filter list's size.
									msg.obj = "("+num+"/"+file_names.size()/2+")";
								}
								mHandler.sendMessage(msg);
							}
							fileOutputStream.write(buf,0,len);
						}
						fileOutputStream.flush();
					}
				}
				zipInputStream.closeEntry();
			}

			File sourceDir = tempDir;
			// A lone top-level folder is unwrapped: for entries pkg/a and pkg/b, a and b land
			// directly in targetDir.
			if(tempDir.listFiles().length == 1 && tempDir.listFiles()[0].isDirectory()){
				sourceDir =  tempDir.listFiles()[0];
			}

			Util.copyDirectory(sourceDir.getPath(), targetDir.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			Util.deleteDirectory(tempDir);
			zipInputStream.close();
			zip.close();
		}

	}

}
