/*
 * Lists either the folders that hold media files or the media files themselves, both read from one
 * MediaStore cursor. setFiles stores the cursor; in folder mode it starts a background thread
 * running updateList, which collects the parent directory of each row's DATA path, sorts the
 * folders by last path segment, and posts the refresh through the Handler. Each new setFiles call
 * interrupts the previous scan. In file mode the adapter refreshes at once, and rows are bound by
 * moving the shared cursor to each position. ViewHolder sends clicks to the
 * MediaItemClickListener: choose a folder, choose a file, toggle a multi-select entry, or play
 * from a popup.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class MRListAdapter extends RecyclerView.Adapter<MRListAdapter.ViewHolder>
{
    /**
     * Scan thread started by the last folder-mode setFiles call; a later call interrupts it while
     * it is still alive.
     */
    private Thread updateListThread;
    private Context context;
    /**
     * Unique folder paths as Strings, sorted by folder name; replaced only when a scan finishes
     * without interruption.
     */
    private Object[] folderList;
    /**
     * Last cursor given to setFiles; file mode reads rows from it directly, while in folder mode
     * the scan closes it when done.
     */
    private Cursor myFiles;
    private Handler mHandler;
    private MediaItemClickListener listener;
    /**
     * Compared against folder paths in ViewHolder.bindModel(String) to choose the folder icon.
     */
    private String internalStoragePath;
    boolean isFolderList;
    boolean isAudioList;
    boolean isMultiSelectEnabled;

    public MRListAdapter(Context context, MediaItemClickListener listener, boolean isFolderList,
                         boolean isAudioList, boolean isMultiSelectEnabled)
    {
        super();
        this.context = context;
        this.listener = listener;
        this.isFolderList = isFolderList;
        this.isAudioList = isAudioList;
        this.isMultiSelectEnabled = isMultiSelectEnabled;
        this.internalStoragePath = Environment.getExternalStorageDirectory().getPath();
        // new Handler() binds to the constructing thread's Looper, so posts from the scan thread
        // run back on that thread.
        mHandler = new Handler();
    }

    /**
     * isInterrupted leaves the flag set, so later checks in the same scan also throw.
     */
    private void checkAndThrowInterruptedException() throws InterruptedException
    {
        if(Thread.currentThread().isInterrupted())
            throw new InterruptedException("Interrupeted");
    }

    /**
     * Lowercases, drops one trailing slash and returns the last segment, e.g. "/Storage/Music/"
     * gives "/storage/music" and then "music". An empty string makes charAt(-1) throw, which is
     * caught, and "" is returned. A string without a slash is returned whole.
     */
    private String getFolderName(Object o)
    {
        String s = ((String) o).toLowerCase();
        try
        {
            if(s.charAt(s.length() - 1) == '/')
                s = s.substring(0, s.lastIndexOf('/'));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return s.substring(s.lastIndexOf("/") + 1, s.length());
    }

    /**
     * Returns false when there is no listener; otherwise the listener decides, e.g. whether more
     * items may be picked.
     */
    private boolean isValidSelection()
    {
        Log.d("INAPP_PURCHASE", "isValidSelection: called " + (this.listener == null));
        return this.listener != null && this.listener.isValidSelection();
    }

    /**
     * Posts to the Handler so notifyDataSetChanged and onListPopulated run on the Handler's
     * thread, in that order, even when called from the scan thread.
     */
    private void notifyDataSetChange()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                MRListAdapter.this.notifyDataSetChanged();
                if(MRListAdapter.this.listener != null)
                {
                    MRListAdapter.this.listener.onListPopulated();
                }
            }
        });

    }

    /**
     * Unchecks the box so it does not show a refused selection, then asks the listener for the
     * pre-purchase dialog; the listener is used here without a null check.
     */
    private void takeActionOnInvalidSelection(CheckBox checkBox)
    {
        if(checkBox != null)
            checkBox.setChecked(false);
        this.listener.showPrePurchaseDialog();
    }

    /**
     * A closed cursor only triggers a refresh and keeps the old folderList. A null cursor skips
     * the loop and publishes an empty array.
     */
    private void updateList(Cursor cursor) throws InterruptedException
    {
        if (cursor != null && cursor.isClosed())
        {
            notifyDataSetChange();
            return;
        }
        // Used as a set of folder paths; only the keys matter.
        Map map = new HashMap();

        // rewind before the first row so the loop below visits every row
        if (cursor != null && !cursor.isClosed()) cursor.moveToPosition(-1);
        while (cursor != null && !cursor.isClosed() && cursor.moveToNext())
        {
            // This is checked once per row so that a newer setFiles call can end the scan early.
            // The thread in setFiles catches the InterruptedException and closes the cursor.
            checkAndThrowInterruptedException();
            String str;
            try
            {
                if(this.isAudioList)
                    str = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                else
                {
                    str = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                }
            }
            catch (Exception e)
            {
                // Rows whose DATA column cannot be read are skipped.
                continue;
            }
            try
            {
                // Strips the file name, e.g. "/storage/emulated/0/Music/a.mp3" becomes
                // "/storage/emulated/0/Music". A path without '/' makes substring(0, -1) throw,
                // and the whole string is kept.
                str = str.substring(0, str.lastIndexOf('/'));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (!map.containsKey(str)) map.put(str, true);
        }
        // Exchange sort comparing lowercased folder names: "/a/Zed" and "/b/alpha" compare "zed"
        // with "alpha", so they swap and "/b/alpha" comes first. This takes O(n²) comparisons, and
        // interruption is checked before each one.
        Object[] arr = map.keySet().toArray();
        try
        {
            for(int i = 0; i < arr.length; i++)
            {
                for(int z = i+1; z < arr.length; z++ )
                {
                    checkAndThrowInterruptedException();
                    if(getFolderName(arr[i]).compareTo(getFolderName(arr[z])) > 0)
                    {
                        Object temp = arr[i];
                        arr[i] = arr[z];
                        arr[z] = temp;
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // Rethrown so the scan stops before folderList is replaced; the thread in setFiles
            // then closes the cursor. Any other exception leaves the array partly sorted, and it
            // is still published.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Assigned on the scan thread before the refresh is posted, so the posted notify sees the
        // new array.
        this.folderList = arr;
        notifyDataSetChange();
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    /**
     * In folder mode the returned cursor may already be closed by the scan.
     */
    public Cursor getFileListCursor()
    {
        return myFiles;
    }

    @Override
    public int getItemCount()
    {
        // Counts folders or cursor rows depending on the mode; any exception counts as 0 items.
        try
        {
            if (isFolderList) return folderList != null ? folderList.length : 0;
            else return myFiles != null ? myFiles.getCount() : 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {

        // Folder mode binds the path string. File mode moves the shared cursor, so its position
        // after binding is that of the last bound row.
        if (isFolderList)
        {
            if (folderList != null)
            {
                try
                {
                    holder.bindModel((String) folderList[position]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            if (myFiles != null && !myFiles.isClosed())
            {
                myFiles.moveToPosition(position);
                holder.bindModel(context, myFiles);
            }
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Folder mode takes precedence; otherwise the audio flag chooses between the audio and
        // video row layouts.
        if(isFolderList)
            view = inflater.inflate(R.layout.folder_list_single_item, parent, false);
        else if (isAudioList)
            view = inflater.inflate(R.layout.file_selector_single_item, parent, false);
        else
            view = inflater.inflate(R.layout.video_file_selector_single_item, parent, false);

        return new ViewHolder(view, listener,
                isFolderList, isAudioList, isMultiSelectEnabled);
    }

    /**
     * The interrupted scan closes its own cursor, so the previous cursor is not closed here.
     * myFiles is set before the new thread starts. In file mode the refresh runs on the calling
     * thread.
     */
    public void setFiles(final Cursor cursor)
    {
        if(isFolderList && updateListThread != null && updateListThread.isAlive())
            updateListThread.interrupt();

        this.myFiles = cursor;
        if(isFolderList)
        {
            // One new thread per call; the cursor is captured so an older scan keeps working on
            // its own cursor.
            updateListThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        MRListAdapter.this.updateList(cursor);
                    }
                    catch (InterruptedException e)
                    {
                        // an interrupted scan does not reach the close at the end of updateList
                        if (cursor != null) cursor.close();
                    }
                }
            });
            updateListThread.start();
        }
        else
        {
            notifyDataSetChanged();
            if(listener != null)
            {
                listener.onListPopulated();
            }
        }
    }



    /**
     * Holds the model from the last bind so clicks act on the row currently shown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private MediaItemClickListener listener;
        private AudioFile selectedAudio;
        private VideoFile selectedVideo;
        /**
         * Full path of the bound item: the folder path as given, trailing slash included, or the
         * file's DATA path (the model title if that read fails). In folder mode onClick passes it
         * to onSelectedFolder.
         */
        private String title;
        private int selectedPosition;
        private CheckBox selectMediaCheckBox;
        private TextView titleTextView, durationTextView, sizeTextView;
        private ImageButton moreBtn;
        private ImageView thumbnail;
        private boolean isFolderList, isAudioList, isMultiSelectEnabled;
        /**
         * Mirrors the checkbox: set from listener.isSelected on bind in multi-select mode and
         * flipped by toggleSelection.
         */
        private boolean isChecked;

        private ViewHolder(View itemView, MediaItemClickListener itemClickListener,
                           boolean isFolderList, boolean isAudioList, boolean isMultiSelectEnabled)
        {
            super(itemView);
            selectMediaCheckBox = itemView.findViewById(R.id.selectCheck);
            moreBtn = itemView.findViewById(R.id.more_btn);
            titleTextView = itemView.findViewById(R.id.audioNameTextView);
            durationTextView = itemView.findViewById(R.id.audioDuration);
            sizeTextView = itemView.findViewById(R.id.createdAt);
            thumbnail = itemView.findViewById(R.id.imageView);
            listener = itemClickListener;
            this.isFolderList = isFolderList;
            this.isAudioList = isAudioList;
            this.isMultiSelectEnabled = isMultiSelectEnabled;
            itemView.setOnClickListener(this);
            // The checkbox and the more button are shown and wired only in multi-select mode and
            // only when the layout has both; otherwise only the row click is handled.
            if(isMultiSelectEnabled && selectMediaCheckBox != null && moreBtn != null)
            {
                selectMediaCheckBox.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
                selectMediaCheckBox.setOnClickListener(this);
                moreBtn.setOnClickListener(this);
            }

        }

        /**
         * Shows the file name from DATA, e.g. "/x/Music/song.mp3" gives "song.mp3"; if reading the
         * column fails, AudioFile's title is shown.
         */
        private void bindAudioModel(Context context, Cursor cursor)
        {
            selectedAudio = new AudioFile(cursor);
            try
            {
                title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                setTitle(title.substring(title.lastIndexOf('/') + 1, title.length()));
            }
            catch (Exception e)
            {
                title = selectedAudio.getTitle();
                setTitle(title);
            }

            // The checkbox state comes from the listener's selection, keyed by file path, so
            // recycled rows show the right state.
            if(isMultiSelectEnabled)
            {
                isChecked = listener.isSelected(selectedAudio.getFilePath());
                selectMediaCheckBox.setChecked(isChecked);
            }

            setDurationTextView(selectedAudio.getDuration());
            setSizeTextView(selectedAudio.getSize());

        }

        private void bindModel(Context context, Cursor cursor)
        {
            if(isAudioList)
                bindAudioModel(context, cursor);
            else
                bindVideoModel(context, cursor);
        }

        /**
         * For "/storage/emulated/0/Music/" the title is "Music" and the second line is the path
         * without the trailing slash. Paths that do not contain the external storage path get the
         * SD-card icon.
         */
        private void bindModel(String path)
        {
            title = path;
            if (title.charAt(path.length() - 1) == '/')
                path = path.substring(0, path.lastIndexOf('/'));
            String displayString = path.substring(path.lastIndexOf("/") + 1, path.length());
            titleTextView.setText(displayString);
            durationTextView.setText(path);

            if(!path.contains(internalStoragePath))
                thumbnail.setImageResource(R.drawable.avm_sd_card_dir);
            else
                thumbnail.setImageResource(R.drawable.folder_icon);
        }

        /**
         * Same title fallback as the audio binding, plus a thumbnail loaded from the video's URI.
         */
        private void bindVideoModel(Context context, Cursor cursor)
        {
            selectedVideo = new VideoFile(cursor);
            try
            {
                title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                setTitle(title.substring(title.lastIndexOf('/') + 1, title.length()));
            }
            catch (Exception e)
            {
                title = selectedVideo.getTitle();
                setTitle(title);
            }

            setDurationTextView(selectedVideo.getDuration());
            setSizeTextView(selectedVideo.getSize());

            if(isMultiSelectEnabled)
            {
                isChecked = listener.isSelected(selectedVideo.getFilePath());
                selectMediaCheckBox.setChecked(isChecked);
            }

            // fit() and centerCrop() scale the frame to the ImageView's size; the placeholder
            // shows until loading finishes.
            Picasso.get()
                    .load(selectedVideo.getFileUri())
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.avm_placeholder_video)
                    .into(thumbnail);
        }

        /**
         * Chooses the audio or video URI by list mode; nothing happens without a listener.
         */
        private void playTheFile()
        {
            if(listener != null)
            {
                Uri mediaFileUri = isAudioList ? selectedAudio.getFileUri()
                        : selectedVideo.getFileUri();
                listener.onPlayMediaFile(mediaFileUri, isAudioList);
            }
        }

        private void setDurationTextView(String applyString)
        {
            this.durationTextView.setText(applyString);
        }

        private void setSizeTextView(String applyString)
        {
            this.sizeTextView.setText(applyString);
        }

        private void setTitle(String title)
        {
            this.titleTextView.setText(title);
        }

        /**
         * ContextThemeWrapper applies the popup style. Only the play action is handled, and
         * returning false reports the click as not consumed.
         */
        private void showPopupMenu(View view)
        {
            Context wrapper = new ContextThemeWrapper(MRListAdapter.this.context,
                    R.style.fileSelectorPopupMenuStyle);
            PopupMenu popup = new PopupMenu(wrapper, view);
            popup.inflate(R.menu.file_picker_list_item_menu);

            //adding click listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    if(menuItem.getItemId() == R.id.action_play)
                    {
                        playTheFile();
                    }
                    return false;
                }
            });

            //displaying the popup
            popup.show();

        }

        /**
         * Flips the stored state and sets the checkbox explicitly, which overrides the toggle a
         * CheckBox performs on its own click, then reports the item to the listener.
         */
        private void toggleSelection()
        {
            isChecked = !isChecked;
            selectMediaCheckBox.setChecked(isChecked);
            if(isAudioList)
                listener.onMediaSelectionChanged(selectedAudio, isChecked);
            else
                listener.onMediaSelectionChanged(selectedVideo, isChecked);
        }

        /**
         * Rows already checked skip the isValidSelection gate, so unchecking is always allowed.
         * New selections need the listener's approval, or the pre-purchase dialog is shown. In
         * folder mode a row click always selects the folder.
         */
        @Override
        public void onClick(View view)
        {

            if(view.getId() != R.id.selectCheck)
            {
                if(view.getId() == R.id.more_btn )
                {
                    showPopupMenu(view);
                } else if(isFolderList)
                {
                    listener.onSelectedFolder(title);
                }
                else if(isChecked || isValidSelection())
                {
                    if(isMultiSelectEnabled)
                    {
                        toggleSelection();
                    }
                    else if(isAudioList)
                    {
                        listener.onSelectedAudio(selectedAudio);
                    }
                    else
                    {
                        listener.onSelectedVideo(selectedVideo);
                    }
                }
                else
                {
                    takeActionOnInvalidSelection(selectMediaCheckBox);
                }
            }
            else if(isChecked || isValidSelection())
            {
                toggleSelection();
            }
            else
            {
                takeActionOnInvalidSelection(selectMediaCheckBox);
            }
        }
    }
}
