/*
 * Builds a list of storage volumes. The list starts with the primary external storage directory
 * and then adds each volume that reports a filesystem UUID, found through reflection on
 * StorageManager. The two query methods then look up entries of that list by UUID, ignoring case,
 * to turn a saved UUID into a path or to check that the volume is still present.
 */
package com.elsania.usbcamera.menu.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.elsania.usbcamera.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MyStorageManager {
    private static final String TAG ="MyStorageManager";

    /**
     * The returned list is never empty: its first entry is always the primary storage under the
     * fixed uuid INTERNAL_SDCARD, even when the volume lookup fails.
     */
    public static List<StorageInfo> getStorageListInfo(Context context) {
        List<StorageInfo> storageInfoList = new ArrayList<StorageInfo>();
        StorageInfo internalStoragge = new StorageInfo();
        internalStoragge.uuid = "INTERNAL_SDCARD";
        internalStoragge.label = context.getResources().getString(R.string.internalstorage);
        internalStoragge.path = Environment.getExternalStorageDirectory().getPath();
        storageInfoList.add(internalStoragge); //添加内部存储

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Log.d(TAG , "Build.VERSION.SDK_INT:"+Build.VERSION.SDK_INT);
        // On API level M and above, the hidden getVolumes call and VolumeInfo fields are used;
        // earlier levels use getVolumeList and StorageVolume methods.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> storeManagerClazz = Class.forName("android.os.storage.StorageManager");
                Method getVolumesMethod = storeManagerClazz.getMethod("getVolumes");
                // Reflection reaches platform members outside the public SDK; any missing method
                // or field throws, the catch below logs it, and the list keeps only the entries
                // added before the failure.
                List<Object> volumeInfos = (List<Object>) getVolumesMethod.invoke(storageManager);

                Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
                Method getType = volumeInfoClazz.getMethod("getType");
                Method getFsUuid = volumeInfoClazz.getMethod("getFsUuid");

                Field fsType = volumeInfoClazz.getDeclaredField("fsType");
                Field fsLabel = volumeInfoClazz.getDeclaredField("fsLabel");
                Field path = volumeInfoClazz.getDeclaredField("path");
                Field internalPath= volumeInfoClazz.getDeclaredField("internalPath");


                if(volumeInfos != null){

                    for (Object volumeInfo : volumeInfos) { //过滤掉非挂载的外置设备
                        String uuid = (String) getFsUuid.invoke(volumeInfo);
                        // A volume without a filesystem UUID could never be matched by the query
                        // methods, so it is skipped.
                        if (uuid == null) {
                            continue;
                        }

                        String fsTypeString = (String) fsType.get(volumeInfo);
                        String fsLabelString = (String) fsLabel.get(volumeInfo);
                        String pathString = (String) path.get(volumeInfo);
                        // fsType and internalPath are read only for the log line below.
                        String internalPathString = (String) internalPath.get(volumeInfo);
                        Log.d(TAG , "fsTypeString:"+fsTypeString+";fsLabelString:"+fsLabelString+";pathString:"+pathString+";internalPathString:"+internalPathString
                                +";uuid:"+uuid);
                        StorageInfo externalStorageInfo = new StorageInfo();
                        externalStorageInfo.uuid = uuid;
                        externalStorageInfo.path = pathString;
                        externalStorageInfo.label = fsLabelString;
                        storageInfoList.add(externalStorageInfo);

                    }
                }


            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            try {
                Class<?> storeManagerClazz = Class.forName("android.os.storage.StorageManager");

                Method getVolumesMethod = storeManagerClazz.getMethod("getVolumeList");
                StorageVolume[] storageVolumes = (StorageVolume[]) getVolumesMethod.invoke(storageManager);
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

                Method getUuid = storageVolumeClazz.getMethod("getUuid");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method getUserLabel = storageVolumeClazz.getMethod("getUserLabel");

                        if(storageVolumes.length!= 0){
                            for(int i=0 ;i<storageVolumes.length;i++){
                                String uuid = (String) getUuid.invoke(storageVolumes[i]);
                                // Same rule as the other branch: volumes with no UUID are left
                                // out.
                                if (uuid == null) {
                                    continue;
                                }
                                String pathString = (String) getPath.invoke(storageVolumes[i]);
                                String fsLabelString =  (String) getUserLabel.invoke(storageVolumes[i]);

                                Log.d("STRONG" , "uuid:"+uuid+";pathString:"+pathString+";fsLabelString:"+fsLabelString);
                                StorageInfo externalStorageInfo = new StorageInfo();
                                externalStorageInfo.uuid = uuid;
                                externalStorageInfo.path = pathString;
                                externalStorageInfo.label = fsLabelString;
                                storageInfoList.add(externalStorageInfo);
                            }

                        }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        Log.d(TAG , "storageList:"+storageInfoList.size());
        return  storageInfoList;
    }

    /** search uuid storage path */
    public static String queryStoragePath(List<StorageInfo> storageInfoList , String uuid){
        // Returns an empty string when no entry matches; if two entries share a UUID ignoring
        // case, the first one wins.
        String storagePath = "";
        List<StorageInfo> localStorageList = storageInfoList;
        String localUUID = uuid;
        Log.d(TAG , "localStorageList:"+localStorageList.toString()+",localUUID:"+localUUID);
        for(StorageInfo storageInfo : localStorageList){
            // uuid must not be null because it is the receiver of the comparison; a list entry
            // with a null uuid just fails to match. For example, "abcd-1234" matches an entry
            // stored as "ABCD-1234".
            if(localUUID.equalsIgnoreCase(storageInfo.uuid)){
                storagePath = storageInfo.path;
                break;
            }
        }
        return storagePath;
    }

    /**
     * Uses the same case-insensitive UUID match as queryStoragePath; it returns true on the first
     * hit and false for an empty list.
     */
    public static boolean queryStorageExist(List<StorageInfo> localStorageList , String uuid){
        boolean bExist = false;
        String localUUID = uuid;
        for(StorageInfo storageInfo : localStorageList){
            if(localUUID.equalsIgnoreCase(storageInfo.uuid)){
                bExist = true;
                break;
            }
        }
        return bExist;
    }


}
