/*
 * Lets the user pick one or more media files and hands them to the processing screen chosen by
 * requestedFor. onCreate reads that type from saved state or the "REQUESTED_FOR" extra, then shows
 * a folder list. From there the user opens a folder, a global search or the platform file picker.
 * MRListFragment reports ticks through onMediaSelectionChanged, which keeps an ordered file list
 * and a path-to-state map in step. A tap in single mode, or the selection button in multi mode,
 * starts the next activity with request code 999, and its return clears the selection. For
 * non-subscribed users in batch-capable modes, isValidSelection and openDefaultFilePicker cap how
 * many files can join the batch.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.draranor.audio_video_manager.FileOperationHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.AudioCutterActivity;
import com.draranor.audio_video_manager.activity.AudioMergeActivity;
import com.draranor.audio_video_manager.activity.VideoConverterActivity;
import com.draranor.audio_video_manager.activity.VideoCutterActivity;
import com.draranor.audio_video_manager.activity.VideoToAudioActivity;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.draranor.audio_video_manager.module.SearchManagerModule;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossViewController;
import com.cyvirex.promolab.MRCrossBannerController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for the select-all box and both selection-bar buttons, and as the
 * callback target of MRListFragment for folder clicks, selection changes and search.
 */
public class MRFilePickerActivity extends SearchManagerModule implements View.OnClickListener, MRListFragment.FragmentOnItemClickListener {
    /**
     * Request code for every launch of a processing screen; onActivityResult clears the selection
     * for this code whatever the resultCode.
     */
    public final static int NOTIFY_ON_BACK_REQUEST_CODE = 999;
    /**
     * Ordered selection sent as "SELECTED_FILES"; stays null until getSelectedMediaFiles first
     * creates it, which is why onClick checks it for null.
     */
    private ArrayList<MediaFile> selectedMediaFile;
    /**
     * Path to tick state; unticking stores false instead of removing the key, so readers must
     * check the value, as isMediaSelected and getSelectionCount do.
     */
    private Map<String, Boolean> selectedItems;
    /**
     * True on a fresh start; onSaveInstanceState always saves false, so a recreated activity does
     * not stack a second folder list on the one the fragment manager restores.
     */
    private boolean canAddFrg = true;
    /**
     * Chosen processing type; it drives isAudioMode, needMultiSelection, getNextIntent,
     * getStringArg and the batch limits.
     */
    private ProcessorsFactory.ProcessorType requestedFor;
    private CheckBox selectAllCheckBox;
    private ProgressDialog waitDialog;
    /**
     * Set by handleDoubleClick and cleared 500 ms later; while true, the folder and file tap
     * handlers return at once.
     */
    private boolean clickOnProgress;
    private Button previewBtn;
    private Button sendSelectedFilesBtn;
    private ConstraintLayout multiSelectionController;
    private KPBannerController mKpBannerController;
    /**
     * Created on the main thread by initHandler, so runnables posted from the worker in
     * handlePickedUri run on the UI thread.
     */
    private Handler handler;
    /**
     * Refreshed by updateCurrentFragment before each forwarded sort, order, reload or search call.
     */
    private Fragment currentFragment;
    private Toolbar toolbar;

    /**
     * Static flag that this class only ever sets to true, in permissionGrunted.
     */
    public static boolean isPermissionGrunted;
    /**
     * Space-separated lower-case extensions; callers lower-case the extension and match whole
     * entries, so "Song.MP3" passes as "mp3".
     */
    private String supportedFileFormats = "flac ogg aac mp3 mp2 wma amr wav m4a opus mp4 mkv 3gp mov flv avi mpg m4v mpeg vob wmv webm mts ts m2ts";

    @Override
    protected boolean isAudioMode() {
        // The four audio types return true; the video types and any other value fall through to
        // false.
        switch (requestedFor) {
            case AUDIO_MERGER:
            case AUDIO_CUTTER:
            case AUDIO_CONVERTER:
            case AUDIO_TRIMMER:
                return true;
            case VIDEO_TO_AUDIO:
            case VIDEO_CUTTER:
            case VIDEO_CONVERTER:
            default:
                return false;
        }
    }

