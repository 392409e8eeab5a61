/*
 * Connects native game code to Facebook, Google Play Games (through GameHelper) and Amazon
 * GameCircle. Native code stores settings with SocSetConfigParam and queues command strings with
 * SocInit or AddCommand. sendCommand posts each string to commandHandler, which runs getMessage on
 * the looper of the thread that first loads the class. Results go back as text through
 * messageToNative with "FB:", "GP:" or "AG:" prefixes. All state is static: initialise must run
 * first because it creates configmap and sets enabled, and the activity must forward its lifecycle
 * events so the helper and the GameCircle client stay in step. A command that needs Play Games
 * sign-in is parked in mGPGSignInCommand and queued again by GPListener once sign-in succeeds.
 */
package org.libsdl.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.player.AGSignedInListener;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SocialManager {

	/**
	 * Tag written to Message.arg1 by sendCommand; commandHandler ignores messages with any other
	 * arg1.
	 */
	static final int COMMAND_SOCMANAGER_MESSAGE = 4;
	/**
	 * Bit flags handed to GameHelper; CLIENT_ALL combines them as 1|2|4 = 7.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;	

	/**
	 * Read only when getGameHelper builds the helper, so changing it afterwards has no effect
	 * until mHelper is cleared.
	 */
	protected static int mRequestedClients = CLIENT_GAMES;
	protected static boolean mDebugLog = false;
	/**
	 * Set when initAGC gets past its enabled/activity check and cleared by terminate; onResume and
	 * "socinit" use it to decide whether GameCircle must be started again.
	 */
	static boolean agcInitialised = false;
	
	static {
	    // enabled starts false; initialise sets it true and the "enable" config key can change it
	    // later.
	    enabled = false;
	}

	public native static void initSocialFunctionPointers();
	public native static void messageToNative(String message);

    /**
     * Gates SocInit, AddCommand and initAGC; commands queued before it is true are dropped.
     */
    private static boolean enabled;
    private static Facebook facebook = null;
    private static AsyncFacebookRunner  asyncRunner = null;
	static private SDLActivity activity;
	private static FrameLayout mainLayout;
	
	// Configuration values set from native code
	private static HashMap<String,String> configmap;	
	
    // The game helper object. This class is mainly a wrapper around this object.
    protected static GameHelper mHelper;
    
    protected static GPListener mGPListener;	    
    
	/**
	 * Records a sign-in reported by GPListener, so isGPGSignedIn can notice when the helper later
	 * stops reporting one.
	 */
	protected static boolean mGPGSignedIn;
	/**
	 * Command replayed after a successful Play Games sign-in; the empty string means none is
	 * pending.
	 */
	protected static String mGPGSignInCommand;
    /**
     * Non-null only between onServiceReady and onServiceNotReady or terminate; every GameCircle
     * call below checks it first.
     */
    static AmazonGamesClient agsClient;
	
    // Handler that dispatches queued commands to getMessage()
    static Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case COMMAND_SOCMANAGER_MESSAGE:
                getMessage((String) msg.obj);
                break;
            default:
                break;
            }
        }
    };
    
    // Activity lifecycle state
    protected static boolean mInitialised = false;
    protected static boolean mAppStarted = false;
    protected static boolean mAppResumed = false;
    
	/**
	 * Needs a non-null agsClient. Reports the player as "AG:LoggedIn:<id>", or as "AG:LoggedIn:"
	 * with nothing after it when the request fails or yields no player ID.
	 */
	static void queryPlayer()
	{
		//call asynchronous method to get player
		agsClient.getPlayerClient().getLocalPlayer("null").setCallback(
				new AGResponseCallback<RequestPlayerResponse>() {
			@Override
			public void onComplete(RequestPlayerResponse result) {
				if(result.isError() || (result.getPlayer()==null)
						|| (result.getPlayer().getPlayerId()==null)
						) {
					messageToNative("AG:LoggedIn:");
					return;
				}
				messageToNative("AG:LoggedIn:"+result.getPlayer().getPlayerId());
			}});
	}
	
	/**
	 * Keeps native code informed of later sign-in changes: signing in fetches the ID through
	 * queryPlayer, and signing out sends the empty form.
	 */
	static AGSignedInListener agsignedinlistener = new AGSignedInListener() {

		@Override
		public void onSignedInStateChange(boolean isSignedIn) {
			if (isSignedIn) {
				queryPlayer();
			} else {
				messageToNative("AG:LoggedIn:");
			}
		}
		
	};	
	
	static AmazonGamesCallback callback = new AmazonGamesCallback() {
		@Override
		public void onServiceNotReady(AmazonGamesStatus status) {
			// Clearing the client makes all later GameCircle calls skip until the service becomes
			// ready again.
			agsClient = null;		
			messageToNative("AG:AuthError");
		}

		@Override
		public void onServiceReady(AmazonGamesClient amazonGamesClient) {
			agsClient = amazonGamesClient;
	        // A player already signed in when the service becomes ready is reported now, because
	        // the listener installed next covers only later changes.
	        if (agsClient.getPlayerClient().isSignedIn()) {
	        	queryPlayer();
	        }
	        agsClient.getPlayerClient().setSignedInListener(agsignedinlistener);
			messageToNative("AG:AuthComplete");
		}
	};	
	
    /**
     * Builds the helper lazily and keeps returning the same one until initialise or terminate
     * clears mHelper. activity must already be set by initialise.
     */
    public static GameHelper getGameHelper() {
        if (mHelper == null) {
            mHelper = new GameHelper(activity, mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
            mGPListener = new GPListener();
            mHelper.setup(mGPListener);
        }
        return mHelper;
    }
    
    /**
     * Returns null until getGameHelper has built the helper.
     */
    public static GoogleApiClient getApiClient() {
        return mHelper == null ? null : mHelper.getApiClient();
    }
    
	/**
	 * Asks the helper for the live state. If GPListener recorded a sign-in but the helper no
	 * longer reports one, "GP:AuthError" is sent; mGPGSignedIn is not cleared here, so every call
	 * in that state sends it again.
	 */
	public static boolean isGPGSignedIn()
	{
		boolean signedIn = false;

		if( mHelper != null )
		{
			signedIn = mHelper.isSignedIn();
		}
		if( ! signedIn && mGPGSignedIn )
		{			
		    messageToNative("GP:AuthError");			
		}
		
		return signedIn;
	}
	
    public static void beginUserInitiatedSignIn()
    {
    	if (mHelper != null)
    		mHelper.beginUserInitiatedSignIn();
    }
    
    /** Call when the user signs out. */
    public static void signOut()
    {
    	if (mHelper != null)
    		mHelper.signOut();
    }
    
    /** Shows an alert with the given text. */
    public static void showAlert(String text)
    {
    	if (mHelper != null)
    		mHelper.makeSimpleDialog(text).show();
    }
    
    public static void showAlert(String title, String text)
    {
    	if (mHelper != null)
    		mHelper.makeSimpleDialog(title, text).show();
    }
    
    /**
     * Creates the helper when needed and starts interactive sign-in; the outcome arrives through
     * GPListener.
     */
    public static void loginGPG() {
    	getGameHelper();
    	beginUserInitiatedSignIn();
    }
    public static void initLoginGPG() {
    	// Acts only when no helper exists yet and "GooglePlayServicesSupport" is "1". A helper
    	// created after the activity started has missed onStart, so it is passed on here.
    	if (mHelper == null && SocGetConfigParam("GooglePlayServicesSupport").equals("1"))
    	{
	    	getGameHelper();
	    	if (mAppStarted)
	    		mHelper.onStart(activity);
    	}
    }
    
    public static void initAGC() {
    	// Builds the feature set from the pipe-separated "AmazonGameCircleFeatures" value, e.g.
    	// "ACHIEVEMENTS|LEADERBOARD" gives two features; unknown names are ignored. An empty value
    	// gives no features, so initialize is skipped, yet agcInitialised is still set.
    	if (enabled && activity != null) {
    		agcInitialised = true;
		    EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.noneOf(AmazonGamesFeature.class);
		    String[] parts = SocGetConfigParam("AmazonGameCircleFeatures").split("\\|");
		    Set<String> fSet = new HashSet<String>(Arrays.asList(parts));
		    if (fSet.contains("ACHIEVEMENTS"))
		    	myGameFeatures.add(AmazonGamesFeature.Achievements);
		    if (fSet.contains("LEADERBOARD"))
		    	myGameFeatures.add(AmazonGamesFeature.Leaderboards);
		    if (fSet.contains("WHISPERSYNC"))
		    	myGameFeatures.add(AmazonGamesFeature.Whispersync);
		    if (myGameFeatures.size() > 0)
		    	AmazonGamesClient.initialize(activity, callback, myGameFeatures);
    	}
    }
    
    /**
     * Both commands go to the same queue, so "fbinit" is handled before "socinit".
     */
    public static void SocInit() {
    	if (enabled) {
    		sendCommand("fbinit", 0);
    		sendCommand("socinit", 0);
    	}
    }

    /**
     * Synchronized together with SocGetConfigParam. configmap must exist, so initialise has to run
     * first. An "enable" value that is not an integer throws NumberFormatException.
     */
    public static synchronized void SocSetConfigParam(String key, String val)
    {
    	configmap.put(key, val);
    	if (key.equals("enable"))
    	{
    		enabled = Integer.parseInt(val) != 0;
    	}
    }
    
    /**
     * A missing key gives "", so callers can compare with equals directly; as a result the null
     * checks on these values in getMessage always pass.
     */
    public static synchronized String SocGetConfigParam(String key)
    {
    	String val = configmap.get(key);
    	return val == null ? "" : val;
    }
    
    public static void AddCommand(String msg)
    {
    	if (enabled) { 	
    		sendCommand(msg, 0);
    	}
    }

    // Activity events should be broadcasted to us by SDLActivity
    public static void onPause() {
    	mAppResumed = false;
    	if (agsClient != null)
    		AmazonGamesClient.release();
    }
    
    /**
     * Starts GameCircle again only after "socinit" has been handled. When login is deferred, it
     * does so only if GameCircle had already been started once.
     */
    public static void onResume() {
    	mAppResumed = true;
    	if (mInitialised)
    	{
    		if (!isDeferred() || agcInitialised)
    			initAGC();
    	}
    }
    
    /**
     * mAppStarted lets initLoginGPG pass onStart to a helper created later.
     */
    public static void onStart() {
    	mAppStarted = true;    	
    	if (mHelper != null)
    		mHelper.onStart(activity);
    }
    
    public static void onStop() {
    	mAppStarted = false;
    	if (mHelper != null)
    		mHelper.onStop();
    }
    
    /**
     * Each result goes to the helper and to the Facebook object, whichever exist.
     */
    public static void onActivityResult(int requestCode, int response, Intent data) {    	
    	if (mHelper != null)
    		mHelper.onActivityResult(requestCode, response, data);
    	if (facebook != null)
    		facebook.authorizeCallback(requestCode, response, data);    		
    }
    
    /**
     * Resets all state and replaces configmap, so earlier settings are lost. The native setup runs
     * only after the new map exists.
     */
    public static void initialise(SDLActivity mainActivity, FrameLayout mainLayout) {
    	enabled = true;    	
        // Send us the SDLActivity
        activity = mainActivity;
        SocialManager.mainLayout = mainLayout;
        // Setup initial values
        mInitialised = false;
        mAppStarted = false;
        mAppResumed = false;
        mHelper = null;
        mGPListener = null;
        mGPGSignedIn = false;
        mGPGSignInCommand = "";        
        agsClient = null;
        
        configmap = new HashMap<String,String>();
        
        initSocialFunctionPointers();
    }
    
    /** Terminate all */
    public static void terminate() {
    	mHelper = null;
    	mGPListener = null;
    	if (agsClient != null)
    		AmazonGamesClient.shutdown();
        agsClient = null;
        agcInitialised = false;
    	mInitialised = false;
    }
      
    /**
     * delay is in milliseconds; zero or a negative value posts the message at once.
     */
    static void sendCommand( String msg, long delay ) {
    	// Put the message with the command inside a message to the handler
        Message message = commandHandler.obtainMessage();
        message.arg1 = COMMAND_SOCMANAGER_MESSAGE;
        message.obj = msg;                
        if (delay > 0) {
        	commandHandler.sendMessageDelayed(message, delay);        	
        } else        
        	commandHandler.sendMessage(message);
    }
    
    /**
     * "FBAppID" is read only when the object is first created; later changes to it have no effect.
     */
    static void createFB() {
    	if (facebook==null)
    		facebook = new Facebook(SocGetConfigParam("FBAppID"));
    }
    
    static void createAsync() {
    	createFB();
    	if (asyncRunner==null)
    		asyncRunner = new AsyncFacebookRunner(facebook);
    }
    
    /**
     * Empty values are skipped, so a stored token is never cleared here. A non-empty
     * "FBAccessExpires" must parse as a long, or parseLong throws.
     */
    static void setAccessToken() {
    	createFB();
        String accessToken = SocGetConfigParam("FBAccessToken");
        String accessExpires = SocGetConfigParam("FBAccessExpires");
        if (accessToken != null && accessToken.length() > 0)
        	facebook.setAccessToken(accessToken);
        if (accessExpires != null && accessExpires.length() > 0)
        	facebook.setAccessExpires(accessExpires.length() > 0 ? Long.parseLong(accessExpires) : 0);            	
    }
    
    /**
     * Copies the SDK's token and expiry into config for native code to read. Returns false and
     * blanks both keys when there is no token.
     */
    static boolean storeAccessToken() {
    	boolean result = false;
    	String accesstoken = facebook.getAccessToken();
    	long accessexpires = facebook.getAccessExpires();
	    if (accesstoken != null) {
	    	SocSetConfigParam("FBAccessToken", accesstoken);
	    	SocSetConfigParam("FBAccessExpires", String.valueOf(accessexpires));
	    	result = true;
	    } else {
	    	SocSetConfigParam("FBAccessToken", "");
	    	SocSetConfigParam("FBAccessExpires", "");
	    }
	    return result;
    }
    
    /**
     * Reads key/value pairs from index i0 onward. With {"feed","to","123","link"} and i0 = 1, the
     * first pass stores to=123 and leaves i at 2; the loop moves i to 3, which fails i < 3, so the
     * unpaired "link" is dropped.
     */
    static Bundle expandParams(String[] plist, int i0) {
    	Bundle b = new Bundle();
    	for (int i=i0; i < plist.length; i++) {
    		if (i < plist.length-1) {
    			b.putString(plist[i], plist[++i]);
    		}
    	}
    	return b;
    }
    
    /**
     * Looks up a string resource by name; returns null when getIdentifier finds no match (0).
     * activity must be set.
     */
    public static String getStringFromResource(String id) {
        Resources res = activity.getResources();
        String pkgName = activity.getPackageName();
        if (res == null || pkgName == null)
        	return null;
        int res_id = res.getIdentifier (id, "string", pkgName);
        if (res_id != 0) {
        	return res.getString(res_id);
        } else
        	return null;
    }
    
    /**
     * When either flag is "1", "socinit" starts no sign-in and waits for "initlogin".
     */
    static boolean isDeferred() {
    	return (SocGetConfigParam("GameCenterDeferredLogin").equals("1") ||
    			SocGetConfigParam("GameAPIDeferredLogin").equals("1"));  
    }
        
    // Handle in-message message from native    
    public static void getMessage(String msg)
    {
    	// Signs in when "FBForeceLogin" is "1" or the session is invalid. Permissions are
    	// comma-separated; since config lookups never return null, an empty value splits to {""}.
    	if (msg.equals("fbauth"))
    	{
    		createFB();
    		boolean forcelogin = SocGetConfigParam("FBForeceLogin").equals("1");
    		if (forcelogin || !facebook.isSessionValid())
    		{
	            String permstring = SocGetConfigParam("FBPermissions");
	            String[] permissions = new String[] {""};
	            if (permstring != null)
	            	permissions = permstring.split(",");
	            facebook.authorize(activity, permissions, new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
				    	// Success is judged by whether a token exists after it has been stored.
				    	boolean authok = storeAccessToken();
				    	if (authok) {
				    		messageToNative("FB:AuthComplete");
				    		messageToNative("FB:LoggedIn");
				    	}
				    	else
				    		messageToNative("FB:AuthError");	
					}

					@Override
					public void onFacebookError(FacebookError e) {
						messageToNative("FB:AuthFBError");
					}

					@Override
					public void onError(DialogError e) {
						messageToNative("FB:AuthError");
					}

					@Override
					public void onCancel() {
						messageToNative("FB:AuthCancel");
					}});
    		} else {
				messageToNative("FB:LoggedIn");    			
    		}
    	} else
    	if (msg.equals("fbdialog"))
    	{
    		// Clears the last result first, so a failed or cancelled dialog never leaves the
    		// previous result readable.
    		SocSetConfigParam("FBLastDialogResult", "");
    		// Expected form is "action|key|value|...": parts[0] names the dialog and the rest
    		// become parameters through expandParams.
    		String request = SocGetConfigParam("FBDialogParams");
    		if (request != null) {
    			String[] parts = request.split("\\|");
    			if (parts.length > 0) {
    	    		createFB();
    	    		facebook.dialog(activity, parts[0], expandParams(parts, 1), new Facebook.DialogListener() {
    					@Override
    					public void onComplete(Bundle values) {
    			    		// Joins the returned values as key=value pairs separated by "&", e.g.
    			    		// a=1 and b=2 give "a=1&b=2", in keySet order.
    			    		String result = "";
    			    		for (String key:values.keySet()) {
    			            	Object o = values.get(key);
    			            	result = result + (result.length()!=0 ? "&" : "") +
    			            			 key + "=" + o.toString();
    			            }
    			    		SocSetConfigParam("FBLastDialogResult", result);
    						messageToNative("FB:DialogComplete");
    					}

    					@Override
    					public void onFacebookError(FacebookError e) {
    						messageToNative("FB:DialogFBError");
    					}

    					@Override
    					public void onError(DialogError e) {
    						messageToNative("FB:DialogError");
    					}

    					@Override
    					public void onCancel() {
    						messageToNative("FB:DialogCancel");
    					}});
    	    		} else
    					messageToNative("FB:InvalidDialogRequest");
    			} else
					messageToNative("FB:InvalidDialogRequest");
    	} else
    	if (msg.equals("fbrequest"))
    	{
    		// Expected form is "graphPath|httpMethod|key|value|...". An empty graph path or the
    		// text "null" becomes a null path.
    		String request = SocGetConfigParam("FBRequestParams");
    		if (request != null) {
    			String[] parts = request.split("\\|");
    			if (parts.length >= 2) {
    				createAsync();
    				String id = parts[0].equals("null") || parts[0].length()==0 ? null : parts[0];
    				new AsyncFacebookRunner(facebook).request(id, expandParams(parts, 2), parts[1], 
    						new AsyncFacebookRunner.RequestListener() {

    							@Override
    							public void onComplete(String response, Object state) {
    					    		// The raw response text is left in "FBLastResult" for native
    					    		// code to read.
    					    		SocSetConfigParam("FBLastResult", response);
    					    		messageToNative("FB:RequestComplete");
    							}

    							@Override
    							public void onIOException(IOException e, Object state) {
    					    		messageToNative("FB:RequestError");
    							}

    							@Override
    							public void onFileNotFoundException(
    									FileNotFoundException e, Object state) {
    					    		messageToNative("FB:RequestError");
    							}

    							@Override
    							public void onMalformedURLException(
    									MalformedURLException e, Object state) {
    					    		messageToNative("FB:RequestError");
    							}

    							@Override
    							public void onFacebookError(FacebookError e,
    									Object state) {
    					    		messageToNative("FB:RequestFBError");
    							}
    					
    					}, new Object());
					} else
						messageToNative("FB:InvalidRequest");
    			} else
					messageToNative("FB:InvalidRequest");
    	} else
    	if (msg.equals("fbinit"))
    	{
    		// Loads the stored token and asks the SDK to extend it. A successful extension stores
    		// the new token and reports TokenExtended and LoggedIn, while extension errors send
    		// nothing. If the call returns true and a token is present, LoggedIn is also sent at
    		// once.
    		createFB();
	        setAccessToken();
	        if (facebook.extendAccessTokenIfNeeded(activity, new Facebook.ServiceListener() {

				@Override
				public void onComplete(Bundle values) {
			    	storeAccessToken();
		    		messageToNative("FB:TokenExtended");
		    		messageToNative("FB:LoggedIn");
				}

				@Override
				public void onFacebookError(FacebookError e) {
				}

				@Override
				public void onError(Error e) {
				}}))
	        {	        
		        String at = facebook.getAccessToken();
		        if (at != null && at.length() > 0) {
		    		messageToNative("FB:LoggedIn");
		        }	        
		    } 
    	} else
    	if (msg.startsWith("reportach:")) {
    		// Form is "reportach:<name>|<progress>"; substring(10) skips the prefix. For
    		// "reportach:first.win|100", Play Games looks up resource "achievement_first.win",
    		// sets 100 steps and unlocks it, while GameCircle gets "first_win" with progress
    		// 100.0. A non-integer progress makes parseInt throw.
    		String[] elements = msg.substring(10).split("\\|");
    		if (elements.length >= 2) {
    			if (isGPGSignedIn()) {
    				String achid = getStringFromResource("achievement_"+elements[0]);
    				if (achid != null) {
		    			int steps = Integer.parseInt(elements[1]);
		    			if (steps>0)
		    				Games.Achievements.setSteps(getApiClient(), achid, steps);
		    			if (steps>=100)
		    				Games.Achievements.unlock(getApiClient(), achid);
    				} else {
    					Log.e("SOCM", "\"achievement_"+elements[0]+"\" not found in resources!");
    				}
    			}
    			if (agsClient != null && agsClient.getAchievementsClient() != null) {
    				agsClient.getAchievementsClient().updateProgress(elements[0].replace('.', '_'), Float.parseFloat(elements[1]));
    			}
    		}
    	} else
    	if (msg.startsWith("postscores:")) {
    		// Form is "postscores:" followed by "name,score" rows separated by "|", e.g.
    		// "postscores:a,500|b,20" submits two scores. Rows with fewer than two fields are
    		// skipped.
    		String[] rows = msg.substring(11).split("\\|");
    		// Sign-in and client state are checked once for all rows.
    		boolean gpg = isGPGSignedIn();
    		boolean ags = agsClient != null && agsClient.getLeaderboardsClient() != null;
    		for (String r : rows) {
    			String[] cols = r.split(",");
    			if (cols.length >= 2) {
    				if (gpg) {
	    				String lbid = getStringFromResource("leaderboard_"+cols[0]);
	    				if (lbid != null)
	    					Games.Leaderboards.submitScore(getApiClient(), lbid, Long.parseLong(cols[1]));
    				}
    				if (ags) {
    					agsClient.getLeaderboardsClient().submitScore(cols[0].replace('.', '_'), Long.parseLong(cols[1]));
    				}
    			}
    		}
    	} else
    	if (msg.equals("showleaderboards"))
    	{
    		// Without Play Games sign-in, but with support enabled, the command is parked and
    		// sign-in starts; GPListener queues it again on success. Otherwise it shows the Play
    		// Games view when signed in and the GameCircle overlay when present.
    		if (!isGPGSignedIn() && SocGetConfigParam("GooglePlayServicesSupport").equals("1")) {
    			mGPGSignInCommand = "showleaderboards";
    			loginGPG();
    		} else {
    			if (isGPGSignedIn() && activity != null)
    				activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 1235);
    			if (agsClient != null && agsClient.getLeaderboardsClient() != null) {
    				agsClient.getLeaderboardsClient().showLeaderboardsOverlay();
    			}
    		}
    	} else
    	if (msg.equals("showachievements"))
    	{
    		// Same flow as "showleaderboards", with request code 1234 for the Play Games view.
    		if (!isGPGSignedIn() && SocGetConfigParam("GooglePlayServicesSupport").equals("1")) {
    			mGPGSignInCommand = "showachievements";
    			loginGPG();
    		}  else {
    			if (isGPGSignedIn() && activity != null)
    				activity.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 1234);
    			if (agsClient != null && agsClient.getAchievementsClient() != null) {
    				agsClient.getAchievementsClient().showAchievementsOverlay();
    			}
    		}
    	} else
    	if (msg.equals("initlogin"))
    	{
    		// Explicit start of sign-in, used when login is deferred.
    		initLoginGPG();
    		if (mAppResumed)
    			initAGC();
    	} else
    	if (msg.equals("socinit"))
    	{
    		// Marks setup as done, so onResume may start GameCircle. Without deferral, both
    		// services start now; GameCircle starts only if it isn't started yet and the activity
    		// is resumed.
    		mInitialised = true;
    		if (!isDeferred())
    		{
 	    	    initLoginGPG();
 	    	    if (!agcInitialised && mAppResumed)
 	    	    	initAGC();
    		}
    	}
    }
    
    /**
     * Receives GameHelper sign-in results, keeps mGPGSignedIn in step and replays the parked
     * command.
     */
    static class GPListener implements GameHelper.GameHelperListener {

        @Override
        public void onSignInFailed() {
        	messageToNative("GP:AuthError");
        	mGPGSignedIn = false;
        	mGPGSignInCommand = "";      	
        }

        @Override
        public void onSignInSucceeded() {
        	String playerid = ""; 
        	mGPGSignedIn = true;
        	// The player ID stays empty when the API client is missing.
        	if (isGPGSignedIn() && getApiClient()!=null) { 
        		playerid = Games.Players.getCurrentPlayer(getApiClient()).getPlayerId();
        	}
        	messageToNative("GP:AuthComplete");
        	messageToNative("GP:LoggedIn:"+playerid);
        	// The parked command goes back through the queue, so it runs after this callback
        	// returns; it is cleared whether or not it was sent.
        	if (mGPGSignInCommand.length() > 0 && isGPGSignedIn())
        		sendCommand(mGPGSignInCommand, 0);
        	mGPGSignInCommand = "";        	
        }
    };    
}
