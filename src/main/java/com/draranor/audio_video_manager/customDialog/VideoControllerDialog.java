/*
 * Shows the output-options dialog for the video converter and video cutter. It collects a
 * conversion speed, an audio bitrate and an output file name, and reports them to the host
 * activity through Listener. The host activity is captured in onAttach. onCreateDialog reads the
 * fragment arguments and fills the two spinners, whose selection listeners keep
 * selectedConversionSpeed and selectedAudioBitrate current. The dialog's buttons then route
 * through validateFilePrefix. That method checks the name and, for free users, a default-speed
 * usage counter kept in SharedPref, before calling back and dismissing.
 */
package com.draranor.audio_video_manager.customDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.SharedPref;

import java.util.ArrayList;

public class VideoControllerDialog extends DialogFragment {

    /**
     * Callbacks the host activity must implement. onOptionSelected's isPositive is true for the
     * positive button and false for the negative one.
     */
    public interface Listener {
        void onOptionSelected(String conversionSpeed, String audioBitrate, String fileName, boolean useSameName, boolean isPositive);

        void onProSpeedSelection();

        void onMaxTimeDefaultSpeedUsed();
    }

    private EditText fileNameEditTxt;
    private Context context;
    /**
     * Stays null if the host context does not implement Listener, because onAttach swallows the
     * failed cast.
     */
    private Listener listener;
    private Spinner mSpeedControllSpin;
    private Spinner mBitrateControllSpin;
    /**
     * Holds the value mapped by getSpeedRealValue (for example "turbo" or "medium"), not the label
     * shown in the spinner.
     */
    private String selectedConversionSpeed;
    private TextView warningMsgTxtView;
    private String selectedAudioBitrate;
    private String DEFAULT_SPEED = "Default";
    private String FOUR_X_SPEED="4x";
    private boolean canShowSpeedOption;
    /**
     * currentBitRate comes from the arguments. selectedBitPos is the spinner index of that
     * bitrate, computed in setupBitrateSelector.
     */
    private int currentBitRate, selectedBitPos;
    private ProcessorsFactory.ProcessorType processorType;
    private String selectedFormat;
    private CheckBox mCheckBox;

    /**
     * Overwritten from SharedPref on every free-user validation, so the initial 3 only matters
     * before the first check.
     */
    private int MAX_DEFAULT_SPEED_USE = 3;


    /**
     * Spinner labels in display order. Position 0 is the faster option and position 1 the default;
     * getSpeedRealValue relies on this order.
     */
    private ArrayList<String> getSpeed() {
        ArrayList<String> speeds = new ArrayList<>();
               speeds.add(FOUR_X_SPEED);

        speeds.add(DEFAULT_SPEED);


        return speeds;
    }

