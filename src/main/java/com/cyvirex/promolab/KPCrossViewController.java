/*
 * Builds a horizontally scrolling promo strip of KPPromoItem entries inside a LinearLayout holder
 * the caller supplies. Every public loadOfflineCrossList overload fills in defaults and passes
 * them on to onLoadOfflineCrossList. That method inflates the strip, attaches a
 * KPCrossHItemAdapter, shows or hides an ad-attribution label, logs Firebase analytics events, and
 * reports success or failure through an optional KPRequestCompletionListener. An item click opens
 * the store when a network is present and otherwise asks for internet activation. The Context
 * given to the constructor is used for inflation, analytics, network checks and dialogs.
 */
package com.cyvirex.promolab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class KPCrossViewController {

    private Context mCurrentContext = null;
    private Handler handler = null;
    /**
     * Holder for showPromoMoreAppsHolder; setMoreAppsHolder stores only a LinearLayout here, so it
     * stays null until that setter succeeds.
     */
    private View mMoreAppsHolder = null;
    /**
     * Decides whether the strip shows the cross_ad_label with its attribution dialog or hides it;
     * change it with setCrossPromoAsAd before loading.
     */
    private boolean showAsAd = true;
    private static final String TAG = KPCrossViewController.class.getName();

    private AdFailedToShowListener mAdFailedToShowListener;

    public AdFailedToShowListener getAdFailedToShowListener() {
        return mAdFailedToShowListener;
    }

    public void setAdFailedToShowListener(AdFailedToShowListener mAdFailedToShowListener) {
        this.mAdFailedToShowListener = mAdFailedToShowListener;
    }

    public KPCrossViewController(Context context) {
        mCurrentContext = context;
        // new Handler() binds to the Looper of the constructing thread, so this controller must be
        // created on a thread that has one, such as the main thread.
        handler = new Handler();
        showAsAd = false; // The field default is true
    }

    public interface AdFailedToShowListener {
        public void onFailedToLoadAd();
    }

    public void setCrossPromoAsAd(boolean showAsAd) {
        this.showAsAd = showAsAd;
    }

    /**
     * Shortest form: sets the holder to View.INVISIBLE when nothing can be shown and uses the
     * small item layout.
     */
    public void loadOfflineCrossList(View holder) {
        loadOfflineCrossList(holder, View.INVISIBLE);
    }

    public void loadOfflineCrossList(View holder, int elseVisibility) {
        loadOfflineCrossList(holder, R.layout.smallpromo_itemlayout, elseVisibility);
    }

    public void loadOfflineCrossList(View holder, int itemlayout, int elseVisibility) {
        loadOfflineCrossList(holder, itemlayout, elseVisibility, null);
    }

    /**
     * Loads the full list from KPCrossUtils.getPubGPromoAllList and passes a size of 1 to the
     * layout manager.
     */
    public void loadOfflineCrossList(View holder, int itemlayout, int elseVisibility, KPRequestCompletionListener<Boolean> handler) {
        loadOfflineCrossList(holder, itemlayout, elseVisibility, KPCrossUtils.getPubGPromoAllList(mCurrentContext), handler, 1);
    }

    /**
     * size is handed unchanged to KPCrossCustomLayoutManager when the RecyclerView is set up.
     */
    public void loadOfflineCrossList(View holder, int itemlayout, int elseVisibility, KPRequestCompletionListener<Boolean> handler, int size) {
        loadOfflineCrossList(holder, itemlayout, elseVisibility, KPCrossUtils.getPubGPromoAllList(mCurrentContext), handler, size);
    }

    public void loadOfflineCrossList(View holder, int itemlayout, int elseVisibility, KPRequestCompletionListener<Boolean> handler, KPRequestCompletionListener<Boolean> clickHandler) {
        loadOfflineCrossList(holder, itemlayout, elseVisibility, KPCrossUtils.getPubGPromoAllList(mCurrentContext), handler, 1, clickHandler);
    }

    /**
     * Show Promo for List of KPPromoItems
     */
    public void loadOfflineCrossList(View holder, int itemlayout, int elseVisibility, List<KPPromoItem> itemslist, KPRequestCompletionListener<Boolean> handler, int size) {
        loadOfflineCrossList(holder, itemlayout, elseVisibility, itemslist, handler, size, null);
    }

    /**
     * Show Promo for List of KPPromoItems
     */
    public void loadOfflineCrossList(View holder, int itemlayout, int elseVisibility, List<KPPromoItem> itemslist, KPRequestCompletionListener<Boolean> handler, int size, KPRequestCompletionListener<Boolean> clickHandler) {
        onLoadOfflineCrossList(holder, itemlayout, elseVisibility, itemslist, handler, size, clickHandler);
    }

    /**
     * Does the work for every overload and for showLocalCrossAd. A non-empty list rebuilds the
     * holder's content and reports true. An empty list logs a no_app event, applies elseVisibility
     * only when offline, and reports false. Any exception on the way, such as a null list or a
     * holder that is not a LinearLayout, reaches the outer catch and reports false.
     */
    private void onLoadOfflineCrossList(final View holder, int itemlayout, int elseVisibility, final List<KPPromoItem> itemslist, KPRequestCompletionListener<Boolean> handler, int size, final KPRequestCompletionListener<Boolean> clickHandler) {

        try {

            if (itemslist.size() > 0) {

                if (holder != null) {
                    // Clearing the holder first stops repeated loads from stacking several strips.
                    // A failed cast is only logged here, but the same cast throws again at addView
                    // below.
                    try {
                        holder.setVisibility(View.VISIBLE);
                        ((LinearLayout) holder).removeAllViews();
                    } catch (Exception e) {
                        Log.v(KPCrossViewController.class.getName(), "More apps holder problem 1");
                    }
                }

                // Inflated without a parent, so the LayoutParams are supplied explicitly when it
                // is added to the holder.
                RelativeLayout hitemholder = (RelativeLayout) LayoutInflater.from(mCurrentContext).inflate(R.layout.horizontal_scroll_layout, null);

                RecyclerView promoListView = hitemholder.findViewById(R.id.moreappsholder);


                promoListView.setHasFixedSize(true);

                // Horizontal and not reversed; size is passed through for
                // KPCrossCustomLayoutManager to use.
                promoListView.setLayoutManager(new KPCrossCustomLayoutManager(mCurrentContext, size, LinearLayoutManager.HORIZONTAL, false));

                if (showAsAd) {
                    try {
                        // The label is shown and made clickable; any error here, such as a missing
                        // label view, is swallowed so the strip still loads.
                        hitemholder.findViewById(R.id.cross_ad_label).setVisibility(View.VISIBLE);
                        hitemholder.findViewById(R.id.cross_ad_label).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each tap builds a new attribution dialog whose single neutral OK
                                // button just dismisses it.
                                AlertDialog.Builder mdialog = new AlertDialog.Builder(mCurrentContext);
                                AlertDialog adialog = mdialog.create();
                                adialog.setTitle(mCurrentContext.getString(R.string.ad_attribution_1));
                                adialog.setMessage(mCurrentContext.getString(R.string.ad_attribution_2));
                                adialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                adialog.show();
                            }
                        });
                    } catch (Exception ignore) {
                    }
                } else {
                    hitemholder.findViewById(R.id.cross_ad_label).setVisibility(View.INVISIBLE);
                }


                // Fills the holder's width, wraps its height and carries a layout weight of 81.
                LinearLayout.LayoutParams mlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 81f);

                ((LinearLayout) holder).addView(hitemholder, mlayoutParams);


                // The item layout id is passed to the adapter together with the list and the
                // Context.
                KPCrossHItemAdapter itemAdapter = new KPCrossHItemAdapter(itemslist, mCurrentContext, itemlayout);


                promoListView.setAdapter(itemAdapter);

                itemAdapter.setOnItemClickListener(new KPCrossHItemAdapter.OnItemClickListener() {
                    public void onItemClick(View itemView, int position) {
                        // A position outside the list is ignored.
                        if (itemslist.size() > position) {

                            if (clickHandler != null) {
                                // The caller's click listener is told before the store or dialog
                                // opens, whatever the network state.
                                clickHandler.requestComplete(true);
                            }

                            KPPromoItem promoItem = itemslist.get(position);

                            Bundle firebaseReport = new Bundle();
                            // The tapped item's value serves both as the analytics key and as the
                            // store target passed to takeUserToTheStore.
                            firebaseReport.putString("user_clicked_for", promoItem.getItemvalue());

                            // Online: record has_internet and open the store. Offline: record
                            // no_internet and ask for internet activation instead.
                            if (KPCrossUtils.isNetworkPresent(mCurrentContext)) {
                                try {
                                    firebaseReport.putString("user_clicked_status", "has_internet");
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentContext);
                                    mFirebaseAnalytics.logEvent("user_clicked_record", firebaseReport);
                                } catch (Exception ignore) {

                                }

                                KPCrossUtils.takeUserToTheStore(mCurrentContext, promoItem.getItemvalue());
                            } else {
                                try {
                                    firebaseReport.putString("user_clicked_status", "no_internet");
                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentContext);
                                    mFirebaseAnalytics.logEvent("user_clicked_record", firebaseReport);
                                } catch (Exception ignore) {

                                }

                                if (mCurrentContext != null) {
                                    KPCrossUtils.showAskForInternetActivationDialog(mCurrentContext, promoItem, null);
                                }
                            }

                        }
                    }
                });


                try {
                    // One impression event per successful load, named by whether a network is
                    // present at display time; analytics failures never stop the load.
                    if (KPCrossUtils.isNetworkPresent(mCurrentContext)) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentContext);
                        mFirebaseAnalytics.logEvent("online_impr_count", new Bundle());
                    } else {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentContext);
                        mFirebaseAnalytics.logEvent("offline_impr_count", new Bundle());
                    }
                } catch (Exception ignored) {

                }

                if (handler != null) {
                    // Success is reported only after the strip, the adapter and the click listener
                    // are all in place.
                    handler.requestComplete(true);
                }
                // Returning here keeps the empty-list handling below from running as well.
                return;
            }

            try {
                Bundle firebaseReport = new Bundle();
                // The empty-list case is recorded as a user_clicked_record event with status
                // no_app.
                firebaseReport.putString("user_clicked_status", "no_app");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCurrentContext);
                mFirebaseAnalytics.logEvent("user_clicked_record", firebaseReport);
            } catch (Exception ignore) {

            }

            // When online, the holder keeps its current visibility; elseVisibility is applied only
            // offline.
            if (!KPCrossUtils.isNetworkPresent(mCurrentContext)) {
                if (holder != null) {
                    holder.setVisibility(elseVisibility);
                }
            }

            if (handler != null) {
                handler.requestComplete(false);
            }

        } catch (Exception e) {
            // Failure is reported the same way as an empty list, so callers cannot tell the two
            // apart.
            if (handler != null) {
                handler.requestComplete(false);
            }
            e.printStackTrace();
            Log.v(KPCrossViewController.class.getName(), "More apps holder problem 2");
        }

    }

    public void setMoreAppsHolder(View moreAppsHolder) throws Exception {
        // Only LinearLayout holders are accepted because loading casts the holder to LinearLayout.
        if (moreAppsHolder instanceof LinearLayout) {
            this.mMoreAppsHolder = moreAppsHolder;
        } else {
            throw new Exception("View is not a linear layout");
        }
    }

    public void showLocalCrossAd(View holder) {
        // Uses the local promo list instead of the full list, with the small item layout, size 1
        // and no callbacks.
        onLoadOfflineCrossList(holder, R.layout.smallpromo_itemlayout, View.INVISIBLE, KPCrossUtils.getLocalPromoList(mCurrentContext), null, 1, null);
    }

    public void showPromoMoreAppsHolder() {
        // Needs setMoreAppsHolder to have stored a holder first; with none stored, a non-empty
        // list fails at addView and the failure is only logged.
        loadOfflineCrossList(mMoreAppsHolder, View.INVISIBLE);
    }


}
