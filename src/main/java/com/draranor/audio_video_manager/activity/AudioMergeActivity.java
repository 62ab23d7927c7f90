/*
 * Shows the audio files passed in through the intent in a list that can be reordered by dragging,
 * lets the user pick an output format, and merges the files into one audio file, either at once or
 * as a queued batch job. onCreate wires the views, the format spinner, the intent data and the
 * list, in that order. The merge button leads through the inherited name pickers into either
 * addToBatchAndShowList or startProcessing, which ends in mergeAudio or addToBatch. Both of those
 * sum the file durations into totalDuration, which setDuration then copies into the inherited
 * duration. For users who are not subscribed, a banner or cross-promo ad is loaded after a delay,
 * and onResume removes it if ads become disabled.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.AlertDialogModule;
import com.draranor.audio_video_manager.processorFactory.FileMerger;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.MRCrossBannerController;

import java.util.ArrayList;

public class AudioMergeActivity extends AlertDialogModule implements MRRecyclerAdapter.OnStartDragListener {
    private ArrayList<MediaFile> selectedFiles;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private ItemTouchHelper mItemTouchHelper;
    private Processor processor;
    private Spinner formatSelector, qualityOrBitRateSelector;
    private Toolbar toolbar;
    private String selectedOutputFormat;
    private ImageButton mMergeBtn;
    private KPBannerController mKpBannerController;

    /**
     * Sum of the selected files' durations in milliseconds, rebuilt from zero on every merge or
     * batch add; for example, files of 60000, 90000 and 30000 ms give 180000.
     */
    private long totalDuration;

    /**
     * Appends the current epoch milliseconds, so the prefix "audio_merger" becomes "audio_merger_"
     * followed by that number; two calls in the same millisecond would give the same name.
     */
    private String getFileName(String prefix) {
        return prefix + "_" + System.currentTimeMillis();
    }

    private ProcessingInfo getProcessingInfo(ArrayList<String> srcPaths, String outputFileName,
                                             ProcessorsFactory.ProcessorType processorType, long duration) {
        return new ProcessingInfo(srcPaths, outputFileName, processorType, duration);
    }

    private void getDataFromIntent() {
        Intent intent = getIntent();
        // Unchecked cast of the serialized extra; if the extra is absent, selectedFiles stays
        // null, which onMergeBtnClicked checks for.
        selectedFiles = (ArrayList<MediaFile>) intent.getSerializableExtra("SELECTED_FILES");
    }

    private void setUpRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        MRRecyclerAdapter adapter = new MRRecyclerAdapter(this);
        // selectedFiles must already be loaded, which is why onCreate calls getDataFromIntent
        // before this method.
        adapter.setFiles(selectedFiles);
        adapter.registerListener(this);
        mRecyclerView.setAdapter(adapter);
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);
        // The helper turns drag gestures into moves through SimpleItemTouchHelperCallback, and
        // onStartDrag hands it the view holder that starts a drag.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        if (Utilities.canShowGuideDialog(this)) {
            Utilities.showGuideDialog(this);
        }
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recyclerView);
        mMergeBtn = findViewById(R.id.merge_btn);
        toolbar = findViewById(R.id.toolBar);
        // Ad loading is only scheduled for users who are not subscribed.
        if (!isSubscribedUser())
            initAdLoader();
        mMergeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMergeBtnClicked();
            }
        });
        formatSelector = findViewById(R.id.format_selector);
        int popupHeight = Utilities.dpToPx(200);
        // verticalOffset is the negative of popupHeight, so with dpToPx(200) giving 400 px it is
        // -400; both values are passed unchanged to customizeSpinnerPopup.
        int verticalOffset = -1 * popupHeight;
        customizeSpinnerPopup(formatSelector, formatSelector, popupHeight, verticalOffset);
        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);
        // A null second argument is passed for the quality spinner, where the format spinner
        // passes itself.
        customizeSpinnerPopup(qualityOrBitRateSelector, null, popupHeight, verticalOffset);
    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    private void setupFormatSelector() {
        ArrayList<String> formats = new ArrayList<>();
        formats.add("mp3");
        formats.add("wav");
        formats.add("aac");
        formats.add("ogg");
        formats.add("ac3");
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.single_textview_saveoption, formats);
        formatSelector.setAdapter(adapter);
        // selectedOutputFormat stays null until the spinner reports a selection; it becomes the
        // file extension in mergeAudio and addToBatch.
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedOutputFormat = formats.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first entry, "mp3".
                selectedOutputFormat = formats.get(0);
            }
        });
    }

    private void mergeAudio(String fileName) {
        super.enableNativeAd(false);
        // outputFile is kept in an inherited field because cancelConversion, onFileSaved and
        // onProcessFailed later use the same path to delete or register the result.
        outputFile = FileHandler.getSavedFilePath(
                ProcessorsFactory.ProcessorType.AUDIO_MERGER,
                fileName,
                "." + selectedOutputFormat
        );


        processor = new FileMerger(this, executeBinaryResponseHandler);
        // File paths are read from the adapter, not from selectedFiles, so the merge uses the list
        // the adapter holds after any drag reordering.
        ArrayList<MediaFile> mediaFiles = ((MRRecyclerAdapter) mRecyclerView.getAdapter()).getSelectedFiles();
        ArrayList<String> filePaths = new ArrayList<>();
        totalDuration = 0;
        for (MediaFile file :
                mediaFiles) {
            filePaths.add(file.getFilePath());
            totalDuration += file.getDurationInMillis();
        }
        // Must run after the loop, because setDuration copies totalDuration, which is only
        // complete once every file has been added.
        setDuration();
        ((FileMerger) processor).process(
                filePaths,
                outputFile,
                ProcessorsFactory.ProcessorType.AUDIO_MERGER
        );
    }

    private void onMergeBtnClicked() {
        if (selectedFiles != null) {
            // With no batch slot available the user gets the pre-purchase dialog instead of a name
            // picker.
            if (Utilities.canAddToBatchProcess(1)) {
                if (hasBatchProcesses(this)) {
                    // AUDIO_MERGER.name().toLowerCase() gives "audio_merger" as the suggested
                    // prefix; when batch jobs are already queued, even a single file goes to the
                    // batch name picker.
                    showBatchFileNamePicker(ProcessorsFactory.ProcessorType.AUDIO_MERGER.name().toLowerCase());
                } else {
                    // With an empty batch, two or more files open the same picker; one file falls
                    // through to the error toast.
                    if (selectedFiles != null && selectedFiles.size() > 1)
                        showBatchFileNamePicker(ProcessorsFactory.ProcessorType.AUDIO_MERGER.name().toLowerCase());
                    else if (selectedFiles.size() > 1) {
                        pickFileName("merged_audio", "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.AUDIO_MERGER);
                    } else
                        showToast(getString(R.string.selection_less_then_two_error));
                }
            } else {
                Utilities.createAndShowPrePurchaseDialog(this, getScreenId(), getString(R.string.pre_purchase_dialog_msg));
            }
        } else {
            showToast(getString(R.string.selection_less_then_two_error));
        }
    }

    @Override
    protected void addToBatch(String filePrefix, boolean useOriginalName) {
        ArrayList<String> srcPaths = new ArrayList<>();
        totalDuration = 0;
        BatchProcess.Builder builder = new BatchProcess.Builder();
        // Reads the selectedFiles field directly and adds each MediaFile to the batch builder
        // alongside its path and duration.
        for (MediaFile file : selectedFiles) {
            srcPaths.add(file.getFilePath());

            totalDuration += file.getDurationInMillis();
            builder.addMedia(file);
        }
        // Asks for a name not yet used in the merger output folder, then formats it with the
        // merger directory and the extension into the batch_output_file_name string.
        String fileName = getNextAvailableFileName(filePrefix, "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.AUDIO_MERGER);
        ProcessingInfo processingInfo = getProcessingInfo(
                srcPaths,
                getString(R.string.batch_output_file_name,
                        MetaData.AUDIO_MERGER_DIR, fileName, selectedOutputFormat),
                ProcessorsFactory.ProcessorType.AUDIO_MERGER,
                totalDuration
        );
        try {
            // If building or adding the process throws, the exception is only printed, nothing is
            // queued, and the fab is still refreshed below.
            BatchProcess process = builder.setConfiguration(processingInfo)
                    .setProcessType(ProcessorsFactory.ProcessorType.AUDIO_MERGER).build(this);
            addBatchProcess(process);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshBatchFab();
    }

    @Override
    protected int getScreenId() {
        // Identifies the root container that the inherited purchase-screen helpers use.
        return R.id.root;
    }

    @Override
    protected void addToBatchAndShowList(String filePrefix, boolean useOriginalName) {
        // A non-empty batch queue means the new merge joins the queue and the batch list opens
        // with processing started; with an empty queue the merge runs at once under prefix_millis.
        if (BatchProcessor.getInstance().getBatchSize() > 0) {
            addToBatch(filePrefix, useOriginalName);
            takeUserToBatchList(true);
        } else {
            startProcessing(getFileName(filePrefix));
        }
    }

    @Override
    public void cancelConversion() {
        // processor is only assigned in mergeAudio, so this relies on a merge having been started;
        // the partial output is deleted and the status is set back to IDEAL.
        processor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_merge);
        try {
            // The toolbar is looked up here by R.id.toolbar, and initView later overwrites the
            // field with the view found by R.id.toolBar.
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getResources().getString(R.string.selected_files_txt));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The order matters: the views must exist before the spinner is set up, and the intent
        // data must be read before the list adapter is given the files.
        initView();
        setupFormatSelector();
        getDataFromIntent();
        setUpRecyclerView();
    }

    @Override
    public void onFileSaved() {
        // Registers the finished file, bumps the global counter, may prompt for a rating, and
        // records in preferences that a merge has completed.
        super.addMediaEntry(outputFile);
        MetaData.CURRENT_COUNTER++;
        showToast(getString(R.string.file_saved));
        checkAndShowRateUsDialog();
        SharedPref.updateMergeCompleteFlag(this, true);
    }

    @Override
    public void onProcessFailed() {
        FileHandler.deleteFile(outputFile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller is null when ads were never loaded or the banner builder threw.
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
        removeBannerOnAdDisable();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    private void initAdLoader() {
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen already destroyed gets no banner.
                if (isDestroyed()) return;
                // Runs after MetaData.BANNER_AD_CALL_DELAY, so the ad holder only becomes visible
                // once the delay has passed.
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);

                // A banner is requested only when a network is present, ads are not disabled and
                // cross-promotion cannot be shown; in every other case the cross-promo banner is
                // loaded.
                if (KPUtils.isNetworkPresent(AudioMergeActivity.this) && !isAdDisabled()
                        && !KPCrossUtils.canShowCrossPromo(AudioMergeActivity.this)) {
                    showKPBannerAd();
                } else {
                    showKPCrossPromoAd();
                }
                // getInstance is called only for its side effect of creating the full-screen ad
                // instance early.
                if (!isAdDisabled())
                    FullScreenAd.getInstance(AudioMergeActivity.this);
            }
        }, MetaData.BANNER_AD_CALL_DELAY);
    }

    public void removeBannerOnAdDisable() {

        try {
            // Only acts when ads have become disabled for a user who is not subscribed: the live
            // banner is destroyed, the holder emptied, and the cross-promo banner put in its
            // place. Any exception is swallowed.
            if (!isSubscribedUser()) {
                if (isAdDisabled()) {
                    if (mKpBannerController != null) {
                        mKpBannerController.onBannerDestroy();
                    }
                    LinearLayout adView = findViewById(R.id.ad_holder);
                    adView.removeAllViews();
                    showKPCrossPromoAd();

                }

            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void setDuration() {
        // duration is the inherited field that receives the total merge length in milliseconds.
        duration = totalDuration;
    }

    public void setToolbarTitle(String title) {
        try {
            getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startProcessing(String fileName) {
        // A null name does nothing.
        if (fileName != null)
            mergeAudio(fileName);
    }

    private void showKPBannerAd() {

        try {
            // AdMob gets the ID from getBannerId with true, while FAN gets getBannerId and
            // getNativeBannerId with false; the priority policy chooses between the networks.
            mKpBannerController = new KPBannerController.Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder)).build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));
    }


}
