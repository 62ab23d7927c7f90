/*
 * Shows one banner in a LinearLayout holder for a promo item picked at random from the local promo
 * list, weighted by each item's priority. loadMRBannerController stores the pick in
 * currentDisplayedItem, then updateBannerHolder restyles the holder and populateBanner fills an
 * inflated custom_banner view. The controller is the click listener for the banner's parts. The ad
 * label opens an attribution dialog, and any other part logs a Firebase click event and then opens
 * the store, or asks for internet activation when offline.
 */
package com.cyvirex.promolab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MRCrossBannerController implements View.OnClickListener {
    private Context context;

    public MRCrossBannerController(Context context) {
        this.context = context;
    }

    /**
     * Item the banner currently shows; onClick reads it to decide where a click leads.
     */
    private KPPromoItem currentDisplayedItem;

    public void loadMRBannerController(View holder){
        try {
            List<KPPromoItem> itemslist = KPCrossUtils.getLocalPromoList(context);
            // Cleared before picking, so an empty list or a failed pick leaves no stale item for
            // onClick.
            currentDisplayedItem =null;
            if(itemslist.size()>0){

                List<KPPromoItem> playList = new ArrayList<>();
                for(int  i=0;i<itemslist.size();i++){

                    // Each item is added priority times. With priority 3 for A and 1 for B the
                    // list becomes A, A, A, B, so A is picked three times in four; a priority of
                    // zero or below adds nothing.
                    int priority = KPCrossUtils.getPriority(itemslist.get(i).getItemvalue());
                    while((priority--)>0){
                        playList.add(itemslist.get(i));
                    }
                }

                //playList now contains all items based on priorty

                Random ran = new Random();// random number generator

                // If every priority is zero or below, the list is empty, nextInt(0) throws, and
                // the outer catch leaves the holder untouched.
                currentDisplayedItem = playList.get(ran.nextInt(playList.size()));//used to get a random element from playlist

            }

            if(currentDisplayedItem !=null){

                // The holder is restyled and filled only when an item was chosen.
                updateBannerHolder(holder);
                populateBanner(holder,currentDisplayedItem);
            }

        }catch (Exception ignore){

        }
    }

    /**
     * A white background with no padding frames the banner view that populateBanner adds.
     */
    private void updateBannerHolder(View view){
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(0,0,0,0);
    }

    private void populateBanner(View holder,KPPromoItem currentDisplayedItem){
        holder.setVisibility(View.VISIBLE);

        // The holder must be a LinearLayout; this cast sits outside any try, so another type
        // throws to the catch in loadMRBannerController.
        LinearLayout holderLayout = (LinearLayout)holder;
        holderLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        View bannerView = inflater.inflate(R.layout.custom_banner,null);
        //assign listeners
        try {
            // Each part is wired to this controller in its own try, so a missing view only skips
            // its listener and leaves its reference null.
            bannerView.findViewById(R.id.cross_ad_label).setOnClickListener(this);
        } catch (Exception ignore) {

        }
        try {
            bannerView.setOnClickListener(this);
        } catch (Exception ignore) {

        }
        ImageView imgicon = null;
        try {
            imgicon =  bannerView.findViewById(R.id.app_icon);
            try {
                imgicon.setOnClickListener(this);
            } catch (Exception ignore) {

            }
        } catch (Exception ignore) {

        }
        TextView appName = null;
        try {
            appName =   bannerView.findViewById(R.id.app_name);
            try {
                appName.setOnClickListener(this);
            } catch (Exception ignore) {

            }
        } catch (Exception ignore) {

        }

        TextView description = null;
        try {
            description = bannerView.findViewById(R.id.app_description);
            try {
                description.setOnClickListener(this);
            } catch (Exception ignore) {

            }
        } catch (Exception ignore) {

        }
        RatingBar rate = null;
        try {
            rate = bannerView.findViewById(R.id.ratingBar);
            try {
                rate.setOnClickListener(this);
            } catch (Exception ignore) {

            }
        } catch (Exception ignore) {

        }

        TextView downloads = null;

        try {
            downloads = bannerView.findViewById(R.id.downloads);
            try {
                downloads.setOnClickListener(this);
            } catch (Exception ignore) {

            }
        } catch (Exception ignore) {

        }

        Button installButton = null;
        try {
            installButton = bannerView.findViewById(R.id.install_btn);
            try {
                installButton.setOnClickListener(this);
            } catch (Exception ignore) {

            }
        }catch (Exception ignore){

        }



        try{
            // Each field is filled only when its text is non-empty; a null view or value just
            // skips that field.
            if(currentDisplayedItem !=null && currentDisplayedItem.getTitledialog().length()>0){
                appName.setText(currentDisplayedItem.getTitledialog());
            }
        }catch (Exception ignore){


        }

        try{

            if(currentDisplayedItem !=null && currentDisplayedItem.getDesc_text().length()>0){
                description.setText(currentDisplayedItem.getDesc_text());
                description.setSelected(true);
            }
        }catch (Exception ignore){


        }

        try{

            if(currentDisplayedItem !=null && currentDisplayedItem.getItemvalue().length()>0){
                // The rating comes from KPCrossUtils.getRatingFor, keyed by the item value, rather
                // than from a field of the item.
                rate.setRating(KPCrossUtils.getRatingFor(currentDisplayedItem.getItemvalue()));
            }
        }catch (Exception ignore){


        }

        try{

            if(currentDisplayedItem !=null && currentDisplayedItem.getDownload_text().length()>0){
                downloads.setText(currentDisplayedItem.getDownload_text());
            }
        }catch (Exception ignore){


        }

        try{

            // If loading the icon throws, the launcher icon is set instead.
            if(currentDisplayedItem.getImglink().length()>0){
                Picasso.get().load(KPCrossUtils.getDrawableFor(currentDisplayedItem.getImglink())).into(imgicon);
            }

        }catch (Exception ignored){
            imgicon.setImageResource(R.mipmap.ic_cp_launcher);
        }
        // The banner is attached to the holder only after all its fields are set.
        holderLayout.addView(bannerView);

    }

    @Override
    public void onClick(View v) {
        // The ad label opens the attribution dialog with the view's own Context and returns there,
        // so it never counts as a store click.
        if (v.getId() == R.id.cross_ad_label){
            Context context = v.getContext();
            AlertDialog.Builder mdialog = new AlertDialog.Builder(context, R.style.DialogTheme);
            mdialog.setTitle(context.getString(R.string.ad_attribution_1));
            mdialog.setMessage(context.getString(R.string.ad_attribution_2));

            mdialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            mdialog.create().show();
            return;
        }else{
            //holder click
            if (currentDisplayedItem != null) {

                // Any other registered view counts as a click on the current item. It is logged
                // with the item's value and network status, then opens the store when online or
                // the activation dialog when offline.
                Bundle firebaseReport = new Bundle();
                firebaseReport.putString("user_clicked_for", currentDisplayedItem.getItemvalue());

                if (KPCrossUtils.isNetworkPresent(context)) {
                    try {
                        firebaseReport.putString("user_clicked_status", "has_internet");
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        mFirebaseAnalytics.logEvent("user_clicked_record", firebaseReport);
                    } catch (Exception ignore) {

                    }

                    KPCrossUtils.takeUserToTheStore(context, currentDisplayedItem.getItemvalue());
                } else {
                    try {
                        firebaseReport.putString("user_clicked_status", "no_internet");
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        mFirebaseAnalytics.logEvent("user_clicked_record", firebaseReport);
                    } catch (Exception ignore) {

                    }

                    if (context != null) {
                        KPCrossUtils.showAskForInternetActivationDialog(context, currentDisplayedItem, null);
                    }
                }

            }
        }



    }
}
