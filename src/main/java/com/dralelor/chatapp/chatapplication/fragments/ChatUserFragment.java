/*
 * Shows a pageable list of chat users in one RecyclerView, switching between an all-users adapter
 * and a search-results adapter, each built over a list this fragment creates in onCreate. The
 * framework calls onCreate before onCreateView, so those lists exist when onCreateView builds the
 * adapters on them. Every request goes through one ServiceClient. Its single onResponse callback
 * routes each reply by the isSearching flag, which each request method sets just before sending.
 * The two parsers then append users, move the last user id forward, and either fall back to page
 * "0" or drop the loading placeholder. A null entry at the end of a list is that placeholder, and
 * the recycler view is disabled while one is shown.
 */
package com.dralelor.chatapp.chatapplication.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.acties.ChatActivity;
import com.dralelor.chatapp.chatapplication.acties.MainActivityOne;
import com.dralelor.chatapp.chatapplication.adapters.PaginatedUserAdapter;
import com.dralelor.chatapp.chatapplication.apputils.AppUtils;
import com.dralelor.chatapp.chatapplication.apputils.Callback;
import com.dralelor.chatapp.chatapplication.apputils.RecyclerItemClickListener;
import com.dralelor.chatapp.chatapplication.apputils.ServiceClient;
import com.dralelor.chatapp.chatapplication.customviews.EditTextPlus;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three gender buttons and as the ServiceClient callback, so
 * every reply for either list arrives at onResponse.
 */
public class ChatUserFragment extends Fragment implements View.OnClickListener, ServiceClient.ResponseCallback {


    EditText focusHolder;
    public EditTextPlus searchText;


    /**
     * Gender filter controls; each select method marks exactly one icon as selected.
     */
    ImageView maleIcon, femaleIcon, allIcon;
    RelativeLayout maleButton, femaleButton, allButton;
    UserPreferences session;
    /**
     * Set by casting getActivity() in onCreate, so the fragment needs MainActivityOne as its host
     * or the cast fails.
     */
    MainActivityOne mainActivity;
    /**
     * One client for all requests, created in onCreateView with this fragment as the callback.
     */
    ServiceClient apiRequester;
    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    /**
     * Backing lists for the two adapters, created in onCreate. Null elements are appended here as
     * loading placeholders.
     */
    private ArrayList<ChatMessage2> allUsers;
    private ArrayList<ChatMessage2> searchResults;
    private PaginatedUserAdapter usersAdapter;
    private PaginatedUserAdapter searchAdapter;
    private boolean resetList = false; // true right after the list was reset; paging requests set it to false.
    private boolean isLoading = false; // while true, item clicks on the recycler view are ignored.

    /**
     * Gate the load-more paths: search paging runs only while isAllUsersMode is false, and
     * all-users paging only while isSearchMode is false.
     */
    private boolean isAllUsersMode = false;
    private boolean isSearchMode = false;
    private RecyclerItemClickListener itemClickListener; // the one item click listener on recyclerView


