/*
 * Shows the files from the photo directory and the recorded-video directory, both paths read from
 * UVCCameraApplication, in one grid. From that grid the user can open a file, browse into a
 * folder, or delete one or all listed entries. initData lists photo entries first and video
 * entries after them into mFiles, then binds that list to a FilesAdapter. Folder scans run through
 * FileSearchTools, which replies via mHandler: messages 100 and 101 carry scan results and 102 a
 * permission failure. The adapter's tracked position, read through getCurrentPosition, drives the
 * path label, key navigation, the option menu and deletion. After deletion, reloadView or
 * refreshView rebuilds the list.
 */
package com.elsania.usbcamera.filemanager.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elsania.usbcamera.R;
import com.elsania.usbcamera.UVCCameraApplication;
import com.elsania.usbcamera.filemanager.PhotoVideoBrowserActivity;
import com.elsania.usbcamera.filemanager.adapter.FilesAdapter;
import com.elsania.usbcamera.filemanager.utils.FileSearchTools;
import com.elsania.usbcamera.filemanager.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class PhotoVideoBrowserLayout extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "MainLayout";
    /**
     * Static, so every instance shares these paths; the constructor overwrites them and
     * refreshView relists the same two directories.
     */
    public static String mStrPhotoPath = "";
    public static String mStrRecordVideoPath = "";

    private ProgressBar progressScanner;
    private GridView gv_files;
    private FilesAdapter mAdapter;
    private File[] currentFiles;
    /**
     * Grid positions pushed by browserTo before it enters a folder; message 101 pops one to
     * restore the selection, and popping an empty Stack throws EmptyStackException.
     */
    public Stack<Integer> integer_Selection;
    /**
     * Backing list of the grid: message 100 or 101 and reloadView replace it, while refreshView
     * clears it and refills it.
     */
    private List<File> mFiles;
    /**
     * The clicked or deleted entry; message 120 opens it and then moves it to its parent, so later
     * reloads list the directory rather than the file.
     */
    private File currentFile;
    private TextView textView;
    private Context mContext;
    private final PhotoVideoBrowserActivity fManager;
    private final FileSearchTools fileSearchTools;

    private List<File> mInterFiles = new ArrayList<File>();
    private File mPhotoFile;
    private File[] mPhotoFiles;

    private File mRecordVideoFile;
    private File[] mRecordVideoFiles;
    private List<File> mVideoFiles = new ArrayList<File>();
    private OnKeyListener myListener;
    /**
     * The empty test differs by path: initData checks both raw directory listings, message 100
     * treats a list of exactly one entry as empty, and reloadView checks for size zero.
     */
    private boolean empty_file = false;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this layout. FileSearchTools gets it in the constructor, and browserTo posts delayed message
     * 120 to it.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Codes 4 and 3 come from fileDelete after file.delete() succeeds or fails.
                case 4:
                    Toast.makeText(mContext, R.string.file_delete_succeed, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, R.string.file_delete_failed, Toast.LENGTH_SHORT).show();
                    break;
                // Posted by browserTo with a 500 ms delay.
                case 120:
                    Tools.openFile(currentFile, mContext);
                    currentFile = currentFile.getParentFile();
                    break;
                // Reply to startScan(currentFile, 100) from browserTo: the scanned array and list
                // replace the current ones and get a new adapter.
                case 100:
                    showScanStatus(false);
                    currentFiles = fileSearchTools.getFileArray();
                    mFiles = fileSearchTools.getFileList();
                    if (mFiles.size() == 1) {
                        empty_file = true;
                        Log.d(TAG, "--browserTo()--文件夹是空的");
                    } else {
                        empty_file = false;
                    }
                    mAdapter = new FilesAdapter(mContext, mFiles);
                    gv_files.setAdapter(mAdapter);
                    // With a non-empty scan array the label shows the adapter's current item;
                    // otherwise it shows the return_file string.
                    if (currentFiles.length != 0) {

                        setPathName(mFiles.get(getCurrentPosition()));
                    } else {
                        textView.setText(R.string.return_file);
                    }
                    break;

                // Same as 100, but it restores the selection saved on entry; the bounds check
                // covers a saved index past the end of a shorter new list.
                case 101:
                    showScanStatus(false);
                    currentFiles = fileSearchTools.getFileArray();
                    mFiles = fileSearchTools.getFileList();
                    gv_files.setVisibility(View.VISIBLE);
                    mAdapter = new FilesAdapter(mContext, mFiles);
                    gv_files.setAdapter(mAdapter);

                    int select_position = integer_Selection.pop();
                    gv_files.setSelection(select_position);
                    if (select_position < mFiles.size()) {
                        setPathName(mFiles.get(select_position));
                    }
                    empty_file = false;
                    break;
                // Permission failure: the progress bar must still be hidden, because browserTo
                // showed it before the scan started.
                case 102:
                    Toast.makeText(mContext, R.string.error_permission_lack_cant_open_file, Toast.LENGTH_SHORT).show();
                    showScanStatus(false);
                    break;
            }
        }
    };


    /**
     * Static state shared across instances; the key listener reads hasExtSd, and mStorageNum is
     * reset to mFiles.size() after each rebuild.
     */
    public static boolean hasExtSd = false;
    public static String extSdPath = "";
    public static int mStorageNum = 0;

    /**
     * Order matters: the paths are read before mPhotoFile is built, and the handler,
     * FileSearchTools and myListener all exist before initData. initViews must run before
     * initData, which uses gv_files.
     */
    public PhotoVideoBrowserLayout(final PhotoVideoBrowserActivity fManager, String systemPath, List<String> usbPath) {
        super(fManager);
        this.fManager = fManager;
        mContext = fManager;

        mStrPhotoPath = UVCCameraApplication.getInstance().getPhotoPath();
        mStrRecordVideoPath = UVCCameraApplication.getInstance().getRecordVideoPath();

        integer_Selection = new Stack<Integer>();
        mFiles = new ArrayList<File>();
        fileSearchTools = new FileSearchTools(fManager, mHandler);
        initListenner();
        mPhotoFile = new File(mStrPhotoPath);
        // File.listFiles returns null when the path is not a directory or cannot be read; the
        // empty check in initData allows for that.
        mPhotoFiles = mPhotoFile.listFiles();
        initViews();
        initData();
    }

    private void initViews() {
        /** Init Views **/
        LayoutInflater.from(getContext()).inflate(R.layout.files_layout, this);
        progressScanner = (ProgressBar) findViewById(R.id.progress_scan);
        gv_files = (GridView) findViewById(R.id.gv_files);
        textView = (TextView) findViewById(R.id.focused_item_name);
    }


    /**
     * Lists the video directory and appends its entries to mFiles. A null listing throws at the
     * length log, so mFiles is left unchanged in that case.
     */
    private void initVideoData() {
        try {
            mRecordVideoFile = new File(mStrRecordVideoPath);
            mRecordVideoFiles = mRecordVideoFile.listFiles();
            Log.d(TAG, "mRecordVideoFiles.length:" + mRecordVideoFiles.length);
            mVideoFiles = Tools.fillListInternalRoot(mRecordVideoFiles, mContext);
            Log.d(TAG, "mVideoFiles.size:" + mVideoFiles.size());
            mFiles.addAll(mVideoFiles);
        } catch (Exception E) {

        }
    }

    /**
     * Photos are added before videos, so photo entries always come first in the grid. Each listing
     * failure is swallowed, and that part then adds whatever list the field already held,
     * initially empty.
     */
    private void initData() {
        try {
            mInterFiles = Tools.fillListInternalRoot(mPhotoFiles, mContext);
        } catch (Exception E) {

        }

        // If fillListInternalRoot threw, mInterFiles still holds its initial empty list, and
        // nothing is added.
        mFiles.addAll(mInterFiles);
        Log.d(TAG, "mInterFiles.size:" + mInterFiles.size());


        try {
            mRecordVideoFile = new File(mStrRecordVideoPath);
            mRecordVideoFiles = mRecordVideoFile.listFiles();
            // A null mRecordVideoFiles throws here, so mVideoFiles keeps its previous value and
            // the addAll below adds that instead.
            Log.d(TAG, "mRecordVideoFiles.length:" + mRecordVideoFiles.length);
            mVideoFiles = Tools.fillListInternalRoot(mRecordVideoFiles, mContext);
            Log.d(TAG, "mVideoFiles.size:" + mVideoFiles.size());

        } catch (Exception E) {

        }
        mFiles.addAll(mVideoFiles);

        // Total entry count, published statically for other code.
        mStorageNum = mFiles.size();
        Log.d(TAG, "mFiles.size:" + mStorageNum);

        mAdapter = new FilesAdapter(mContext, mFiles);
        gv_files.setAdapter(mAdapter);
        // getCurrentPosition is only used to index mFiles when the list has entries.
        if (mFiles != null && mFiles.size() != 0) {

            setPathName(mFiles.get(getCurrentPosition()));
        }

        gv_files.setOnItemClickListener(this);
        gv_files.setOnItemLongClickListener(this);
        ((Activity) mContext).registerForContextMenu(gv_files);
        gv_files.setOnKeyListener(myListener);

        // Based on the raw listings, not on mFiles: the grid is hidden only when both directories
        // are missing or empty.
        if ((mPhotoFiles == null || mPhotoFiles.length == 0)
                && (mRecordVideoFiles == null || mRecordVideoFiles.length == 0)
            ) {
            gv_files.setVisibility(View.INVISIBLE);
            empty_file = true;
        } else {
            empty_file = false;
        }
    }

    private void initListenner() {
        // position is 1-based and the row width is 2 + editNum * 4 = 6. LEFT in the first column
        // jumps to the end of the previous row: position 7 (index 6) selects index 5, and position
        // 1 stays at 0. RIGHT in the last column jumps to the next row: position 6 (index 5)
        // selects index 6, and the last item keeps count - 1. Both return false, so the grid still
        // receives the event.
        myListener = new OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int editNum = 1;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int position = mAdapter.getCurrentPosition() + 1;
                    // Records every key-down code on the activity's static field.
                    PhotoVideoBrowserActivity.nCurKeyEvent = keyCode;
                    boolean bHaveExtSd = PhotoVideoBrowserLayout.hasExtSd;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            switch (position % (2 + editNum * 4)) {
                                case 1:
                                    if (position == 1)
                                        gv_files.setSelection(0);
                                    else
                                        gv_files.setSelection(position - 2);
                                    break;
                            }
                            break;

                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            switch (position % (2 + editNum * 4)) {
                                case 0: {
                                    if (position != mAdapter.getCount()) {
                                        gv_files.setSelection(position);
                                    } else {
                                        gv_files.setSelection(mAdapter.getCount() - 1);
                                    }
                                }
                            }
                            break;
                        // MENU opens the option menu and consumes the event; all other keys are
                        // left to the grid.
                        case KeyEvent.KEYCODE_MENU:
                            optionMenu(false);
                            return true;
                        default:
                            return false;
                    }
                } else {
                    // Any action other than key-down refreshes the path label from the adapter's
                    // position, which assumes mFiles has an entry there.
                    setPathName(mFiles.get(getCurrentPosition()));
                }
                return false;
            }
        };
    }

    /**
     * isRootfile is not read; only a plain file at the adapter's position gets the menu, using
     * option set 2.
     */
    public void optionMenu(boolean isRootfile) {
        File cv_current_file = mFiles.get(getCurrentPosition());
        if (cv_current_file.isFile()) {
            fileOptMenu(mContext, cv_current_file, getMenuOption(2), 2);
        }
    }

    /**
     * Only option set 2 is defined; any other value yields null.
     */
    private String[] getMenuOption(int i) {
        if (i == 2) {
            String menuOptions[] = getResources().getStringArray(R.array.isfile_only_delete);
            return menuOptions;
        }
        return null;
    }

    /**
     * Menu position 0 deletes the single file when flag is 2. Position 1 passes the whole of
     * mFiles, read at click time, to filesDelete.
     */
    private void fileOptMenu(Context mContext, File file, String[] menuOptions,
                             final int flag) {
        MenuDialog menuDialog = new MenuDialog(mContext, mContext.getString(R.string.menu_title), menuOptions, new MenuDialog.onDialogItemClickListener() {
            @Override
            public void onDialogItemClick(int position) {
                if (position == 0) {
                    if (flag == 2) {
                        fileDelete(mContext, file);
                    }
                } else if (position == 1) {
                    filesDelete(mContext, mFiles);
                }
            }
        }, R.style.Dialog_a);
        menuDialog.show();
    }

    /**
     * Asks for confirmation before deleting one file; nothing happens on cancel.
     */
    private void fileDelete(Context mContext, final File file) {
        ButtonDialog buttonDialog = new ButtonDialog(mContext, mContext.getString(R.string.dialog_delete_file_title), 0, new ButtonDialog.onDialogButtonListener() {
            @Override
            public View createContent() {
                // The message is built as text, then the quoted file name, then text1.
                String deleteContent = mContext.getString(R.string.dialog_delete_file_text) + "  \"" + file.getName() + "\"  " + mContext.getString(R.string.dialog_delete_file_text1);
                TextView deleteText = new TextView(mContext);
                deleteText.setTextColor(mContext.getResources().getColor(R.color.menu_content_color));
                deleteText.setMaxLines(3);
                deleteText.setGravity(Gravity.CENTER);
                deleteText.setEllipsize(TextUtils.TruncateAt.END);
                deleteText.setTextSize(21);
                deleteText.setText(deleteContent);
                return deleteText;
            }

            @Override
            public void doComfirm() {
                // Set before deleting, because reloadView relists the directory around
                // currentFile.
                currentFile = file;
                if (file.delete()) {
                    mHandler.sendEmptyMessage(4);
                    // The list is reloaded only after a successful delete; on failure it stays as
                    // shown.
                    reloadView();
                } else {
                    mHandler.sendEmptyMessage(3);
                }
            }

            @Override
            public void doCancel() {

            }

        }, R.style.Dialog_a);
        buttonDialog.show();
    }

    /**
     * Chooses what to relist from currentFile. The special db name steps up to its parent. A
     * directory named mnt or emulated relists currentFiles with fillListInternalRoot; any other
     * file steps to its parent and lists that with fillList(..., 0). If that throws, mFiles keeps
     * its previous contents.
     */
    private void reloadView() {
        Log.d(TAG, "--reloadView-- 注意currentFile: " + currentFile.getName());

        try {
            if (currentFile.getName().equalsIgnoreCase("cv_test_empty_file.db")) {
                currentFile = currentFile.getParentFile();
            }
            if (currentFile.getName().equals("mnt") || currentFile.getName().equals("emulated")) {
                mFiles = Tools.fillListInternalRoot(currentFiles, mContext);
            } else {
                if (currentFile.isFile()) {
                    currentFile = currentFile.getParentFile();
                }
                mFiles = Tools.fillList(currentFile.listFiles(), mContext, 0);
            }
        } catch (Exception e) {
            if (currentFile.length() == 0) {
                Log.d(TAG, "--reloadView-- 注意currentFile是个文件 或currentFile.length()==0");
            }
            e.printStackTrace();
        }

        mStorageNum = mFiles.size();
        if (mFiles.size() == 0) {
            empty_file = true;
            Log.d(TAG, "--reloadView--文件夹是空的");

        } else {
            empty_file = false;
            textView.setText("");
            gv_files.setVisibility(View.VISIBLE);
        }
        // Removes the entry at the adapter's position from the new list and keeps the selection at
        // that index, so the next item moves into its place.
        int position = mAdapter.getCurrentPosition();
        mFiles.remove(position);
        Log.d(TAG, "--reloadView--currentFile NAME: " + currentFile.getName());
        Log.d(TAG, "currentFile PATH=" + currentFile.getAbsolutePath());
        mAdapter.setChanged(mFiles);
        mAdapter.notifyDataSetChanged();
        gv_files.setSelection(position);

        Log.d(TAG, "=========reloadView,mFiles.size=" + mFiles.size() + ",getCurrentPosition()=" + getCurrentPosition());
        // Passes the path of the entry after the current one, or of the last entry at the end.
        // With size 5 and position 2, index 3 is used; with position 4, the size is not greater
        // than 5, so index 4 is used.
        if (mFiles.size() > (getCurrentPosition() + 1)) {
            fManager.updateUsbMemoryInfo(mFiles.get(getCurrentPosition() + 1).getPath(), currentFile.getAbsolutePath());
        } else if (mFiles.size() > 0) {
            fManager.updateUsbMemoryInfo(mFiles.get(mFiles.size() - 1).getPath(), currentFile.getAbsolutePath());
        }
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // currentFile comes from the clicked position, while the label uses the adapter's tracked
        // position.
        currentFile = mFiles.get(position);
        setPathName(mFiles.get(getCurrentPosition()));
        Log.d(TAG, "--onItemClick---击子项时-currentFile路径: " + currentFile.getAbsolutePath());
        browserTo();
    }


    /**
     * Replaces every forward slash with a backslash: /storage/a/b.jpg becomes \storage\a\b.jpg.
     */
    private void setPathName(File file) {
        String filePath = file.getAbsolutePath().replace("/", "\\");
        textView.setText(filePath);
    }


    /**
     * An unreadable file reverts currentFile to its parent and shows a message. While
     * UVCCameraApplication.enableOnClick is false, the user only gets a waiting toast. Otherwise
     * message 120 is posted 500 ms later, and only if none is already pending, so repeated taps
     * open the file once. A directory saves the current position, starts a scan with reply code
     * 100, and shows the progress bar.
     */
    private void browserTo() {
        Log.i(TAG, "currentFile:" + currentFile);
        try {
            if (currentFile.isFile()) {
                if (!currentFile.canRead()) {
                    currentFile = currentFile.getParentFile();
                    Tools.showMessage(mContext, R.string.error_permission_lack);
                    return;
                }
                if(!UVCCameraApplication.enableOnClick) {
                    Toast.makeText(mContext,mContext.getString(R.string.waiting), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mHandler.hasMessages(120)) {
                    Toast.makeText(mContext, mContext.getString(R.string.waiting), Toast.LENGTH_SHORT).show();
                }else {
                    mHandler.sendEmptyMessageDelayed(120, 500);
                }
            } else {
                Integer select_position = mAdapter.getCurrentPosition();
                integer_Selection.push(select_position);
                Log.d(TAG, "--browserTo()--" + currentFile.getAbsolutePath() + "  pushed");
                fileSearchTools.startScan(currentFile, 100);
                showScanStatus(true);
            }
        } catch (Exception e) {
            // With no scan array yet, the user is told the file cannot be opened and the position
            // pushed above is popped.
            if (currentFiles == null) {
                Log.d(TAG, "-------- currentFiles是空的,文件无权限打开 :" + currentFiles);
                Toast.makeText(mContext, R.string.error_permission_lack_cant_open_file, Toast.LENGTH_SHORT).show();
                integer_Selection.pop();
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every file in the given list, ignoring each result, then rebuilds the grid from both
     * directories. currentFile ends as the last entry processed.
     */
    private void filesDelete(Context mContext, List<File> files) {

        ButtonDialog buttonDialog = new ButtonDialog(mContext, "", 0, new ButtonDialog.onDialogButtonListener() {
            @Override
            public View createContent() {
                String deleteAllContent = mContext.getString(R.string.dialog_delete_file_text) + mContext.getString(R.string.dialog_delete_file_text1);
                TextView deleteText = new TextView(mContext);
                deleteText.setTextColor(mContext.getResources().getColor(R.color.menu_content_color));
                deleteText.setMaxLines(3);
                deleteText.setGravity(Gravity.CENTER);
                deleteText.setEllipsize(TextUtils.TruncateAt.END);
                deleteText.setTextSize(21);
                deleteText.setText(deleteAllContent);
                return deleteText;
            }

            @Override
            public void doComfirm() {
                for (int i = 0; i < files.size(); i++) {
                    currentFile = files.get(i);
                    currentFile.delete();
                }
                refreshView();
            }

            @Override
            public void doCancel() {

            }

        }, R.style.Dialog_a);
        buttonDialog.show();


    }

    /**
     * Clears all three lists, then relists both directories from the static paths and binds a new
     * adapter. A failed listing leaves its list empty.
     */
    private void refreshView() {


        mInterFiles.clear();
        mFiles.clear();
        mVideoFiles.clear();


        try {
            File rePhotoFile = new File(mStrPhotoPath);
            File[] rePhotoFiles = rePhotoFile.listFiles();
            mInterFiles = Tools.fillListInternalRoot(rePhotoFiles, mContext);

        } catch (Exception E) {

        }
        if (mInterFiles != null) {
            mFiles.addAll(mInterFiles);
        }
        Log.d(TAG, "mInterFiles.size:" + mInterFiles.size());

        try {
            File reRecordVideoFile = new File(mStrRecordVideoPath);
            File[] reRecordVideoFiles = reRecordVideoFile.listFiles();
            // A null listing throws here, so mVideoFiles stays the cleared list.
            Log.d(TAG, "mRecordVideoFiles.length:" + reRecordVideoFiles.length);
            mVideoFiles = Tools.fillListInternalRoot(reRecordVideoFiles, mContext);
            Log.d(TAG, "mVideoFiles.size:" + mVideoFiles.size());
        } catch (Exception E) {

        }
        if (mVideoFiles != null) {
            mFiles.addAll(mVideoFiles);
        }

        mStorageNum = mFiles.size();
        Log.d(TAG, "mFiles.size:" + mStorageNum);
        mAdapter = new FilesAdapter(mContext, mFiles);
        gv_files.setAdapter(mAdapter);
        if (mFiles != null && mFiles.size() != 0) {

            setPathName(mFiles.get(getCurrentPosition()));
        }
    }


    private void showScanStatus(boolean isShow) {
        if (isShow) {
            // INVISIBLE, not GONE, so the progress bar keeps its layout space.
            progressScanner.setVisibility(View.VISIBLE);
        } else {
            progressScanner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every "current" index in this class comes from the adapter's own tracking, not from the
     * GridView's selection.
     */
    private int getCurrentPosition() {
        return mAdapter.getCurrentPosition();
    }


    /**
     * The clicked position is not used; the menu acts on the adapter's position. Returning true
     * consumes the long press.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        optionMenu(false);
        setPathName(mFiles.get(getCurrentPosition()));
        return true;
    }
}
