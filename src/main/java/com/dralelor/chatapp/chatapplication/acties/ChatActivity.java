/*
 * Runs a one-to-one chat screen backed by the Firebase Realtime Database and Storage for the
 * signed-in user and the peer held in the static chatUser. resolveChatKey and listenForMessages
 * pick the conversation node, either "<me>_<peer>" or the reverse, and the child listeners on that
 * node fill a RecyclerView adapter. Each new text, image or audio entry goes through saveMessage,
 * which hands it to the node keyed by its timestamp. saveMessage then calls pushPendingMessages to
 * copy it into both users' chat-list entries and starts a NotificationTask that sends a GET
 * request on a background thread. Lifecycle callbacks, the Home key watcher and the connection
 * listeners move the user between onlineValue and offlineValue, both in the database and through
 * ServiceClient status requests. All ServiceClient answers arrive in onResponse, which routes them
 * by pendingRequestType, and timers drive interstitial ads unless preferences turn ads off.
 */
package com.dralelor.chatapp.chatapplication.acties;

import android.Manifest;
import android.animation.Animator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.b.d;
import com.google.firebase.b.k;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.kbeanie.multipicker.a.b_2;
import com.dralelor.chatapp.chatapplication.UserPreferences;
import com.dralelor.chatapp.chatapplication.apputils.AppUtils;
import com.dralelor.chatapp.chatapplication.apputils.CacheSizeResolver;
import com.dralelor.chatapp.chatapplication.apputils.HomeKeyWatcher;
import com.dralelor.chatapp.chatapplication.apputils.ServiceClient;
import com.dralelor.chatapp.chatapplication.apputils.TouchLockListener;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity  extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener,
		ValueEventListener, com.kbeanie.multipicker.a.a.b, ServiceClient.ResponseCallback
{


	/**
	 * Assigned only in setupToolbar, so onCreate uses a null value to tell that setupChatScreen
	 * never ran.
	 */
	TextView statusText;
	/**
	 * Static and cleared in every onCreate, then filled later from the token task's result, so it
	 * stays empty until that asynchronous listener passes its check.
	 */
	public static String fcmToken = "";
	/**
	 * Flag strings shared by presence, typing, the seen marker and server status requests; values
	 * read from the peer's nodes are compared to them with equalsIgnoreCase.
	 */
	public static String offlineValue = "0";
	public static String onlineValue = "1";
	public static String typingText = "Typing...";
	public static String onlineText = "Online";
	/**
	 * Text, image marker and audio marker of the last outgoing entry, held until
	 * pushPendingMessages copies them into both chat-list entries and resets all three to empty.
	 */
	String pendingMessage = "";
	String pendingImage = "";
	String pendingAudio = "";
	String pendingText = "";
	/**
	 * Conversation node name, empty until resolveChatKey's listener answers; sendMessageFirebase
	 * refuses to send while it is empty and saveMessage builds its paths from it.
	 */
	String chatNode = "";
	String lastSeenText = "";
	String requestUrl = "";
	/**
	 * Node name chosen by listenForMessages; removeAudioFiles builds its query path from it, so
	 * with an empty value that path is just "user/".
	 */
	String chatKey = "";
	/**
	 * Last value sent to typingRef, so the text watcher sends onlineValue only on the first change
	 * away from offlineValue instead of on every keystroke.
	 */
	String typingState = "0";
	String filePath = "";
	int uploadCount = 0;
	/**
	 * Adapter position the audio placeholder is expected to take; the upload progress handler
	 * draws its progress circle at this row.
	 */
	int audioIndex = 0;
	ArrayList<com.dralelor.chatapp.chatapplication.models.ChatMessage> messages;
	ProgressDialog progressDialog;
	/**
	 * True while the screen is in front; an interstitial whose load callback fires is shown only
	 * while this holds.
	 */
	public boolean isActive = true;
	View contentRoot;
	UserPreferences prefs;
	/**
	 * Static peer record shared with other screens; its id, name, recipientId, imageUrl,
	 * thumbnail, deviceToken and unreadCount fields feed node names, server URLs and the status
	 * line. onDestroy sets it to null.
	 */
	public static com.dralelor.chatapp.chatapplication.models.ChatMessage2 chatUser;
	ImageView sendButton, emojiButton, autocompleteButton, favButton,
	mediaButton;
	hani.momanii.supernova_emoji_library.controller.EmojiController emojiPopup;
	RecyclerView messageRecycler;
	com.dralelor.chatapp.chatapplication.adapters.ChatMessageAdapter messageAdapter;
	LinearLayoutManager layoutManager;
	HashMap<String, String> stringMap;
	ListView suggestionList;
	com.dralelor.chatapp.chatapplication.adapters.SuggestionAdapter suggestionAdapter;
	List<Integer> suggestionIndexes;
	/**
	 * Favourite flag for this peer, favValue or unfavValue, set from the server's ResponseCode and
	 * flipped by the heart button before addFavourite sends it.
	 */
	String favState = "0";
	public static String favValue = "1", unfavValue = "0";
	RelativeLayout listLayout, autocompleteLayout;
	ImageView arrowUp, arrowDown;
	private FirebaseAuth auth;
	private FirebaseUser currentUser;
	String[] suggestions;
	/**
	 * Current user's presence paths, user/<uid>/connections and user/<uid>/lastseen, assigned in
	 * setupPresence; initChatSession also reassigns connectionsRef.
	 */
	DatabaseReference connectionsRef, lastSeenRef;
	/**
	 * typingRef is user/<peer>_user/<me>/is_typing and receives our typing state; peerTypingRef is
	 * user/<me>_user/<peer>/is_typing and is read for the peer's state. Both are set once in
	 * listenTypingStatus.
	 */
	DatabaseReference typingRef, peerTypingRef;
	DatabaseReference peerConnectionsRef;
	/**
	 * Destination for an upload's download URL; it is the database root until saveMessage's
	 * listener repoints it at the saved entry's media child.
	 */
	DatabaseReference mediaRef;
	/**
	 * Replaced by a new ServiceClient for every request, each with this activity as its callback.
	 */
	ServiceClient requestTask;
	private b_2 galleryPicker;
	private com.kbeanie.multipicker.a.a_2 cameraPicker;
	TouchLockListener touchLock;
	HorizontalScrollView suggestionScroll;
	LinearLayout bottomLayout;
	com.google.firebase.b.c storage;
	DatabaseReference connectedRef;
	/**
	 * Kept so setupPresence can remove the previous .info/connected listener before adding a new
	 * one, and so onDestroy can remove it.
	 */
	ValueEventListener presenceListener;
	AdRequest adRequest;
	InterstitialAd interstitialAd;
	AdView adView;
	Timer adTimer, timer;
	HomeKeyWatcher homeKeyWatcher;
	/**
	 * Makes the add-recent server request go out only once per screen instance, on the first text
	 * message sent.
	 */
	boolean recentAdded = false;
	boolean isStarted = false;
	boolean isAudioUploading = false;
	/**
	 * Set at the start of onDestroy; the message query callback checks it because it can arrive
	 * after the screen is gone.
	 */
	boolean isDestroyed = false;
	RelativeLayout plusLayout;
	ImageView cameraMenuButton, galleryMenuButton, audioMenuButton,
	suggestionIcon;
	RelativeLayout cameraMenuLayout, galleryMenuLayout, audioMenuLayout;
	k uploadTask;
	/**
	 * Static handle set by setupChatScreen and by the delayed timer tasks; listenForMessages
	 * attaches its message listeners only while it is non-null.
	 */
	public static ChatActivity instance;
	/**
	 * Tag of the last favourite request; onResponse parses a response only while this equals
	 * FAV_SERVICE.
	 */
	String pendingRequestType = "";
	String FAV_SERVICE = "FAVSERVICE";
	String STATUS_SERVICE = "STATUSSERVICE";
	String FCM_SERVICE = "FCMSERVICE";
	String RECENT_SERVICE = "RECENTSERVICE";
	hani.momanii.supernova_emoji_library.Helper.EmojiEditText messageEditText;

	/**
	 * Runs before onCreate, so storage is ready for onActivityResult and the picker callback
	 * however the screen was started.
	 */
	public ChatActivity()
	{
		storage = com.google.firebase.b.c.a();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		//initialize variables here
		setContentView(com.dralelor.chatapp.R.layout.activity_chat_main);
		stringMap = new HashMap<String, String>();
		recentAdded = false;
		isStarted = false;
		uploadCount = 0;
		audioIndex = 0;
		isAudioUploading = false;
		isDestroyed = false;
		isActive = true;
		// Loaded before setupChatScreen because initViews builds the suggestion adapters and the
		// shuffled index range from this array.
		suggestions = getResources().getStringArray(com.dralelor.chatapp.R.array.suggestionlist);
		//initialize the buttons here
		mediaButton = (ImageView) findViewById(com.dralelor.chatapp.R.id.buttonmedia);
		cameraMenuButton = (ImageView) findViewById(com.dralelor.chatapp.R.id.menu_camera);
		galleryMenuButton = (ImageView) findViewById(com.dralelor.chatapp.R.id.menu_gallery);
		audioMenuButton = (ImageView) findViewById(com.dralelor.chatapp.R.id.menu_audio);
		suggestionIcon = (ImageView) findViewById(com.dralelor.chatapp.R.id.icon_sugg);
		bottomLayout = (LinearLayout) findViewById(com.dralelor.chatapp.R.id.linear_bottom);
		cameraMenuLayout = (RelativeLayout) findViewById(com.dralelor.chatapp.R.id.linear_menu_camera);
		galleryMenuLayout = (RelativeLayout) findViewById(com.dralelor.chatapp.R.id.linear_menu_gallery);
		audioMenuLayout = (RelativeLayout) findViewById(com.dralelor.chatapp.R.id.linear_menu_audio);
		auth = FirebaseAuth.getInstance();
		currentUser = auth.getCurrentUser();
		autocompleteLayout = (RelativeLayout) findViewById(com.dralelor.chatapp.R.id.autcomplete);
		suggestionScroll = (HorizontalScrollView) findViewById(com.dralelor.chatapp.R.id.scroll);
		suggestionIcon.setOnClickListener(this);
		fcmToken = "";
		chatKey = "";
		adView = (AdView) findViewById(com.dralelor.chatapp.R.id.adView);
		adRequest = new AdRequest.Builder().a();


		// Without a signed-in user the screen hands over to login and returns, so the timers,
		// watcher, prefs and presence refs below are never created; onDestroy null-checks them for
		// that reason.
		if (currentUser == null)
		{
			startActivity(new Intent(this, LoginMaleActivity.class));
			finish();
			return;
		}

		// Offline, the no-internet dialog is shown and setupChatScreen is skipped, which leaves
		// statusText null so the check below returns early.
		if (!AppUtils.isNetworkAvailable(this))
		{
			AppUtils.showNoInternetDialog(this, true);
		}
		else
		{

			// Loads chatUser, builds the views and starts the session listeners; it has to run
			// before the statusText check and before resolveChatKey.
			setupChatScreen();

		}

		// The token listener runs asynchronously, and fcmToken is set only when its task.b() check
		// passes; otherwise it stays empty.
		currentUser.c(true)
				   .addOnCompleteListener(new OnCompleteListener<GetTokenResult>()
					  {
						  @Override
						  public void onComplete(Task<GetTokenResult> task)
						  {
							  if (task.b())
							  {
								  fcmToken = task.c().a()
												 .toString();
							  }
						  }
					  });

		// Created after the login check, which is why onDestroy and onUserLeaveHint test them for
		// null.
		adTimer = new Timer();
		timer = new Timer();
		prefs = new UserPreferences(this);
		homeKeyWatcher = new HomeKeyWatcher(
				this);
		// Without a connection the chat screen was not set up; the dialog closes the screen.
		if (statusText == null)
			return;


		// Unless deviceToken is "0", it is formatted by AppUtils.formatTimestamp, and that text
		// and the current time are parsed with one pattern and given to AppUtils.timeAgo.
		if (!chatUser.deviceToken.equals("0"))
		{
			String timestamp = AppUtils.formatTimestamp(chatUser.deviceToken);
			// Formatting the current time and parsing it back truncates it to whole seconds, the
			// same precision as the formatted last-seen value.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String nowText = sdf.format(new Date());

			try
			{
				Date lastSeenDate = sdf.parse(timestamp);
				Date now = sdf.parse(nowText);
				lastSeenText = AppUtils.timeAgo(lastSeenDate, now);
			}
			catch (ParseException e)
			{
				// On a parse failure lastSeenText stays empty, so the status line below falls into
				// the hidden branch.
				e.printStackTrace();
			}


		}

		// On Home the user goes offline: the current millisecond time goes to lastSeenRef,
		// offlineValue to connectionsRef, and the same value to the server through
		// updateChatStatus. Both refs come from setupPresence, called in onResume.
		homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener()
		{
			@Override
			public void onHomeKey()
			{
				isActive = false;
				String timerString = String.valueOf(System.currentTimeMillis());
				lastSeenRef.a((Object) timerString);
				lastSeenRef.a();
				connectionsRef.a((Object) offlineValue);
				connectionsRef.a();
				updateChatStatus(offlineValue);
			}

			@Override
			public void onRecentAppsOpened()
			{

			}
		});
		homeKeyWatcher.register();

		// With ads turned off in preferences the banner is hidden instead of given the request.
		if (!prefs.getAds())
		{
			adView.a(adRequest);
		}
		else
		{
			isActive = false;
			adView.setVisibility(View.GONE);
		}
		// Needs prefs and chatUser, so it runs after both exist; its node lookup answers
		// asynchronously and only then is chatNode known.
		resolveChatKey();
		// unreadCount equal to onlineValue shows Online; offlineValue with a known lastSeenText
		// shows that text; anything else hides the line. For example unreadCount "0" with an empty
		// lastSeenText hides statusText.
		if (chatUser != null)
		{
			statusText.setVisibility(View.VISIBLE);
			if (chatUser.unreadCount.equals(onlineValue))
			{
				statusText.setText(onlineText);

			}
			else if (!lastSeenText.equals("") && chatUser.unreadCount.equals(offlineValue))
			{
				statusText.setText(lastSeenText);
			}
			else
			{
				statusText.setVisibility(View.GONE);

			}


		}

		requestTask = new ServiceClient(this, this);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		// Set before anything else so a message query answer that arrives late sees it and
		// returns.
		isDestroyed = true;
		super.onDestroy();
		if (adView != null)
		{
			adView.d();
		}
		if (adTimer != null)
			adTimer.cancel();
		if (timer != null)
			timer.cancel();
		// Clearing the statics makes the next screen load its peer from the intent or
		// MainActivityOne.activeSession rather than reuse this one.
		instance = null;
		chatUser = null;

		// The "tempdata" file is wiped whenever this screen is destroyed.
		SharedPreferences pref = getSharedPreferences("tempdata", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear()
			  .commit();
		// typingRef exists only after the peer was seen online; offlineValue is passed to it so
		// the peer's side stops showing typing.
		if (typingRef != null)
		{

			typingRef.a((Object) offlineValue);
			typingRef.a();
		}
		if (homeKeyWatcher != null)
			homeKeyWatcher.unregister();
		// Only the listener added by setupPresence is removed here; the one added in
		// initChatSession is not held in a field.
		if (presenceListener != null)
			connectedRef.removeEventListener(presenceListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											String permissions[], int[] grantResults)
	{
		// Only forwards to the base class, so after a grant the user has to tap the menu item
		// again, since hasStoragePermission returned false on the request path.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		isActive = true;
		// Each resume builds a new interstitial and a new ad timer, cancelling the previous timer.
		startInterstitialAds();

		if (adView != null)
		{
			adView.b();
		}

		// Extras with a non-empty uid describe the peer directly and replace chatUser; thumbnail
		// takes the server user id that the favourite and recent URLs use.
		if (getIntent().getExtras().getString("uid", "").length() > 0)
		{

			String uid = getIntent().getExtras().getString("uid");
			String serverUserId = getIntent().getExtras().getString("user_id");
			String deviceToken = getIntent().getExtras().getString(
					"sentdevicetoken");
			String user_name = getIntent().getExtras().getString("name");
			String recipientId = getIntent().getExtras().getString("sentfbid");
			String firstMessage = getIntent().getExtras().getString("message");

			chatUser = new com.dralelor.chatapp.chatapplication.models.ChatMessage2(uid, user_name, recipientId,
					deviceToken, "", firstMessage, 0L);
			chatUser.thumbnail = serverUserId;

		}
		else
		{
			// Without a uid extra, an existing chatUser is kept and MainActivityOne.activeSession
			// is used only when it is null.
			if (chatUser == null && MainActivityOne.activeSession != null)
				chatUser = MainActivityOne.activeSession;
		}

		// Runs once, 500 ms later on the Timer's own thread, repeating the same peer lookup and
		// setting instance if it was cleared meanwhile.
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{

				if (getIntent().getExtras()
							   .getString("uid", "")
							   .length() > 0)
				{
					String uid = getIntent().getExtras()
											.getString("uid");
					String serverUserId = getIntent().getExtras()
												  .getString("user_id");
					String deviceToken = getIntent().getExtras()
													.getString(
															"sentdevicetoken");
					String user_name = getIntent().getExtras()
												  .getString("name");
					String recipientId = getIntent().getExtras()
													.getString("sentfbid");
					String firstMessage = getIntent().getExtras()
													 .getString("message");

					chatUser = new com.dralelor.chatapp.chatapplication.models.ChatMessage2(uid, user_name, recipientId,
							deviceToken, "", firstMessage, 0L);
					chatUser.thumbnail = serverUserId;
				}
				else
				{
					if (chatUser == null && MainActivityOne.activeSession != null)
						chatUser = MainActivityOne.activeSession;
				}

				if (instance == null)
				{

					instance = ChatActivity.this;

				}
			}
		}, 500);

		// setupPresence assigns lastSeenRef and connectionsRef before they are used here; the user
		// is then marked online with a fresh last-seen time and an online status request.
		if (AppUtils.isNetworkAvailable(this))
		{
			setupPresence();
			String timerString = String.valueOf(System.currentTimeMillis());
			lastSeenRef.a((Object) timerString);
			lastSeenRef.a();
			connectionsRef.a((Object) onlineValue);
			connectionsRef.a();
			updateChatStatus(onlineValue);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Stopping the ad timer here means interstitials stop until onResume schedules them again.
		super.onUserLeaveHint();
		isActive = false;
		if (adTimer != null)
			adTimer.cancel();
		if (typingRef != null)
		{
			typingRef.a((Object) offlineValue);
			typingRef.a();
			// Resetting typingState lets the next keystroke send onlineValue again.
			typingState = offlineValue;
		}

		// Same offline sequence as the Home key listener, sent only when a network is available.
		if (AppUtils.isNetworkAvailable(this))
		{
			String timerString = String.valueOf(System.currentTimeMillis());

			lastSeenRef.a((Object) timerString);
			lastSeenRef.a();
			connectionsRef.a((Object) offlineValue);
			connectionsRef.a();
			updateChatStatus(offlineValue);
		}

	}

	/**
	 * Binds the input, emoji popup, message list and suggestion panel and wires their listeners;
	 * initIfConnected calls it before initAuth because initChatSession needs messageRecycler and
	 * layoutManager.
	 */
	void initViews()
	{
		contentRoot = findViewById(com.dralelor.chatapp.R.id.contentRoot);

		messageEditText = (hani.momanii.supernova_emoji_library.Helper.EmojiEditText) findViewById(com.dralelor.chatapp.R.id.editTextMessage);
		sendButton = (ImageView) findViewById(com.dralelor.chatapp.R.id.buttonMessage);
		sendButton.setOnClickListener(this);
		emojiButton = (ImageView) findViewById(com.dralelor.chatapp.R.id.buttonEmoji);
		autocompleteButton = (ImageView) findViewById(com.dralelor.chatapp.R.id.autocomplete);
		emojiPopup = new hani.momanii.supernova_emoji_library.controller.EmojiController(this, contentRoot, messageEditText,
				emojiButton);
		emojiPopup.setup();
		emojiPopup.setIcons(com.dralelor.chatapp.R.drawable.ic_action_keyboard,
				com.dralelor.chatapp.R.drawable.emoji);

		messageRecycler = (RecyclerView) findViewById(com.dralelor.chatapp.R.id.messageRecyclerView);
		layoutManager = new LinearLayoutManager(getApplicationContext());
		// Stacking from the end keeps the newest messages at the bottom when the list is shorter
		// than the screen.
		layoutManager.setStackFromEnd(true);
		messageRecycler.setLayoutManager(layoutManager);
		suggestionList = (ListView) findViewById(com.dralelor.chatapp.R.id.list);

		plusLayout = (RelativeLayout) findViewById(com.dralelor.chatapp.R.id.layout_plus);

		listLayout = (RelativeLayout) findViewById(com.dralelor.chatapp.R.id.layout_list);
		listLayout.setVisibility(View.GONE);

		arrowUp = (ImageView) findViewById(com.dralelor.chatapp.R.id.arrow_up);
		arrowDown = (ImageView) findViewById(com.dralelor.chatapp.R.id.arrow_down);

		// Tapping the input field closes an open suggestion list.
		messageEditText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listLayout.isShown())
				{
					listLayout.setVisibility(View.GONE);
				}
			}
		});

		// Opening the suggestion list also hides the soft keyboard of whichever view has focus.
		plusLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listLayout.setVisibility(View.VISIBLE);

				View view = ChatActivity.this.getCurrentFocus();
				if (view != null)
				{
					InputMethodManager imm = (InputMethodManager) ChatActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});

		listLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listLayout.isShown())
				{
					listLayout.setVisibility(View.GONE);
				}
			}
		});

		arrowUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				suggestionList.setSelection(0);
			}
		});

		arrowDown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The list's adapter is a separate instance built from the same suggestions array,
				// so this count equals the list length and selects its last row.
				suggestionList.setSelection(suggestionAdapter.getCount() - 1);
			}
		});

		suggestionAdapter = new com.dralelor.chatapp.chatapplication.adapters.SuggestionAdapter(this, suggestions);
		suggestionIndexes = AppUtils.shuffledRange(
				0,
				suggestions.length - 1);

		suggestionList.setAdapter(new com.dralelor.chatapp.chatapplication.adapters.SuggestionAdapter(this, suggestions));
		suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									 int position, long id)
			{
				// Appends the chosen suggestion after one space and puts the cursor at the end, so
				// "hi" plus "there" becomes "hi there"; with an empty box the text starts with a
				// space.
				messageEditText.setText(messageEditText.getText()
													   .toString()
						+ " " + suggestions[position]);
				messageEditText.setSelection(messageEditText.getText()
															.length());

			}

		});

		hideKeyboard();

		// touchLock is switched off while an audio upload runs and back on when it ends.
		touchLock = new TouchLockListener(true);
		messageRecycler.addOnItemTouchListener(touchLock);
		// Top padding is in pixels, so the gap differs by screen density.
		messageRecycler.setPadding(0, 25, 0, 0);
	}

	/**
	 * Repeats the signed-in check, then starts the session only when chatUser and its id are
	 * known; otherwise resolveChatKey's create branch may start it later.
	 */
	private void initAuth()
	{
		// Initialize Firebase Auth
		auth = FirebaseAuth.getInstance();
		currentUser = auth.getCurrentUser();

		if (currentUser == null)
		{
			startActivity(new Intent(this, LoginMaleActivity.class));
			finish();
			return;
		}
		else
		{
			if (chatUser != null && chatUser.id != null)
			{
				// The two ids become node names such as <firebaseId>_<fbid> in initChatSession and
				// listenForMessages.
				String firebaseId = auth.getCurrentUser()
										.a();
				String fbid = chatUser.id;

				initChatSession(firebaseId, fbid);
			}

		}
	}

	private void sendMessageFirebase()
	{
		Log.e("ChatActivity.sendMessageFirebase()",
				" sendMessageFirebase is called");
		listLayout.setVisibility(View.GONE);

		// chatNode is empty until resolveChatKey's listener has answered; sending earlier only
		// shows the load-conversation dialog.
		if (chatNode.length() > 0)
		{
			// Whitespace-only input counts as empty and shows the enter-message dialog instead.
			if (messageEditText.getText()
							   .toString()
							   .trim()
							   .length() > 0)
			{
				final UserPreferences sharedPrefs = new UserPreferences(
						this);
				// Kept trimmed for the chat-list entries that pushPendingMessages builds.
				pendingMessage = messageEditText.getText()
												.toString()
												.trim();
				final Long timestamp = System.currentTimeMillis();
				// Without a peer name nothing is sent and no dialog appears.
				if (chatUser != null && chatUser.name != null)
				{
					com.dralelor.chatapp.chatapplication.models.ChatMessage messageEntry = new com.dralelor.chatapp.chatapplication.models.ChatMessage(
							sharedPrefs.getUsername(), chatUser.name,
							sharedPrefs.getFirebaseUid(), chatUser.id,
							messageEditText.getText()
										   .toString()
										   .trim(), timestamp);
					// An empty image path marks a text-only entry.
					messageEntry.setImagePath("");
					incrementRequestCounter();
					// The first text message on this screen also sends the add-recent request,
					// built from the peer's thumbnail and name and the local app user id and
					// username.
					if (!recentAdded)
					{
						String recentUrl = getResources().getString(
								com.dralelor.chatapp.R.string.url_add_recent,
								chatUser.thumbnail, sharedPrefs.getAppUserId(),
								chatUser.name, sharedPrefs.getUsername());
						pendingRequestType = RECENT_SERVICE;
						requestTask = new ServiceClient(this, this);
						requestTask.request(recentUrl, false);
						recentAdded = true;
					}
					// The third argument is chatUser.imageUrl; saveMessage reads chatUser.imageUrl
					// itself when starting the notification, not this parameter.
					saveMessage(getApplicationContext(), messageEntry,
							chatUser.imageUrl);
					// Clearing the box fires the TextWatcher with count 0, which sends
					// offlineValue for typing.
					messageEditText.setText(null);

				}

			}
			else
			{
				showMessageDialog(getResources().getString(
						com.dralelor.chatapp.R.string.enter_message));

			}

		}
		else
		{
			showMessageDialog(getResources().getString(
					com.dralelor.chatapp.R.string.load_conversation));
		}

	}

	/**
	 * Starts an upload of a picked image under a time-based name and saves a placeholder entry at
	 * once; the success listener then passes the download URL to mediaRef and patches the last
	 * adapter entry.
	 */
	private void uploadImage(com.google.firebase.b.h storageRef, Uri file)
	{

		if (storageRef != null)
		{
			// Names follow yyyy-MM-dd_HHmmss plus "_gallery", so two uploads within the same
			// second get the same name.
			String fileName = DateFormat.format("yyyy-MM-dd_HHmmss",
					new Date())
								   .toString();
			fileName = fileName + "_gallery";

			uploadTask = storageRef.a(fileName)
								   .a(file);
			// Saved before the upload ends so the entry appears immediately; mediaRef is repointed
			// at its imageUrl child only if that field is non-empty when saveMessage's listener
			// runs.
			sendImageMessage("photo");
			// Register observers to listen for when the upload is done or if
			// it fails
			uploadTask.b(new com.google.android.gms.c.b()
			{
				@Override
				public void a(Exception exception)
				{
					// A failed upload leaves the placeholder entry in place and only shows the
					// network dialog.
					showMessageDialog(getResources().getString(com.dralelor.chatapp.R.string.network));
				}
			})
			  .a(new com.google.android.gms.c.c<k.a_2>()
			  {
				  @Override
				  public void a(k.a_2 taskSnapshot)
				  {
					  Uri downloadUrl = taskSnapshot.e();
					  mediaRef.a((Object) downloadUrl.toString());
					  mediaRef.a();
					  // The empty-adapter guard avoids reading position -1; the last entry is the
					  // placeholder only when nothing arrived after it.
					  if (messageAdapter.getItemCount() > 0)
					  {
						  com.dralelor.chatapp.chatapplication.models.ChatMessage messageEntry = messageAdapter
								  .getMessage(messageAdapter.getItemCount() - 1);
						  messageEntry.imageUrl = downloadUrl.toString();
						  messageAdapter.notifyDataSetChanged();
					  }

				  }
			  });
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		storage.a(
				"gs://YOUR_FIREBASE_PROJECT.appspot.com").a("images");
		if (resultCode == RESULT_OK)
		{

			// If the picker fields are null here, new ones are built with this activity before the
			// result is passed on; the camera branch also gives its picker the filePath stored by
			// openCamera.
			if (requestCode == 3111)
			{
				if (galleryPicker == null)
				{
					galleryPicker = new b_2(this);
					galleryPicker.a(this);
				}
				galleryPicker.a(data);
			}
			else if (requestCode == 4222)
			{

				if (cameraPicker == null)
				{
					cameraPicker = new com.kbeanie.multipicker.a.a_2(this);
					cameraPicker.a(this);
					cameraPicker.b(requestCode);
					cameraPicker.a(true);
					cameraPicker.b(true);
					cameraPicker.a(filePath);
				}

				cameraPicker.a(data);
			}
			else if (requestCode == 130)
			{

				// Result of openAudioPicker: the chosen content Uri goes to uploadAudio under the
				// audio folder.
				com.google.firebase.b.h audioRef = storage.a(
						"gs://YOUR_FIREBASE_PROJECT.appspot.com").a("audio");

				Uri file = data.getData();

				uploadAudio(audioRef, file);
			}
		}
	}

	/**
	 * Starts an audio upload, saves a placeholder entry with the text "Audio uploading..." and
	 * follows progress on that entry's row; at 100 the row's circle is hidden and the chat lists
	 * are updated.
	 */
	private void uploadAudio(com.google.firebase.b.h storageRef, Uri file)
	{

		if (storageRef != null)
		{
			String fileName = DateFormat.format("yyyy-MM-dd_HHmmss",
					new Date())
								   .toString();
			// Names follow yyyy-MM-dd_HHmmss plus "_audio".
			fileName = fileName + "_audio";

			uploadTask = storageRef.a(fileName)
								   .a(file);

			isAudioUploading = true;
			// The same text appears in removeAudioFiles' query, which runs when the user leaves
			// with back.
			sendAudioMessage("Audio uploading...");
			// saveMessage adds nothing to the adapter itself; the entry arrives through the child
			// listener, so with 5 rows audioIndex is 5, the row the placeholder takes if nothing
			// else arrives first.
			audioIndex = messageAdapter.getItemCount();
			// Register observers to listen for when the upload is done or if
			// it fails
			uploadTask.b(new com.google.android.gms.c.b()
			{
				@Override
				public void a(Exception exception)
				{
					// Failure turns scrolling and touchLock back on, since the progress handler
					// will not reach 100.
					messageRecycler.setNestedScrollingEnabled(true);
					touchLock.setEnabled(true);
					showMessageDialog(getResources().getString(com.dralelor.chatapp.R.string.network));
				}
			})
			  .a(new com.google.android.gms.c.c<k.a_2>()
			  {
				  @Override
				  public void a(k.a_2 taskSnapshot)
				  {
					  Uri downloadUrl = taskSnapshot.e();

					  mediaRef.a((Object) downloadUrl.toString());

					  mediaRef.a();

					  // Success writes the URL into the last adapter entry and redraws, which ends
					  // the "< 20" branch in the progress handler.
					  com.dralelor.chatapp.chatapplication.models.ChatMessage messageEntry = messageAdapter
							  .getMessage(messageAdapter.getItemCount() - 1);
					  messageEntry.audioUrl = downloadUrl.toString();
					  messageAdapter.notifyDataSetChanged();
				  }
			  });
			// Nested scrolling and touchLock stay disabled until the progress handler sees
			// 100 or the upload fails.
			messageRecycler.setNestedScrollingEnabled(false);
			touchLock.setEnabled(false);

			uploadTask.a(new com.google.firebase.b.e<k.a_2>()
			{
				@Override
				public void a(k.a_2 snapshot)
				{
					// Percentage truncated to an int: with b() at 512 and c() at 2048 the value is
					// 100 * 512 / 2048 = 25.
					double progress = 100.0 * snapshot.b() / snapshot.c();
					int value = (int) progress;
					// Skips updates until the placeholder row exists in the adapter.
					if (messageAdapter.getItemCount() > audioIndex)
					{
						View view = messageRecycler
								.findViewHolderForAdapterPosition(
										audioIndex).itemView;
						// Draws while the row's audioUrl is shorter than 20 characters, which
						// holds for the 18-character "Audio uploading...", or at exactly 100; once
						// a real URL is patched in, only the final 100 is drawn.
						if (messageAdapter.getMessage(audioIndex)
											  .audioUrl.length() < 20 || value == 100)
						{
							CircleProgressView circleView = (CircleProgressView) view
									.findViewById(
											com.dralelor.chatapp.R.id.circleView);
							circleView.setValue(value);
							// Only at 100 is the circle hidden, scrolling and touchLock
							// turned back on, and the chat-list entries pushed.
							if (value < 100)
							{
								circleView.setVisibility(View.VISIBLE);
							}
							else
							{
								circleView.setVisibility(View.GONE);
								messageRecycler.setNestedScrollingEnabled(true);
								touchLock.setEnabled(true);
								// Copies the pending audio marker into both chat-list entries once
								// the upload reaches 100.
								pushPendingMessages();
							}
							messageAdapter.notifyDataSetChanged();
						}

					}
				}
			})
			  .a(new d<k.a_2>()
			  {
				  @Override
				  public void a(k.a_2 taskSnapshot)
				  {
				  }
			  });
		}
	}

	/**
	 * Saves a media-only entry: any text in the box goes to pendingMessage for the chat lists but
	 * not into the entry, pendingImage takes the name, and the box is cleared.
	 */
	private void sendImageMessage(String name)
	{
		final UserPreferences sharedPrefs = new UserPreferences(
				this);
		pendingMessage = messageEditText.getText()
										.toString()
										.trim();
		pendingImage = name;
		final Long timestamp = System.currentTimeMillis();

		com.dralelor.chatapp.chatapplication.models.ChatMessage messageEntry = new com.dralelor.chatapp.chatapplication.models.ChatMessage(
				sharedPrefs.getUsername(), chatUser.name,
				sharedPrefs.getFirebaseUid(), chatUser.id, "", timestamp);
		messageEntry.setImagePath(name);
        saveMessage(getApplicationContext(), messageEntry,
                chatUser.imageUrl);
        messageEditText.setText(null);

	}

    /**
     * Audio counterpart of sendImageMessage, keeping the name in pendingAudio and on the entry's
     * audio path.
     */
    private void sendAudioMessage(String name)
    {
        final UserPreferences sharedPrefs = new UserPreferences(
                this);
        pendingMessage = messageEditText.getText()
                .toString()
                .trim();
        pendingAudio = name;
        final Long timestamp = System.currentTimeMillis();

        com.dralelor.chatapp.chatapplication.models.ChatMessage messageEntry = new com.dralelor.chatapp.chatapplication.models.ChatMessage(
                sharedPrefs.getUsername(), chatUser.name,
                sharedPrefs.getFirebaseUid(), chatUser.id, "", timestamp);
        messageEntry.setAudioPath(name);
        saveMessage(getApplicationContext(), messageEntry,
                chatUser.imageUrl);
        messageEditText.setText(null);

    }

	public static ChatActivity getInstance()
	{
		return instance;
	}

	/**
	 * Asks the server for the favourite state between the local app user id and the peer's
	 * thumbnail; the answer reaches onResponse tagged FAV_SERVICE.
	 */
	public void fetchFavourite()
	{
		prefs = new UserPreferences(this);
		requestUrl = getResources().getString(
				com.dralelor.chatapp.R.string.url_get_fav, prefs.getAppUserId(),
				chatUser.thumbnail);
		System.out.println("getFav URL: " + requestUrl);

		pendingRequestType = FAV_SERVICE;
		requestTask = new ServiceClient(this, this);
		requestTask.request(requestUrl, false);

	}

	/**
	 * Closes the attach menu, then configures a fresh galleryPicker with this activity as its
	 * callback target and the cache size from CacheSizeResolver.
	 */
	public void openGallery()
	{
		toggleAttachMenu();
		galleryPicker = new b_2(ChatActivity.this);
		galleryPicker.b("Random");
		galleryPicker.b(1234);
		galleryPicker.a(500, 500);
		galleryPicker.b(true);
		galleryPicker.a(true);
		galleryPicker.a(this);
		Bundle bundle = new Bundle();
		bundle.putInt("android.intent.extras.CAMERA_FACING",
				Camera.CameraInfo.CAMERA_FACING_FRONT);
		galleryPicker.a(CacheSizeResolver
				.getCacheSize(ChatActivity.this));
		galleryPicker.a();
	}

	/**
	 * Closes the attach menu and configures a new cameraPicker; its returned path is kept in
	 * filePath so onActivityResult can give it to a rebuilt picker.
	 */
	public void openCamera()
	{
		toggleAttachMenu();
		cameraPicker = new com.kbeanie.multipicker.a.a_2(this);

		cameraPicker.c(true);
		cameraPicker.a(200);
		cameraPicker.a(this);
		cameraPicker.b(true);
		cameraPicker.a(true);
		filePath = cameraPicker.a();

	}

	public void pushPendingMessages()
	{
		// Nothing is sent unless at least one of the three pending values is non-empty.
		if (pendingMessage.length() > 0 || pendingImage.length() > 0 || pendingAudio.length() > 0)
		{
			FirebaseDatabase database = FirebaseDatabase
					.a();
			DatabaseReference myRef = database.b();
			if (myRef != null)
			{
				// push the pending messages to both users' chat lists
				final Long timestamp = System.currentTimeMillis();
				if (chatUser != null)
				{
					// Our own entry under user/<me>_user/user/<peer> describes the peer with the
					// pending text and current time and status "1"; pendingImage goes into
					// groupName and pendingAudio into profileUrl.
					com.dralelor.chatapp.chatapplication.models.ChatMessage2 chat_listMessage = new com.dralelor.chatapp.chatapplication.models.ChatMessage2(
							chatUser.id, chatUser.name,
							chatUser.recipientId, chatUser.imageUrl, "",
							pendingMessage, timestamp);
					chat_listMessage.setStatus("1");
					chat_listMessage.setGroupName(pendingImage);
					chat_listMessage.setProfileUrl(pendingAudio);
					myRef.a("user")
						 .a(auth.getCurrentUser()
								.a() + "_user")
						 .a("user")
						 .a(chatUser.id)
						 .a(chat_listMessage);

					final UserPreferences userPreferences = new UserPreferences(getApplicationContext());

					String user_name = userPreferences.getUsername();
					String userId = userPreferences.getUserId();
					String deviceToken = userPreferences.getFirebaseToken();
					// The mirror entry under user/<peer>_user/user/<me> describes the local user
					// from stored preferences, with status "0" and the same pending values.
					final com.dralelor.chatapp.chatapplication.models.ChatMessage2 _chat_listMessage = new com.dralelor.chatapp.chatapplication.models.ChatMessage2(
							userPreferences.getFirebaseUid(), user_name,
							userId, deviceToken, "", pendingMessage,
							timestamp);
					_chat_listMessage.setStatus("0");
					_chat_listMessage.setGroupName(pendingImage);
					_chat_listMessage.setProfileUrl(pendingAudio);
					myRef.a("user")
						 .a(chatUser.id + "_user")
						 .a("user")
						 .a(auth.getCurrentUser()
								.a())
						 .a(_chat_listMessage);
				}
				// Reset after both entries, so a second call with nothing new does nothing.
				pendingMessage = "";
				pendingImage = "";
				pendingAudio = "";
			}

		}
	}

	/**
	 * Points the presence refs at the current user's nodes and listens to .info/connected;
	 * onResume calls it on every resume, hence the removal of the old listener first.
	 */
	public void setupPresence()
	{
		connectionsRef = FirebaseDatabase
				.a()
				.a(
						"user/" + currentUser.a() + "/connections");
		lastSeenRef = FirebaseDatabase
				.a()
				.a(
						"user/" + currentUser.a() + "/lastseen");
		connectedRef = FirebaseDatabase
				.a()
				.a(
						".info/connected");
		if (presenceListener != null)
			connectedRef.removeEventListener(presenceListener);
		presenceListener = connectedRef.a(new ValueEventListener()
		{
			@Override
			public void a(DataSnapshot snapshot)
			{
				// When the snapshot's Boolean is true, connectionsRef gets its a().c().a() call
				// and then onlineValue, so each reconnection marks the user online again.
				boolean connected = snapshot.a(Boolean.class)
											.booleanValue();
				if (connected)
				{
					// mark the current user online
					connectionsRef.a()
								  .c()
								  .a();
					connectionsRef.a((Object) onlineValue);
					connectionsRef.a();

				}
			}

			@Override
			public void a(DatabaseError error)
			{
			}
		});

		updateChatStatus(onlineValue);

	}

	/**
	 * Sets isMessageSeen under our chat-list entry for the peer, user/<me>_user/user/<peer>, to
	 * onlineValue; it returns quietly without a signed-in user or a peer.
	 */
	public void markMessageSeen()
	{
		if (auth.getCurrentUser() == null || chatUser == null)
			return;
		final String myUid = auth.getCurrentUser().a();
		final String peerId = chatUser.id;

		DatabaseReference seenRef = FirebaseDatabase
				.a()
				.a(
						"user/" + myUid + "_user/"
								+ "user" + "/" + peerId
								+ "/isMessageSeen");
		if (seenRef != null)
		{
			seenRef.a((Object) onlineValue);
			seenRef.a();
		}

	}

	/**
	 * Builds a query on user/<chatKey> from the audioUrl key and the uploadAudio placeholder text,
	 * and for each child its listener receives, calls b() on that child's reference.
	 */
	public void removeAudioFiles()
	{
		FirebaseDatabase database = FirebaseDatabase
				.a();
		DatabaseReference myRef = database.a("user/"
				+ chatKey).e("audioUrl").d("Audio uploading...");

		myRef.b(new ValueEventListener()
		{
			@Override
			public void a(DataSnapshot dataSnapshot)
			{

				for (DataSnapshot child : dataSnapshot.d())
				{
					DatabaseReference myRef = child.b();
					myRef.b();
				}
			}

			@Override
			public void a(DatabaseError error)
			{

			}
		});
	}

	/**
	 * Returns true below Android M or when WRITE_EXTERNAL_STORAGE is granted; otherwise it
	 * requests the permission with code 1 and returns false, so the caller's action is skipped
	 * this time.
	 */
	public boolean hasStoragePermission()
	{

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				return true;
			}
			else
			{

				android.support.v4.app.ActivityCompat.requestPermissions(ChatActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1
				);

				return false;
			}
		}
		else
		{
			return true;
		}
	}

	// [START execute_notifications]
	public String sendFcmNotification(String message, String senderId,
									   String sentdevicetoken, String image_filepath, String audio_filepath)
	{

		// Blocking network call run from NotificationTask.doInBackground: it fills the fcm_url
		// template from the message and the local user's stored name, tokens, email and ids, makes
		// a GET request and returns the body, or "" after any exception.
		try
		{
			// Ask the server to send the push notification

			if (image_filepath.length() == 0)
			{
				// One URL parameter carries the media: the audio path is used only when the image
				// path is empty, so an entry with both keeps the image.
				image_filepath = audio_filepath;
			}
			String uri = "";
			String name, sentfirebasetoken, sentemail, sentfbid, devicetoken;
			UserPreferences userPrefs = new UserPreferences(getApplicationContext());
			name = userPrefs.getUsername();
			sentfirebasetoken = userPrefs.getFacebookToken();
			sentemail = userPrefs.getUserEmail();
			sentfbid = userPrefs.getUserId();
			devicetoken = userPrefs.getFirebaseToken();
			String user_id = userPrefs.getAppUserId();
			// Only name, message, email and media path are URL-encoded, so "hi there" becomes
			// "hi+there"; senderId, tokens and ids go in unchanged.
			name = URLEncoder.encode(name, "utf-8");
			message = URLEncoder.encode(message, "utf-8");
			sentemail = URLEncoder.encode(sentemail, "utf-8");
			image_filepath = URLEncoder.encode(image_filepath, "utf-8");

			Log.e("PostDataInBackround", " message: " + message);
			Log.e("PostDataInBackround", " sender_id: " + senderId);
			Log.e("PostDataInBackround", "image_filepath" + image_filepath);
			Log.e("PostDataInBackround", " audio_filepath: " + audio_filepath);
			Log.e("PostDataInBackround", " name: " + name);
			Log.e("PostDataInBackround", " sentemail: " + sentemail);
			Log.e("PostDataInBackround", " sentfbid: " + sentfbid);
			Log.e("PostDataInBackround", " user_id: " + user_id);
			// Argument order has to match the placeholders of the fcm_url string resource.
			uri += getResources().getString(
					com.dralelor.chatapp.R.string.fcm_url, message, senderId,
					name, sentdevicetoken, sentemail, devicetoken,
					sentfirebasetoken, sentfbid, image_filepath, user_id);
			URL url = new URL(uri);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			InputStream responseIn = new BufferedInputStream(
					urlConnection.getInputStream());
			// Reads the whole response body as UTF-8 before the stream is closed and the
			// connection dropped.
			String responseBody = IOUtils.toString(responseIn, "UTF-8");
			responseIn.close();
			urlConnection.disconnect();

			return responseBody;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return "";

	}
	// [END execute_notifications]

	public void saveMessage(final Context context, final com.dralelor.chatapp.chatapplication.models.ChatMessage messageEntry,
							 final String peerDeviceToken)
	{

		// Registers a listener on the conversation node; when it fires, the entry is handed to
		// user/<chatNode>/<timestamp>, mediaRef is pointed at its media child, the chat lists are
		// updated and a NotificationTask starts.
		FirebaseDatabase database = FirebaseDatabase
				.a();
		final DatabaseReference myRef = database.b();
		// Reset to the root so an earlier message's media path is not reused before the listener
		// answers.
		mediaRef = FirebaseDatabase
				.a()
				.b();

		myRef.a("user")
			 .a(chatNode)
			 .f()
			 .b(new ValueEventListener()
			 {
				 @Override
				 public void a(DataSnapshot dataSnapshot)
				 {
					 myRef.a("user")
						  .a(chatNode)
						  .a(String.valueOf(messageEntry.timestamp))
						  .a(messageEntry);
					 // The upload success handlers write the download URL into mediaRef. mediaRef
					 // is pointed at this message's imageUrl or audioUrl child here. Until this
					 // runs, it is the database root.
					 if (messageEntry.imageUrl.length() > 0)
					 {
						 mediaRef = FirebaseDatabase
								 .a()
								 .a("user/"
										 + chatNode + "/"
										 + String.valueOf(messageEntry.timestamp) + "/imageUrl");
					 }
					 else if (messageEntry.audioUrl.length() > 0)
					 {
						 mediaRef = FirebaseDatabase
								 .a()
								 .a("user/"
										 + chatNode + "/"
										 + String.valueOf(messageEntry.timestamp)
										 + "/audioUrl");
					 }
					 // Runs after every save, so the chat lists track the latest entry, including
					 // the empty seed entry listenForMessages creates.
					 pushPendingMessages();
					 if (ChatActivity.chatUser != null)
					 {
						 // A notification needs the peer's imageUrl and some text, image or audio;
						 // the empty seed entry has none, so it sends nothing.
						 if (chatUser.imageUrl != null && (messageEntry.text.length() > 0
								 || messageEntry.imageUrl.length() > 0 || messageEntry.audioUrl.length() > 0))
							 new NotificationTask(messageEntry.text,
									 messageEntry.senderId, chatUser.imageUrl, messageEntry.imageUrl, messageEntry.audioUrl).execute();

					 }


				 }

				 @Override
				 public void a(DatabaseError error)
				 {

				 }
			 });
	}

	/**
	 * Runs sendFcmNotification off the UI thread and logs the returned body on the UI thread
	 * afterwards; deviceToken receives chatUser.imageUrl from saveMessage.
	 */
	class NotificationTask extends AsyncTask<Void, Void, Void>
	{

		String message, senderId, deviceToken, imagePath, audioPath;
		String response;

		public NotificationTask(String message, String senderId,
								String deviceToken, String imagePath, String audioPath)
		{
			this.message = message;
			this.senderId = senderId;
			this.deviceToken = deviceToken;
			this.imagePath = imagePath;
			this.audioPath = audioPath;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			response = sendFcmNotification(message, senderId, deviceToken, imagePath, audioPath);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			//Receive data in json forms from server as response
			Log.e("ExecuteNotificationFromServer.onPostExecute()",
					"Response FCM: " + response);
		}
	}

	/**
	 * Interface callbacks this screen does not act on; each body is empty.
	 */
	@Override
	public void a(ConnectionResult connectionResult)
	{

	}

	@Override
	public void a(DataSnapshot dataSnapshot)
	{

	}

	@Override
	public void a(DatabaseError databaseError)
	{

	}

	@Override
	public void a(String message)
	{

	}

	/**
	 * Takes the first picked file, builds a file Uri from the path its i() returns and uploads it
	 * under images.
	 */
	@Override
	public void a(List<com.kbeanie.multipicker.a.b.b> files)
	{

		// A null or empty list does nothing.
		if (files != null && files.size() > 0)
		{
			isAudioUploading = true;
			com.google.firebase.b.h imageRef = storage.a(
					"gs://YOUR_FIREBASE_PROJECT.appspot.com").a("images");


			filePath = files.get(0)
							.j();
			filePath = files.get(0)
							.i();
			Uri file = Uri.fromFile(new File(filePath));

			uploadImage(imageRef, file);
		}
	}


	/**
	 * Binds a new adapter over messages, starts the message listener, marks the user online on
	 * each connection event and watches the peer's connections value.
	 */
	public void initChatSession(final String firebaseId, final String fbid)
	{
		messageAdapter = new com.dralelor.chatapp.chatapplication.adapters.ChatMessageAdapter(messages,
				auth.getCurrentUser()
					.a(), this, "");
		messageRecycler.setLayoutManager(layoutManager);
		messageRecycler.setAdapter(messageAdapter);
		listenForMessages(firebaseId, fbid);

		//connect the current user here
		connectionsRef = FirebaseDatabase
				.a()
				.a(
						"user/"
								+ firebaseId
								+ "/connections");
		connectedRef = FirebaseDatabase
				.a()
				.a(
						".info/connected");
		// This listener is not kept in a field, so it stays attached after the screen closes.
		connectedRef.a(new ValueEventListener()
		{
			@Override
			public void a(DataSnapshot snapshot)
			{
				boolean connected = snapshot.a(Boolean.class)
											.booleanValue();
				if (connected)
				{
					// mark the current user online
					connectionsRef.a()
								  .c()
								  .a();
					connectionsRef.a((Object) onlineValue);
					connectionsRef.a();
				}

			}

			@Override
			public void a(DatabaseError error)
			{
			}
		});
		peerConnectionsRef = FirebaseDatabase
				.a()
				.a(
						"user/" + fbid
								+ "/connections");
		peerConnectionsRef.a(new ValueEventListener()
		{
			@Override
			public void a(DataSnapshot dataSnapshot)
			{
				// When the peer's connections value reads onlineValue, case-insensitively, typing
				// exchange starts; listenTypingStatus ignores repeat calls.
				if (dataSnapshot != null && dataSnapshot.a() != null)
				{
					if (dataSnapshot.a()
									.toString()
									.equalsIgnoreCase(onlineValue))
					{
						// listen here for typing

						listenTypingStatus(fbid);
					}

				}
			}

			@Override
			public void a(DatabaseError databaseError)
			{

			}
		});

	}

	/**
	 * Modal dialog without a title that only the OK button closes; back and outside taps do
	 * nothing.
	 */
	public void showMessageDialog(String message)
	{

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.getWindow()
			  .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(com.dralelor.chatapp.R.layout.dialog_msg);

		TextView msgText = (TextView) (dialog.findViewById(com.dralelor.chatapp.R.id.dialog_title));
		msgText.setText(message);

		View ok = dialog.findViewById(com.dralelor.chatapp.R.id.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();

			}
		});

		dialog.show();


	}

	public void listenForMessages(final String firebaseId, final String fbid)
	{
		// The node may exist in either id order, so for ids A and B it checks A_B first, then B_A.
		final String firstNode = firebaseId + "_" + fbid;
		final String secondNode = fbid + "_" + firebaseId;

		// Reads the whole "user" node to find which name exists, so the cost grows with all stored
		// data.
		FirebaseDatabase.a()
									  .b()
									  .a("user")
									  .f()
									  .b(new ValueEventListener()
									  {
										  @Override
										  public void a(DataSnapshot dataSnapshot)
										  {
											  // get messages between me and the
											  // current user
											  if (isDestroyed)
											  {
												  return;
											  }
											  // instance is set in setupChatScreen before this
											  // runs; while it is null the answer is ignored.
											  if (ChatActivity.getInstance() != null)
											  {
												  // The progress dialog from setupChatScreen is closed
												  // on the first answer.
												  if (progressDialog.isShowing())
													  progressDialog.dismiss();
												  DatabaseReference messageRef;
												  ChildEventListener childEventListener;
												  if (dataSnapshot.a(
														  firstNode))
												  {
													  // chatKey records the chosen order for
													  // removeAudioFiles.
													  chatKey = firstNode;
													  messageRef = FirebaseDatabase
															  .a()
															  .b()
															  .a(
																	  "user")
															  .a(
																	  firstNode);
													  messageRef = messageRef.a(100);

													  childEventListener = new ChildEventListener()
													  {

														  @Override
														  public void a(DataSnapshot dataSnapshot)
														  {

														  }

														  // Entries with no text after trimming and no image
														  // or audio, such as the seed entry, are skipped;
														  // shown entries scroll to the bottom, set the seen
														  // marker and reveal favButton.
														  @Override
														  public void a(DataSnapshot dataSnapshot, String prevChildKey)
														  {

															  com.dralelor.chatapp.chatapplication.models.ChatMessage message = dataSnapshot
																	  .a(
																			  com.dralelor.chatapp.chatapplication.models.ChatMessage.class);

															  if (message.text.trim()
																			  .length() > 0 || message.imageUrl.length() > 0 || message.audioUrl.length() > 0)
															  {
																  messageAdapter.addMessage(message);
																  layoutManager.scrollToPosition(messageAdapter.getItemCount() - 1);
																  markMessageSeen();

																  favButton.setVisibility(View.VISIBLE);
															  }

														  }

														  // A changed entry with media goes to
														  // updateLastMessage; this is how a download URL
														  // written after the upload reaches the list.
														  @Override
														  public void b(DataSnapshot snapshot, String previousChildKey)
														  {
															  com.dralelor.chatapp.chatapplication.models.ChatMessage message = snapshot
																	  .a(
																			  com.dralelor.chatapp.chatapplication.models.ChatMessage.class);
															  if (message.audioUrl.length() > 0 || message.imageUrl.length() > 0)
															  {
																  messageAdapter.updateLastMessage(message);
															  }
														  }

														  @Override
														  public void a(DatabaseError databaseError)
														  {

														  }

														  @Override
														  public void c(DataSnapshot snapshot, String previousChildKey)
														  {

														  }
													  };
													  messageRef.a(childEventListener);
												  }
												  else if (dataSnapshot.a(
														  secondNode))
												  {
													  // Same listeners as the first branch, for the
													  // reversed node name.
													  chatKey = secondNode;
													  messageRef = FirebaseDatabase
															  .a()
															  .b()
															  .a(
																	  "user")
															  .a(
																	  secondNode);
													  messageRef = messageRef.a(100);

													  childEventListener = new ChildEventListener()
													  {

														  @Override
														  public void a(DataSnapshot dataSnapshot)
														  {

														  }

														  @Override
														  public void a(DataSnapshot dataSnapshot, String prevChildKey)
														  {

															  com.dralelor.chatapp.chatapplication.models.ChatMessage message = dataSnapshot
																	  .a(
																			  com.dralelor.chatapp.chatapplication.models.ChatMessage.class);

															  if (message.text.trim()
																			  .length() > 0 || message.imageUrl.length() > 0 || message.audioUrl.length() > 0)
															  {
																  messageAdapter.addMessage(message);
																  layoutManager.scrollToPosition(messageAdapter.getItemCount() - 1);
																  markMessageSeen();

																  favButton.setVisibility(View.VISIBLE);
															  }

														  }

														  @Override
														  public void b(DataSnapshot snapshot, String previousChildKey)
														  {
															  com.dralelor.chatapp.chatapplication.models.ChatMessage message = snapshot
																	  .a(
																			  com.dralelor.chatapp.chatapplication.models.ChatMessage.class);
															  if (message.audioUrl.length() > 0 || message.imageUrl.length() > 0)
															  {
																  messageAdapter.updateLastMessage(message);
															  }
														  }

														  @Override
														  public void c(DataSnapshot snapshot, String previousChildKey)
														  {

														  }

														  @Override
														  public void a(DatabaseError databaseError)
														  {

														  }
													  };
													  messageRef.a(childEventListener);

												  }
												  else
												  {
													  // No node in either order: an empty seed entry is
													  // saved, which creates it; this pass attaches no
													  // child listener.
													  final long timestamp = System.currentTimeMillis();
													  final UserPreferences sharedPrefs = new UserPreferences(
															  getApplicationContext());
													  if (chatUser != null)
													  {
														  com.dralelor.chatapp.chatapplication.models.ChatMessage messageEntry = new com.dralelor.chatapp.chatapplication.models.ChatMessage(
																  sharedPrefs.getUsername(), chatUser.name,
																  sharedPrefs.getFirebaseUid(),
																  chatUser.id, "",
																  timestamp);
														  saveMessage(
																  getApplicationContext(),
																  messageEntry,
																  chatUser.imageUrl);
													  }


												  }
											  }
										  }

										  @Override
										  public void a(DatabaseError databaseError)
										  {

										  }
									  });
	}

	/**
	 * Single callback for every ServiceClient request; only responses while pendingRequestType is
	 * FAV_SERVICE are parsed.
	 */
	@Override
	public void onResponse(String response)
	{

		if (pendingRequestType.equals(FAV_SERVICE))
		{
			parseFavouriteResponse(response);
		}

	}

	/**
	 * ResponseCode "2" shows the unfavourite icon with favState favValue, "3" the favourite icon
	 * with unfavValue, "4" the network dialog; other codes and bad JSON change nothing.
	 */
	public void parseFavouriteResponse(String response)
	{
		try
		{
			JSONObject object = new JSONObject(response);

			if (object.getString("ResponseCode")
						   .equals("2"))
			{
				System.err.println("ResponseCode:2 "
						+ object.getString("ResponseCode"));
				favButton.setImageResource(com.dralelor.chatapp.R.drawable.unfavourite);
				favState = favValue;

			}
			else if (object.getString("ResponseCode")
						   .equals("3"))
			{
				System.err.println("ResponseCode:3 "
						+ object.getString("ResponseCode"));
				favButton.setImageResource(com.dralelor.chatapp.R.drawable.favourit_icon);
				favState = unfavValue;
			}
			else if (object.getString("ResponseCode")
						   .equals("4"))
			{

				System.err.println("ResponseCode:4 "
						+ object.getString("ResponseCode"));
				showMessageDialog(getResources().getString(
						com.dralelor.chatapp.R.string.network));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the status value with the local app user id through a new ServiceClient; the response
	 * is not tagged, so onResponse acts on it only if pendingRequestType still says FAV_SERVICE.
	 */
	public void updateChatStatus(String status)
	{
		UserPreferences prefs = new UserPreferences(this);
		String requestUrl = getString(com.dralelor.chatapp.R.string.url_chat_status,
				status, prefs.getAppUserId());
		requestTask = new ServiceClient(this, this);
		requestTask.request(requestUrl, false);
	}

	public void listenTypingStatus(final String fbid)
	{
		// Attached once; later "online" values of the peer find it in place.
		if (peerTypingRef != null)
			return;


		// A value of onlineValue here shows "Typing...", any other non-null value shows "Online".
		peerTypingRef = FirebaseDatabase
				.a()
				.a("user/"
						+ currentUser.a() + "_user/" + fbid
						+ "/is_typing");


		peerTypingRef.a(new ValueEventListener()
		{
			@Override
			public void a(DataSnapshot dataSnapshot)
			{
				if (dataSnapshot != null && dataSnapshot.a() != null)
				{
					if (dataSnapshot.a()
									.toString()
									.equalsIgnoreCase(onlineValue))
					{
						statusText.setText(typingText);
					}
					else
					{
						statusText.setText(onlineText);
					}
				}
			}

			@Override
			public void a(DatabaseError databaseError)
			{

			}
		});

		// Our side of the typing exchange, read by the peer as its own peerTypingRef.
		typingRef = FirebaseDatabase
				.a()
				.a(
						"user/" + fbid + "_user/"
								+ currentUser.a() + "/is_typing");
		// count is the number of characters just inserted: the first insert while offline sends
		// onlineValue, and any change that inserts nothing, such as a delete or clearing after
		// send, sends offlineValue. Typing "abc" sends online once, on "a".
		messageEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									   int count)
			{
				if (typingRef != null)
				{
					if (count > 0
							&& typingState.equalsIgnoreCase(offlineValue))
					{
						typingRef.a((Object) onlineValue);
						typingRef.a();
						typingState = onlineValue;
					}
					if (count == 0)
					{

						typingRef.a((Object) offlineValue);
						typingRef.a();
						typingState = offlineValue;
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										   int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

	}

    /**
     * Order matters: loadUserFromIntent fills chatUser before setupToolbar shows the name and
     * fetchFavourite reads chatUser.thumbnail, and initIfConnected then builds the views and the
     * session.
     */
    public void setupChatScreen()
    {
        pendingText = "";
        favState = "0";
        messages = new ArrayList<com.dralelor.chatapp.chatapplication.models.ChatMessage>();
        pendingMessage = "";
        pendingImage = "";
        pendingAudio = "";
        // Set before initIfConnected, because listenForMessages ignores its answer while instance
        // is null.
        instance = this;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait");
        // Stays up until listenForMessages gets its first answer.
        progressDialog.show();

        // Runs before loadUserFromIntent, so it uses whatever chatUser the static already holds.
        cancelNotification();
        loadUserFromIntent();
        delayedLoad();
        setupToolbar();
        initIfConnected();
        mediaButton.setOnClickListener(this);
        cameraMenuLayout.setOnClickListener(this);
        cameraMenuButton.setOnClickListener(this);
        galleryMenuLayout.setOnClickListener(this);
        galleryMenuButton.setOnClickListener(this);
        audioMenuLayout.setOnClickListener(this);
        audioMenuButton.setOnClickListener(this);

    }

    /**
     * Finds which order of <senderId>_<receiverId> exists; if neither does, it creates the first
     * order with an entry keyed by timestamp 0 and starts the session. For ids U1 and P2, "U1_P2"
     * is checked first.
     */
    public void resolveChatKey()
    {
        chatNode = "";
        final com.dralelor.chatapp.chatapplication.models.ChatMessage messageEntry = new com.dralelor.chatapp.chatapplication.models.ChatMessage(
                prefs.getUsername(), chatUser.name,
                prefs.getFirebaseUid(), chatUser.id, "", 0);
        final String firstNode = messageEntry.senderId + "_"
                + messageEntry.receiverId;
        final String secondNode = messageEntry.receiverId + "_"
                + messageEntry.senderId;
        final DatabaseReference rootRef = FirebaseDatabase
                .a().b();
        // Reset to the root; saveMessage repoints it for each media entry.
        mediaRef = FirebaseDatabase
                .a()
                .b();

        rootRef.a("user").f().b(new ValueEventListener()
        {
            @Override
            public void a(DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.a(firstNode))
                {
                    chatNode = firstNode;
                }
                else if (dataSnapshot.a(secondNode))
                {
                    chatNode = secondNode;
                }
                else
                {
                    chatNode = firstNode;
                    rootRef.a("user")
                            .a(chatNode)
                            .a(String.valueOf(messageEntry.timestamp))
                            .a(messageEntry);
                    if (chatUser != null)
                    {
                        initChatSession(auth.getCurrentUser().a(), chatUser.id);
                    }

                }

            }

            @Override
            public void a(DatabaseError error)
            {

            }
        });

    }

	/**
	 * Restores chatUser from the intent extras or MainActivityOne.activeSession when it was
	 * cleared, then sends.
	 */
	public void handleSend()
	{
		if (chatUser == null)
		{
			Log.e("ChatActivity.sendmessage()",
					" ChatActivity.mUserChatScreen is null");
			if (getIntent().getExtras()
						   .getString("uid", "")
						   .length() > 0)
			{
				String uid = getIntent().getExtras()
										.getString("uid");
				String serverUserId = getIntent().getExtras()
											  .getString("user_id");
				String deviceToken = getIntent().getExtras()
												.getString(
														"sentdevicetoken");
				String user_name = getIntent().getExtras()
											  .getString("name");
				String recipientId = getIntent().getExtras()
												.getString("sentfbid");
				String firstMessage = getIntent().getExtras()
												 .getString("message");
				Log.e("ChatActivity.sendmessage()", " uid " + uid);
				Log.e("ChatActivity.sendmessage()", " user_id " + serverUserId);
				Log.e("ChatActivity.sendmessage()", " name " + user_name);
				Log.e("ChatActivity.sendmessage()", " fbid " + recipientId);
				Log.e("ChatActivity.sendmessage()", " message " + firstMessage);

				chatUser = new com.dralelor.chatapp.chatapplication.models.ChatMessage2(uid, user_name, recipientId, deviceToken, "",
						firstMessage, 0L);
				chatUser.thumbnail = serverUserId;
			}
			else
			{
				if (chatUser == null && MainActivityOne.activeSession != null)
					chatUser = MainActivityOne.activeSession;
			}

		}

		sendMessageFirebase();
	}

	/**
	 * With the attach menu open, back only closes it; otherwise the screen finishes, placeholder
	 * audio entries are cleaned up, and MainActivityOne is started if it has no instance, else
	 * RESULT_OK is set.
	 */
	@Override
	public void onBackPressed()
	{
		isActive = false;
		listLayout.setVisibility(View.GONE);
		if (bottomLayout.getVisibility() == View.VISIBLE)
		{
			toggleAttachMenu();
		}
		else
		{
			super.onBackPressed();
			removeAudioFiles();
			if (MainActivityOne.getInstance() == null)
			{
				startActivity(new Intent(this, MainActivityOne.class));
				finish();
			}
			else
			{
				setResult(RESULT_OK, new Intent());
			}
		}
	}

	/**
	 * Each menu icon and its surrounding layout lead to the same action; camera, gallery and audio
	 * first need storage permission.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case com.dralelor.chatapp.R.id.buttonMessage:
				handleSend();
				break;
			case com.dralelor.chatapp.R.id.buttonmedia:
				toggleAttachMenu();
				break;
			case com.dralelor.chatapp.R.id.menu_camera:
				if (hasStoragePermission())
					openCamera();
				break;
			case com.dralelor.chatapp.R.id.menu_gallery:
				if (hasStoragePermission())
					openGallery();
				break;
			case com.dralelor.chatapp.R.id.menu_audio:
				if (hasStoragePermission())
					openAudioPicker();
				break;
			case com.dralelor.chatapp.R.id.linear_menu_camera:
				if (hasStoragePermission())
					openCamera();
				break;
			case com.dralelor.chatapp.R.id.linear_menu_gallery:
				if (hasStoragePermission())
					openGallery();
				break;
			case com.dralelor.chatapp.R.id.linear_menu_audio:
				if (hasStoragePermission())
					openAudioPicker();
				break;
			// Shows or hides the horizontal suggestion strip.
			case com.dralelor.chatapp.R.id.icon_sugg:
				if (suggestionScroll.isShown())
				{
					suggestionScroll.setVisibility(View.GONE);
				}
				else
				{
					suggestionScroll.setVisibility(View.VISIBLE);
				}
				break;
		}

	}

	public void hideKeyboard()
	{
		if (messageEditText != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);

		}
	}

	/**
	 * Each call builds a new ad and timer, cancelling the previous timer. It does nothing when ads
	 * are turned off in preferences.
	 */
	public void startInterstitialAds()
	{
		if (!prefs.getAds())
		{
			interstitialAd = new InterstitialAd(ChatActivity.this);
			// Set the ad unit ID for the interstitial ad.
			interstitialAd
					.a(getResources().getString(
							com.dralelor.chatapp.R.string.admob_intersitials));
			adRequest = new AdRequest.Builder().a();
			if (adTimer != null)
				adTimer.cancel();
			adTimer = new Timer();
			// First load after 50 seconds, then every 60 seconds; Timer tasks run on a background
			// thread, so the load call is moved to the UI thread.
			adTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{

							interstitialAd.a(adRequest);

						}
					});
				}

			}, 50000, 60000);
			// Gated on isActive, so an ad that finishes loading after the user left is not shown.
			interstitialAd.a(new AdListener()
			{
				@Override
				public void a()
				{
					super.a();

					if (isActive)
						interstitialAd.a();
				}
			});
		}

	}

	/**
	 * Advances the shared AppUtils.counter by one only when AppUtils.isLoading is set, and clears
	 * isLoading each time. With counter 9 it becomes 10 and later calls stop; prefs store it only
	 * while their value is below 10.
	 */
	public void incrementRequestCounter()
	{
		if (AppUtils.isLoading && AppUtils.counter < 10)
		{
			AppUtils.isLoading = false;
			AppUtils.counter = AppUtils.counter + 1;
			if (prefs.getChatList() < 10)
				prefs.setChatList(AppUtils.counter);
		}
	}

	/**
	 * Lets any app return audio content; the result arrives in onActivityResult with request code
	 * 130.
	 */
	public void openAudioPicker()
	{
		toggleAttachMenu();
		Intent intent = new Intent();
		intent.setType("audio/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent,
				130);

	}

	/**
	 * From Lollipop on, a circular reveal grows from radius 0 to max(width, height) in 400 ms, or
	 * the reverse animation hides the layout; older versions just flip visibility.
	 */
	public void toggleAttachMenu()
	{
		//circular reveal code here
		int cx = bottomLayout.getLeft() + bottomLayout.getRight();
		int cy = bottomLayout.getTop();
		int radius = Math.max(bottomLayout.getWidth(),
				bottomLayout.getHeight());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Animator animator = android.view.ViewAnimationUtils
					.createCircularReveal(bottomLayout, cx, cy, 0, radius);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setDuration(400);

			//hideAnimator
			radius = Math.max(bottomLayout.getWidth(),
					bottomLayout.getHeight());
			Animator hideAnimator = android.view.ViewAnimationUtils
					.createCircularReveal(bottomLayout, cx, cy, radius, 0);
			if (bottomLayout.getVisibility() == View.GONE)
			{
				bottomLayout.setVisibility(View.VISIBLE);
				animator.start();
			}
			else
			{
				// Stays visible for the hide animation and becomes GONE only in onAnimationEnd.
				bottomLayout.setVisibility(View.VISIBLE);
				hideAnimator
						.addListener(new android.animation.AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animation)
							{
								super.onAnimationEnd(animation);
								bottomLayout.setVisibility(View.GONE);
							}
						});
				hideAnimator.start();
			}

		}
		else
		{
			if (bottomLayout.getVisibility() == View.GONE)
			{
				bottomLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				bottomLayout.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Cancels the notification whose id is recipientId parsed as a long and cast to int, then
	 * marks messages seen; "12345" gives id 12345, and a non-numeric value makes Long.valueOf
	 * throw.
	 */
	public void cancelNotification()
	{
		if (chatUser != null)
		{
			String uid = chatUser.recipientId;

			if (uid.length() > 0)
			{
				long id = Long.valueOf(uid);
				int notifyId = (int) id;
				NotificationManager
						notificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notifyId);
			}

			markMessageSeen();
		}
	}

	/**
	 * Non-empty uid extras rebuild chatUser and set the seen marker; otherwise
	 * MainActivityOne.activeSession fills chatUser only if it is null.
	 */
	public void loadUserFromIntent()
	{

		if (getIntent().getExtras()
					   .getString("uid", "")
					   .length() > 0)
		{
			String uid = getIntent().getExtras()
									.getString("uid");
			String serverUserId = getIntent().getExtras()
										  .getString("user_id");
			String deviceToken = getIntent().getExtras()
											.getString("sentdevicetoken");
			String user_name = getIntent().getExtras()
										  .getString("name");
			String recipientId = getIntent().getExtras()
											.getString("sentfbid");
			String firstMessage = getIntent().getExtras()
											 .getString("message");

			chatUser = new com.dralelor.chatapp.chatapplication.models.ChatMessage2(uid, user_name, recipientId,
					deviceToken, "", firstMessage, 0L);
			chatUser.thumbnail = serverUserId;
			markMessageSeen();
		}

		else
		{
			if (chatUser == null && MainActivityOne.activeSession != null)
				chatUser = MainActivityOne.activeSession;
		}

	}

	/**
	 * After one second on a new Timer thread, repeats loadUserFromIntent and sets instance if it
	 * was cleared.
	 */
	public void delayedLoad()
	{
		new Timer().schedule(new TimerTask()
		{

			@Override
			public void run()
			{

				loadUserFromIntent();

				if (instance == null)
				{

					instance = ChatActivity.this;
				}
			}
		}, 1000);

	}

	/**
	 * Offline, a toast is shown and the screen finishes without views or session.
	 */
	public void initIfConnected()
	{
		if (!AppUtils.isNetworkAvailable(this))
		{
			AppUtils.showToast(this, getString(com.dralelor.chatapp.R.string.connection_msg));
			finish();
		}
		else
		{
			initViews();
			initAuth();
		}

	}

	/**
	 * Hides the action bar after styling it and uses the layout's own header: back area,
	 * favButton, hidden until the first message shows, and the name and status texts.
	 */
	public void setupToolbar()
	{
	    
		getSupportActionBar().setBackgroundDrawable(
				android.support.v4.content.ContextCompat
						.getDrawable(this, com.dralelor.chatapp.R.drawable.top_bg));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.hide();
		RelativeLayout layout = (RelativeLayout) findViewById(com.dralelor.chatapp.R.id.back1);
		favButton = (ImageView) findViewById(com.dralelor.chatapp.R.id.fav);
		favButton.setVisibility(View.GONE);

		final TextView userNameText = (TextView) findViewById(com.dralelor.chatapp.R.id.chat_text_user_name);
		// This assignment is what onCreate's statusText null check detects.
		statusText = (TextView) findViewById(com.dralelor.chatapp.R.id.chat_text_status);
		if (chatUser != null)
		{
			userNameText.setText(chatUser.name);
		}

		layout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				hideKeyboard();
				listLayout.setVisibility(View.GONE);
				onBackPressed();

			}
		});

		// toggle the favourite state and send it to the server
		favButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips favState locally before the request; the server response later sets it
				// again for code 2 or 3.
				if (favState.equalsIgnoreCase(unfavValue))
				{
					favState = favValue;
				}
				else
				{
					favState = unfavValue;
				}
				addFavourite();

			}
		});

		fetchFavourite();

	}

	/**
	 * Sends the add_fav URL with the same ids as fetchFavourite; it is tagged FAV_SERVICE, so its
	 * response is parsed by parseFavouriteResponse.
	 */
	public void addFavourite()
	{
		prefs = new UserPreferences(this);
		requestUrl = getResources().getString(
				com.dralelor.chatapp.R.string.url_add_fav, prefs.getAppUserId(),
				chatUser.thumbnail);

		pendingRequestType = FAV_SERVICE;
		requestTask = new ServiceClient(this, this);
		requestTask.request(requestUrl, true);

	}

}
