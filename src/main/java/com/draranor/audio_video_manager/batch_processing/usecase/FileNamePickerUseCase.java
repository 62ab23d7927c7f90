/*
 * Shows a dialog that cannot be cancelled and asks for an output file-name prefix, checks it, and
 * reports the choice to a Listener the caller supplies. showFilePrefixNamePickerDialog builds the
 * dialog. Once the dialog is shown, it rewires the two action buttons so each click goes through
 * validateFilePrefix. That check either marks the text field with an error and leaves the dialog
 * open, or calls the pressed button's listener method with the prefix and the checkbox state and
 * then dismisses.
 */
package com.draranor.audio_video_manager.batch_processing.usecase;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.draranor.audio_video_manager.R;

public class FileNamePickerUseCase {

    private Context context;
    private View view;
    private AlertDialog alertDialog;

    public interface Listener {
        void onCancelBtnClicked();
        void onAddToBatchBtnClicked(String customPrefix, boolean overwrite);
        void onStartConversionClicked(String customPrefix, boolean overwrite);
    }


    public  FileNamePickerUseCase(Context context) {
        this.context = context;
    }

    /**
     * This placeholder handler for the builder's buttons does nothing, because the real click
     * handling is put on the Button views in onShow; that keeps the dialog open when the prefix is
     * invalid.
     */
    private DialogInterface.OnClickListener getEmptyDilaogListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }

    private String getString(int id) {
        return context.getString(id);
    }


    /**
     * Runs for both action buttons and reads the prefix from the dialog's editText. Empty text, or
     * text holding any of / \ ? * " :, sets an error message id, so "clip_1" passes while "a:b"
     * gets invalid_prefix_name. Only a passing prefix reaches the listener and dismisses the
     * dialog, and -1 means no error.
     */
    private void validateFilePrefix(DialogInterface dialogInterface, int buttonId,
                                    boolean overwrite, Listener listener) {
        int errorMsgId = -1;
        AlertDialog dialog = (AlertDialog) dialogInterface;
        EditText editText = dialog.findViewById(R.id.editText);
        CheckBox overwriteCheckbox = dialog.findViewById(R.id.overwriteCheckbox);

        String customPrefix = editText.getText().toString();
        if (customPrefix == null || customPrefix.length() == 0) {
            errorMsgId = R.string.prefix_name_empty;
        } else if (customPrefix.contains("/") ||
                customPrefix.contains("\\") ||
                customPrefix.contains("?") ||
                customPrefix.contains("*") ||
                customPrefix.contains("\"") ||
                customPrefix.contains(":")) {
            errorMsgId = R.string.invalid_prefix_name;
        } else {
                // BUTTON_POSITIVE is the "start now" button and BUTTON_NEGATIVE is "add to queue",
                // matching how the builder labels them.
                if (buttonId == AlertDialog.BUTTON_POSITIVE) {
                    listener.onStartConversionClicked(customPrefix, overwrite);
                } else if (buttonId == AlertDialog.BUTTON_NEGATIVE) {
                    listener.onAddToBatchBtnClicked(customPrefix, overwrite);
                }
                dialogInterface.dismiss();
        }
        if (errorMsgId != -1) {
            editText.setError(getString(errorMsgId));
        }

    }
    /**
     * Each call inflates a new layout and replaces view and alertDialog. The overwrite checkbox is
     * hidden when prefixName contains "audio_merger" in any letter case, for example
     * "Audio_Merger_2".
     */
    public void showFilePrefixNamePickerDialog(String prefixName, Listener listener) {
        view = LayoutInflater.from(context).inflate(R.layout.file_name_seter, null);
        CheckBox overwriteCheckbox = view.findViewById(R.id.original_file_name_check);
        EditText editText = view.findViewById(R.id.editText);
        if (prefixName.toLowerCase().contains("audio_merger")) {
            overwriteCheckbox.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setView(view);
        builder.setTitle(getString(R.string.set_prefix_name));
        builder.setCancelable(false);

        builder.setNegativeButton(getString(R.string.add_to_queue), getEmptyDilaogListener());
        builder.setPositiveButton(getString(R.string.start_now), getEmptyDilaogListener());
        // The neutral button keeps the dialog's default behaviour, dismissing it with no
        // validation, and tells the listener.
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                listener.onCancelBtnClicked();
            }
        });
        alertDialog = builder.create();
        try {
            // Asks for the soft keyboard to appear with the dialog; getWindow can return null, and
            // that case is caught and only logged.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // While the checkbox is checked the prefix field is disabled, but validateFilePrefix still
        // reads and checks its text.
        overwriteCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                if(isChecked){
                    editText.setEnabled(false);
                } else {
                    editText.setEnabled(true);
                }
            }
        });

        // The Button views exist only after show, so the listeners are replaced here; setting them
        // on the Button directly bypasses the builder's auto-dismiss.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        validateFilePrefix(dialog, AlertDialog.BUTTON_POSITIVE, overwriteCheckbox.isChecked(), listener);
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        validateFilePrefix(dialog, AlertDialog.BUTTON_NEGATIVE, overwriteCheckbox.isChecked(), listener);
                    }
                });
            }
        });
        alertDialog.show();

        // The prefill runs after show so the field can be found in the dialog's content; for
        // example, prefixName "video" gives "video_", which passes validation as it stands.
        EditText et = alertDialog.findViewById(R.id.editText);
        if(et!=null) et.setText(prefixName + "_");
    }
}