    /**
     * Turns a spinner position into the speed value passed to the listener. The cutter maps 0 to
     * "turbo" and 1 to "default", and the converter maps 0 to "ultrafast" and 1 to "medium". Any
     * other processor type indexes SPEEDS directly, so position 1 gives "veryfast". An unmatched
     * position for cutter or converter keeps "default".
     */
    private String getSpeedRealValue(int position) {
        final String[] SPEEDS = {"ultrafast", "veryfast", "fast", "faster", "medium", "slow", "slower", "veryslow"};
        String speedValue = "default";
        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
            switch (position) {
                case 0:
                    speedValue = "turbo";
                    break;
                case 1:
                    speedValue = "default";
                    break;
            }
        } else if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            switch (position) {
                case 0:
                    speedValue = SPEEDS[0];
                    break;
                case 1:
                    speedValue = SPEEDS[4];
                    break;
            }

        } else
            speedValue = SPEEDS[position];

        return speedValue;
    }

    private ArrayList<String> getVideoCutterSpeed() {
        ArrayList<String> speeds = new ArrayList<>();
                speeds.add(FOUR_X_SPEED);
        speeds.add(DEFAULT_SPEED);

        return speeds;
    }


    /**
     * Runs when an action button is pressed. It stops with an error shown on the field, and the
     * dialog stays open, if the name is empty or contains / \ ? * " or :.
     */
    private void validateFilePrefix(DialogInterface dialog, int which, boolean isSaveAsOriginalName, Listener listener) {
        String enteredFileName = fileNameEditTxt.getText().toString();
        if (enteredFileName == null || enteredFileName.length() == 0) {
            fileNameEditTxt.setError(getResources().getString(R.string.file_name_empty));
        } else if (enteredFileName.contains("/") || enteredFileName.contains("\\") || enteredFileName.contains("?") || enteredFileName.contains("*") || enteredFileName.contains("\"") || enteredFileName.contains(":")) {
            fileNameEditTxt.setError(getResources().getString(R.string.invalid_file_name));
        } else {
            // Free users choosing the default speed are rate-limited. The stored value is
            // "default" for the cutter (matched case-insensitively against DEFAULT_SPEED) or
            // "medium" for the converter.
            if (User.type == User.Type.FREE && selectedConversionSpeed != null &&
                    (selectedConversionSpeed.equalsIgnoreCase(DEFAULT_SPEED) || selectedConversionSpeed.equalsIgnoreCase("medium"))) { //user is free
                int defaultSpeedUseCount = SharedPref.getDefaultSpeedUseCount(context);
                MAX_DEFAULT_SPEED_USE = SharedPref.getDefaultSpeedUseCountMode(context);
                // Blocks use whenever the stored count is a multiple of the stored mode. For
                // example, count 6 with mode 3 blocks, while count 4 does not. A blocked call
                // updates the mode, notifies the host, and returns without calling
                // onOptionSelected or dismissing.
                if (defaultSpeedUseCount % MAX_DEFAULT_SPEED_USE == 0) {
                    SharedPref.updateDefaultSpeedUseCountMode(context);
                    listener.onMaxTimeDefaultSpeedUsed();
                    return;
                } else {
                    SharedPref.updateDefaultSpeedUseCount(context, defaultSpeedUseCount);
                }
            } else if (User.type == User.Type.SUBSCRIBED)
                SharedPref.updateDefaultSpeedUseCount(context, 0);//reset the default speed usage

            if (which == DialogInterface.BUTTON_POSITIVE) {
                listener.onOptionSelected(selectedConversionSpeed, selectedAudioBitrate, enteredFileName,
                        isSaveAsOriginalName, true);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                listener.onOptionSelected(selectedConversionSpeed, selectedAudioBitrate, enteredFileName,
                        isSaveAsOriginalName, false);
            }
            // The dialog is dismissed only after a valid name and a completed callback. Every
            // failure path above returns or falls through with the dialog still open.
            dialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // Throws ClassCastException when the activity does not implement Listener. The
            // exception is printed and ignored, so a later button press would fail on a null
            // listener.
            listener = (Listener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyDialogTheme);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated with a null parent, because AlertDialog.setView attaches the view itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.video_controller_test_layout, null, false);
        mSpeedControllSpin = view.findViewById(R.id.speedControlSpinner);
        mBitrateControllSpin = view.findViewById(R.id.bitrateControlSpinner);
        warningMsgTxtView = view.findViewById(R.id.warningMsgTxtView);
        fileNameEditTxt = view.findViewById(R.id.namePickerEditText);
        mCheckBox = view.findViewById(R.id.original_file_name_check);


        // Without arguments, currentBitRate stays 0, canShowSpeedOption stays false (so the speed
        // spinner is hidden) and processorType stays null (so non-cutter labels and the SPEEDS
        // fallback apply).
        Bundle bundle = getArguments();
        if (bundle != null) {
            String autoGeneratedFileName = bundle.getString("AUTO_GENERATED_FILE_NAME");
            currentBitRate = bundle.getInt("CURRENT_AUDIO_BIT_RATE");
            canShowSpeedOption = bundle.getBoolean("CAN_SHOW_SPEED_OPTION");
            selectedFormat = bundle.getString("SELECTED_FORMAT");
            processorType = (ProcessorsFactory.ProcessorType) bundle.getSerializable("PROCESSOR_TYPE");

            fileNameEditTxt.setText(autoGeneratedFileName);
        }
        // Must run after the arguments are read, because it builds the list around currentBitRate.
        setupBitrateSelector();

        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
            setupSpeedSelector(getVideoCutterSpeed());
        } else {
            setupSpeedSelector(getSpeed());
        }
        if (!canShowSpeedOption) {
            mSpeedControllSpin.setVisibility(View.GONE);
            view.findViewById(R.id.conversionSpeedHint).setVisibility(View.GONE);
        }

        // A checked box disables the name field. The entered text is still validated and passed
        // on, together with the checked state.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    fileNameEditTxt.setEnabled(false);
                } else {
                    fileNameEditTxt.setEnabled(true);

                }

            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setView(view);

        // The empty listeners make AlertDialog create the buttons. Their real handlers are
        // replaced in onShow. AlertDialog's own button handling always dismisses, which would
        // close the dialog even when validation fails.
        builder.setNegativeButton(processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER ? getString(R.string.cancel) : getString(R.string.add_to_queue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(getString(processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER ? R.string.ok : R.string.start_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The cutter has only OK and Cancel. Other types also get Cancel as a neutral button,
        // which dismisses through the default handling without notifying the listener.
        if (processorType != ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
            builder.setNeutralButton(getString(R.string.cancel), null);
        }

        final AlertDialog dialog = builder.create();
        // Back and outside touches cannot close the dialog, so the buttons are the only way out.
        // Set on the fragment, which applies it to the dialog once it is created.
        setCancelable(false);

        try {
            // getWindow may be null before the dialog is attached. The catch keeps dialog creation
            // from failing in that case.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Button views exist only after the dialog is shown. This is the earliest point where
        // their View listeners can be swapped.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {

                AlertDialog alert = (AlertDialog) dialogInterface;
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        VideoControllerDialog.this.validateFilePrefix(dialogInterface, DialogInterface.BUTTON_POSITIVE,
                                mCheckBox.isChecked(), listener);
                    }
                });
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // For the cutter the negative button is Cancel and closes without
                        // validation or callbacks. For other types it is "add to queue" and goes
                        // through the same validation as the positive button, with isPositive
                        // false.
                        if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
                            dialogInterface.dismiss();
                        } else
                            VideoControllerDialog.this.validateFilePrefix(dialogInterface, DialogInterface.BUTTON_NEGATIVE,
                                    mCheckBox.isChecked(), listener);
                    }
                });
            }
        });

        return dialog;
    }


    /**
     * Builds a descending list of the standard bitrates with currentBitRate inserted in order and
     * not duplicated. Then it finds its index and selects it. For example, with current 100 the
     * list is 320,256,224,192,160,128,112,100,96,...,32, and index 7 is selected.
     */
    public void setupBitrateSelector() {
        final ArrayList<String> bitrates = new ArrayList<>();
        int[] bitrateArray = {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        boolean isCurrentBitrateAdded = false;
        // Walks from highest to lowest. The current rate is inserted just before the first smaller
        // standard value; a matching standard value only sets the flag, so it is added once.
        for (int i = bitrateArray.length - 1; i >= 0; i--) {
            if (bitrateArray[i] == currentBitRate) {
                isCurrentBitrateAdded = true;
            } else if (bitrateArray[i] < currentBitRate && !isCurrentBitrateAdded) {
                bitrates.add(String.valueOf(currentBitRate));
                isCurrentBitrateAdded = true;
            }
            bitrates.add(String.valueOf(bitrateArray[i]));
        }
        // A rate below 32 never meets a smaller entry, so it is appended last. For example, 0 when
        // no arguments were given.
        if (!isCurrentBitrateAdded) {
            bitrates.add(String.valueOf(currentBitRate));
        }
        selectedBitPos = 0;
        // Counts trailing entries that are at most currentBitRate. Size minus that count is the
        // current rate's index: for 100 in a 14-entry list, 7 entries are at most 100, and 14 − 7
        // = 7.
        for (int j = bitrates.size() - 1; j >= 0; j--) {
            if (Integer.parseInt(bitrates.get(j)) <= currentBitRate) {
                selectedBitPos++;
            } else break;
        }
        selectedBitPos = bitrates.size() - selectedBitPos;
        final ArrayAdapter<String> bitrateSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.single_textview_saveoption, bitrates);
        mBitrateControllSpin.setAdapter(bitrateSpinnerAdapter);
        mBitrateControllSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                selectedAudioBitrate = bitrates.get(position);
            }

            // Falls back to the current bitrate's position so selectedAudioBitrate is never left
            // unset.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mBitrateControllSpin.setSelection(selectedBitPos);
                selectedAudioBitrate = bitrates.get(selectedBitPos);
            }
        });
        mBitrateControllSpin.setSelection(selectedBitPos);
    }

    /**
     * Fills the speed spinner and wires its selection to selectedConversionSpeed and the warning
     * text. The list passed in must follow getSpeed's order.
     */
    public void setupSpeedSelector(final ArrayList<String> speeds) {

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.single_textview_saveoption, speeds) {
            @Override
            public boolean isEnabled(int position) {
                return super.isEnabled(position);
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            // Draws the drop-down rows. For free users on the converter or cutter, position 0 gets
            // the visible pro badge and grey text to mark it as locked; other rows are white
            // without the badge.
            @Override
            public View getDropDownView(int position, @Nullable View convertView,
                                        @NonNull ViewGroup parent) {
                View mView = convertView;
                if (mView == null) {
                    LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    mView = mInflater.inflate(R.layout.spinner_single_item, null);
                }
                TextView mTextView = mView.findViewById(R.id.text_field);
                TextView mTextViewRightTop = mView.findViewById(R.id.pro_text);
                mTextView.setText(speeds.get(position));
                if (User.type == User.Type.FREE && (processorType == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER ||
                        processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) && position == 0) {
                    mTextViewRightTop.setVisibility(View.VISIBLE);
                    mTextViewRightTop.setTextColor(Color.YELLOW);
                    mTextView.setTextColor(Color.DKGRAY);
                } else {
                    mTextViewRightTop.setVisibility(View.GONE);
                    mTextView.setTextColor(Color.WHITE);
                }
                return mView;
            }
        };
        mSpeedControllSpin.setAdapter(adapter);
        mSpeedControllSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // A free user picking the locked position 0 is moved back to position 1, and the
                // host is told through onProSpeedSelection. The spinner then reports position 1
                // through this same listener, and that call sets selectedConversionSpeed.
                if (User.type == User.Type.FREE && (processorType == ProcessorsFactory.ProcessorType.VIDEO_CONVERTER ||
                        processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) && position == 0) {
                    mSpeedControllSpin.setSelection(position + 1);

                    listener.onProSpeedSelection();
                } else {
                    selectedConversionSpeed = getSpeedRealValue(position);

                    // Position 0 shows a cutter-specific warning for the cutter and the
                    // speed-increase warning for other types. Positions above 4 would show the
                    // slow-speed warning, and other positions hide the warning.
                    if (position == 0 && processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
                        warningMsgTxtView.setVisibility(View.VISIBLE);
                        warningMsgTxtView.setText(getString(R.string.video_cutter_speed_increase_issue));
                    } else if (position < 1 && processorType != ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
                        warningMsgTxtView.setVisibility(View.VISIBLE);
                        warningMsgTxtView.setText(getString(R.string.speed_increase_warning));
                    } else if (position > 4) {
                        warningMsgTxtView.setVisibility(View.VISIBLE);
                        warningMsgTxtView.setText(getString(R.string.speed_decreasing_warning));
                    } else
                        warningMsgTxtView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Both branches fall back to position 1's mapped value.
                if (processorType == ProcessorsFactory.ProcessorType.VIDEO_CUTTER) {
                    selectedConversionSpeed = getSpeedRealValue(1);
                } else
                    selectedConversionSpeed = getSpeedRealValue(1);
            }
        });

        // Subscribers start on the fast option. Free users start on position 1, so opening the
        // dialog never triggers the pro redirect.
        mSpeedControllSpin.setSelection(User.type == User.Type.SUBSCRIBED ? 0 : 1);
    }
}
