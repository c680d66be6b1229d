/*
 * Runs the app's main screen after sign-in: a three-page pager (recent chats, users, favourites)
 * with a styled tab strip, a two-button boom menu, banner and interstitial ad scheduling, and
 * in-app billing for three products. onCreate checks for a signed-in Firebase user, then wires
 * presence, the pager, billing and the ad timers. Presence is kept in two places: the user's
 * connections and lastseen database nodes, and a remote status URL called through ServiceClient.
 * Going to the background, pressing Home or destroying the activity writes the offline state, and
 * resuming writes online again. Billing flows from setupBilling to queryInventory to
 * purchaseListener, and from showInviteDialog to launchPurchaseFlow (request code 10001) to
 * onActivityResult to purchaseResultListener; each product's ownership is mirrored into
 * UserPreferences. The static instance, activeSession and showAds fields are shared with other
 * classes and change with this activity's lifecycle.
 */
package com.dralelor.chatapp.chatapplication.acties;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.j;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.adapters.MainPagerAdapter;
import com.dralelor.chatapp.chatapplication.apputils.AppUtils;
import com.dralelor.chatapp.chatapplication.apputils.HomeKeyWatcher;
import com.dralelor.chatapp.chatapplication.apputils.NetworkReceiver;
import com.dralelor.chatapp.chatapplication.apputils.ServiceClient;
import com.dralelor.chatapp.chatapplication.apputils.StickyService;
import com.dralelor.chatapp.chatapplication.billing.BillingHelper;
import com.dralelor.chatapp.chatapplication.billing.Inventory;
import com.dralelor.chatapp.chatapplication.billing.Purchase;
import com.dralelor.chatapp.chatapplication.billing.PurchaseResult;
import com.dralelor.chatapp.chatapplication.customviews.TextViewPlus;
import com.dralelor.chatapp.chatapplication.fragments.ChatUserFragment;
import com.dralelor.chatapp.chatapplication.fragments.RecentChatsFragment;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks on the three tab layouts, for boom menu clicks through a(int), and for
 * ServiceClient responses, whose body is empty. The connection-failure and ValueEventListener
 * callbacks are implemented with empty bodies; live presence is handled by the anonymous listener
 * built in setupPresence.
 */