    @Override
    protected int getScreenId() {
        // Root view id, also passed to the pre-purchase dialog in showPrePurchaseDialog.
        return R.id.root;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        // A missing action bar makes getSupportActionBar return null; the NullPointerException is
        // caught and printed so onCreate goes on.
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getResources().getString(R.string.select_folder));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The toolbar arrow routes through onBackPressed, so the title and selection-UI reset
        // there runs for it too.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // restore instance state.
        if (savedInstanceState != null) {
            canAddFrg = savedInstanceState.getBoolean("can_add_frag");
            this.requestedFor = (ProcessorsFactory.ProcessorType) savedInstanceState.
                    getSerializable("requested_for");
        } else if (getIntent().getExtras() != null) {
            this.requestedFor = (ProcessorsFactory.ProcessorType)
                    getIntent().getExtras().get("REQUESTED_FOR");
        }
        // The folder list is not added here; it is added only in permissionGrunted, and only while
        // canAddFrg is true.
        checkPermission();
        // show ads if necessary
        if (!isSubscribedUser()) {
            initAdLoader();
        }
        // Must run before anything that calls updateSelectionController, hideAllSelectionCheck or
        // updateSelectAllCheck, because those dereference the views bound here.
        initView();
    }

    private void initView() {
        previewBtn = findViewById(R.id.previewBtn);
        sendSelectedFilesBtn = findViewById(R.id.selectionActionBtn);
        multiSelectionController = findViewById(R.id.multiSelectionController);
        selectAllCheckBox = findViewById(R.id.select_all_check);
        selectAllCheckBox.setOnClickListener(this);
        previewBtn.setOnClickListener(this);
        sendSelectedFilesBtn.setOnClickListener(this);
    }

    private void initAdLoader() {
        // Fills ad_holder with the cross-promotion banner for non-subscribed users.
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));
    }

    /**
     * load the banner ads on the ad holder
     */
    private void showKPBannerAd() {
        try {
            mKpBannerController = new KPBannerController
                    .Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setAdPriorityPolicy(ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST)
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        // A white background is set before the offline cross list is loaded into the same holder.
        findViewById(R.id.ad_holder).setBackgroundColor(Color.WHITE);
        new KPCrossViewController(this).loadOfflineCrossList(findViewById(R.id.ad_holder));
    }

    /**
     * Runs when a processing screen returns. It empties the list and the map in place, so the same
     * objects are reused, hides the selection bar and tells the fragment to drop its ticks. The
     * merge-complete flag is reset only when it is set, but the selection is cleared either way.
     */
    private void checkAndClearSelectedFiles() {
        boolean flag = SharedPref.getMergeCompleteFlag(this);
        if (this.selectedMediaFile != null) {
            this.selectedMediaFile.clear();
        }
        if (this.selectedItems != null) {
            this.selectedItems.clear();
        }
        updateSelectionController();
        if (flag) {
            SharedPref.updateMergeCompleteFlag(this, false);
        }
        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        // The container holds an MRListFragment for both the folder list and file lists; null
        // means nothing is attached yet.
        MRListFragment currentFragment = (MRListFragment) getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.notifySelectionRemoved();
        }
    }

    private void initHandler() {
        // Keeps one handler across picks, so each pick posts to the same main-thread queue.
        if (this.handler == null) {
            this.handler = new Handler();
        }
    }

    // resolves the picked uri on a worker thread and posts the result to the ui handler
    protected void handlePickedUri(final Uri pickedUri) {
        String filePath = null;
        try {
            // Any exception is swallowed, leaving filePath null, so a resolution failure and a
            // thrown error both show the generic picker toast.
            filePath = FileOperationHandler.getPath(this, pickedUri);
        } catch (Exception ex) {
        }

        if (filePath == null) {
            // Runs on the worker thread, so the toast and hideProgressBar are posted;
            // hideProgressBar undoes the showProgressBar called before the thread started.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    Toast.makeText(MRFilePickerActivity.this
                            , getString(R.string.default_file_picker_error_msg), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Takes the text after the last dot: "/a/clip.Mp4" gives "Mp4", which passes once
        // lower-cased.
        String format = getSelectedFileFormat(filePath);
        // Only a whole entry of the space-separated list passes, so "m4" or an empty extension
        // does not.
        if (format == null || !Arrays.asList(this.supportedFileFormats.split(" ")).contains(format.toLowerCase())) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    Toast.makeText(MRFilePickerActivity.this
                            , getString(R.string.unsupported_file_msg), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The File is used only for its absolute path, name and byte length; File.length
            // returns 0 for a path that does not exist.
            final File outputFile = new File(filePath);
            int duration;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Tries the content Uri first and falls back to the raw path; both failures are
            // swallowed, and a missing duration then becomes 0.
            try {
                retriever.setDataSource(this, pickedUri);
            } catch (Exception e) {
                try {
                    retriever.setDataSource(filePath);
                } catch (Exception e1) {
                }
            }
            if (isAudioMode()) {
                // Duration comes back as a millisecond string, or null; null becomes "0", so the
                // file is still accepted with duration 0.
                String file_dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (file_dur == null) {
                    file_dur = String.valueOf(0);
                }
                duration = Integer.parseInt(file_dur);
                // Size is stored as the decimal byte count, so a 2048-byte file gives "2048".
                final AudioFile audioFile = new AudioFile(outputFile.getAbsolutePath(), outputFile.getName(), String.valueOf(outputFile.length()), pickedUri, duration);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // In single selection the picked file is added to the selection before
                        // onAudioSelected runs, so onAudioSelected and onVideoSelected can send
                        // "SELECTED_FILES" that hold this file. In multi-selection it is recorded
                        // as a ticked file, once, like a tick in the list.
                        if (needMultiSelection())
                            onMediaSelectionChanged(audioFile, true);
                        else {
                            getSelectedMediaFiles().add(audioFile);
                            onAudioSelected(audioFile);
                        }
                        hideProgressBar();
                    }
                });
            } else {
                // Same duration fallback as the audio branch; only the model type and the
                // selection callback differ.
                String file_dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (file_dur == null) {
                    file_dur = String.valueOf(0);
                }
                duration = Integer.parseInt(file_dur);
                final VideoFile videoFile = new VideoFile(outputFile.getAbsolutePath(), outputFile.getName(), String.valueOf(outputFile.length()), pickedUri, duration);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (needMultiSelection())
                            onMediaSelectionChanged(videoFile, true);
                        else {
                            getSelectedMediaFiles().add(videoFile);
                            onVideoSelected(videoFile);
                        }
                        hideProgressBar();
                    }
                });
            }
            // Release runs after the runnable is posted and is wrapped separately, so a release
            // failure is only printed and the queued UI work still runs.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: "a/b.tar.mp3" gives "mp3", a path with no dot gives the whole path because
     * lastIndexOf returns -1, and "a." gives an empty string.
     */
    private String getSelectedFileFormat(String path) {
        if (path == null) return null;
        try {
            return path.substring(path.lastIndexOf('.') + 1);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Null-safe File overload that reuses the path version on the absolute path.
     */
    private String getSelectedFileFormat(File file) {
        if (file == null) return null;
        return getSelectedFileFormat(file.getAbsolutePath());
    }

    /**
     * replace swaps out whatever is in the container, and only file lists go on the back stack.
     * Committing after state is saved throws IllegalStateException, so the fallback commits anyway
     * and accepts that this change may be lost on restore.
     */
    private void addFragmentToContainer(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException ex) {
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void addFolderListFragment() {
        // Fragment id 1, folder mode and never multi-selection; it stays off the back stack, so
        // back from it leaves the activity.
        addFragmentToContainer(getFragment("", "", 1, true, false), "folder_list", false);
    }

    @Override
    public void permissionGrunted() {
        // canAddFrg guards against a second folder list when the activity was recreated and the
        // old fragment is restored.
        isPermissionGrunted = true;
        if (canAddFrg)
            addFolderListFragment();
    }

    @Override
    public void permissionNotGrunted() {
        // Empties the back stack and then backs out, so refusing permission closes the picker
        // instead of leaving an empty screen.
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = 0; i <= fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        onBackPressed();
    }

    @Override
    public void onFolderClicked(String folderName) {
        // Ignores a second tap within 500 ms of the last handled one.
        if (clickOnProgress) return;
        handleDoubleClick();
        setToolbarTitle("");
        String folder_name = folderName;
        // Adds a trailing slash: "/sdcard/Music" becomes "/sdcard/Music/". For an empty name both
        // sides are -1, so no slash is added.
        if (folder_name.lastIndexOf('/') != folder_name.length() - 1) {
            folder_name = folder_name + "/";
        }
        // Apostrophes become underscores, for example "/Bob's/" becomes "/Bob_s/"; this happens
        // after the slash step, so it does not change that check.
        folder_name = folder_name.replace('\'', '_');
        // Fragment id 2 for a folder's files; it goes on the back stack so back returns to the
        // folder list.
        addFragmentToContainer(getFragment(folder_name, "", 2, false, needMultiSelection()), "audio_list", true);
    }

    @Override
    public void showGlobalSearchList(String searchTerm) {
        setToolbarTitle("");
        // Fragment id 3 with an empty folder and the search term; it also goes on the back stack.
        addFragmentToContainer(getFragment("", searchTerm, 3, false, needMultiSelection()), "all_audio_list", true);
    }

    @Override
    public void onAudioSelected(MediaFile audioFile) {
        if (clickOnProgress) return;
        handleDoubleClick();
        Intent intent = getNextIntent();
        String extension = "~";
        if (audioFile != null) {
            String path = audioFile.getFilePath();
            try {
                // A null file path throws here; the catch turns that into a null extension and the
                // error toast below.
                extension = path.substring(path.lastIndexOf(".") + 1, path.length());
            } catch (Exception ex) {
                ex.printStackTrace();
                extension = null;
            }
        }
        if (audioFile == null || extension == null) {
            // The debounce flag is cleared at once on error so the user can retry without waiting;
            // an unsupported format keeps it until the 500 ms timer.
            clickOnProgress = false;
            Toast.makeText(this, "Error selecting file\nPlease try another one.", Toast.LENGTH_SHORT).show();
        } else {
            if (!Arrays.asList(supportedFileFormats.split(" ")).contains(extension.toLowerCase())) {
                Toast.makeText(this, getString(R.string.unsupported_file_msg), Toast.LENGTH_SHORT).show();
            } else {
                // The wait dialog covers the start of the next activity; onResume and onStop
                // dismiss it.
                showWaitDialog();
                intent.putExtra("path", audioFile.getFilePath());
                intent.putExtra("name", audioFile.getFileName());
                intent.putExtra("duration", audioFile.getDurationInMillis());
                intent.putExtra("requested_for", requestedFor);
                // Passes the shared selection list itself, so in multi mode it holds every ticked
                // file.
                intent.putExtra("SELECTED_FILES", selectedMediaFile);
                intent.putExtra("file_uri", audioFile.getFileUri().toString());
                // Request code 999 makes the return clear the selection through
                // checkAndClearSelectedFiles.
                startActivityForResult(intent, NOTIFY_ON_BACK_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onVideoSelected(MediaFile videoFile) {
        if (clickOnProgress) return;
        handleDoubleClick();
        Intent intent = getNextIntent();
        String extension = "~";
        if (videoFile != null) {
            String path = videoFile.getFilePath();
            // Unlike onAudioSelected, getSelectedFileFormat gives null only for a null path; a
            // path with no dot yields the whole path, which then fails the format check.
            extension = getSelectedFileFormat(path);
        }
        if (videoFile == null || extension == null) {
            clickOnProgress = false;
            Toast.makeText(this, "Error selecting file\nPlease try another one.", Toast.LENGTH_SHORT).show();
        } else {
            if (!Arrays.asList(supportedFileFormats.split(" ")).contains(extension.toLowerCase())) {
                Toast.makeText(this, getString(R.string.unsupported_file_msg), Toast.LENGTH_SHORT).show();
            } else {
                showWaitDialog();
                intent.putExtra("path", videoFile.getFilePath());
                intent.putExtra("name", videoFile.getFileName());
                intent.putExtra("duration", videoFile.getDurationInMillis());
                intent.putExtra("requested_for", requestedFor);
                intent.putExtra("SELECTED_FILES", selectedMediaFile);
                intent.putExtra("file_uri", videoFile.getFileUri().toString());
                startActivityForResult(intent, NOTIFY_ON_BACK_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Codes 111 and 222 are handled alike: on RESULT_OK the returned data Uri is resolved off
        // the main thread.
        switch (requestCode) {
            case 111:
            case 222:
                if (resultCode == RESULT_OK) {
                    showProgressBar();
                    // The handler must exist, bound to the main looper, before the worker thread
                    // starts posting to it.
                    initHandler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handlePickedUri(intent.getData());
                        }
                    }).start();
                }
                break;
            case NOTIFY_ON_BACK_REQUEST_CODE:
                // Any result with this code, cancel included, clears the selection.
                checkAndClearSelectedFiles();
                break;
        }
    }

    private void showWaitDialog() {
        // Showing a dialog over a finishing activity is skipped.
        if (!isFinishing()) {
            getWaitDialog().show();
        }
    }

    private void hideWaitDialog() {
        // getWaitDialog creates the dialog on first use, so dismissing works even if it was never
        // shown, as in the first onResume.
        getWaitDialog().dismiss();
    }

    @Override
    public void onClick(View v) {
        // Preview only shows a toast. The action button needs at least two files when merging and
        // at least one otherwise. One file goes through the single-file checks; several files
        // launch directly with only the list and the type.
        String message = null;
        switch (v.getId()) {
            case R.id.previewBtn:
                if (selectedMediaFile == null) return;
                message = "Previewing file list";
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.selectionActionBtn:
                if (isMergingAudio()) {
                    if (selectedMediaFile == null || selectedMediaFile.size() <= 1) {
                        message = getResources().getString(R.string.selection_less_then_two_error);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (selectedMediaFile == null) {
                    Toast.makeText(this, "Please select at least one file.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (selectedMediaFile.size() == 1) {
                    if (isAudioMode()) {
                        onAudioSelected(selectedMediaFile.get(0));
                    } else {
                        onVideoSelected(selectedMediaFile.get(0));
                    }
                } else {
                    showWaitDialog();
                    Intent intent = getNextIntent();
                    intent.putExtra("SELECTED_FILES", selectedMediaFile);
                    intent.putExtra("requested_for", requestedFor);
                    startActivityForResult(intent, NOTIFY_ON_BACK_REQUEST_CODE);
                }
                break;
            case R.id.select_all_check:
                // The box has already toggled when onClick runs, so isChecked is the new state
                // that drives select-all or unselect-all in the fragment.
                if (selectAllCheckBox.isChecked()) {
                    ((MRListFragment) getCurrentFragment()).selectAllMediaFiles();
                } else {
                    ((MRListFragment) getCurrentFragment()).unSelectAllAudioFile();
                }
                break;
        }
    }

    @Override
    public void onMediaSelectionChanged(MediaFile mediaFile, boolean selectionState) {
        if (selectedItems == null) {
            selectedItems = new HashMap<>();
        }
        if (selectionState &&
                selectedItems.containsKey(mediaFile.getFilePath())
                && selectedItems.get(mediaFile.getFilePath())) {
            // do nothing
        } else if (selectionState) {
            getSelectedMediaFiles().add(mediaFile);
        } else {
            // if any previously added selected
            removeFile(mediaFile);
        }
        selectedItems.put(mediaFile.getFilePath(), selectionState);
        updateSelectionController();
    }

    /**
     * Java picks this overload when the argument's static type is VideoFile, as in
     * handlePickedUri; its logic matches the MediaFile version.
     */
    @Override
    public void onMediaSelectionChanged(VideoFile videoFile, boolean selectionState) {
        if (selectedItems == null) {
            selectedItems = new HashMap<>();
        }
        if (selectionState &&
                selectedItems.containsKey(videoFile.getFilePath())
                && selectedItems.get(videoFile.getFilePath())) {
            // do nothing
        } else if (selectionState) {
            getSelectedMediaFiles().add(videoFile);
        } else {
            // if any previously added selected
            removeFile(videoFile);
        }
        selectedItems.put(videoFile.getFilePath(), selectionState);
        updateSelectionController();
    }

    /**
     * removes provided {@link MediaFile} from list of selected audio file
     */
    private synchronized void removeFile(MediaFile mediaFile) {
        if (getSelectedMediaFiles().contains(mediaFile)) {
            getSelectedMediaFiles().remove(mediaFile);
        } else {
            for (MediaFile media : getSelectedMediaFiles()) {
                if (media.getFilePath().equals(mediaFile.getFilePath())) {
                    getSelectedMediaFiles().remove(media);
                    break;
                }
            }
        }
    }

    /**
     * Lazy creation; every caller that adds or counts goes through here, so the list is never null
     * after first use.
     */
    private ArrayList<MediaFile> getSelectedMediaFiles() {
        if (selectedMediaFile == null) {
            selectedMediaFile = new ArrayList<>();
        }
        return selectedMediaFile;
    }

    private ProgressDialog getWaitDialog() {
        if (this.waitDialog == null) {
            this.waitDialog = Utilities.getWaitDialog(this);
        }
        return this.waitDialog;
    }

    private void updateSelectionController() {
        // Label holds the verb from getStringArg and the count, for example merge with 3 files;
        // the bar shows only when at least one file is selected.
        sendSelectedFilesBtn.setText(getResources().getString(R.string.selected_file_count_new, getStringArg(), getSelectedMediaFiles().size()));
        if (getSelectedMediaFiles().size() > 0) {
            multiSelectionController.setVisibility(View.VISIBLE);
        } else {
            multiSelectionController.setVisibility(View.GONE);
        }
    }

    /**
     * Merger gives the merge string, the three converter-style types give convert, and every other
     * type gives an empty string.
     */
    private String getStringArg() {
        int resId = R.string.convert;
        switch (requestedFor) {
            case AUDIO_MERGER:
                resId = R.string.merge;
                break;
            case AUDIO_CONVERTER:
                break;
            case VIDEO_TO_AUDIO:
                break;
            case VIDEO_CONVERTER:
                break;
            default:
                return "";
        }
        return getString(resId);
    }

    /**
     * True for merger, both converters and video-to-audio; the cutter, trimmer and any other type
     * use single selection.
     */
    private boolean needMultiSelection() {
        boolean needMultiSelection = false;
        switch (requestedFor) {
            case AUDIO_MERGER:
                needMultiSelection = true;
                break;
            case AUDIO_CUTTER:
                break;
            case AUDIO_CONVERTER:
                needMultiSelection = true;
                break;
            case VIDEO_TO_AUDIO:
                needMultiSelection = true;
                break;
            case VIDEO_CONVERTER:
                needMultiSelection = true;
                break;
            case VIDEO_CUTTER:
                break;
            case AUDIO_TRIMMER:
                break;
        }
        return needMultiSelection;
    }

    /**
     * Both the cutter and the trimmer open AudioCutterActivity; the type itself still travels in
     * the "requested_for" extra.
     */
    private Intent getNextIntent() {
        switch (requestedFor) {
            case AUDIO_MERGER:
                return new Intent(this, AudioMergeActivity.class);
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
                return new Intent(this, AudioCutterActivity.class);
            case AUDIO_CONVERTER:
                return new Intent(this, AudioConverterActivity.class);
            case VIDEO_TO_AUDIO:
                return new Intent(this, VideoToAudioActivity.class);
            case VIDEO_CONVERTER:
                return new Intent(this, VideoConverterActivity.class);
            case VIDEO_CUTTER:
                return new Intent(this, VideoCutterActivity.class);
                // Unknown types get an Intent with no target, so starting it would not open any
                // screen of this app.
                default:
                    return new Intent();
        }
    }

    private void handleDoubleClick() {
        this.clickOnProgress = true;
        // A new handler on the main thread; each call posts its own reset 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickOnProgress = false;
            }
        }, 500);
    }

    /**
     * Bundle keys read by MRListFragment; IS_AUDIO_LIST follows isAudioMode, and the caller
     * supplies the multi-selection flag.
     */
    private Fragment getFragment(String folderName, String searchText, int fragmentId, boolean isFolder, boolean needMultiSelection) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_FOLDER", isFolder);
        bundle.putBoolean("IS_AUDIO_LIST", isAudioMode());
        bundle.putString("FOLDER_NAME", folderName);
        bundle.putString("SEARCH_TERM", searchText);
        bundle.putInt("FRAGMENT_ID", fragmentId);
        bundle.putBoolean("IS_MULTI_SELECTION", needMultiSelection);
        Fragment fragment = new MRListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // With one entry left, this back press returns to the folder list, so the title, sort menu
        // and select-all box are reset first.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && !isFinishing()) {
            setToolbarTitle(getResources().getString(R.string.select_folder));
            hideSortAndOrderOptionMenu();
            updateSelectAllCheck(false);
            hideAllSelectionCheck();
        }
        // No entries means this back press leaves the activity, so the shared main-page counter
        // goes up.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            MetaData.MAIN_PAGE_ENTRY_COUNTER++;
        }
        super.onBackPressed();
    }

    public void setToolbarTitle(String title) {
        try {
            // Failures, such as a null action bar, are printed instead of thrown.
            getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always false, so a restored instance keeps the restored fragment instead of adding a new
        // folder list.
        outState.putBoolean("can_add_frag", false);
        outState.putSerializable("requested_for", requestedFor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same value onCreate already took from the saved bundle.
        this.requestedFor = (ProcessorsFactory.ProcessorType)
                savedInstanceState.getSerializable("requested_for");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses the wait dialog shown before a processing screen when the user comes back.
        hideWaitDialog();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideWaitDialog();
    }

    private void showProgressBar() {
        try {
            ((MRListFragment) getCurrentFragment()).showProgressBar();
        } catch (Exception e) {

        }
    }

    private void hideProgressBar() {
        try {
            ((MRListFragment) getCurrentFragment()).hideProgressBar();
        } catch (Exception e) {

        }
    }

    /**
     * Returns whatever is in the container, either the folder list or a file list.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null)
            mKpBannerController.onBannerDestroy();
    }

    @Override
    public void updateOrder(OrderBy order) {
        // A fragment of another type fails the cast; the exception is caught and printed.
        try {
            updateCurrentFragment();
            if (currentFragment != null) {
                ((MRListFragment) currentFragment).orderBy(order);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sortIn(String direction) {
        try {
            updateCurrentFragment();
            if (currentFragment != null) {
                ((MRListFragment) currentFragment).sortIn(direction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reload(String query, OrderBy order, String direction) {
        try {
            updateCurrentFragment();
            if (currentFragment != null) {
                ((MRListFragment) currentFragment).reload(query, order, direction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideSortAndOrderMenu() {
        this.hideSortAndOrderOptionMenu();
    }

    @Override
    public void showSortAndOrderMenu() {
        this.resetOptionMenu();
    }

    @Override
    public void hideAllSelectionCheck() {
        selectAllCheckBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showAllSelectionCheck() {
        selectAllCheckBox.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isMediaSelected(String mediaPath) {
        // Unticked paths stored as false and unknown paths both report false.
        boolean isExist;
        if (selectedItems != null && selectedItems.containsKey(mediaPath)) {
            isExist = selectedItems.get(mediaPath);
        } else {
            isExist = false;
        }
        return isExist;
    }

    @Override
    public void updateSelectAllCheck(boolean flag) {
        selectAllCheckBox.setChecked(flag);
    }

    @Override
    public void performSearch(String term) {
        try {
            updateCurrentFragment();
            if (currentFragment != null) {
                ((MRListFragment) currentFragment).performSearch(term);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCurrentFragment() {
        currentFragment = getCurrentFragment();
    }

    @Override
    public int getSelectionCount(String prefix) {
        int selectionCount = 0;
        if (selectedItems != null) {
            for (Map.Entry<String, Boolean> item : selectedItems.entrySet()) {
                String path = item.getKey();
                boolean selected = item.getValue();
                if (selected && path.contains(prefix)) {
                    // now we need to determine that is it in the next level of the
                    // current folder
                    if (!item.getKey().substring(prefix.length()).contains("/")) {
                        // level should be the next level of current folder
                        selectionCount++;
                    }
                }
            }
        }
        return selectionCount;
    }

    @Override
    public boolean isValidSelection() {
        boolean isValid = true;
        // Applies to any non-subscribed user in a batch-capable mode. For example, batch size 1
        // with one file selected for conversion gives 2, which is invalid. When merging, the
        // selection counts as 0, so only the batch size and the free merge cap matter.
        if(User.type != User.Type.SUBSCRIBED && supportBatchProcessing() ) {
            int batchSize = BatchProcessor.getInstance().getBatchSize();
            int currentSelection = isMergingAudio() ? 0 : getSelectedMediaFiles().size();
            if(batchSize + currentSelection >= 2) isValid = false;
            else if(isMergingAudio() && getSelectedMediaFiles().size() >= MetaData.MAX_ALLOWED_FREE_MERGE) isValid = false;
        }
        return isValid;
    }

    private boolean supportBatchProcessing() {
        // These four types add to the shared BatchProcessor; the cutter and trimmer are left out
        // of every limit check.
        return requestedFor!=null && (requestedFor == ProcessorsFactory.ProcessorType.AUDIO_MERGER
            || requestedFor == ProcessorsFactory.ProcessorType.AUDIO_CONVERTER
            || requestedFor == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER
            || requestedFor == ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO
        );
    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    @Override
    public void openDefaultFilePicker() {
        // Checks User.Type.FREE, not just "not subscribed". Example: batch 0 with one file
        // selected gives 0+2, which is allowed; with two files selected it gives 3, which is over
        // 2 and opens the dialog.
        if (User.type == User.Type.FREE
                && supportBatchProcessing()) {
            int batchSize = BatchProcessor.getInstance().getBatchSize();
            int currentSelection = getSelectedMediaFiles().size()
                    + 1; // the file to be added to the batch
            if(isMergingAudio()) {
                // When merging, the merged output counts as one batch item, so the batch size
                // alone decides, alongside the free merge cap.
                currentSelection = 1; // the merged files count as one batch item
            }
            if ((batchSize + currentSelection) > 2
                    || (isMergingAudio() && getSelectedMediaFiles().size()+1 > MetaData.MAX_ALLOWED_FREE_MERGE) ) {
                showPrePurchaseDialog();
                return;
            }
        }
        super.openDefaultFilePicker();

    }

    @Override
    public int getTotalSelectionCount() {
        return getSelectedMediaFiles().size();
    }

    @Override
    public void showPrePurchaseDialog() {
        // The merge message is used only when merging with fewer than two batch items; otherwise
        // the general message is shown.
        String message = getString(
                BatchProcessor
                        .getInstance()
                        .getBatchSize() < 2 && isMergingAudio()
                ? R.string.pre_purchase_dialog_merge_msg
                : R.string.pre_purchase_dialog_msg
        );
        Utilities.createAndShowPrePurchaseDialog(
                this,getScreenId(), message
        );
    }

    @Override
    public boolean isMergingAudio(){
        // Enum constants are singletons, so == is enough, and a null requestedFor gives false.
        return requestedFor == ProcessorsFactory.ProcessorType.AUDIO_MERGER;
    }

}
