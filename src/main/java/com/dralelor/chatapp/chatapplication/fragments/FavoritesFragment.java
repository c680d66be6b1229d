/*
 * Shows the signed-in user's favorites list: on each resume with a network connection,
 * fetchFavorites starts FetchFavoritesTask, which POSTs to a URL built from the stored app user
 * id. The task parses the JSON reply into RecentChatInfo with Gson and fills the RecyclerView with
 * a UserListAdapter. Lifecycle order matters: onCreate creates the session, the dialog and the
 * Firebase state, and onCreateView then needs session to build favoritesUrl. The users list and
 * the firstLoad flag are shared by the fragment and its task. A failed reply leaves the screen as
 * it was, and a non-success reply with no users sends the host activity to its second pager page.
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
import com.dralelor.chatapp.chatapplication.acties.LoginMaleActivity;
import com.dralelor.chatapp.chatapplication.acties.MainActivityOne;
import com.dralelor.chatapp.chatapplication.adapters.UserListAdapter;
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

public class FavoritesFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    ProgressDialog progressDialog;
    /**
     * True until the first fetch shows the progress dialog, so later fetches refresh without it.
     */
    boolean firstLoad;
    MainActivityOne mainActivity;
    LinearLayout searchLayout;
    /**
     * Replaced by a new list both when a fetch starts and when a successful reply is applied. The
     * non-success branch also reads it to decide whether to switch tabs.
     */
    ArrayList<ChatMessage2> users = new ArrayList<>();
    UserPreferences session;
    RecentChatInfo chatInfo;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;

    /**
     * Empty until onCreateView fills it.
     */
    private String favoritesUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.messageRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.recent_linear_search);
        searchLayout.setVisibility(View.GONE);

        // The fragment lifecycle runs onCreate before onCreateView, so session is already set
        // here. The app user id is formatted into the getfav_users string resource.
        favoritesUrl = getActivity().getResources().getString(R.string.getfav_users,session.getAppUserId());
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivityOne) getActivity();
        chatInfo = new RecentChatInfo();
        users = new ArrayList<>();
        session = new UserPreferences(getActivity());
        firstLoad = true;
        progressDialog = new ProgressDialog(getActivity());
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        // Not signed in: go back to the login screen
        if(currentUser == null){
            // onCreate does not return here, so the fields above stay set while the activity
            // finishes.
            startActivity(new Intent(getActivity(), LoginMaleActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Does nothing without a network connection. Otherwise it clears users and starts a new task,
     * whether or not an earlier one is still running.
     */
    public void fetchFavorites(){
        if(AppUtils.isNetworkAvailable(getActivity())) {
            users = new ArrayList<>();
            progressDialog.setMessage("Please wait");
            // The dialog is shown only on the first fetch after onCreate. For example, the first
            // resume shows it and a later resume refreshes with no dialog.
            if (firstLoad) {
                firstLoad = false;
                progressDialog.show();
            }

            new FetchFavoritesTask().execute();
        }

    }

    /**
     * Runs the POST off the main thread in doInBackground and applies the reply on the main thread
     * in onPostExecute.
     */
    public class FetchFavoritesTask extends AsyncTask<Void, Void, String> {

        String response = "";

        @Override
        protected String doInBackground(Void... voids) {

            try {
                URL url = new URL(favoritesUrl);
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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed only when MainActivityOne.getInstance() returns non-null.
            if (MainActivityOne.getInstance() != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // Null means an I/O failure. The empty string from the other failures goes on to
            // JSONObject, which throws JSONException, and the catch below logs it.
            if (result == null) {
                return;
            }

            try {

                JSONObject responseObj = new JSONObject(result);
                // getString throws JSONException when ResponseCode is absent, which ends this
                // method through the catch.
                String status = responseObj.getString("ResponseCode");
                if (status.equals("1")) {
                    Gson gson = new GsonBuilder().create();
                    // The same reply text is parsed a second time, by Gson, to get the typed list
                    // of entries.
                    chatInfo = gson.fromJson(result, RecentChatInfo.class);
                    if (chatInfo != null) {
                        // Each response fills a list of its own, so two fetches that overlap do
                        // not both add to one.
                        users = new ArrayList<>();
                        // Copies each entry's fields into a ChatMessage2 in the order the server
                        // sent them, so adapter position i is entry i.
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
                            users.add(chatUser);
                        }

                        // A new adapter for each reply replaces the list shown before.
                        recyclerView.setAdapter(new UserListAdapter(users, getActivity()));
                        recyclerView.setClickable(true);
                        recyclerView.setEnabled(true);

                    }
                }else{
                    // fetchFavorites emptied users before this task ran, so it is empty here
                    // unless another reply has filled it since. In that case the activity shows
                    // its users tab at pager index 1.
                    if(users.size() ==0) {
                        mainActivity.showUsersTab();
                        mainActivity.viewPager.setCurrentItem(1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if(AppUtils.isNetworkAvailable(getActivity())){
            fetchFavorites();
        }
    }
}