public class MainActivityOne extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, ValueEventListener, BoomMenuButton.d, ServiceClient.ResponseCallback {
    LinearLayout usersTabLayout;
    LinearLayout favouriteTabLayout;
    BroadcastReceiver networkReceiver;
    UserPreferences prefs;
    AdRequest adRequest;
    Timer adTimer, interstitialTimer;
    /**
     * Set to true once an inventory query returns at least one purchase. Nothing in this class
     * resets it to false.
     */
    boolean purchasesLoaded = false;
    MainPagerAdapter pagerAdapter;
    TextView chatsTabText;
    TextViewPlus usersTabText, favouriteTabText;
    ImageView chatsTabIcon, usersTabIcon, favouriteTabIcon;
    LinearLayout chatsTabLayout;
    /**
     * Assigned in onCreate only after the signed-in check passes, and cleared in onDestroy, so
     * getInstance returns null before that point and after destruction.
     */
    public static MainActivityOne instance;
    /**
     * Cleared to null when this activity is destroyed.
     */
    public static ChatMessage2 activeSession;
    /**
     * Static gate read by every ad timer task and by the interstitial listener. It is set false by
     * a purchase, by going offline and by onDestroy, and recomputed on every resume as the inverse
     * of prefs.getAds().
     */
    public static boolean showAds = true;
    Dialog inviteDialog;
    HomeKeyWatcher homeKeyWatcher;
    ServiceClient statusRequest;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    DatabaseReference connectionsRef, lastSeenRef, connectedRef;
    ValueEventListener presenceListener;
    /**
     * Written to the user's connections node and substituted into the status service URL; "0"
     * marks offline and "1" online.
     */
    public static String STATUS_OFFLINE = "0", STATUS_ONLINE = "1";
    public ViewPager viewPager;
    private AdView adView;
    private BoomMenuButton boomMenu;
    /**
     * Reset to false in onCreate and set to true in onDestroy. onUserLeaveHint consumes a true
     * value instead of writing the offline state.
     */
    public boolean isExiting = false;
    com.google.android.gms.ads.reward.b rewardedVideoAd;
    InterstitialAd interstitialAd;
    /**
     * Set only by the billing setup callback; the three purchase methods refuse with
     * purchase_can_not until it is true.
     */
    private boolean billingReady = false;
    /**
     * Makes loadMenuResources run on the first window focus change only.
     */
    private boolean menuInitialized = false;
    BillingHelper billingHelper;
    /**
     * Holds the token of the most recent finished purchase and is passed into each later
     * launchPurchaseFlow call; it starts empty.
     */
    private String purchaseToken = "";
    /**
     * Handed to the BillingHelper constructor in setupBilling.
     */
    private String billingPublicKey = "YOUR_BILLING_PUBLIC_KEY";
    /**
     * Product ids map to preference flags: adsProductId to setAds, pingProductId to setPurchase,
     * genderProductId to setPGender. The same strings are compared with purchase.getSku() when a
     * purchase finishes.
     */
    private String adsProductId = "com.dralelor.chatapp.ads";
    private String pingProductId = "com.dralelor.chatapp.ping";
    private String genderProductId = "com.dralelor.chatapp.gender";
    /**
     * Only index 0 is read, by getMenuColor, so every menu button gets the same colour.
     */
    private String[] menuColors = {"#ffffff"};
    /**
     * Sizes the icon, text and colour arrays. menuIconRes and the local label array in
     * loadMenuResources each hold exactly two entries, so raising this count without extending
     * them fails with ArrayIndexOutOfBoundsException.
     */
    int menuCount = 2;
    Drawable[] menuIcons = new Drawable[menuCount];
    int[] menuIconRes = {R.drawable.iu, R.drawable.ip};
    String[] menuTexts = new String[menuCount];
    /**
     * For each button, index 1 holds getMenuColor() and index 0 a value derived from it by
     * j.a().c, filled in setupBoomMenu.
     */
    int[][] menuColorPairs = new int[menuCount][2];
    /**
     * Receives inventory results after billing setup succeeds and again after a purchase result
     * has been handled. It copies ownership of each product into preferences so later sessions
     * know what was bought.
     */
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onInventoryLoaded(PurchaseResult result, Inventory inventory) {
            // Does nothing on a failed query or before setup has marked billing ready, so
            // preferences keep their earlier values.
            if (result.isFailure()) return;
            if (!billingReady) return;
            List<Purchase> purchaseList = inventory.getAllPurchases();
            if (purchaseList != null && purchaseList.size() > 0) {
                // Owning the ads product sets the ads preference, turns off showAds, cancels both
                // ad timers and hides the banner. The timers are created in onCreate, and this
                // branch expects them to exist by the time the inventory arrives.
                if (inventory.hasPurchase(adsProductId)) {
                    purchaseList.add(inventory.getPurchase(adsProductId));
                    if (!prefs.getAds()) {
                        prefs.setAds(true);
                    }
                    showAds = false;
                    adTimer.cancel();
                    interstitialTimer.cancel();
                    adView.setVisibility(View.GONE);
                }

                // Owning the ping product turns on the isPurchased preference. Preferences are
                // only switched on here, never off.
                if (inventory.hasPurchase(pingProductId)) {
                    Purchase purchase = inventory.getPurchase(pingProductId);
                    purchaseList.add(purchase);
                    if (!prefs.isPurchased()) {
                        prefs.setPurchase(true);
                    }
                }

                // Owning the gender product turns on the PGender preference.
                if (inventory.hasPurchase(genderProductId)) {
                    purchaseList.add(inventory.getPurchase(genderProductId));
                    if (!prefs.getPGender()) {
                        prefs.setPGender(true);
                    }
                }
            }

            // For example, an inventory with only the gender product makes the list non-empty, so
            // purchasesLoaded becomes true.
            if (purchaseList.size() > 0) {
                purchasesLoaded = true;
            }

        }
    };
    /**
     * Called by BillingHelper when a flow started by purchaseAds, purchasePing or purchaseGender
     * finishes. A failed result returns silently with no dialog. Otherwise the token is stored
     * first, then the purchased SKU's flag is set and a thank-you dialog is shown.
     */
    BillingHelper.PurchaseResultListener purchaseResultListener = new BillingHelper.PurchaseResultListener() {
        @Override
        public void onPurchaseFinished(PurchaseResult result, Purchase purchase) {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                return;
            }
            // The token is saved before any preference changes, so the next launchPurchaseFlow
            // call receives it.
            if (!savePurchaseToken(purchase)) {
                showMessageDialog(getResources().getString(R.string.purchase_error));
                return;
            }
            // A purchase carries one SKU, so at most one of these three independent checks
            // matches. The ads branch repeats the inventory handling: preference, showAds, both
            // timers and the banner.
            if (purchase.getSku().equals(adsProductId)) {
                // bought the premium upgrade!
                prefs.setAds(true);
                showAds = false;
                adTimer.cancel();
                interstitialTimer.cancel();

                adView.setVisibility(View.GONE);
                showMessageDialog(getResources().getString(R.string.thanks));

            }

            if (purchase.getSku().equals(pingProductId)) {
                // bought the premium upgrade!
                prefs.setPurchase(true);
                showMessageDialog(getResources().getString(R.string.thanks));
            }
            if (purchase.getSku().equals(genderProductId)) {
                // bought the premium upgrade!
                prefs.setPGender(true);
                showMessageDialog(getResources().getString(R.string.thanks));

            }


        }
    };

    /**
     * Registers NetworkReceiver for connectivity changes only on API 24 and above. On older
     * versions the field is still assigned but never registered, which is why onDestroy wraps
     * unregistering in try/catch.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Loads one drawable per entry of menuIconRes, fills every label with an empty string, then
     * builds the menu. It depends on the menuIcons and menuTexts arrays being filled before
     * setupBoomMenu reads them.
     */
    private void loadMenuResources() {
        for (int i = 0; i < menuCount; i++) {
            menuIcons[i] = android.support.v4.content.ContextCompat.getDrawable(this, menuIconRes[i]);
        }
        final String[] menuText = {"", ""};
        for (int i = 0; i < menuCount; i++) {
            menuTexts[i] = menuText[i];
        }
        setupBoomMenu();
    }

    /**
     * Fixed button placement passed to the builder in setupBoomMenu.
     */
    private com.nightonke.boommenu.b.f getMenuPattern() {
        return com.nightonke.boommenu.b.f.CIRCLE_2_1;
    }

    /**
     * Returns null whenever no MainActivityOne is between a successful onCreate and onDestroy.
     */
    public static MainActivityOne getInstance() {
        return instance;
    }

    /**
     * Marks the chats tab selected: bold white text and the yellow chat icon. The other two tabs
     * get regular font, login_text_color and white icons. showUsersTab and showFavouriteTab follow
     * the same pattern for their own tab.
     */
    public void showChatsTab() {
        AppUtils.setBoldFont(chatsTabText, this);
        AppUtils.setRegularFont(usersTabText, this);
        AppUtils.setRegularFont(favouriteTabText, this);
        chatsTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.white));
        usersTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.login_text_color));
        favouriteTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.login_text_color));
        chatsTabIcon.setImageResource(R.drawable.tab_icon_chat_yellow);
        usersTabIcon.setImageResource(R.drawable.tab_icon_user_white);
        favouriteTabIcon.setImageResource(R.drawable.tab_icon_fav_white);
    }

    /**
     * Styles the users tab as selected and resets the chats and favourites tabs.
     */
    public void showUsersTab() {
        AppUtils.setBoldFont(usersTabText, this);
        AppUtils.setRegularFont(chatsTabText, this);
        AppUtils.setRegularFont(favouriteTabText, this);
        usersTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.white));
        chatsTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.login_text_color));
        favouriteTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.login_text_color));
        chatsTabIcon.setImageResource(R.drawable.tab_icon_chat_white);
        usersTabIcon.setImageResource(R.drawable.tab_icon_user_yellow);
        favouriteTabIcon.setImageResource(R.drawable.tab_icon_fav_white);
    }

    /**
     * Styles the favourites tab as selected and resets the other two.
     */
    public void showFavouriteTab() {
        AppUtils.setBoldFont(favouriteTabText, this);
        AppUtils.setRegularFont(chatsTabText, this);
        AppUtils.setRegularFont(usersTabText, this);
        usersTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.login_text_color));
        chatsTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.login_text_color));
        favouriteTabText.setTextColor(android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.white));
        chatsTabIcon.setImageResource(R.drawable.tab_icon_chat_white);
        usersTabIcon.setImageResource(R.drawable.tab_icon_user_white);
        favouriteTabIcon.setImageResource(R.drawable.tab_icon_fav_yellow);
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    /**
     * Non-cancellable confirmation dialog; only its two buttons close it. The exit button cancels
     * both ad timers before finish() so their tasks stop posting work for a finishing activity.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_exit);

        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                adTimer.cancel();
                interstitialTimer.cancel();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * viewPager is assigned only here, and onCreate calls this only when the network is available.
     * Any method that uses viewPager relies on this having run.
     */
    public void setupViewPager() {
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Keeps the tab strip in sync with swipes and hides the soft keyboard on every page change.
     * Position 0 selects chats, 1 selects users, and any other position selects favourites.
     */
    public void setupPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                hideKeyboard();
                if (position == 0) {
                    showChatsTab();
                } else if (position == 1) {
                    showUsersTab();
                } else {
                    showFavouriteTab();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Does nothing when no view has focus, since there is no window token to pass.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Boom menu click callback. Button 0 opens UpdateActivity. Any other button shows
     * purchase_done_already only when all three products are owned. Otherwise it opens the
     * purchase dialog in "ads" mode, even if only the ads product is still unbought.
     */
    @Override
    public void a(int index) {

        if (index == 0) {
            startActivity(new Intent(getApplicationContext(), UpdateActivity.class));
        } else {
            if (prefs.isPurchased() && prefs.getAds() && prefs.getPGender()) {
                showMessageDialog(getResources().getString(R.string.purchase_done_already));
            } else {
                showInviteDialog("ads");
            }
        }
    }

    /**
     * Empty body; a connection failure has no effect here.
     */
    @Override
    public void a(ConnectionResult connectionResult) {

    }


    /**
     * Empty body; presence snapshots are handled by the listener attached in setupPresence.
     */
    @Override
    public void a(DataSnapshot snapshot) {

    }

    @Override
    public void a(DatabaseError error) {

    }

    /**
     * Generic one-button message built on the dialog_no_users layout. It can't be cancelled by
     * back or an outside touch; only the OK button dismisses it.
     */
    public void showMessageDialog(String text) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_no_users);
        TextView textView = (TextView) dialog.findViewById(R.id.dialog_text);
        textView.setText(text);
        dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Stores the purchase token in purchaseToken and reports success to purchaseResultListener.
     */
    boolean savePurchaseToken(Purchase purchase) {
        purchaseToken = purchase.getToken();
        return true;
    }


    /**
     * The type string chooses both the dialog's text and icon and the action its button runs:
     * "ads", "ping" and "gender" start purchase flows, "rate" calls rateApp, and any other value
     * falls back to inviteFriends. For example, "gender" shows purchase_gender with icon_gender
     * and buy_price, and tapping runs purchaseGender. The dialog is kept in a field so onDestroy
     * can dismiss it.
     */
    public void showInviteDialog(String typeInvite) {
        final String type = typeInvite;
        inviteDialog = new Dialog(this);
        inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inviteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inviteDialog.setCanceledOnTouchOutside(true);
        inviteDialog.setCancelable(true);
        inviteDialog.setContentView(R.layout.dialog_invite_new);
        TextView textViewRemove = (TextView) inviteDialog.findViewById(R.id.text_remove);
        ImageView icon = (ImageView) inviteDialog.findViewById(R.id.icon);
        TextView textViewInvite = (TextView) inviteDialog.findViewById(R.id.text_invite);
        textViewInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("ads")) {
                    purchaseAds();
                } else if (type.equals("ping")) {
                    purchasePing();
                } else if (type.equals("gender")) {
                    purchaseGender();
                } else if (type.equals("rate")) {
                    rateApp();
                } else {
                    inviteFriends();
                }
                // Dismissed after the action is started, whichever action it was.
                inviteDialog.dismiss();
            }
        });

        if (type.equals("ads")) {
            textViewRemove.setText(getResources().getString(R.string.remove_ads));
            icon.setImageResource(R.drawable.icon_removeads);
            textViewInvite.setText(getResources().getString(R.string.buy_price));
        } else if (type.equals("ping")) {
            textViewRemove.setText(getResources().getString(R.string.purvchaseapp));
            icon.setImageResource(R.drawable.icon_user_d);
            textViewInvite.setText(getResources().getString(R.string.buy_price));
        } else if (type.equals("rate")) {
            textViewRemove.setText(getResources().getString(R.string.rateapp));
            icon.setImageResource(R.drawable.icon_rate);
            textViewInvite.setText(getResources().getString(R.string.text_rate));
        } else if (type.equals("gender")) {
            textViewRemove.setText(getResources().getString(R.string.purchase_gender));
            icon.setImageResource(R.drawable.icon_gender);
            textViewInvite.setText(getResources().getString(R.string.buy_price));
        } else {
            textViewRemove.setText(getResources().getString(R.string.invite));
            icon.setImageResource(R.drawable.icon_invite);
            textViewInvite.setText(getResources().getString(R.string.text_invite));
        }
        inviteDialog.show();
    }

    /**
     * Runs only while the pager has children and page 0 or 1 is showing. After a 2000 ms delay on
     * a Timer thread it hops to the UI thread and asks adapter item 0, cast to
     * RecentChatsFragment, to reload with the given refresh flag. Each call creates its own Timer.
     */
    public void updateChatFragment(final boolean refresh) {
        if (viewPager.getChildCount() > 0 && viewPager.getCurrentItem() < 2) {
            Timer refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RecentChatsFragment fragment = (RecentChatsFragment) ((MainPagerAdapter) viewPager.getAdapter()).getItem(0);
                            fragment.loadRecentChats(refresh);
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * Responses from the status service are ignored.
     */
    @Override
    public void onResponse(String response) {

    }

    /**
     * Formats the url_chat_status string resource with the status and the stored app user id, so
     * callers pass STATUS_ONLINE or STATUS_OFFLINE. A new ServiceClient is created for each call
     * and the previous one is replaced in statusRequest. The URL is also printed to standard
     * output.
     */
    public void callStatusService(String status) {
        String url = getString(R.string.url_chat_status, status, new UserPreferences(this).getAppUserId());
        System.out.println("callstatusservice: URL: " + url);
        statusRequest = new ServiceClient(this, this);
        statusRequest.request(url, true);
    }

    /**
     * Pressing Home writes the offline state through setOfflineStatus, while opening recent apps
     * does nothing. The watcher is unregistered in onDestroy.
     */
    public void initHomeKeyWatcher() {
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKey() {
                setOfflineStatus();
            }

            @Override
            public void onRecentAppsOpened() {

            }
        });
        homeKeyWatcher.register();
    }

    /**
     * Runs only when prefs.getAds() is false. It makes a banner call with the shared adRequest, a
     * one-shot interstitial call after 10 s on its own Timer, and a repeating interstitial call on
     * adTimer. All of the interstitial calls are posted to the UI thread and skipped while showAds
     * is false.
     */
    public void loadAds() {

        adView.a(adRequest);
        TimerTask adLoadTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showAds)
                            interstitialAd.a(adRequest);
                    }
                });
            }
        };
        // This Timer isn't stored in a field, so exiting cancels only adTimer and
        // interstitialTimer.
        new Timer().schedule(adLoadTimerTask, 10 * 1000);
        TimerTask adTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showAds)
                            interstitialAd.a(adRequest);
                    }
                });
            }
        };

        // Fixed-rate schedule with a 50 s delay and a 60 s period: the task fires at 50 s, 110 s,
        // 170 s and so on.
        adTimer.scheduleAtFixedRate(adTimerTask, 50 * 1000, 60 * 1000);
        // The listener re-checks showAds when its callback fires, so a purchase or going offline
        // after the request suppresses the follow-up interstitialAd.a() call.
        interstitialAd.a(new AdListener() {
            @Override
            public void a() {
                super.a();
                if (showAds) interstitialAd.a();
            }
        });
    }

    /**
     * Turns off ads, then writes the current epoch milliseconds as a string to lastseen and
     * STATUS_OFFLINE to connections, then calls the status service. Both references are created on
     * demand from currentUser, so currentUser must be non-null here. onDestroy and onUserLeaveHint
     * repeat the same sequence.
     */
    public void setOfflineStatus() {
        showAds = false;
        String lastSeen = String.valueOf(System.currentTimeMillis());
        if (lastSeenRef == null)
            lastSeenRef = FirebaseDatabase.a().a("user/" + currentUser.a() + "/lastseen");
        if (connectionsRef == null)
            connectionsRef = FirebaseDatabase.a().a("user/" + currentUser.a() + "/connections");
        lastSeenRef.a((Object) lastSeen);
        lastSeenRef.a();
        connectionsRef.a((Object) STATUS_OFFLINE);
        connectionsRef.a();
        callStatusService(STATUS_OFFLINE);
    }

    /**
     * Request code 100 belongs to the rewarded video flow and turns showAds back on. Request code
     * 10001 is the billing code used by all three purchase methods. When the helper reports it
     * handled the result, the inventory is queried again so preferences match what the store
     * holds. Other codes get only the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            rewardedVideoAd.b(this);
            showAds = true;
        } else {
            if (requestCode == 10001) {
                if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    billingHelper.queryInventory(purchaseListener);
                }
            }
        }

    }

    /**
     * Back works in stages. When boomMenu.b() is false, it calls boomMenu.c(). Otherwise, when the
     * users fragment (adapter item 1) has search text, it calls selectAllGenders on that fragment.
     * Only after that does back show the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (!boomMenu.b()) {
            boomMenu.c();
        } else {
            if (((ChatUserFragment) pagerAdapter.getItem(1)).searchText.length() > 0)
                ((ChatUserFragment) pagerAdapter.getItem(1)).selectAllGenders();
            else
                showExitDialog();
        }

    }

    /**
     * Maps each tab layout to its pager page (chats 0, users 1, favourites 2) and restyles the tab
     * at once instead of waiting for the page listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_update_screen: {
                startActivity(new Intent(getApplicationContext(), UpdateActivity.class));
                break;
            }
            case R.id.recent_linear_chats: {
                showChatsTab();
                viewPager.setCurrentItem(0);
                break;
            }
            case R.id.recent_linear_users: {
                showUsersTab();
                viewPager.setCurrentItem(1);
                break;
            }
            case R.id.recent_linear_favourite: {
                showFavouriteTab();
                viewPager.setCurrentItem(2);
                break;
            }
        }
    }

    /**
     * Order matters here. Window flags, layout, ads setup and preferences come before the
     * signed-in check. The check returns early, so without a user no tabs, billing or timers
     * exist, and onDestroy null-checks for that case. Network-dependent setup, billing, and then
     * the timers follow, and the timers must exist before loadAds schedules on adTimer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main_one);
        AppUtils.isLoading = false;
        registerNetworkReceiver();
        boomMenu = (BoomMenuButton) findViewById(R.id.imageview_update_screen);
        com.google.android.gms.ads.h.a(this, getResources().getString(R.string.addmob_appid));
        rewardedVideoAd = com.google.android.gms.ads.h.a(this);
        showAds = true;
        isExiting = false;
        prefs = new UserPreferences(this);
        com.google.android.gms.ads.h.a(this, getString(R.string.addmob_appid));
        adView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().a();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.a(getResources().getString(R.string.admob_intersitials));
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        // Without a signed-in user the activity opens LoginMaleActivity and finishes before
        // instance is set.
        if (currentUser == null) {
            startActivity(new Intent(this, LoginMaleActivity.class));
            finish();
            return;
        }

        chatsTabText = (TextView) findViewById(R.id.recent_textview_chats);
        usersTabText = (TextViewPlus) findViewById(R.id.recent_textview_users);
        favouriteTabText = (TextViewPlus) findViewById(R.id.recent_textview_favourite);
        chatsTabIcon = (ImageView) findViewById(R.id.recent_imageview_chats);
        usersTabIcon = (ImageView) findViewById(R.id.recent_imageview_users);
        favouriteTabIcon = (ImageView) findViewById(R.id.recent_imageview_favourite);
        chatsTabLayout = (LinearLayout) findViewById(R.id.recent_linear_chats);
        usersTabLayout = (LinearLayout) findViewById(R.id.recent_linear_users);
        favouriteTabLayout = (LinearLayout) findViewById(R.id.recent_linear_favourite);
        // The Firebase uid is written to preferences only while the stored value is empty, so a
        // previously stored uid is kept.
        if (prefs.getFirebaseUid().length() == 0) {
            prefs.setFirebaseUid(currentUser.a());
        }
        instance = this;
        initHomeKeyWatcher();
        // Without a network, no sticky service, presence or pager is set up; only the no-internet
        // dialog is shown.
        if (AppUtils.isNetworkAvailable(this)) {
            startService(new Intent(this, StickyService.class));
            firebaseAuth = FirebaseAuth.getInstance();
            hideActionBar();
            setupPresence();
            setupViewPager();
            setupPageListener();
        } else {
            AppUtils.showNoInternetDialog(this, true);
        }
        chatsTabLayout.setOnClickListener(this);
        usersTabLayout.setOnClickListener(this);
        favouriteTabLayout.setOnClickListener(this);
        setupBilling();

        // Both timers are created even when ads are off, so the exit dialog and purchase handlers
        // can cancel them.
        adTimer = new Timer();
        interstitialTimer = new Timer();
        // prefs.getAds() is true once the ads product is owned: the banner is hidden and no ad
        // work is scheduled.
        if (!prefs.getAds())
            loadAds();
        else adView.setVisibility(View.GONE);

    }

    /**
     * Tears down in order: ads and timers, flags, the home key watcher, the shared session, the
     * open invite dialog, and the presence listener. Then, when online and signed in, it writes
     * the offline state, clears instance and unregisters the network receiver.
     */
    @Override
    protected void onDestroy() {
        rewardedVideoAd.c(this);
        super.onDestroy();
        showAds = false;
        isExiting = true;
        if (adTimer != null)
            adTimer.cancel();
        if (interstitialTimer != null)
            interstitialTimer.cancel();
        if (adView != null) adView.d();
        if (rewardedVideoAd != null) rewardedVideoAd.c(this);
        if (homeKeyWatcher != null)
            homeKeyWatcher.unregister();
        activeSession = null;
        try {
            if (inviteDialog != null && inviteDialog.isShowing()) inviteDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // presenceListener is non-null only after setupPresence, which also assigns connectedRef.
        if (presenceListener != null)
            connectedRef.removeEventListener(presenceListener);
        if (AppUtils.isNetworkAvailable(this) && currentUser != null) {
            String lastSeen = String.valueOf(System.currentTimeMillis());
            if (lastSeenRef == null)
                lastSeenRef = FirebaseDatabase.a().a("user/" + currentUser.a() + "/lastseen");
            if (connectionsRef == null)
                connectionsRef = FirebaseDatabase.a().a("user/" + currentUser.a() + "/connections");
            lastSeenRef.a((Object) lastSeen);
            lastSeenRef.a();
            connectionsRef.a((Object) STATUS_OFFLINE);
            connectionsRef.a();
            callStatusService(STATUS_OFFLINE);
        }
        instance = null;
        // The receiver is registered only on API 24 and above, and unregistering one that was
        // never registered throws IllegalArgumentException, which this catch absorbs.
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        rewardedVideoAd.a(this);
        super.onPause();
    }

    /**
     * showAds is recomputed from preferences here, so the false value set by going offline is
     * undone on return.
     */
    @Override
    protected void onResume() {
        rewardedVideoAd.b(this);
        super.onResume();
        showAds = !prefs.getAds();

        if (adView != null) adView.b();
        if (rewardedVideoAd != null) rewardedVideoAd.b(this);
        // Re-runs presence on every resume so the online state is written again after leaving
        // wrote offline. setupPresence detaches its previous listener first, so resumes don't
        // stack listeners.
        if (AppUtils.isNetworkAvailable(this)) setupPresence();
    }

    /**
     * Leaving the app normally writes lastseen and offline status, the same as setOfflineStatus
     * but without touching showAds. A pending isExiting flag is consumed instead, turning ads off
     * without writing presence.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        rewardedVideoAd.a(this);
        if (AppUtils.isNetworkAvailable(this)) {
            if (isExiting) {
                isExiting = false;
                showAds = false;
            } else {
                String lastSeen = String.valueOf(System.currentTimeMillis());
                if (lastSeenRef == null)
                    lastSeenRef = FirebaseDatabase.a().a("user/" + currentUser.a() + "/lastseen");
                if (connectionsRef == null)
                    connectionsRef = FirebaseDatabase.a().a("user/" + currentUser.a() + "/connections");
                lastSeenRef.a((Object) lastSeen);
                lastSeenRef.a();
                connectionsRef.a((Object) STATUS_OFFLINE);
                connectionsRef.a();
                callStatusService(STATUS_OFFLINE);
            }

        }
    }

    /**
     * Builds the boom menu on the first focus change only; menuInitialized blocks every later
     * call.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (menuInitialized) return;
        menuInitialized = true;
        loadMenuResources();
    }

    /**
     * Three guards in order: billing must be set up, the gender preference must not already be
     * set, and a helper must exist. Each failure shows its own message. Request code 10001 is the
     * one onActivityResult routes back to the helper.
     */
    public void purchaseGender() {
        if (billingReady) {
            if (!prefs.getPGender()) {
                if (billingHelper != null)
                    billingHelper.launchPurchaseFlow(this, genderProductId, 10001, purchaseResultListener, purchaseToken);
                else
                    showMessageDialog(getResources().getString(R.string.purchase_error));
            } else
                showMessageDialog(getResources().getString(R.string.purchase_done_already));
        } else showMessageDialog(getResources().getString(R.string.purchase_can_not));
    }

    /**
     * Same guards as purchaseGender, checked against the ads preference and the ads product.
     */
    public void purchaseAds() {
        if (billingReady) {
            if (!prefs.getAds()) {
                if (billingHelper != null)
                    billingHelper.launchPurchaseFlow(this, adsProductId, 10001, purchaseResultListener, purchaseToken);
                else
                    showMessageDialog(getResources().getString(R.string.purchase_error));
            } else
                showMessageDialog(getResources().getString(R.string.purchase_done_already));
        } else
            showMessageDialog(getResources().getString(R.string.purchase_can_not));
    }

    /**
     * Same guards, checked against the isPurchased preference and the ping product.
     */
    public void purchasePing() {
        if (billingReady) {
            if (!prefs.isPurchased()) {
                if (billingHelper != null)
                    billingHelper.launchPurchaseFlow(this, pingProductId, 10001, purchaseResultListener, purchaseToken);
                else
                    showMessageDialog(getResources().getString(R.string.purchase_error));
            } else
                showMessageDialog(getResources().getString(R.string.purchase_done_already));
        } else
            showMessageDialog(getResources().getString(R.string.purchase_can_not));
    }

    /**
     * When prefs.getRate() is false this shows invite_not and opens nothing. Otherwise it tries
     * the store app's market URI and falls back to the store web page when no app handles that
     * scheme. It then sets the rate preference to true.
     */
    public void rateApp() {
        if (!prefs.getRate()) {
            showMessageDialog(getResources().getString(R.string.invite_not));
        } else {
            final String appPackageName = MainActivityOne.this.getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            prefs.setRate(true);
        }
    }

    /**
     * Opens UserContactActivity only while prefs.getRate() is false; otherwise the tap does
     * nothing.
     */
    public void inviteFriends() {
        if (!prefs.getRate()) {
            startActivity(new Intent(getApplicationContext(), UserContactActivity.class));
        }

    }

    /**
     * Setup is asynchronous. On success billingReady becomes true and the inventory is queried at
     * once, so owned products are restored into preferences. On failure billingReady stays false
     * and every purchase attempt shows purchase_can_not.
     */
    public void setupBilling() {
        billingHelper = new BillingHelper(this, billingPublicKey);
        billingHelper.enableDebugLogging(true);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(PurchaseResult result) {
                if (!result.isSuccess()) {
                    billingReady = false;
                    return;
                } else {
                    billingReady = true;
                }
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                billingHelper.queryInventory(purchaseListener);
            }
        });
    }

    /**
     * Rebuilds the connections, lastseen and ".info/connected" references from currentUser on
     * every call, and detaches the old listener before attaching a new one so only one is active.
     * Whenever the connected snapshot is true, it calls connectionsRef.a().c().a() and then writes
     * STATUS_ONLINE. The status service is told online each time this runs.
     */
    public void setupPresence() {
        connectionsRef = FirebaseDatabase.a().a("user/" + currentUser.a() + "/connections");
        lastSeenRef = FirebaseDatabase.a().a("user/" + currentUser.a() + "/lastseen");
        connectedRef = FirebaseDatabase.a().a(".info/connected");
        if (presenceListener != null)
            connectedRef.removeEventListener(presenceListener);
        presenceListener = connectedRef.a(new ValueEventListener() {
            @Override
            public void a(DataSnapshot snapshot) {
                boolean connected = snapshot.a(Boolean.class);
                if (connected) {
                    connectionsRef.a().c().a();
                    connectionsRef.a((Object) STATUS_ONLINE);
                    connectionsRef.a();
                }
            }

            @Override
            public void a(DatabaseError error) {

            }
        });
        callStatusService(STATUS_ONLINE);
    }

    /**
     * Fills each button's colour pair, then configures the builder and applies it to boomMenu. It
     * passes this activity, which implements BoomMenuButton.d. It must run after loadMenuResources
     * has filled menuIcons and menuTexts.
     */
    public void setupBoomMenu() {
        for (int i = 0; i < menuCount; i++) {
            menuColorPairs[i][1] = getMenuColor();
            menuColorPairs[i][0] = j.a().c(menuColorPairs[i][1]);
        }

        new BoomMenuButton.b()
                .a(menuIcons, menuColorPairs, menuTexts)
                .a(com.nightonke.boommenu.b.b.CIRCLE)
                .a(com.nightonke.boommenu.b.a_2.HORIZONTAL_THROW_2)
                .a(getMenuPattern())
                .a(j.a().a(2.0F), j.a().a(2.0F))
                .b(j.a().a(2.0F), j.a().a(2.0F))
                .a(this)
                .a(3f, getMenuColor(), getMenuColor())
                .a(boomMenu);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a malformed colour string, so entries
     * in menuColors must be valid colour strings.
     */
    public int getMenuColor() {
        return Color.parseColor(menuColors[0]);
    }

}
