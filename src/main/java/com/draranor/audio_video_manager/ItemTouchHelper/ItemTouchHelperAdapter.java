package com.draranor.audio_video_manager.ItemTouchHelper;

/**
 * An adapter whose rows can be dragged to a new place or swiped away.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
