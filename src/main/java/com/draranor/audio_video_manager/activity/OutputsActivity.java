/*
 * Shows the app's output files in six tabs, one OutputListFragment per processor type, and
 * forwards search, sort, order, delete, share and action-mode calls to whichever tab page is
 * current. The pager, its tab listener and mHandler are created only in setupOutputs, which runs
 * from permissionGrunted after the storage check. The last search term, sort direction and order
 * are kept in fields, so switching tabs reapplies them to the newly shown page after a half-second
 * delay. Non-subscribed users get a delayed banner, which the lifecycle callbacks pause, resume
 * and destroy, and which onResume swaps for a cross-promo banner once ads are disabled.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.ViewPagerAdapter;
import com.draranor.audio_video_manager.fragment.OutputListFragment;
import com.draranor.audio_video_manager.module.SearchManagerModule;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.KpAdActivityMonitor;
import com.cyvirex.promolab.MRCrossBannerController;

public class OutputsActivity extends SearchManagerModule implements OutputListFragment.ActionModeListener {

    private static String FOCUS_SELECTOR = "focusSelector";

    /**
     * Last value passed to performSearch; with sortIn and orderBy it stays null until first set,
     * and while any of the three is non-null, selecting a tab triggers a reload with them.
     */
    private String searchTerm;
    private String sortIn;
    private OrderBy orderBy;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * Refreshed by updateCurrentFragment before every forward, because the pager's current page
     * can change between calls.
     */
    private Fragment currentFragment;
    private KPBannerController mKpBannerController;


    /**
     * Assigned in setupOutputs and used to postpone tab-change work by 500 ms.
     */
    private Handler mHandler;
    private String order;

    /**
     * The position is captured as final, so the delayed task ends action mode on the tab that was
     * left, not on whatever tab is current 500 ms later. Any exception, including a
     * ClassCastException if that page is not an OutputListFragment, is swallowed.
     */
    private void dismissActionMode(final int position) {

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment fragment = getLastFragment(position);
                    if (fragment != null)
                        ((OutputListFragment) fragment).dismisActionMode();
                } catch (Exception ignored) {

                }
            }
        }, 500);

    }


    /**
     * Packs the folder name and fragment id into the arguments of a fresh OutputListFragment.
     */
    private Fragment getFragment(String folder, int fragmentID) {
        Bundle args = new Bundle();
        args.putString("FOLDER_NAME", folder);
        args.putInt("FRAGMENT_ID", fragmentID);
        Fragment fragment = new OutputListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Maps a processor type to a tab index, which must match the addFragment order in
     * setupViewPager. With any intent extras present the type comes from FOCUSED_TAB; otherwise it
     * is the recently used type from SharedPref. Example: extras without FOCUSED_TAB yield null,
     * which becomes AUDIO_CUTTER, tab 0; an extra of another type throws a ClassCastException,
     * which is caught, and the type stays AUDIO_CUTTER.
     */
    private int getSelectedTab() {
        ProcessorsFactory.ProcessorType type = ProcessorsFactory.ProcessorType.AUDIO_CUTTER;
        try {
            if (getIntent().getExtras() != null)
                type = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("FOCUSED_TAB");
            else
                type = SharedPref.getRecentProcessorType(this);
        } catch (Exception ignored) {
        }

        // Needed because a switch on a null enum throws NullPointerException.
        if (type == null) type = ProcessorsFactory.ProcessorType.AUDIO_CUTTER;

        switch (type) {
            case AUDIO_CUTTER:
                return 0;
            case AUDIO_CONVERTER:
                return 1;
            case AUDIO_MERGER:
                return 2;
            case VIDEO_TO_AUDIO:
                return 3;
            case VIDEO_CONVERTER:
                return 4;
            case VIDEO_CUTTER:
                return 5;
            default:
                return 0;
        }
    }


    /**
     * After MetaData.BANNER_AD_CALL_DELAY the holder is shown. Online with ads allowed, a
     * cross-promo banner is used if permitted, otherwise the network banner; offline or with ads
     * disabled, the cross-promo banner is always used.
     */
    private void initAdLoader() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen already destroyed gets no banner.
                if (isDestroyed()) return;
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                boolean isAdDisabled = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(OutputsActivity.this);
                if (KPUtils.isNetworkPresent(OutputsActivity.this) && !isAdDisabled)
                    if (KPCrossUtils.canShowCrossPromo(OutputsActivity.this))
                        showKPCrossPromoAd();
                    else
                        showKPBannerAd();
                else
                    showKPCrossPromoAd();

            }
        }, MetaData.BANNER_AD_CALL_DELAY);
    }

    private boolean isSubscribedUser() {
        if (User.type == User.Type.SUBSCRIBED)
            return true;
        else
            return false;
    }

    /**
     * Forces onCreateOptionsMenu to run again, rebuilding the menu.
     */
    private void resetSortInOption() {
        supportInvalidateOptionsMenu();
    }

    private void setFocusOnSpecificTab() {
        viewPager.setCurrentItem(getSelectedTab());

    }


    /**
     * The adapter must be set before setupWithViewPager so the tabs are built from its pages.
     */
    private void setupOutputs() {
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        mHandler = new Handler();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {

                // No reload is posted before the user has searched, sorted or ordered at least
                // once. reload looks the page up through the pager's current item when the delayed
                // task runs.
                if (searchTerm != null || sortIn != null || orderBy != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reload(searchTerm, orderBy, sortIn);
                        }
                    }, 500);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                dismissActionMode(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Page order here must match the indices returned by getSelectedTab.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(getResources().getString(R.string.audio_cutter));
        adapter.addFragment(getResources().getString(R.string.audio_converter));
        adapter.addFragment(getResources().getString(R.string.audio_merger));
        adapter.addFragment(getResources().getString(R.string.video_to_audio));
        adapter.addFragment(getResources().getString(R.string.video_converter));
        adapter.addFragment(getResources().getString(R.string.video_cutter));

        viewPager.setAdapter(adapter);

        // Keeps up to three pages on each side of the current one alive; for example, on tab 0
        // pages 0 to 3 are kept.
        viewPager.setOffscreenPageLimit(3);

        // Runs after setAdapter, since setCurrentItem needs the pages to exist.
        setFocusOnSpecificTab();
    }

    private void showInterstitialAd() {
        boolean isAdDisabled = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);
        if (!isAdDisabled)
            FullScreenAd.getInstance(this).showFullScreenAd(this);
    }

    /**
     * If building throws, the field keeps its prior value, null on first use, so the lifecycle
     * callbacks skip it.
     */
    private void showKPBannerAd() {
        try {
            mKpBannerController = new KPBannerController.Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));

    }

    private void updateCurrentFragment() {
        this.currentFragment = getCurrentFragment();
    }

    // The ViewPager's fragment manager tags each page with the pager's view id and position
    public Fragment getCurrentFragment() {
        // findFragmentByTag gives null when the page at the current position has not been created
        // yet.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:2131362403:" + viewPager.getCurrentItem());
    }


    public Fragment getFragment(int fragmentPos) {
        // Null until setupViewPager has created the adapter.
        if (adapter == null) return null;
        return adapter.getItem(fragmentPos);
    }

    /**
     * Same tag lookup for any position; a missing page gives null, and only a thrown exception
     * falls back to the current page.
     */
    public Fragment getLastFragment(int fragmentPos) {
        try {
            return getSupportFragmentManager().findFragmentByTag("android:switcher:2131362403:" + fragmentPos);
        } catch (Exception e) {
            return getCurrentFragment();
        }
    }

    /**
     * For a non-subscribed user whose ads are disabled, the network banner is destroyed, the
     * holder emptied and a cross-promo banner loaded in its place; errors such as a failed
     * LinearLayout cast are ignored.
     */
    public void removeBannerOnAdDisable() {
        boolean isAdDisabled = KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);
        try {
            if (!isSubscribedUser() && isAdDisabled) {
                if (mKpBannerController != null) {
                    mKpBannerController.onBannerDestroy();
                }
                ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
                showKPCrossPromoAd();
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The toolbar's up arrow and a permission refusal both come through here as well.
        MetaData.MAIN_PAGE_ENTRY_COUNTER = 5;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outputs);

        // Only a NullPointerException from the action bar setup is caught and logged.
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getResources().getString(R.string.outputs));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // No pager exists until permissionGrunted runs setupOutputs.
        checkPermission();

        // Subscribed users never load any banner.
        if (!isSubscribedUser())
            initAdLoader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The item is expected in the menu after the superclass call; this screen hides it.
        MenuItem item = menu.findItem(R.id.action_default_file_picker);

        item.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null)
            mKpBannerController.onBannerDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null)
            mKpBannerController.onBannerPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
        // Runs on every resume, so ads disabled while the screen was away are replaced on return.
        removeBannerOnAdDisable();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void performSearch(String query) {
        try {
            // Stored before the lookup, so a later tab switch reapplies the term even if no page
            // is found now.
            this.searchTerm = query;
            updateCurrentFragment();
            if (currentFragment != null) {
                ((OutputListFragment) currentFragment).performSearch(query);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void permissionGrunted() {
        // Directories are created before the pages are built.
        Utils.makeAllDirs();
        setupOutputs();
    }

    @Override
    public void permissionNotGrunted() {
        // Refusing the permission leaves the screen.
        onBackPressed();
    }

    @Override
    public void reload(String query, OrderBy orderBy, String sortIn) {
        try {
            // Queries the page current at call time; when called after a tab change, that is the
            // newly selected tab.
            updateCurrentFragment();

            if (currentFragment != null) {
                ((OutputListFragment) currentFragment).reload(query, this.orderBy, sortIn);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void sortIn(String direction) {
        try {
            // Stored first so that tab changes reapply it.
            this.sortIn = direction;
            updateCurrentFragment();
            if (currentFragment != null) {
                ((OutputListFragment) currentFragment).sortIn(direction);

            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void updateOrder(OrderBy orderBy) {
        try {
            // Stored first so that tab changes reapply it.
            this.orderBy = orderBy;
            updateCurrentFragment();
            if (currentFragment != null) {
                ((OutputListFragment) currentFragment).orderBy(orderBy);
            }
        } catch (Exception ignored) {
        }
    }


    @Override
    public void deleteRows(SparseBooleanArray checkedItems) {
        // Unlike the search, sort and order forwards, this one has no catch, so exceptions reach
        // the caller.
        updateCurrentFragment();
        if (currentFragment != null) {
            ((OutputListFragment) currentFragment).deleteRows(checkedItems);
        }
    }

    @Override
    public void shareFiles(SparseBooleanArray checkedItems) {
        // Also uncaught, and acts on the page current at call time.
        updateCurrentFragment();
        if (currentFragment != null) {
            ((OutputListFragment) currentFragment).shareFiles(checkedItems);
        }
    }


    @Override
    public void setNullToActionMode() {
        // Clears action mode only on the current page; unselected tabs are handled by
        // dismissActionMode.
        updateCurrentFragment();
        if (currentFragment != null) {
            ((OutputListFragment) currentFragment).setNullToActionMode();
        }
    }


}
