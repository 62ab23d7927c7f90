/*
 * Shows the store's products in a list, or a message when none came back. It passes product taps,
 * the trial button and the skip button to the host activity, which must implement Listener.
 * newInstance stores the screen id as an argument, and onCreateView reads it to label the skip
 * button. onCreateView wires the views and then starts the product query. The billing answer is
 * posted to a main-thread Handler and ignored once the fragment is no longer added.
 */
package com.draranor.audio_video_manager.subscriptionModel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.customDialog.ProductListAdapter;
import com.draranor.audio_video_manager.inAppPurchase.BillingHandler;
import com.draranor.audio_video_manager.inAppPurchase.BillingProvider;
import com.draranor.audio_video_manager.inAppPurchase.ProductInfo;
import com.draranor.audio_video_manager.inAppPurchase.ProductQueryResponse;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.List;

/**
 * The purchase screen: lists the products the store offers, or says that none is available; a
 * product, the trial button and the skip button are handed to the host's Listener.
 */
public class InAppPurchaseFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the screen id; arguments are restored when the
     * system recreates the fragment.
     */
    private static final String SCREEN_ID = "screen_id";
    /**
     * The screen opened by the automatic session prompt; other ids are opened by the user.
     */
    private static final int SESSION_PROMPT_SCREEN = 1;
    private Listener listener;
    private ProductListAdapter adapter;
    private View loadingPanel;
    private TextView messageView;
    private Handler handler;

    public static InAppPurchaseFragment newInstance(int screenId) {
        InAppPurchaseFragment fragment = new InAppPurchaseFragment();
        Bundle args = new Bundle();
        args.putInt(SCREEN_ID, screenId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement Listener.
        listener = (Listener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app_purchase, container, false);
        // Created on the main thread, so it is bound to the main looper; queryProducts uses it to
        // touch views from the billing callback.
        handler = new Handler();
        loadingPanel = view.findViewById(R.id.purchase_loading);
        messageView = view.findViewById(R.id.purchase_message);

        Button skipBtn = view.findViewById(R.id.purchase_skip_btn);
        // If the arguments are missing or the id is anything other than 1, the button reads
        // "close"; Utilities opens this screen with id 2.
        boolean sessionPrompt = getArguments() != null && getArguments().getInt(SCREEN_ID) == SESSION_PROMPT_SCREEN;
        skipBtn.setText(sessionPrompt ? R.string.purchase_screen_not_now : R.string.purchase_screen_close);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSkipBtnPressed();
            }
        });

        Button trialBtn = view.findViewById(R.id.purchase_trial_btn);
        // Hidden once Utilities.updateCanShowTrialOption stores false; visible by default.
        trialBtn.setVisibility(Utilities.canShowTrialOption(getContext()) ? View.VISIBLE : View.GONE);
        trialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStartTrialBtnClicked();
            }
        });

        RecyclerView productList = view.findViewById(R.id.purchase_product_list);
        productList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives the host listener, so taps on product rows reach the activity
        // directly.
        adapter = new ProductListAdapter(getContext(), listener);
        productList.setAdapter(adapter);
        // Started only after the adapter and the message views exist, because the callback writes
        // to them.
        queryProducts();
        return view;
    }

    private void queryProducts() {
        BillingHandler.getInstance(getActivity()).loadProducts(new BillingProvider.ProductQueryListener() {
            @Override
            public void onQueryFinished(final List<ProductInfo> productInfoList, final ProductQueryResponse response) {
                // The answer may come on any thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The answer can arrive after the fragment was removed, when the views and
                        // isAdded no longer hold.
                        if (!isAdded()) {
                            return;
                        }
                        loadingPanel.setVisibility(View.GONE);
                        // A null or empty list shows a message: "no internet" only for
                        // NO_INTERNET_CONNECTION, and "no product" for every other response.
                        if (productInfoList == null || productInfoList.isEmpty()) {
                            messageView.setText(response == ProductQueryResponse.NO_INTERNET_CONNECTION
                                    ? R.string.purchase_screen_no_internet : R.string.purchase_screen_no_product);
                            messageView.setVisibility(View.VISIBLE);
                        } else {
                            adapter.setFiles(productInfoList);
                        }
                    }
                });
            }
        });
    }

    /**
     * Extends the adapter's click interface so the host can be handed to ProductListAdapter as is.
     */
    public interface Listener extends ProductListAdapter.ProductItemClickListener {
        void onProductItemClicked(ProductInfo productInfo);

        void onSkipBtnPressed();

        void onStartTrialBtnClicked();
    }
}
