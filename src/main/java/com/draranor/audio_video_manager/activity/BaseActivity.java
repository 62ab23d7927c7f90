/*
 * Base screen that adds a floating batch button, with its queue counter and a one-time guide
 * overlay, plus a shared file-name picker, purchase-screen callbacks and a restart prompt after
 * the purchase status changes. onStart looks up the fab views and creates their listeners.
 * onResume refreshes the fab without the guide, and subclasses call refreshBatchFab to refresh it
 * with the guide after queuing a job. The batch count is read from the BatchProcessor singleton
 * each time. Screens whose layout lacks batch_manager_icon skip all fab handling.
 */
package com.draranor.audio_video_manager.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.batch_processing.batchlistscreen.BatchListActivity;
import com.draranor.audio_video_manager.batch_processing.common.BatchProcessor;
import com.draranor.audio_video_manager.batch_processing.constants.Constants;
import com.draranor.audio_video_manager.batch_processing.usecase.FileNamePickerUseCase;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.subscriptionModel.InAppPurchaseFragment;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;

public abstract class BaseActivity extends AppCompatActivity implements InAppPurchaseFragment.Listener {
    private ConstraintLayout batchBtnGuide;
    private ImageButton closeGuideBtn;
    private TextView batchCounterTxtView;
    private FloatingActionButton fab;
    private View.OnClickListener fabListener;
    private CheckBox mCheckbox;
    private FileNamePickerUseCase mFileNamePicker;

    private void animateBatchGuideView(boolean forward) {

        // The same variable holds either the scale-up or scale-down animation; visibility is set
        // right after the animation starts, so the view is GONE when scaling down.
        Animation animation = null;
        if (forward)
            animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        else
            animation = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        batchBtnGuide.startAnimation(animation);
        batchBtnGuide.setVisibility(forward ? View.VISIBLE : View.GONE);
    }

    /**
     * The guide needs both the stored preference and the in-memory Constants flag to be true.
     */
    private boolean canShowBatchGuide() {
        if (SharedPref.canShowBatchBtnGuide(this))
            return Constants.canShowBatchBtnGuide;
        return false;
    }

    private void checkAndUpdateFab(boolean showGuide) {

        if (fab == null)
            return;
        // Example: with 3 queued processes the fab is shown with the text "3" and opens the batch
        // list when tapped; with 0 it is hidden and its listener is removed.
        int currentBatchSize = BatchProcessor.getInstance().getBatchSize();

        if (currentBatchSize > 0) {
            fab.show();
            batchCounterTxtView.setText(String.valueOf(currentBatchSize));
            batchCounterTxtView.setVisibility(View.VISIBLE);
            fab.setOnClickListener(fabListener);
            if (showGuide && canShowBatchGuide()) {
                // The flag is cleared before animating, so later refreshes do not show the guide
                // again until something sets the flag back.
                Constants.canShowBatchBtnGuide = false;
                animateBatchGuideView(true);
            }
        } else {
            fab.hide();
            batchBtnGuide.setVisibility(View.GONE);
            batchCounterTxtView.setVisibility(View.GONE);
            fab.setOnClickListener(null);
        }
    }


    private void checkSubscription() {
    }

    private FileNamePickerUseCase getFileNamePickerUseCase() {
        // Created lazily on first use and then reused for every later picker dialog on this
        // screen.
        if (mFileNamePicker == null) {
            mFileNamePicker = new FileNamePickerUseCase(this);
        }
        return mFileNamePicker;
    }

    private void initFab() {
        fab = findViewById(R.id.batch_manager_icon);
        // When the fab exists, the guide, close button, counter and checkbox are assumed to exist
        // as well, since their listeners are set without null checks.
        if (fab == null)
            return;

        batchBtnGuide = findViewById(R.id.batch_btn_guide);
        closeGuideBtn = findViewById(R.id.close_guide_btn);
        batchCounterTxtView = findViewById(R.id.batch_counter_txt_view);
        mCheckbox = findViewById(R.id.checkBox);
        mCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ticked checkbox stores false, turning the guide off in later checks of
                // canShowBatchGuide.
                SharedPref.updateShowBatchBtnGuideStatus(BaseActivity.this, !mCheckbox.isChecked());
            }
        });
        closeGuideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateBatchGuideView(false);
            }
        });
        fabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (batchBtnGuide.getVisibility() == View.VISIBLE)
                    animateBatchGuideView(false);
                takeUserToBatchList(false);
            }
        };
    }

    private void restartApp() {
        Intent mStartActivity = new Intent(this, OptionSelectorActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the existing activities and starts
        // OptionSelectorActivity as the root of a new task.
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
    }

    protected int getScreenId() {
        // Subclasses return their root view ID; the purchase-screen helpers get -1 from screens
        // that do not override this.
        return -1;
    }


    protected void showRestartDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        alertDialogBuilder.setMessage(R.string.application_restart_message)
                .setPositiveButton(R.string.restart, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        restartApp();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    protected void refreshBatchFab() {
        checkAndUpdateFab(true);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkSubscription();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is reset before the dialog is shown, so one purchase change prompts for a
        // restart only once.
        if (MetaData.purchaseStatusUpdated) {
            MetaData.purchaseStatusUpdated = false;
            showRestartDialog();
        }
    }

    @Override
    public void onProductItemClicked(ProductInfo productInfo) {
        // The purchase screen is removed before the purchase flow starts.
        Utilities.removePurchaseScreen(this, getScreenId());
        Utilities.initPurchase(this, productInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkAndUpdateFab(false);
    }

    @Override
    public void onSkipBtnPressed() {
        Utilities.removePurchaseScreen(this, getScreenId());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the views are looked up again and fresh listeners replace the
        // old ones.
        initFab();
    }

    @Override
    public void onStartTrialBtnClicked() {
        onProductItemClicked(Utilities.getTrialProduct());
    }

    public void openPurchaseScreen(int screenId) {
        Utilities.openPurchaseScreen(this, getScreenId(), screenId);
    }

    public void showFileNamePickerDialog(String fileNamePrefix, FileNamePickerUseCase.Listener listener) {
        getFileNamePickerUseCase().showFilePrefixNamePickerDialog(fileNamePrefix, listener);
    }

    public void takeUserToBatchList(boolean startBatchProcess) {
        try {
            Intent intent = new Intent(this, BatchListActivity.class);
            // The flag tells BatchListActivity whether to start processing the queue on arrival;
            // any failure to start the activity is silently ignored.
            intent.putExtra(Constants.startBatchProcessKey, startBatchProcess);
            startActivity(intent);
        } catch (Exception e) {
        }
    }
}
