/*
 * Drives an audio-conversion screen that turns one or several media files into a chosen format,
 * using a simple mode or an advanced CBR or VBR mode. onCreate builds the views, reads the
 * selected files from the intent and wires the listeners. A tap on convert goes through the batch
 * file-name picker into addToBatchAndShowList, which either queues one BatchProcess per file or
 * converts the single file right away through the multi-threaded processor. The chosen format,
 * bitrate or quality and encoding type are kept in fields that every ProcessingInfo reads when it
 * is built, and the processor reports back through the MProcessListener callbacks.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.usecase.ExecuteBinaryResponseHandler;
import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPInterstitialController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcess;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.MProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.MRCrossBannerController;

import java.io.File;
import java.util.ArrayList;

/**
 * One listener serves both radio groups and the convert button. The MProcessListener methods
 * forward progress, dialogs and results to the inherited player module.
 */
public class AudioConverterActivity extends MusicPlayerModule implements
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        MRRecyclerAdapter.OnStartDragListener, MProcessor.MProcessListener {

    private Toolbar toolbar;
    private Spinner formatSelector;
    private Spinner qualityOrBitRateSelector;
    private RadioGroup conversionTypeRadioGroup;
    private RadioGroup encodingTypeRadioGroup;
    private ImageButton convertBtn;
    private ConstraintLayout encodingControllerView;
    private Processor processor;
    private ProcessorsFactory processorsFactory;
    private RecyclerView mRecyclerView;
    /**
     * Holds the files passed in the SELECTED_FILES extra. More than one entry switches the screen
     * to list mode and makes every conversion go through the batch queue.
     */
    private ArrayList<MediaFile> selectedFiles;
    private LinearLayoutManager layoutManager;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Index into the descending bitrate list that is preselected. It is worked out from the source
     * bitrate each time the bitrate selector is rebuilt.
     */
    private int selectedBitPos;

    /**
     * Stays null until a selector sets it and is cleared again when simple mode is chosen. With
     * null values ProcessingInfo gets no bitrate or quality.
     */
    private String selectedQuality;
    private String selectedBitrate;
    private EncodingType encodingType;
    private String selectedOutputFormat;

    private SwitchCompat mSwitch;

    private KPBannerController mKpBannerController;

    private KPInterstitialController mKPInterstitialController;

    private FileFormatExtractor fileFormatExtractor;
    /**
     * Comes from the "name" intent extra. It titles the toolbar and is the output name used when
     * the original name is kept in single-file mode.
     */
    private String selectedFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_converter);

        setupToolBar();
        // initView runs before getDataFromIntent, so the toolbar first shows the file name, and
        // list mode then replaces it with the screen title.
        initView();

        getDataFromIntent();

        setupFormatSelector();

        // Both groups report to the same onCheckedChanged, which tells them apart by the checked
        // button id.
        conversionTypeRadioGroup.setOnCheckedChangeListener(this);
        encodingTypeRadioGroup.setOnCheckedChangeListener(this);
        convertBtn.setOnClickListener(this);

        // Subscribed users never get a banner controller, so the lifecycle methods below
        // null-check it.
        if (!isSubscribedUser()){
            initAdLoader();
        }
    }

    private void setupToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initView() {
        formatSelector = findViewById(R.id.format_selector);
        int popupHeight = Utilities.dpToPx(200);
        // The popup is 200dp high and shifted up by the same amount, so it opens above the
        // spinner.
        super.customizeSpinnerPopup(formatSelector, formatSelector, popupHeight, -1 * popupHeight);
        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);
        super.customizeSpinnerPopup(qualityOrBitRateSelector, null, popupHeight, -1 * popupHeight);
        conversionTypeRadioGroup = findViewById(R.id.mode_selector);
        encodingTypeRadioGroup = findViewById(R.id.encoding_type);
        convertBtn = findViewById(R.id.convert_btn);
        encodingControllerView = findViewById(R.id.encoding_controller);

        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setVisibility(View.VISIBLE);
        // The switch stands in for the hidden mode_selector group. Checking a radio button here
        // fires onCheckedChanged, which shows or hides the encoding controls.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    conversionTypeRadioGroup.check(R.id.advance_conversion);
                }
                else{
                    conversionTypeRadioGroup.check(R.id.simple_conversion);
                }
            }
        });

        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        findViewById(R.id.switchHint).setVisibility(View.VISIBLE);

        selectedFileName = getIntent().getStringExtra("name");
        // Built here so startConversion can reuse it, and startConversion rebuilds it if it is
        // still null.
        processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
        encodingType = EncodingType.SIMPLE;

        // Starts format extraction on mediaPath, whose audio bitrate later picks the default
        // bitrate in setupBitrateSelector.
        getFileInformation();

        getSupportActionBar().setTitle(selectedFileName);
    }

    private void getDataFromIntent() {
        selectedFiles =
                (ArrayList<MediaFile>) getIntent().getSerializableExtra("SELECTED_FILES");
        // A missing extra becomes an empty list, as in the video screens.
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        }
        // A single file, or a missing extra, keeps the player UI. Two or more hide the player and
        // show a reorderable list instead.
        if (selectedFiles.size() > 1) {
            hideMusicPlayer();
            showSelectedFileList();
            getSupportActionBar().setTitle(getString(R.string.audio_converter));
        } else {
            initializePlayer();
        }
    }

    private void getFileInformation() {
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String s) {
                super.onFailure(s);
            }
        });
        // The duration comes from the player module's getFileDuration, not from the intent extra
        // that startConversion uses.
        ProcessingInfo processingInfo = new ProcessingInfo(mediaPath, getFileDuration());
        fileFormatExtractor.process(processingInfo);
    }

    private void hideMusicPlayer() {
        findViewById(R.id.cutterUi).setVisibility(View.GONE);
    }

    private void setUpRecyclerView() {
        mRecyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter calls back onStartDrag when a handle is touched, and the ItemTouchHelper
        // attached below then performs the drag through SimpleItemTouchHelperCallback.
        MRRecyclerAdapter adapter = new MRRecyclerAdapter(this);
        adapter.setFiles(selectedFiles);
        adapter.registerListener(this);
        mRecyclerView.setAdapter(adapter);

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        if (Utilities.canShowGuideDialog(this))
            Utilities.showGuideDialog(this);
    }

    private void setupFormatSelector() {
        final ArrayList<String> formats = new ArrayList<>();
        formats.add("mp3");
        formats.add("aac");
        formats.add("ac3");
        formats.add("wav");
        formats.add("ogg");
        formats.add("m4a");
        formats.add("flac");
        formats.add("mp4");

        // The output format is taken from the list by position. Nothing is selected until the
        // spinner reports a selection, and then mp3 is the fallback.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.single_textview_saveoption, formats);
        formatSelector.setAdapter(arrayAdapter);
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedOutputFormat = formats.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedOutputFormat = formats.get(0);
            }
        });
    }

    private void setupBitrateSelector() {
        final ArrayList<String> bitrates = new ArrayList<>();
        int[] bitRateValues = new int[]{32, 48, 56, 64, 80, 96, 112,
                128, 160, 192, 224, 256, 320};

        // Find the highest bitrate not above the source file's bitrate
        selectedBitPos = 0;
        if(fileFormatExtractor != null){
            // The values ascend, so the loop stops at the first value above the source bitrate.
            // With a source of 200 it keeps index 9 (192) and breaks at 224, and a source below 32
            // leaves index 0.
            for (int i = 0; i < bitRateValues.length; i++){
                if(bitRateValues[i] <= fileFormatExtractor.getAudioBitRate()){
                    selectedBitPos = i;
                }
                else {
                    break;
                }
            }
        }

        // The list is shown in descending order, so map the index accordingly
        selectedBitPos = (bitRateValues.length-1) - selectedBitPos;

        // The list shows 320 first and 32 last, so position p in the spinner holds
        // bitRateValues[12 - p].
        for (int index = bitRateValues.length - 1; index >= 0; index--) {
            bitrates.add(String.valueOf(bitRateValues[index]));
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.single_textview_saveoption, bitrates);
        qualityOrBitRateSelector.setAdapter(arrayAdapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedBitrate = bitrates.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // When the selection is lost, the computed default is put back instead of leaving
                // selectedBitrate unchanged.
                qualityOrBitRateSelector.setSelection(selectedBitPos);
            }
        });

        // setSelection fires onItemSelected, which stores the default bitrate without any user
        // action.
        qualityOrBitRateSelector.setSelection(selectedBitPos);
    }

    private void setupQualitySelector() {

        final ArrayList<String> qualityList = new ArrayList<>();

        // Builds ten entries, 0 to 9, and labels 0, 5 and 9 as HIGH, MEDIUM and LOW. Only the
        // position is stored, so the label text never reaches the processor.
        for (int i = 0; i < 10; i++){
            String item = String.valueOf(i);
            if (i == 0){
                item += "\nHIGH";
            }
            else if (i == 5){
                item += "\nMEDIUM";
            }
            else if (i == 9){
                item += "\nLOW";
            }

            qualityList.add(item);
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(this,
                R.layout.single_textview_saveoption, qualityList);
        qualityOrBitRateSelector.setAdapter(arrayAdapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // The quality sent to the processor is the position as a string, for
                        // example "5" for the MEDIUM entry.
                        selectedQuality = String.valueOf(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        selectedQuality = String.valueOf(0);
                    }
                }
        );
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.simple_conversion:
                encodingType = EncodingType.SIMPLE;
                // Resetting checks radio_cbr in the encoding group. If that changes the checked
                // button, this same method runs again for radio_cbr.
                hideAndResetEncoderController();
                break;
            case R.id.advance_conversion:
                showEncodingController();
                // falls through to CBR setup
            case R.id.radio_cbr:
                encodingType = EncodingType.CBR;
                // Replaces the spinner adapter, so any earlier VBR quality list and its listener
                // are discarded.
                setupBitrateSelector();

                updateQualityOrBitrateTextHint(getResources().getString(R.string.bitrate));
                break;
            case R.id.radio_vbr:
                encodingType = EncodingType.VBR;
                // The quality list replaces the bitrate adapter, and selectedQuality is set once
                // the spinner reports a selection.
                setupQualitySelector();
                updateQualityOrBitrateTextHint(getResources().getString(R.string.quality));
                break;
        }
    }

    private void updateQualityOrBitrateTextHint(String text) {
        ((TextView) findViewById(R.id.qualityOrbitrateHint)).setText(text);
    }

    private void showAndSetEncodingController() {
        encodingType = EncodingType.CBR;
        setupQualitySelector();
        showEncodingController();
    }

    private void hideEncodingController() {
        encodingControllerView.setVisibility(View.GONE);
    }

    private void showEncodingController() {
        encodingControllerView.setVisibility(View.VISIBLE);
    }

    private void resetEncodingController() {
        encodingTypeRadioGroup.check(R.id.radio_cbr);
    }

    private void hideAndResetEncoderController() {
        // Both values are cleared so that a simple conversion gets neither a bitrate nor a quality
        // in its ProcessingInfo.
        selectedBitrate = null;
        selectedQuality = null;
        hideEncodingController();
        resetEncodingController();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.convert_btn:
                onConvertAudio();
                break;
        }
    }

    private void onConvertAudio() {
        // Playback is paused before the picker opens so preview audio does not keep playing during
        // conversion.
        super.pausePlayer();


        // The batch-size check gates conversion and shows the pre-purchase dialog instead of the
        // picker when it fails.
        if (!Utilities.canAddToBatchProcess(selectedFiles.size())) {
            Utilities.createAndShowPrePurchaseDialog(this, getScreenId(), getString(R.string.pre_purchase_dialog_msg));
            return;
        }

        showBatchFileNamePicker(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER.name().toLowerCase());
        // Stores the current file duration in the inherited duration field once the picker has
        // been requested.
        duration = getFileDuration();

    }

    @Override
    protected int getScreenId(){
        return R.id.root;
    }

    @Override
    protected void addToBatchAndShowList(String fileName, boolean useOriginalName){

        // An existing non-empty batch or a multi-file selection sends the work to the queue. Only
        // one file with an empty batch converts immediately.
        if (BatchProcessor.getInstance().getBatchSize() > 0
                || selectedFiles.size() > 1) {
            addToBatch(fileName, useOriginalName);
            takeUserToBatchList(true);
        } else {
            String nextAvailableFileName =
                    getNextAvailableFileName(useOriginalName ? selectedFileName : fileName,
                            "." + selectedOutputFormat,
                            ProcessorsFactory.ProcessorType.AUDIO_CONVERTER
                    );
            startProcessing(nextAvailableFileName);
        }

    }

    @Override
    protected void addToBatch(String fileName, boolean useOriginalName){
        String tempNextAvailableFileName;
        ProcessingInfo processingInfo;

        for (MediaFile mediaFile : selectedFiles){
            // With the original name kept each file keeps its own name. Otherwise every file asks
            // for a name based on the one typed name.
            if (useOriginalName) {
                tempNextAvailableFileName =
                        getNextAvailableFileName(
                                mediaFile.getFileName(),
                                "." + selectedOutputFormat,
                                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER
                        );
            } else {
                tempNextAvailableFileName = getNextAvailableFileName(
                        fileName,
                        "." + selectedOutputFormat,
                        ProcessorsFactory.ProcessorType.AUDIO_CONVERTER
                );
            }
            // The output path is formatted from the converter directory, the chosen name and the
            // format. The bitrate, quality and encoding type read at this moment are frozen into
            // the queued job.
            processingInfo = getProcessingInfo(
                    mediaFile.getFilePath(),
                    getString(R.string.batch_output_file_name, MetaData.AUDIO_CONVERTER_DIR,
                            tempNextAvailableFileName, selectedOutputFormat),
                    mediaFile.getDurationInMillis()
            );
            try {
                BatchProcess batchProcess = new BatchProcess.Builder()
                        .addMedia(mediaFile)
                        .setConfiguration(processingInfo)
                        .setProcessType(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER)
                        .build(this);

                addBatchProcess(batchProcess);
            } catch (Exception e) {
                // A failure to build one job is only logged, and the loop goes on with the rest of
                // the files.
                e.printStackTrace();
            }

        }
        // Runs once after the loop so the batch button reflects all added jobs.
        refreshBatchFab();
    }

    private ProcessingInfo getProcessingInfo(
            String inputPath, String outputPath, long duration
    ) {
        return new ProcessingInfo(
                inputPath, outputPath,
                selectedBitrate, selectedQuality,
                encodingType, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, duration
        );
    }

    private void startConversion(String fileName) {
        if (mediaPath != null) {
            File audioFile = new File(this.mediaPath);
            // The output path is kept in a field so that cancel and failure handling can delete
            // the partial file.
            this.outputFile = FileHandler.getSavedFilePath(
                    ProcessorsFactory.ProcessorType.AUDIO_CONVERTER,
                    fileName, "." + selectedOutputFormat
            );

            try {
                if (processorsFactory == null)
                    processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);

                processor = processorsFactory
                        .getProcessor(
                                ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR
                        );

                // The duration comes from the intent's "duration" extra and defaults to 0 when it
                // is absent.
                ProcessingInfo processingInfo = new ProcessingInfo(
                        audioFile.getAbsolutePath(), this.outputFile,
                        selectedBitrate, selectedQuality,
                        encodingType, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER,
                        getIntent().getIntExtra("duration", 0)
                );
                processor.process(processingInfo);
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                // The error dialog is skipped while the activity is finishing, so no dialog is
                // shown on a closing window.
                if (!this.isFinishing()) {
                    showErrorDialog(getString(R.string.try_again_msg_on_fail));
                }
            }
        } else {
            showToast(getString(R.string.please_select_file));
        }
    }

    @Override
    public void startProcessing(String fileName) {
        startConversion(fileName);
    }

    @Override
    public void cancelConversion() {
        // The partial output is deleted after cancelling, and the status goes back to IDEAL so a
        // new conversion can start.
        processor.cancelConversion();
        FileHandler.deleteFile(this.outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Result code 999 with GOING_BACK = 1 is what this screen hands back to the activity that
        // started it. It is set before going back, since finishing sends the result.
        intent.putExtra("GOING_BACK", 1);
        setResult(999, intent);
        super.onBackPressed();
    }

    @Override
    public void setDuration() {

    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void updateMProcessingState(ProcessingStatus processingStatus) {
        this.processingStatus = processingStatus;
    }

    @Override
    public void showAdOnDialog() {
        super.enableNativeAd(true);
    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    @Override
    public void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // The message TextView is looked up in the toast's view, and the null check skips
        // centering if it is not found.
        TextView tv = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        if (tv != null) tv.setGravity(Gravity.CENTER);
        toast.show();
    }

    @Override
    public void onProcessFailed() {
        FileHandler.deleteFile(this.outputFile);
    }

    @Override
    public void onMProcessFinished() {
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    public void onFileSaved() {
        // Registers the new output file through the inherited addMediaEntry.
        super.addMediaEntry(outputFile);
        // This in-memory counter is written out by Utilities.updateCounter in onDestroy.
        MetaData.CURRENT_COUNTER++;
        showToast("File Saved");
        checkAndShowRateUsDialog();
    }

    @Override
    public void updateMWorkProgress(int progress) {
        super.updateProgress(progress);
    }

    @Override
    public void onMProcessFailed(boolean processCanceledByUser, String errorMsg) {
        // The partial output file is deleted first, then the shared failure handling decides from
        // the cancel flag and the message what to show.
        onProcessFailed();
        super.handleProcessFailure(processCanceledByUser, errorMsg);
    }

    private boolean isSubscribedUser(){
        return User.type == User.Type.SUBSCRIBED;
    }

    private void initAdLoader() {

        // After 250 ms the ad holder is shown. The normal banner is used only with a network, ads
        // enabled and no cross-promotion due, and otherwise the cross-promo banner fills the
        // holder.
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen already destroyed gets no banner.
                if (isDestroyed()) return;
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                if (KPUtils.isNetworkPresent(AudioConverterActivity.this)
                        && !isAdDisabled() && !KPCrossUtils.canShowCrossPromo(AudioConverterActivity.this))
                    showKPBannerAd();
                else {
                    showKPCrossPromoAd();
                }
            }
        }, MetaData.BANNER_AD_CALL_DELAY);

        // The full-screen ad is prepared separately after MetaData.INTERSTITIAL_CALL_DELAY and is
        // skipped when ads are disabled.
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdDisabled())
                    FullScreenAd.getInstance(AudioConverterActivity.this);
            }
        }, MetaData.INTERSTITIAL_CALL_DELAY);

    }

    private void showSelectedFileList() {
        mRecyclerView = findViewById(R.id.recyclerView);
        // The list view appears only in multi-file mode, so mRecyclerView and mItemTouchHelper
        // exist only there.
        mRecyclerView.setVisibility(View.VISIBLE);
        setUpRecyclerView();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null)
            mKpBannerController.onBannerResume();
        // Runs on every resume, so turning ads off while away swaps the banner for cross-promotion
        // when the user returns.
        removeBannerOnAdDisable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null)
            mKpBannerController.onBannerDestroy();
        // Saves the conversion counter when the screen is destroyed, after the banner is torn
        // down.
        Utilities.updateCounter(this, MetaData.CURRENT_COUNTER);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null)
            mKpBannerController.onBannerPause();
    }

    private void showKPBannerAd() {
        try {
            // Network banner ids, native banner id and priority policy all come from Utilities.
            // Any build or request failure is only logged and leaves the holder without a network
            // banner.
            mKpBannerController = new KPBannerController.Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        new MRCrossBannerController(AudioConverterActivity.this).loadMRBannerController(findViewById(R.id.ad_holder));
    }

    public void removeBannerOnAdDisable() {
        try {

            // Only non-subscribers with ads disabled are affected. Their network banner is
            // destroyed, the holder is emptied and the cross-promo banner takes its place.
            if (!isSubscribedUser() && isAdDisabled()) {
                if (mKpBannerController != null) {
                    mKpBannerController.onBannerDestroy();
                }
                ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
                showKPCrossPromoAd();

            }
        } catch (Exception e) {
        }

    }
}
