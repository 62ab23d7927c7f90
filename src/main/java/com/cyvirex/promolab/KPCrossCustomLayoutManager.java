package com.cyvirex.promolab;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The promo row's layout manager. size (items per row) is accepted for the callers; every item
 * keeps the width its layout gives it.
 */
public class KPCrossCustomLayoutManager extends LinearLayoutManager {

    public KPCrossCustomLayoutManager(Context context, int size, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