    /**
     * Cursors sent with paged requests. onCreate sets them to "0", and a "0" search cursor holds
     * back a paged search URL that contains user_id.
     */
    String lastAllUserId = "";
    String lastSearchUserId = "";
    /**
     * Filter value used in the URLs: "0" for all, "1" for male, "2" for female, as the select
     * methods set it.
     */
    String genderFilter = "0";
    String lastGenderFilter = "0";
    /**
     * True while a gender change or an all-users page request is pending. The select methods do
     * nothing while it is set, and parseAllUsersResponse clears it.
     */
    boolean genderFilterApplied = false;
    boolean destroyed = false;  // set once the fragment is destroyed so that late responses are ignored.
    /**
     * Page markers kept as strings: "1" is the first, paged request, and "0" switches to the
     * unpaged request used when the first page is short.
     */
    public String allPage = "1";
    public String searchPage = "1";
    boolean isSearching = false ; // true when the pending request is a search, so its response is parsed as search results.


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment, null);
        isSearching=false;
        focusHolder = (EditText) view.findViewById(R.id.tmp);
        recyclerView = (RecyclerView) view.findViewById(R.id.messageRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);


        maleIcon = (ImageView) view.findViewById(R.id.imageview_gender_male);
        femaleIcon = (ImageView) view.findViewById(R.id.imageview_gender_female);
        allIcon = (ImageView) view.findViewById(R.id.imageview_gender_all);
        maleButton = (RelativeLayout) view.findViewById(R.id.linear_user_male);
        femaleButton = (RelativeLayout) view.findViewById(R.id.linear_user_female);
        allButton = (RelativeLayout) view.findViewById(R.id.linear_user_all);
        searchText = (EditTextPlus) view.findViewById(R.id.recent_edittext_search);


        // Both adapters wrap allUsers and searchResults, which must already exist; onCreate
        // creates them.
        searchAdapter = new PaginatedUserAdapter(searchResults, recyclerView, getActivity());
        usersAdapter = new PaginatedUserAdapter(allUsers, recyclerView, getActivity());
        recyclerView.setAdapter(usersAdapter);


        isSearching = false;

        apiRequester = new ServiceClient(this, getActivity());
        // First page of all users with no gender filter. isSearching was cleared above, so
        // onResponse hands the reply to parseAllUsersResponse.
        apiRequester.request(getString(R.string.url_chat_user_status, allPage), false);

        setupRecyclerClick();

        setupAllUsersLoadMore();

        setupSearchListener();

        setupSearchLoadMore();

        setupSearchTextWatcher();

        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        allButton.setOnClickListener(this);

        return view;
    }

    /**
     * Resets every paging field, so a recreated fragment starts at page "1" with no last user id
     * and no gender filter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivityOne) getActivity();


        lastAllUserId="0";
        lastSearchUserId="0";
        lastGenderFilter="0";
        allPage = "1";
        searchPage = "1";
        genderFilterApplied = false;
        genderFilter="0";


        destroyed=false;

        session = new UserPreferences(getActivity());

        allUsers = new ArrayList<>();
        searchResults = new ArrayList<>();


        // The lists start freshly reset, with all-users mode as the first view and taps enabled.
        resetList = true;
        isLoading = false;

        isAllUsersMode = true;
        isSearchMode=false;

    }


    /**
     * Starts a search only for the keyboard's search action. Returning true consumes that action;
     * other actions pass through.
     */
    public void setupSearchListener(){
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch() ;
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Starts a new search from page "1": clears old results, shows the search adapter and sends
     * the first search request. With no network it only shows the offline dialog. With empty text
     * it shows the enter-name message and sends nothing.
     */
    public void performSearch() {


        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showNoInternetDialog(getActivity(), false);
            return;
        }

        if (searchText.getText().toString().length() > 0) {
            AppUtils.hideKeyboard(getActivity(), searchText);

            searchResults.clear();
            searchAdapter.refresh();
            recyclerView.setAdapter(searchAdapter);
            searchPage="1";
            // Leaving all-users mode blocks that load-more path and opens the search one.
            // isSearching makes onResponse route the reply to parseSearchResponse.
            isAllUsersMode =false ;
            isSearchMode = true;
            String url = getString(R.string.url_chat_search_status, searchText.getText().toString(), searchPage);
            resetList = true;
            isSearching=true;
            apiRequester.request(url, true);

        } else
            showMessageDialog(getActivity().getString(R.string.enter_name));

    }

    /**
     * Load-more callback of the search adapter. Offline, it undoes the adapter's loading state and
     * removes trailing placeholders. Online, it sets isLoading so taps are ignored until
     * removeSearchLoader runs.
     */
    public void setupSearchLoadMore() {
        searchAdapter.setListener(new Callback() {
            @Override
            public void onDone() {
                if (!AppUtils.isNetworkAvailable(getActivity())) {
                    searchAdapter.resetLoading();
                    AppUtils.showNoInternetDialog(getActivity(), false);
                    isSearching=false;
                    removeSearchLoader();
                    return;
                }

                isLoading = true;
                // Cleared here; loadMoreSearchResults sets it again only if it actually sends a
                // request.
                isSearching = false;
                loadMoreSearchResults();
            }

        });
    }

    /**
     * Load-more callback for the all-users adapter. It must be set again whenever the text watcher
     * replaces usersAdapter with a new instance.
     */
    public void setupAllUsersLoadMore() {

        usersAdapter.setListener(new Callback() {
            @Override
            public void onDone() {
                isLoading = true;

                loadMoreAllUsers();
            }
        });
    }


    /**
     * Appends a placeholder, then builds the next search URL from the search text,
     * lastSearchUserId and searchPage. Example: a first page of 12 results plus the placeholder
     * gives a size of 13. That is under 20 on page "1", so searchPage becomes "0" and the unpaged
     * search URL is used.
     */
    public void loadMoreSearchResults() {
        Log.e("search load ", "" + isAllUsersMode);

        if (!isAllUsersMode ) {
            // Added before the runnable, so the size check inside it counts the placeholder.
            searchResults.add(null);
            recyclerView.setEnabled(false);
            recyclerView.setClickable(false);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchAdapter.refresh();



                    String url = getString(R.string.url_chat_search_page_status, searchText.getText().toString(), lastSearchUserId, searchPage);
                    resetList = false;

                    if (searchResults.size()<20 && searchPage.equalsIgnoreCase("1")) {
                        searchPage = "0";
                        url = getString(R.string.url_chat_search_status, searchText.getText().toString(), searchPage);

                    }

                    // skip the paged request while no last user id is known yet
                    boolean sendRequest =  true;
                    if(url.contains("user_id") && lastSearchUserId.equalsIgnoreCase("0"))
                        sendRequest = false ;

                    // When no request is sent, isSearching stays false as the load-more callback
                    // left it.
                    if(sendRequest)
                    {
                        isSearching = true;
                        isSearchMode=true;
                        Log.e("service ", "search call");
                        apiRequester.request(url, false);
                    }

                }
            });
        }
    }


    /**
     * Requests the next all-users page under the current gender filter, unless search mode is
     * active. The network check runs inside the runnable; offline, it clears the adapter's loading
     * state and the trailing placeholders instead.
     */
    public void loadMoreAllUsers() {
        Log.e("default ", "" + isSearchMode);
        if(!isSearchMode ) {

            isSearching = false;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!AppUtils.isNetworkAvailable(getActivity())) {
                        AppUtils.showNoInternetDialog(getActivity(), false);
                        usersAdapter.resetLoading();
                        usersAdapter.refresh();
                        removeAllUsersLoader();
                        return;
                    }

                    // The placeholder row and the disabled recycler view stand for the pending
                    // page until a loader-removal method runs.
                    allUsers.add(null);
                    recyclerView.setEnabled(false);
                    recyclerView.setClickable(false);
                    usersAdapter.refresh();

                    String url="";


                    if (genderFilter.equalsIgnoreCase("0")) {
                        url = getString(R.string.url_chat_user_page_status, allPage, lastAllUserId);

                    } else {
                        url = getString(R.string.url_chat_user_page_status_gender, allPage, lastAllUserId, genderFilter);

                    }

                    resetList = false;
                    // Blocks gender button changes until parseAllUsersResponse clears the flag
                    // once this page's reply is parsed.
                    genderFilterApplied = true;
                    isSearching=false;


                    // Example: 15 users plus the placeholder give 16, under 20 on page "1".
                    // allPage becomes "0", and the unpaged URL with the same gender filter
                    // replaces the paged one.
                    if (allUsers.size()<20 && allPage.equalsIgnoreCase("1")) {
                        allPage = "0";
                        if (genderFilter.equalsIgnoreCase("0")) {
                            url = getString(R.string.url_chat_user_status, allPage);

                        } else {
                            url = getString(R.string.url_chat_user_status_gender, allPage, genderFilter);
                        }
                    }
                    isAllUsersMode = true;
                    apiRequester.request(url, false);



                }
            });
        }

    }


    /**
     * A tap is ignored while isLoading is set. A negative position only redraws the visible
     * adapter. Otherwise the tapped user is stored and a chat or a dialog opens, depending on
     * AppUtils.counter, the purchase state and the invite, rate and contact checks.
     */
    public void setupRecyclerClick() {
        //Recycler View Click Listener Here. It replaces the one set by the previous call.
        recyclerView.removeOnItemTouchListener(itemClickListener);
        recyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // isLoading is set by the load-more callbacks and cleared by resetUserList and the
                // loader-removal methods, so taps are dropped while a page is pending.
                if (isLoading) return;

                Log.e("setRecyclerClick", "position: " + position);
                if (position > -1) {


                    // The search adapter is used only when the search box has text and that
                    // adapter holds items; otherwise the position is looked up in the all-users
                    // adapter.
                    if (searchText.getText().toString().length() > 0 && searchAdapter.getItemCount() != 0) {
                        ChatActivity.chatUser = searchAdapter.getUser(position);
                    } else {
                        ChatActivity.chatUser = usersAdapter.getUser(position);
                    }

                    // A null user opens nothing.
                    if (ChatActivity.chatUser != null) {

                        if (searchText.getText().toString().length() > 0 && searchAdapter.getItemCount() != 0) {
                            MainActivityOne.activeSession = searchAdapter.getUser(position);
                        } else {
                            MainActivityOne.activeSession = usersAdapter.getUser(position);
                        }

                        mainActivity.isExiting = true;
                        MainActivityOne.showAds = false;
                        Log.e("ChatUserFragment.setRecyclerClick() ", "Utils.RECENTCOUNT " + AppUtils.counter);

                        // Below AppUtils.pageSize, purchased sessions open the chat directly.
                        // Otherwise a counter of exactly 50 or 70 puts the invite or the rate
                        // dialog first, and any other value opens the chat.
                        if (AppUtils.counter < AppUtils.pageSize) {
                            if (session.isPurchased()) {
                                openChat();
                            } else
                                if (AppUtils.counter == 50 && AppUtils.counter < 70) { // This is the invite screen.
                                    // The dialog is skipped if the invite flag is set or the
                                    // tapped user's id, stored in thumbnail, is already in the
                                    // contacts.
                                    if (session.getInvite() || session.getContacts().contains(ChatActivity.chatUser.thumbnail)) {
                                        openChat();
                                        return;
                                    }
                                    mainActivity.showInviteDialog("invite");
                                } else if (AppUtils.counter == 70 && AppUtils.counter < 100) { // This is the rate screen.
                                    if (session.getRate() || session.getContacts().contains(ChatActivity.chatUser.thumbnail)) {
                                        openChat();
                                        return;
                                    }

                                    mainActivity.showInviteDialog("rate");

                                } else {
                                    openChat();
                                }

                        } else {
                            // At or above pageSize, only purchased sessions reach ChatActivity.
                            // This path sets AppUtils.isLoading to true and leaves the search text
                            // as it is, unlike openChat.
                            if (session.isPurchased()) {

                                mainActivity.hideKeyboard();

                                Intent i = new Intent(getActivity(), ChatActivity.class);
                                i.putExtra("uid", "");
                                AppUtils.isLoading = true;
                                getActivity().startActivityForResult(i, 100);

                            } else {
                                mainActivity.showInviteDialog("ping");
                            }

                        }


                    }

                } else {

                    // For negative positions, the adapter picked by whether the search box has
                    // text is refreshed.
                    if (searchText.getText().toString().length() > 0) {
                        searchAdapter.refresh();
                    } else usersAdapter.refresh();

                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }


    /**
     * Clearing the search text fires the text watcher, which puts a fresh all-users adapter back
     * in place. AppUtils.isLoading is false only when the chat partner's id is in the saved
     * contacts. Request code 100 goes through the host activity, so its onActivityResult gets the
     * result.
     */
    public void openChat() {
        searchText.clearFocus();
        searchText.setText("");
        mainActivity.hideKeyboard();


        Log.e("ChatUsersFragment.openChat()", " ChatUsersFragment ChatActivity.mUser.user_id " + ChatActivity.chatUser.thumbnail);
        Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtra("uid", "");
        AppUtils.isLoading = session.getContacts().contains(ChatActivity.chatUser.thumbnail) ? false : true;

        getActivity().startActivityForResult(i, 100);
    }


    /**
     * Clears the gender filter and reloads from page "1". It does nothing while
     * genderFilterApplied is still set by a pending gender or page request.
     */
    public void selectAllGenders() {

        if (!genderFilterApplied) {

            allIcon.setImageResource(R.drawable.gender_selected);
            maleIcon.setImageResource(R.drawable.gender_deselected);
            femaleIcon.setImageResource(R.drawable.gender_deselected);
            genderFilter = "0";
            // Runs before the request, so allPage is back at "1" when the URL is formatted.
            resetUserList();

            genderFilterApplied = true;
            isSearching=false;
            apiRequester.request(getString(R.string.url_chat_user_status, allPage), true);
        }
    }

    /**
     * Same steps as selectAllGenders with filter "1"; the gendered URL also takes the filter
     * value.
     */
    public void selectMaleGender() {
        if (!genderFilterApplied) {

            allIcon.setImageResource(R.drawable.gender_deselected);
            maleIcon.setImageResource(R.drawable.gender_selected);
            femaleIcon.setImageResource(R.drawable.gender_deselected);
            genderFilter = "1";
            resetUserList();

            genderFilterApplied = true;
            isSearching=false;
            apiRequester.request(getString(R.string.url_chat_user_status_gender, allPage, genderFilter), true);
        }
    }

    /**
     * Same steps as selectMaleGender with filter "2".
     */
    public void selectFemaleGender() {
        if (!genderFilterApplied) {
            allIcon.setImageResource(R.drawable.gender_deselected);
            maleIcon.setImageResource(R.drawable.gender_deselected);
            femaleIcon.setImageResource(R.drawable.gender_selected);
            genderFilter = "2";
            resetUserList();

            genderFilterApplied = true;
            isSearching=false;
            apiRequester.request(getString(R.string.url_chat_user_status_gender, allPage, genderFilter), true);

        }
    }

    /**
     * Returns the all-users list to its first-page state. Setting the search text to empty fires
     * the text watcher, which replaces usersAdapter. The load-more and click listeners set
     * afterwards, and the last refresh, then act on that new adapter.
     */
    public void resetUserList() {


        lastAllUserId = "0";
        allPage = "1";
        allUsers.clear();
        usersAdapter.refresh();

        recyclerView.setAdapter(usersAdapter);

        searchText.setText("");
        resetList = true;
        isLoading = false;
        setupAllUsersLoadMore();
        usersAdapter.refresh();

        recyclerView.postInvalidate();
        setupRecyclerClick();
    }


    /**
     * Removes only the run of nulls at the end of allUsers. Example: [u1, u2, null, null] gives
     * nulls = 2 and two removeLastUser calls, while a null before a real user is left alone. Taps
     * and the recycler view are then enabled again.
     */
    public void removeAllUsersLoader() {
        usersAdapter.resetLoading();
        int nulls = 0;
        for (int i = allUsers.size() - 1; i >= 0; i--) {
            if (allUsers.get(i) == null) {

                nulls++;
            } else
                break;
        }

        for (int j = 0; j < nulls; j++) {
            usersAdapter.removeLastUser();
        }
        isLoading = false;
        recyclerView.setEnabled(true);
        recyclerView.setClickable(true);
        recyclerView.postInvalidate();
        setupRecyclerClick();
    }


    /**
     * Called when a reply holds fewer than 6 users. On page "1" it swaps the loader for a new
     * placeholder and requests page "0" with the current gender filter. On page "0" it only
     * removes the loader.
     */
    public void loadOfflineUsers() {

        if (allPage.equalsIgnoreCase("1")) {
            removeAllUsersLoader();
            resetList = false;
            allUsers.add(null);
            recyclerView.setEnabled(false);
            recyclerView.setClickable(false);
            usersAdapter.refresh();
            allPage = "0";
            if (genderFilter.equalsIgnoreCase("0")) {
                isSearching =false;
                apiRequester.request(getString(R.string.url_chat_user_status, allPage), false);
            }
            else {
                isSearching =false;
                apiRequester.request(getString(R.string.url_chat_user_status_gender, allPage,genderFilter), false);
            }
            Log.e("search", "callofflineusers " +isSearching) ;
        } else {

            removeAllUsersLoader();
        }

    }

    /**
     * Same trailing-null removal as removeAllUsersLoader, applied to searchResults through the
     * search adapter.
     */
    public void removeSearchLoader() {
        searchAdapter.resetLoading();
        int nulls = 0;
        for (int i = searchResults.size() - 1; i >= 0; i--) {
            if (searchResults.get(i) == null) {
                nulls++;
            } else break;
        }

        for (int j = 0; j < nulls; j++) {
            searchAdapter.removeLastUser();
        }
        isLoading = false;
        recyclerView.setEnabled(true);
        recyclerView.setClickable(true);
        recyclerView.postInvalidate();
        setupRecyclerClick();
    }


    /**
     * The all button always works. Male and female filtering need session.getPGender(); otherwise
     * MainActivityOne shows its gender dialog.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            case R.id.linear_user_all:

                selectAllGenders();

                break;

            case R.id.linear_user_male:

                if(session.getPGender())
                    selectMaleGender();
                else
                    mainActivity.showInviteDialog("gender");
                break;

            case R.id.linear_user_female:

                if(session.getPGender())
                    selectFemaleGender();
                else
                    mainActivity.showInviteDialog("gender");

                break;

        }
    }


    /**
     * Only a change to empty text acts. A new all-users adapter over the same allUsers list
     * replaces whatever is shown. Because it is a new instance, the load-more and click listeners
     * are set again. Programmatic setText(""), as in openChat and resetUserList, also triggers
     * this.
     */
    public void setupSearchTextWatcher() {
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (searchText.getText().toString().length() == 0) {
                    usersAdapter = new PaginatedUserAdapter(allUsers, recyclerView, getActivity());
                    recyclerView.setAdapter(usersAdapter);

                    usersAdapter.refresh();
                    recyclerView.postInvalidate();
                    setupRecyclerClick();

                    isAllUsersMode = true;
                    isSearchMode = false;
                    isSearching=false;
                    setupAllUsersLoadMore();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }


    /**
     * Shows an untitled white dialog with the message. It closes through its OK view, the back key
     * or a touch outside.
     */
    public void showMessageDialog(String message) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_msg);
        TextView ok = (TextView) dialog.findViewById(R.id.ok);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        title.setText(message);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Routes each reply by the current value of isSearching, which every request method sets just
     * before sending.
     */
    @Override
    public void onResponse(String response) {


        if (isSearching) {
            isSearchMode = true;
            Log.e("response ", "search");
            parseSearchResponse(response);
            return;
        }

        isAllUsersMode = true;
        Log.e("response", "allUsersResponse");
        parseAllUsersResponse(response);
        return;

    }

    /**
     * When the fragment becomes hidden, focus moves to focusHolder so the search field no longer
     * keeps it. Before onCreateView, focusHolder is null and this step is skipped.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && focusHolder != null) {
            focusHolder.requestFocus();
        }
    }


    /**
     * Appends users from the Users array to the search adapter, skipping the signed-in user and
     * any user the adapter already holds. user_id is stored in thumbnail, user_pic in lastSeen,
     * user_status in email and status in unreadCount. A JSON error keeps the users parsed so far.
     */
    public void parseSearchResponse(String response) {

        if (MainActivityOne.getInstance() == null) return;
        if (response == null || response.length() <= 0) return;

        JSONArray jArray = null;
        try {
            jArray = new JSONObject(response).getJSONArray("Users");
            if (!resetList)
                searchAdapter.refresh();
            removeSearchLoader();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jobject = jArray.getJSONObject(i);

                String nickname = jobject.getString("nickname");
                String userId = jobject.getString("user_id");
                String uniqueId = jobject.getString("uniq_id");
                String gcmid = jobject.getString("gcm_id");
                String firebasekey = jobject.getString("firebasekey");
                String avatar = jobject.getString("user_pic");
                String userStatus = jobject.getString("user_status");
                String onlineStatus = jobject.getString("status");
                String lastTime = jobject.getString("last_time");

                // Search replies skip the current user by comparing uniq_id with getUserId, while
                // the all-users parser compares user_id with getAppUserId.
                if (!session.getUserId().equalsIgnoreCase(uniqueId)) {

                    ChatMessage2 user = new ChatMessage2(firebasekey, nickname, gcmid, uniqueId, lastTime);
                    user.setThumbnail(userId);
                    user.setLastSeen(avatar);
                    user.setEmail(userStatus);
                    user.setUnreadCount(onlineStatus);

                    // Keeps users already in the adapter out of the list, as judged by
                    // ChatMessage2's equals.
                    if (!searchAdapter.getUsers().contains(user))
                        searchAdapter.addUser(user);

                }

                // Taken from every item, including a skipped current user, so the next page starts
                // after the last row the server sent.
                lastSearchUserId = jobject.getString("user_id");

            }
        } catch (JSONException e) {
        }
        // an empty first page falls back to the offline search request
        if (jArray == null || jArray.length() <= 0) {
            if (searchPage.equalsIgnoreCase("1")) {
                if (jArray == null || jArray.length() <= 0) {
                    removeSearchLoader();
                    searchResults.add(null);
                    recyclerView.setEnabled(false);
                    recyclerView.setClickable(false);
                    searchAdapter.refresh();
                    resetList = false;
                    searchPage = "0";

                    // Set again so the page "0" reply is also parsed here.
                    isSearching = true;

                    apiRequester.request(getString(R.string.url_chat_search_status, searchText.getText().toString(), searchPage), false);
                }

            }
            else removeSearchLoader();
        }
        else removeSearchLoader();

    }


    /**
     * Parses like parseSearchResponse, but for the all-users list, and stops once the fragment is
     * destroyed. Example: page "1" returns 4 users, so loadOfflineUsers requests page "0"; if that
     * returns 3, allPage is already "0" and only the loader is removed. At the end,
     * genderFilterApplied is cleared so the gender buttons work again.
     */
    public void parseAllUsersResponse(String response) {

        if (destroyed) return;
        if (MainActivityOne.getInstance() == null) return;
        JSONArray jArray=null;
        if (response != null && response.length() > 0) {

            try {
                jArray = new JSONObject(response).getJSONArray("Users");
                // The placeholder is removed before new rows are added. Otherwise it would sit
                // between old and new users, where the trailing-null count cannot reach it.
                removeAllUsersLoader();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jobject = jArray.getJSONObject(i);

                    String nickname = jobject.getString("nickname");
                    String userId = jobject.getString("user_id");
                    String uniqueId = jobject.getString("uniq_id");
                    String gcmid = jobject.getString("gcm_id");
                    String firebasekey = jobject.getString("firebasekey");
                    String avatar = jobject.getString("user_pic");
                    String userStatus = jobject.getString("user_status");
                    String onlineStatus = jobject.getString("status");
                    String lastTime = jobject.getString("last_time");



                    if (!session.getAppUserId().equalsIgnoreCase(userId)) {
                        ChatMessage2 user = new ChatMessage2(firebasekey, nickname, gcmid, uniqueId, lastTime);
                        user.setThumbnail(userId);
                        user.setLastSeen(avatar);
                        user.setEmail(userStatus);
                        user.setUnreadCount(onlineStatus);
                        if (!usersAdapter.getUsers().contains(user))
                            usersAdapter.addUser(user);
                    }

                    // Taken from every item, including a skipped current user, and sent as the
                    // cursor of the next paged request.
                    lastAllUserId = jobject.getString("user_id");
                }


            } catch (JSONException e) {
            }
        }
        // fewer than 6 users means the online list is exhausted
        if (jArray==null || jArray.length() <= 0 || jArray.length() < 6) {

            loadOfflineUsers();

        }  else removeAllUsersLoader();
        genderFilterApplied = false;

    }


    /**
     * Only parseAllUsersResponse checks this flag.
     */
    @Override
    public void onDestroy() {
        destroyed=true;
        super.onDestroy();
    }


}
