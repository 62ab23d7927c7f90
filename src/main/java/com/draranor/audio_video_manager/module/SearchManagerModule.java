/*
 * Toolbar menu of the list screens: a search action, "Order by" and "Sort in" choices and the
 * system file picker. Each choice goes to the subclass hooks. The sort directions are the SQL
 * keywords of R.string.action_asc / action_dsc ("ASC", "DESC"), which the lists append to their
 * ORDER BY clause as they are.
 */
package com.draranor.audio_video_manager.module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;

public abstract class SearchManagerModule extends PermissionModule {

    private static final int AUDIO_PICKER_REQUEST_CODE = 111;
    private static final int VIDEO_PICKER_REQUEST_CODE = 222;

    private Menu optionsMenu;
    private boolean sortAndOrderVisible = true;
    private int checkedOrderId = R.id.action_order_last_modified;
    private int checkedSortId = R.id.action_sort_desc;
    /**
     * The last submitted search term, so that closing the search resets only a real search.
     */
    private String searchedTerm;

    public abstract void performSearch(String term);

    public abstract void reload(String query, OrderBy order, String sortIn);

    public abstract void sortIn(String direction);

    public abstract void updateOrder(OrderBy order);

    /**
     * Picks the kind of file the system picker offers.
     */
    protected boolean isAudioMode() {
        return false;
    }

    /**
     * Opens the system picker; the result comes back to onActivityResult with request code 111
     * (audio) or 222 (video).
     */
    public void openDefaultFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(isAudioMode() ? "audio/*" : "video/*");
        try {
            startActivityForResult(intent, isAudioMode() ? AUDIO_PICKER_REQUEST_CODE : VIDEO_PICKER_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_file_picker_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the order and sort choices; kept for a menu that is created later.
     */
    public void hideSortAndOrderOptionMenu() {
        sortAndOrderVisible = false;
        applyMenuState();
    }

    /**
     * Shows the order and sort choices again, checked at the lists' defaults: date modified,
     * descending.
     */
    public void resetOptionMenu() {
        sortAndOrderVisible = true;
        checkedOrderId = R.id.action_order_last_modified;
        checkedSortId = R.id.action_sort_desc;
        applyMenuState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_manager_menu, menu);
        optionsMenu = menu;
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // Searches on submit only: at the folder list every search opens a new list.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchedTerm = query;
                    performSearch(query);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchedTerm != null && !searchedTerm.isEmpty()) {
                    searchedTerm = null;
                    performSearch("");
                }
                return true;
            }
        });
        applyMenuState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        OrderBy order = getOrderFor(id);
        if (order != null) {
            checkedOrderId = id;
            item.setChecked(true);
            updateOrder(order);
            return true;
        }
        if (id == R.id.action_sort_asc || id == R.id.action_sort_desc) {
            checkedSortId = id;
            item.setChecked(true);
            sortIn(getString(id == R.id.action_sort_asc ? R.string.action_asc : R.string.action_dsc));
            return true;
        }
        if (id == R.id.action_default_file_picker) {
            openDefaultFilePicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static OrderBy getOrderFor(int itemId) {
        if (itemId == R.id.action_order_title) {
            return OrderBy.TITLE;
        } else if (itemId == R.id.action_order_last_modified) {
            return OrderBy.LAST_MODIFIED;
        } else if (itemId == R.id.action_order_size) {
            return OrderBy.SIZE;
        } else if (itemId == R.id.action_order_duration) {
            return OrderBy.DURATION;
        }
        return null;
    }

    /**
     * Updates the created menu in place; rebuilding it would close an open search.
     */
    private void applyMenuState() {
        if (optionsMenu == null) {
            return;
        }
        MenuItem orderItem = optionsMenu.findItem(R.id.action_order_by);
        MenuItem sortItem = optionsMenu.findItem(R.id.action_sort_in);
        if (orderItem != null) {
            orderItem.setVisible(sortAndOrderVisible);
        }
        if (sortItem != null) {
            sortItem.setVisible(sortAndOrderVisible);
        }
        MenuItem checkedOrder = optionsMenu.findItem(checkedOrderId);
        MenuItem checkedSort = optionsMenu.findItem(checkedSortId);
        if (checkedOrder != null) {
            checkedOrder.setChecked(true);
        }
        if (checkedSort != null) {
            checkedSort.setChecked(true);
        }
    }
}
