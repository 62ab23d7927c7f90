/*
 * An abstract activity base for screens that convert one or more selected media files, layered on
 * the inherited music-player module. A subclass calls setUpView, which builds the toolbar, creates
 * a player only when at most one file is selected, binds the format spinner and convert button,
 * and schedules ads for non-subscribers. setupFormatSelector can only follow setUpView, because
 * the spinner is looked up there. Its listener writes selectedOutputFormat, and the selected files
 * are read once from the intent and cached. A convert press is checked, the duration is settled,
 * and the work is handed to the subclass through onConvertVideo.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPInterstitialController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
import com.draranor.audio_video_manager.model.MediaFile;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.MRCrossBannerController;

import java.util.ArrayList;

public abstract class VideoSharedMethod extends MusicPlayerModule implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, MRRecyclerAdapter.OnStartDragListener {

    public FileFormatExtractor fileFormatExtractor;
    public String selectedFileName;
    private Spinner formatSelector;
    private Toolbar toolbar;
    public ImageButton convertBtn;
    public String selectedOutputFormat;
    private KPBannerController mKpBannerController;

    public ProcessorsFactory processorsFactory;
    public Processor processor;
    public EncodingType encodingType;

    public VideoControllerDialog customControllerDialog;

    private String[] videoFormats;
    private String[] audioFormats;
    private String defaultFormat;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected ItemTouchHelper itemTouchHelper;
    private ArrayList<MediaFile> selectedFiles;
    private KPInterstitialController mKPInterstitialController;



    /**
     * The order of each array is the order the formats later appear in the spinner lists.
     */
    public VideoSharedMethod(){
        videoFormats = new String[]{"mp4","3gp","mov","flv","mkv","avi","mpg","mts","m4v","mpeg", "vob"};
        audioFormats = new String[]{"m4a", "mp3", "aac", "ac3", "wav", "ogg", "flac"};
    }

    /**
     * Takes the text after the last dot of the inherited mediaPath, e.g. "/x/clip.mkv" gives
     * "mkv". With no dot, lastIndexOf returns -1, so the whole path is returned.
     */
    private String getInputFormat(){
        return mediaPath.substring(mediaPath.lastIndexOf('.') + 1 , mediaPath.length());
    }

    /**
     * Closes the controller dialog before starting the trial purchase, so it relies on
     * showVideoController having already created customControllerDialog.
     */
    private View.OnClickListener getOnPurchaseBtnListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customControllerDialog.dismiss();
                Utilities.initPurchase(VideoSharedMethod.this, Utilities.getTrialProduct());
            }
        };
    }

    /**
     * Posts two independent tasks to the main handler: the banner after BANNER_AD_CALL_DELAY and
     * the full-screen ad lookup after INTERSTITIAL_CALL_DELAY.
     */
    private void initAdLoader() {
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen already destroyed gets no banner.
                if (isDestroyed()) return;
                // The holder is shown before either branch, so the KP banner and the cross-promo
                // banner both get a visible container.
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                // The KP banner is used only when the network is present, ads are not disabled and
                // cross promo cannot be shown. Every other combination falls back to the
                // cross-promo banner.
                if (KPUtils.isNetworkPresent(VideoSharedMethod.this) && !isAdDisabled() && !KPCrossUtils.canShowCrossPromo(VideoSharedMethod.this)) {
                    showKPBannerAd();
                }
                else {
                    showKPCrossPromoAd();
                }
            }
        }, MetaData.BANNER_AD_CALL_DELAY);

        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Obtains the FullScreenAd instance ahead of time; showFullScreenAd calls
                // getInstance again when the ad is actually shown.
                if (!isAdDisabled()){
                    FullScreenAd.getInstance(VideoSharedMethod.this);
                }
            }
        }, MetaData.INTERSTITIAL_CALL_DELAY);

    }

    /**
     * Needs setupToolBar to have run first, since it sets the action bar title.
     */
    private void initView(){
        formatSelector = findViewById(R.id.format_selector);
        int popupHeight = Utilities.dpToPx(200);
        // popupHeight is positive, so it is negated to shift the popup up by the same amount, e.g.
        // a 200dp high popup and a -200dp vertical offset.
        super.customizeSpinnerPopup(formatSelector, formatSelector, popupHeight, -1 * popupHeight);
        convertBtn = findViewById(R.id.convert_btn);
        // Ensures processorsFactory exists before any conversion can start.
        getProcessingFactory();

        // Only a single-file screen takes its title from the "name" extra; a batch keeps the empty
        // title set in setupToolBar.
        if (getSelectedFiles().size()<=1){
            selectedFileName = getIntent().getStringExtra("name");
            getSupportActionBar().setTitle(selectedFileName);
        }
    }

    /**
     * Pauses playback first, then leaves early on an empty selection or an exhausted batch
     * allowance, so onConvertVideo runs only after both checks pass.
     */
    private void onConvertButtonPressed(){
        super.pausePlayer();
        if (getSelectedFiles().isEmpty()) {
            showToast(getString(R.string.please_select_file));
            return;
        }
        // When adding one more item to the batch is not allowed, a pre-purchase dialog is shown
        // instead of converting.
        if (!Utilities.canAddToBatchProcess(1)) {
            Utilities.createAndShowPrePurchaseDialog(this, getScreenId(), getString(R.string.pre_purchase_dialog_msg));
            return;
        }

        // Without an extractor this side contributes 0, so the other source decides.
        long durationFromFormatExtractor = fileFormatExtractor != null ?
                fileFormatExtractor.getFileDuration() : 0;
        // Without a player, the int "duration" extra (default 0) is turned into a long through
        // string concatenation and parsing, e.g. 5000 becomes "5000" and then 5000L.
        long durationFromPlayer = player != null ? player.getDuration() :
                Long.parseLong("" + getIntent().getIntExtra("duration", 0));

        // The larger source wins. For example, no player and no extra gives 0, an extractor
        // reporting 12000 gives 12000, and duration becomes 12000.
        duration = Math.max(durationFromPlayer, durationFromFormatExtractor);

        onConvertVideo();
    }

    /**
     * Subclass hook that performs the actual conversion; the inherited duration field is already
     * set when it is called.
     */
    public abstract void onConvertVideo();

    /**
     * Relies on recyclerView having been assigned by initRecyclerView. The touch helper callback
     * wraps the adapter, and this activity is registered as the adapter's drag listener, so
     * onStartDrag can hand drags to itemTouchHelper.
     */
    private void setUpRecyclerView() {
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        MRRecyclerAdapter adapter = new MRRecyclerAdapter(this);
        adapter.setFiles(getSelectedFiles());
        adapter.registerListener(this);
        recyclerView.setAdapter(adapter);
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        if (Utilities.canShowGuideDialog(this))
            Utilities.showGuideDialog(this);
    }



    /**
     * Any exception while building or requesting is only printed, which leaves mKpBannerController
     * possibly null; the lifecycle methods check for that.
     */
    private void showKPBannerAd() {
        try {
            mKpBannerController = new KPBannerController.Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd(){
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));
    }

    @Override
    protected int getScreenId() {
        return R.id.root;
    }

    /**
     * Cancels the running processor, deletes the partial output file and resets the status to
     * IDEAL. It needs processor to have been assigned.
     */
    @Override
    public void cancelConversion(){
        processor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    /**
     * Read lazily from the "SELECTED_FILES" extra and cached, so later calls return the same list.
     * A missing extra yields an empty list rather than null.
     */
    protected ArrayList<MediaFile> getSelectedFiles() {
        if (selectedFiles == null) {
            selectedFiles = (ArrayList<MediaFile>) getIntent().getSerializableExtra("SELECTED_FILES");
            if (selectedFiles == null) {
                selectedFiles = new ArrayList<>();
            }
        }
        return selectedFiles;
    }

    protected void hideCutterUi() {
        findViewById(R.id.cutterUi).setVisibility(View.GONE);
    }

    /**
     * Must be called by the subclass before any drag reaches onStartDrag, since it creates
     * itemTouchHelper.
     */
    protected void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.VISIBLE);
        setUpRecyclerView();
    }

    /**
     * Creates the factory only once; later calls leave the existing instance in place.
     */
    public void getProcessingFactory(){
        if (processorsFactory == null )
            processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
    }

    /**
     * Marks the default format as fastest. With defaultFormat "aac", both "aac\n(Fastest)" and
     * "m4a\n(Fastest)" are produced; with a null default the list is plain. The spinner listener
     * strips the suffix again.
     */
    public ArrayList<String> getVideoToAudioFormats(){
        ArrayList<String> videoToAudioFormats = new ArrayList<>();
        for (String format: audioFormats) {

            if (defaultFormat != null && (format.equalsIgnoreCase(defaultFormat)
                    || (defaultFormat.equalsIgnoreCase("aac") && format.equalsIgnoreCase("m4a"))))
                format += "\n(Fastest)";


            videoToAudioFormats.add(format);
        }
        return videoToAudioFormats;
    }

    /**
     * Copies the array into a new list, so callers can change the list without touching
     * videoFormats.
     */
    public ArrayList<String> getVideoToVideoFormats(){
        ArrayList<String> videoToVideoFormats = new ArrayList<>();
        for (String format: videoFormats) {
            videoToVideoFormats.add(format);
        }
        return videoToVideoFormats;
    }

    public boolean isSubscribedUser(){
        return User.type == User.Type.SUBSCRIBED;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

    }

    @Override
    public void onClick(View view) {
        // Only the convert button is handled; other clicks are ignored.
        if (view.getId() == R.id.convert_btn){
            onConvertButtonPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Releases the banner, then saves MetaData.CURRENT_COUNTER, which onFileSaved increments.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerDestroy();
        }

        Utilities.updateCounter(this, MetaData.CURRENT_COUNTER);
    }


    /**
     * Registers the output as a media entry, counts it, notifies the user, and then calls the
     * publishResult hook before the rate-us check.
     */
    @Override
    public void onFileSaved() {
        super.addMediaEntry(outputFile);
        MetaData.CURRENT_COUNTER++;
        showToast(getString(R.string.file_saved));
        publishResult();
        checkAndShowRateUsDialog();
    }

    /**
     * Deletes the output file first, then passes the cancel flag and message to the superclass
     * handler.
     */
    public void onMProcessFailed(boolean isCanceled, String errorMsg) {
        onProcessFailed();
        super.handleProcessFailure(isCanceled, errorMsg);
    }

    /**
     * Both the 4x-speed and pro-speed prompts share the purchase listener, which closes the
     * controller dialog.
     */
    protected void onMaxTimeDefaultSpeedUsed() {
        Utilities.createAndShowPrePurchaseDialog(this, getScreenId(), getString(R.string.subscribe_to_use_4x_speed), getOnPurchaseBtnListener());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerPause();
        }

    }

    protected void onProSpeedSelection() {
        Utilities.createAndShowPrePurchaseDialog(this, getScreenId(), getString(R.string.pro_speed_msg), getOnPurchaseBtnListener());
    }

    @Override
    public void onProcessFailed() {
        FileHandler.deleteFile(outputFile);
    }

    /**
     * Runs after the banner resumes, so a user whose ads became disabled while away has the banner
     * swapped for cross promo.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
        removeBannerOnAdDisable();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    public void publishResult() {
        // will be override by extended classes
    }


    /**
     * Applies only to non-subscribers with ads disabled. It destroys the KP banner, empties the
     * holder and loads the cross-promo banner in its place. Any exception, for example a missing
     * holder, is ignored.
     */
    public void removeBannerOnAdDisable() {
        try {
            if (!isSubscribedUser()){
                if (isAdDisabled()){
                    if (mKpBannerController != null) {
                        mKpBannerController.onBannerDestroy();
                    }
                    LinearLayout linearLayout = findViewById(R.id.ad_holder);
                    linearLayout.removeAllViews();
                    showKPCrossPromoAd();
                }
            }
        }
        catch (Exception e){

        }
    }

    public void setDefaultFormat(String format){
        defaultFormat = format;
    }

    @Override
    public void setDuration() {

    }

    /**
     * The toolbar comes first because initView uses the action bar. The player is created only for
     * zero or one file, and ads are scheduled only for non-subscribers.
     */
    public void setUpView(){
        setupToolBar();

        if (getSelectedFiles().size()<=1)
            initializePlayer();

        initView();

        if (!isSubscribedUser())
            initAdLoader();


        if (convertBtn != null)
            convertBtn.setOnClickListener(this);
    }

    /**
     * Must follow setUpView and assumes formats is not empty. A selection strips everything from
     * the first newline, e.g. "m4a\n(Fastest)" becomes "m4a", and no selection falls back to the
     * first entry.
     */
    public void setupFormatSelector(ArrayList<String> formats) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.single_textview_saveoption, formats);
        formatSelector.setAdapter(arrayAdapter);
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedOutputFormat = getSelectedFormat(formats.get(i));

            }
            private String getSelectedFormat(String itemName){
                return itemName.split("\n")[0];
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedOutputFormat = getSelectedFormat(formats.get(0));
            }
        });
    }


    /**
     * Starts with an empty title, and the navigation arrow is routed to onBackPressed.
     */
    public void setupToolBar(){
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

    public void showFullScreenAd(){
        if (!isAdDisabled()){
            FullScreenAd.getInstance(this).showFullScreenAd(this);
        }
    }

    /**
     * getView can return null, in which case the text centering is skipped and the toast is shown
     * as is.
     */
    @Override
    public void showToast(String message){
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        if( v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * The file-name prefix is the processor type's enum name in lower case plus an underscore; a
     * type named CUT, for example, gives "cut_". The dialog is kept in customControllerDialog,
     * which the purchase listener later dismisses.
     */
    public void showVideoController(String fileName, String selectedFormat, ProcessorsFactory.ProcessorType processorType, int audioBitrate, boolean canShowSpeedOption){
        FragmentManager fragmentManager = getSupportFragmentManager();
        customControllerDialog = new VideoControllerDialog();
        Bundle bundle = new Bundle();
        bundle.putString("AUTO_GENERATED_FILE_NAME", processorType.name().toLowerCase() + "_");
        bundle.putInt("CURRENT_AUDIO_BIT_RATE", audioBitrate);
        bundle.putBoolean("CAN_SHOW_SPEED_OPTION", canShowSpeedOption);
        bundle.putSerializable("PROCESSOR_TYPE", processorType);
        bundle.putString("SELECTED_FORMAT", selectedFormat);
        customControllerDialog.setArguments(bundle);
        customControllerDialog.show(fragmentManager, "controllerDialog");
    }


    @Override
    public void startProcessing(String savePath) {

    }

    /**
     * Both hint updaters look up their TextView on every call, so the view must exist in the
     * current layout.
     */
    public void updateBtnHint(String str) {
        TextView btnHint = findViewById(R.id.btnHint);
        btnHint.setText(str);
    }

    public void updateHint(String str){
        TextView hintMsg = findViewById(R.id.compressOrConvert);
        hintMsg.setText(str);
    }

}
