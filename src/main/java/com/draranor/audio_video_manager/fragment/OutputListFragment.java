/*
 * Runs one page of a pager over a single output folder. FOLDER_NAME and FRAGMENT_ID arrive as
 * arguments; the id is both the loader id and the audio or video switch. The search term, order
 * column and direction are held in fields, and every setter restarts the loader with them. Each
 * loaded cursor is kept in files and passed to the adapter, and list positions are mapped back to
 * rows through it. A selection runs in a support ActionMode, whose share and delete go out through
 * ActionModeListener and return through deleteRows and shareFiles.
 */
package com.draranor.audio_video_manager.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager.adapter.OutputFileListAdapter;
import com.draranor.audio_video_manager.adapter.RecyclerViewListener;
import com.draranor.audio_video_manager.batch_processing.usecase.DialogListener;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.ArrayList;

/**
 * Lists the MediaStore rows of the files directly inside one output folder. A tap plays the file;
 * a long press starts a selection whose share and delete go to the host activity, which hands
 * them back to its current page.
 */
public class OutputListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument keys read in onCreate, which needs the arguments bundle to be set.
     */
    private static final String FOLDER_NAME = "FOLDER_NAME";
    private static final String FRAGMENT_ID = "FRAGMENT_ID";
    private String folderName;
    private int fragmentId;
    /**
     * An empty term makes the name pattern folder%%, so every file in the folder matches.
     */
    private String mSearchTerm = "";
    private String order = MediaStore.Audio.Media.DATE_MODIFIED;
    /**
     * Set in onCreate and appended verbatim after the order column in the sort clause, so it must
     * be a valid SQL direction keyword.
     */
    private String sortIn;
    private RecyclerView mRecyclerView;
    private View emptyView;
    private OutputFileListAdapter adapter;
    /**
     * The cursor currently shown; the loader owns it, and it is set to null on reset.
     */
    private Cursor files;
    private ActionMode actionMode;
    private ActionModeListener actionModeListener;

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.output_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu is left unchanged after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (actionModeListener == null) return false;
            switch (item.getItemId()) {
                case R.id.action_share_outputs:
                    actionModeListener.shareFiles(adapter.getSelectedIds());
                    return true;
                case R.id.action_delete_outputs:
                    actionModeListener.deleteRows(adapter.getSelectedIds());
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs both when the user closes the mode and after finish(), so the adapter's
            // selection is cleared in every case.
            adapter.removeSelection();
            if (actionModeListener != null) actionModeListener.setNullToActionMode();
        }
    };

    /**
     * The backslash is escaped first so the escapes added next are not doubled; "my_song 50%"
     * becomes "my\_song 50\%", which LIKE then matches literally.
     */
    private static String escapeLike(String text) {
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Only true entries count, because a SparseBooleanArray can also hold keys mapped to false.
     */
    private ArrayList<Integer> getCheckedPositions(SparseBooleanArray checkedItems) {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) positions.add(checkedItems.keyAt(i));
        }
        return positions;
    }

    private Uri getFileUri(int position) {
        // Returns null when the cursor is gone or the position lies past its end, for example
        // after a reload shrank the list.
        if (files == null || files.isClosed() || !files.moveToPosition(position)) return null;
        long id = files.getLong(files.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
        // The row's _id goes onto the audio or video collection URI, matching the tab type.
        return ContentUris.withAppendedId(isAudioList() ?
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    private String getFilePath(int position) {
        if (files == null || files.isClosed() || !files.moveToPosition(position)) return null;
        return files.getString(files.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
    }

    /**
     * Tabs 0 to 3 hold audio outputs, 4 and 5 video, in ViewPagerAdapter's order.
     */
    private boolean isAudioList() {
        return fragmentId < 4;
    }

    private void onListItemSelect(int position) {
        adapter.toggleSelection(position);
        // The first selected item opens the mode and deselecting the last one finishes it; every
        // change retitles the mode with the count.
        if (adapter.getSelectedCount() > 0 && actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        } else if (adapter.getSelectedCount() == 0 && actionMode != null) {
            actionMode.finish();
        }
        if (actionMode != null)
            actionMode.setTitle(getString(R.string.outputs_selected_count, adapter.getSelectedCount()));
    }

    private void restartLoader() {
        try {
            // Restarting with the same id drops the old query and runs a new one from the current
            // fields. Any exception is only logged, and the list keeps its rows.
            getLoaderManager().restartLoader(fragmentId, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setOrder(OrderBy orderBy) {
        switch (orderBy) {
            case LAST_MODIFIED:
                order = MediaStore.Audio.Media.DATE_MODIFIED;
                break;
            case SIZE:
                order = MediaStore.Audio.Media.SIZE;
                break;
            case DURATION:
                order = MediaStore.Audio.Media.DURATION;
                break;
            // Every OrderBy value not listed above, not only TITLE, sorts by title.
            default:
                order = MediaStore.Audio.Media.TITLE;
        }
    }

    private void setRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new OutputFileListAdapter(getContext(), fragmentId);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerViewListener(getContext(), mRecyclerView, new RecyclerViewListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // While a selection is open, a tap toggles the item instead of playing it.
                if (actionMode != null) {
                    onListItemSelect(position);
                    return;
                }
                Uri uri = getFileUri(position);
                if (uri != null)
                    Utilities.playTheFile(getContext(), uri, isAudioList() ? "audio" : "video");
            }

            @Override
            public void onLongClick(View view, int position) {
                onListItemSelect(position);
            }
        }));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the listener, the share and delete actions are not
        // handled.
        if (context instanceof ActionModeListener)
            actionModeListener = (ActionModeListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no name, folder becomes "/" in onCreateLoader, so only files directly under the
        // root match.
        folderName = getArguments().getString(FOLDER_NAME, "");
        fragmentId = getArguments().getInt(FRAGMENT_ID);
        sortIn = getString(R.string.action_dsc);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_output_list, container, false);
        mRecyclerView = view.findViewById(R.id.output_recycler_view);
        emptyView = view.findViewById(R.id.output_empty_view);
        setRecyclerView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists under this id, such as one kept across a
        // configuration change, instead of querying again.
        getLoaderManager().initLoader(fragmentId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Example: "/sdcard/Out/Audio" with the term "a_b" gives "/sdcard/Out/Audio/%a\_b%" and
        // the exclusion "/sdcard/Out/Audio/%/%"; the second pattern drops every path with a
        // further slash, that is, files in subfolders.
        String folder = escapeLike(folderName.endsWith("/") ? folderName : folderName + "/");
        // Files directly in the folder whose name holds the search term; LIKE ignores case.
        return new CursorLoader(getContext(),
                MediaStore.Files.getContentUri("external"), null,
                MediaStore.Files.FileColumns.DATA + " LIKE ? ESCAPE '\\' AND "
                        + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? ESCAPE '\\'",
                new String[]{folder + "%" + escapeLike(mSearchTerm) + "%", folder + "%/%"},
                order + " " + sortIn);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is kept so that taps and selections can be resolved to rows; the empty view
        // shows for a null or empty result.
        files = data;
        adapter.setFiles(data);
        emptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to release the cursor, so neither the fragment nor the adapter may
        // keep using it.
        files = null;
        adapter.setFiles(null);
    }

    /**
     * Ends the selection if there is one; the host calls it on a page the user left.
     */
    public void dismisActionMode() {
        // The field is cleared here as well, so the next long press starts a new mode.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * The rows are resolved before the dialog, because a reload can swap the cursor meanwhile.
     */
    public void deleteRows(SparseBooleanArray checkedItems) {
        // The activity is captured now for use in the later dialog callback.
        final Context context = getActivity();
        final ArrayList<Uri> uris = new ArrayList<>();
        for (int position : getCheckedPositions(checkedItems)) {
            Uri uri = getFileUri(position);
            if (uri != null) uris.add(uri);
        }
        // The count in the message is the number of rows actually resolved, which can be lower
        // than the number checked.
        Utilities.showWarningDialog(getActivity(),
                getString(R.string.outputs_delete_title),
                getString(R.string.outputs_delete_msg, uris.size()),
                new DialogListener() {
                    @Override
                    public void onPosBtnClicked() {
                        for (Uri uri : uris) {
                            try {
                                // A failed removal is logged and the remaining files are still
                                // tried.
                                adapter.remove(context, uri);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // After the deletions the selection is closed and the folder is queried
                        // again, so the removed rows leave the list.
                        dismisActionMode();
                        restartLoader();
                    }
                });
    }

    /**
     * The search term and direction stay as they are; only the column changes.
     */
    public void orderBy(OrderBy orderBy) {
        setOrder(orderBy);
        restartLoader();
    }

    public void performSearch(String query) {
        // Null clears the filter, the same as an empty query.
        mSearchTerm = query == null ? "" : query;
        restartLoader();
    }

    /**
     * A null argument keeps the current value. The loader is always restarted.
     */
    public void reload(String searchTerm, OrderBy orderBy, String direction) {
        // For example, reload(null, OrderBy.SIZE, null) changes only the sort column.
        if (searchTerm != null) {
            mSearchTerm = searchTerm;
        }
        if (orderBy != null) {
            setOrder(orderBy);
        }
        if (direction != null) {
            sortIn = direction;
        }
        restartLoader();
    }

    /**
     * Only drops the reference and does not finish the mode; dismisActionMode does both.
     */
    public void setNullToActionMode() {
        actionMode = null;
    }

    /**
     * One file goes through the app's single-file share; several go in one send intent with
     * their MediaStore URIs.
     */
    public void shareFiles(SparseBooleanArray checkedItems) {
        ArrayList<Integer> positions = getCheckedPositions(checkedItems);
        // With no checked positions nothing is shared, but the selection is still ended below.
        if (positions.size() == 1) {
            String path = getFilePath(positions.get(0));
            if (path != null) Utilities.shareFile(getContext(), path, isAudioList());
        } else if (positions.size() > 1) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int position : positions) {
                Uri uri = getFileUri(position);
                // Rows that no longer resolve are skipped, so the chooser can receive fewer files
                // than were checked.
                if (uri != null) uris.add(uri);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType(isAudioList() ? "audio/*" : "video/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The read grant lets the chosen app open the content URIs.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.outputs_share_title)));
        }
        dismisActionMode();
    }

    /**
     * The direction is appended verbatim to the sort clause, as in onCreateLoader.
     */
    public void sortIn(String direction) {
        sortIn = direction;
        restartLoader();
    }

    /**
     * Implemented by the host activity, which receives the mode's share and delete requests and is
     * told when the mode ends.
     */
    public interface ActionModeListener {
        void deleteRows(SparseBooleanArray checkedItems);

        void shareFiles(SparseBooleanArray checkedItems);

        void setNullToActionMode();
    }
}
