/*
 * Shows the recent-chat list and opens a chat when a row is tapped. onCreate builds recentUrl from
 * the stored app user id, and onResume calls loadRecentChats, which starts FetchRecentTask. That
 * task POSTs through downloadUrl in the background, then on the main thread parses the reply with
 * Gson, stores the contact ids and their count through UserPreferences and AppUtils, and sets a
 * RecentChatAdapter. The click listener from setupItemClicks reads chatUsers, which is rebuilt
 * from the same reply in the same order as the adapter's rows, so one position indexes both. While
 * a load is in flight chatUsers is empty, so taps do nothing until the reply arrives.
 */
package com.dralelor.chatapp.chatapplication.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dralelor.chatapp.R;
import com.dralelor.chatapp.chatapplication.adapters.RecentChatAdapter;
import com.dralelor.chatapp.chatapplication.acties.ChatActivity;
import com.dralelor.chatapp.chatapplication.acties.LoginMaleActivity;
import com.dralelor.chatapp.chatapplication.acties.MainActivityOne;
import com.dralelor.chatapp.chatapplication.apputils.RecyclerItemClickListener;
import com.dralelor.chatapp.chatapplication.apputils.AppUtils;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.models.ChatMessage2;
import com.dralelor.chatapp.chatapplication.model.RecentChatInfo;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentChatsFragment extends Fragment {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    ProgressDialog progressDialog;
    /**
     * True until the first non-silent load shows the progress dialog.
     */
    boolean firstLoad;
    MainActivityOne mainActivity;
    LinearLayout searchLayout;
    UserPreferences session;
    RecentChatInfo chatInfo;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;

    /**
     * Runs parallel to the adapter's rows: position i here is row i on screen.
     */
    ArrayList<ChatMessage2> chatUsers = new ArrayList<>();

    boolean isLoading = false;

    /**
     * Built in onCreate, so it is ready before onResume starts the first load.
     */
    private String recentUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.messageRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.recent_linear_search);
        searchLayout.setVisibility(View.GONE);

        // Needs recyclerView to be assigned first, because the listener is attached to it.
        setupItemClicks();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivityOne) getActivity();
        chatInfo = new RecentChatInfo();
        chatUsers = new ArrayList<>();
        firstLoad = true;
        progressDialog = new ProgressDialog(getActivity());
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        // Not signed in: go back to the login screen
        if(currentUser == null){
            startActivity(new Intent(getActivity(), LoginMaleActivity.class));
            getActivity().finish();
        }
        session = new UserPreferences(getActivity());
        // Uses session, so this line must stay after the one that creates it.
        recentUrl = getResources().getString(R.string.url_get_recent,session.getAppUserId());
        isLoading = false;
    }

    /**
     * With silent true, the refresh is silent. With false, the list is disabled until a successful
     * response enables it again, and the dialog appears only on the first load.
     */
    public void loadRecentChats(boolean silent){
        // session is null only before onCreate has run, and no load starts then.
        if(session != null) {
            if(!silent) {
                recyclerView.setClickable(false);
                recyclerView.setEnabled(false);
                progressDialog.setMessage("Please wait");
                if (firstLoad) {
                    firstLoad = false;
                    progressDialog.show();
                }
            }
            // Emptied before the task starts, so the bounds check in the click listener ignores
            // taps until the reply fills it again.
            chatUsers = new ArrayList<>();
            new FetchRecentTask().execute();
        }
    }

    public class FetchRecentTask extends AsyncTask<Void, Void, String> {

        String response = "";
            /**
             * Runs on a background thread and hands the downloadUrl result, null on an I/O
             * failure, to onPostExecute.
             */
            @Override
            protected String doInBackground(Void... voids) {

              response = downloadUrl(recentUrl);

                return response;
            }

            @Override
            protected void onPostExecute(final String response) {
                super.onPostExecute(response);

                if (MainActivityOne.getInstance() != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                // Only null returns early. The empty string that downloadUrl returns on a
                // malformed URL makes JSONObject throw, and the catch below logs it.
                if (response == null) {
                    return;
                }

                try {
                    JSONObject responseObj = new JSONObject(response);
                    String status = responseObj.getString("ResponseCode");
                    if (status.equals("1")) {
                        Gson gson = new GsonBuilder().create();
                        chatInfo = gson.fromJson(response, RecentChatInfo.class);
                        if (chatInfo != null) {

                            // Collects each entry's user_id, in order, for session.saveContacts.
                            ArrayList<String> contacts = new ArrayList<>();
                            // Each response fills a list of its own, so two fetches that overlap
                            // do not both add to one.
                            chatUsers = new ArrayList<>();
                            for (int i = 0; i < chatInfo.getRecetusers().size(); i++) {

                                ChatMessage2 chatUser = new ChatMessage2();
                                chatUser.thumbnail = chatInfo.getRecetusers().get(i).user_id;
                                chatUser.id = chatInfo.getRecetusers().get(i).firebasekey;
                                chatUser.name = chatInfo.getRecetusers().get(i).nickname;
                                chatUser.imageUrl = chatInfo.getRecetusers().get(i).gcm_id;
                                chatUser.recipientId = chatInfo.getRecetusers().get(i).uniq_id;
                                chatUser.lastSeen = chatInfo.getRecetusers().get(i).user_pic;
                                chatUser.gender = chatInfo.getRecetusers().get(i).gender;
                                chatUser.deviceToken = chatInfo.getRecetusers().get(i).last_time;
                                chatUser.unreadCount = chatInfo.getRecetusers().get(i).status;
                                chatUsers.add(chatUser);
                                contacts.add(chatInfo.getRecetusers().get(i).user_id);
                            }

                            session.saveContacts(contacts);
                            // The entry count becomes both the shared counter and the stored
                            // chat-list size. For example, a reply with 3 entries stores 3 in
                            // both.
                            AppUtils.counter = chatInfo.getRecetusers().size();
                            session.setChatList(AppUtils.counter);

                            // The adapter takes the raw entries while clicks read chatUsers. Both
                            // come from getRecetusers() in the same order, so their positions
                            // agree.
                            recyclerView.setAdapter(new RecentChatAdapter(chatInfo.getRecetusers(), getActivity()));
                            recyclerView.setClickable(true);
                            recyclerView.setEnabled(true);
                        }
                    } else {
                        // chatUsers was emptied when the load started, so a non-success reply
                        // normally switches the activity to pager index 1 through showUsersTab.
                        if(chatUsers.size() ==0) {
                            mainActivity.showUsersTab();
                            mainActivity.viewPager.setCurrentItem(1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
    }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends a POST with no body and reads the whole reply as UTF-8. It returns the body on success
     * and null on an IOException, including an error status of 400 or above, where getInputStream
     * throws. A malformed URL or a protocol error returns the empty string.
     */
    public String downloadUrl(String myurl){
        String response = "";
        try {
            URL url = new URL(myurl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            response = IOUtils.toString(in, "UTF-8");
            in.close();
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    public void setupItemClicks(){

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, final int position) {

                // Open the chat with the tapped user
                if (chatInfo.getRecetusers().size() > 0) {
                    // Ignores taps during a load, when chatUsers is empty, and taps on a position
                    // the current list does not have.
                    if (position > -1 && position < chatUsers.size()) {
                        // The chosen user reaches ChatActivity through the static fields
                        // ChatActivity.chatUser and MainActivityOne.activeSession, not through the
                        // intent.
                        ChatActivity.chatUser = chatUsers.get(position);
                        MainActivityOne.activeSession = chatUsers.get(position);
                        mainActivity.isExiting = true;
                        MainActivityOne.showAds = false;
                        AppUtils.isLoading = false;
                        Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                        chatIntent.putExtra("uid", "");
                        // The chat is started from the host activity with request code 100, so its
                        // result goes to the activity's onActivityResult rather than to this
                        // fragment's.
                        getActivity().startActivityForResult(chatIntent, 100);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, final int position) {

            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        if(AppUtils.isNetworkAvailable(getActivity())) {
            // A non-silent load runs on every resume: the list is disabled until a successful
            // reply, and the dialog appears only the first time.
            loadRecentChats(false);
        }
    }


}
