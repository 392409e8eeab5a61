/*
 * Bridges native code to the Android side: native code calls these static methods to show dialogs,
 * change window flags, query device and package details, render text into pixel arrays, open URLs
 * and the gallery, move data over HTTP and read or write default preferences. Work that touches
 * views is posted as a Message to AppcommandHandler, which dispatches on arg1. Results go back to
 * native code through the native callbacks buttonClicked, setUploadProgress and
 * setDownloadProgress. Transfers run on their own threads and stream bytes through transferData.
 * initialise must run first, since it stores the activity that several calls read and registers
 * the native pointers.
 */
package org.libsdl.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements the media scanner client interface so the lazily created singleton can receive the
 * connect and scan-complete callbacks for a gallery scan.
 */
public class PlatformUtils implements MediaScannerConnection.MediaScannerConnectionClient 
{
	/**
	 * Receives the button index (1 to 3, or 100 on dismiss) and the text typed into the dialog's
	 * input field, or an empty string.
	 */
	public static native void buttonClicked(int button,String enteredtext);
	public static native void setUploadProgress(int progress,String info);
	public static native void setDownloadProgress(int progress,String info);
	/**
	 * Moves a chunk between Java and native code: type 1 reads upload bytes into data, type 0
	 * hands downloaded bytes over. The return value is compared with datalength, and a call with
	 * null and -1 ends the transfer on every exit path.
	 */
	public static native int transferData(byte[] data,int datalength,int type);
	public static native void sendNativeUserEvent(int type,int data1,int data2);
	public static native void initPlatformUtilsPointers();
	
	/**
	 * Created on the first from_native_scan_gallery call and reused afterwards; it owns the
	 * scanner connection.
	 */
	private static PlatformUtils mSingleton = null;
	/**
	 * Set by initialise and null before it; read by the sleep timer, isAmazon and the share branch
	 * of from_native_open_gallery.
	 */
	private static SDLActivity mActivity = null;

	/**
	 * maxBufferSize is the chunk size for both upload and download; uploaddatalength is the total
	 * byte count of the current upload.
	 */
	static int uploaddatalength,maxBufferSize = 4096;
	
	/**
	 * Style bits for RenderText's flags argument; they combine by bitwise OR.
	 */
	static final int TRF_NONE			= 0;
	static final int TRF_BOLD			= 1;
	static final int TRF_ITALIC		= 2;
	static final int TRF_UNDERLINE	= 4;
	static final int TRF_SERIF		= 8;
	static final int TRF_FIXED		= 16;
	static final int TRF_WORDWRAP		= 32;
	static final int TRF_ALIGN_LEFT	= 64;
	static final int TRF_ALIGN_RIGHT	= 128;
	/**
	 * Centre is both alignment bits (64+128=192), so RenderText tests it with a full-mask
	 * comparison before testing left or right alone.
	 */
	static final int TRF_ALIGN_CENTER	= 128+64;
	static final int TRF_VALIGN_TOP	= 256;
	static final int TRF_VALIGN_BOTTOM= 512;
	static final int TRF_VALIGN_MIDDLE= (256+512);
	
	
	/**
	 * Returned by getExpansionFileName; both are empty strings until assigned.
	 */
	public static String mainExpansionFileName = "";// expansion file for this APK
	public static String patchExpansionFileName = "";  // patch expansion file for this APK

	
	/**
	 * Per-instance state for one gallery scan: the active connection and the path that
	 * onMediaScannerConnected passes to scanFile.
	 */
	MediaScannerConnection conn = null;
    String scan_filename = null;
    
    
    /**
     * Cached results: -1 means not yet checked, after which each value is 0 or 1.
     */
    static int isamazon=-1;
    static int isouya=-1;
    static int issamsung=-1;
    // Messages sent from the native thread to the Java thread.
    static final int COMMAND_SHOWMESSAGE = 1;
    static final int COMMAND_SETSLEEPTIMER = 2;
    static final int COMMAND_MESSAGEFROMNATIVE = 3;

    /**
     * The dialog still awaiting a response, and its input field, if any. Later COMMAND_SHOWMESSAGE
     * messages update or close it, and DialogButtonClicked reads the field's text.
     */
    static AlertDialog alertDialog = null;
    static TextView alertTextview = null;
    
    /**
     * Carries showMessage's six strings across to the handler thread in Message.obj.
     */
    public static class messageobject 
    {
    	public String mTitle;
		public String mMessage;
		public String mButton1;
		public String mButton2;
		public String mButton3;
		public String mDefaultText;
		
		public messageobject(String t,String m,String b1,String b2,String b3,String deftext) 
    	{
			mTitle = t;
			mMessage = m;
			mButton1 = b1;
			mButton2 = b2;
			mButton3 = b3;
			mDefaultText = deftext;
		}
    }
	
    /**
     * The no-argument Handler binds to the looper of the thread that initialises this class, and
     * every message is processed there in order.
     */
    static Handler AppcommandHandler = new Handler() {
    	@SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            
            case COMMAND_SHOWMESSAGE:
            {
            	boolean inputmode;
            	String title = ((messageobject)msg.obj).mTitle;
            	String message = ((messageobject)msg.obj).mMessage;
            	String button1 = ((messageobject)msg.obj).mButton1;
            	String button2 = ((messageobject)msg.obj).mButton2;
            	String button3 = ((messageobject)msg.obj).mButton3;
            	String deftext = ((messageobject)msg.obj).mDefaultText;
            	// The sentinel "_noinput_" means no text field; any other default text adds an
            	// editable field prefilled with it.
            	if (!deftext.equals("_noinput_"))//inputmode
            		inputmode = true;
            	else
            		inputmode = false;
            	boolean noresp = false;
            	// With ":noresp" in button2 and a non-empty title, the dialog gets buttons without
            	// listeners and no dismiss callback, so native code hears nothing. button2 is
            	// blanked in either case, so no neutral button appears.
            	if (button2.equals(":noresp")) // no callback function is desired
            	{
            		if (title.length()!=0)
            			noresp = true;
            		button2 = "";
            	}
            	AlertDialog ad = null;
            	// A fire-and-forget dialog is always built fresh. A response dialog reuses the
            	// pending one: an empty title closes it, any other title only replaces title and
            	// message, leaving buttons and input unchanged.
            	if (!noresp) ad = alertDialog;
            	if (ad != null)
            	{
            		if (title.length()==0)
            		{
            			// Dismissing fires the dismiss listener set below, so native code receives
            			// button 100 before alertDialog is cleared here.
            			ad.dismiss();
    	        		alertDialog = null;
            		}
            		else
            		{
            			// A single space stands for no title or message, and null removes that
            			// area of the dialog.
            			ad.setTitle(title!=null&&!title.equals(" ")?title:null);
            			ad.setMessage(message!=null&&!message.equals(" ")?message:null);
            		}
            	}
            	else 
            	{      
            		ad = new AlertDialog.Builder(SDLActivity.getContext()).create();
            		ad.setTitle(title!=null&&!title.equals(" ")?title:null);
            		ad.setMessage(message!=null&&!message.equals(" ")?message:null);
            		ad.setCanceledOnTouchOutside(false);
            		if (noresp)
            		{
            			ad.setButton(AlertDialog.BUTTON_POSITIVE,button1,(OnClickListener) null);
            		}
            		else
            		{
            			// Buttons map to indexes 1 (positive), 2 (neutral) and 3 (negative) in
            			// DialogButtonClicked.
            			ad.setButton(AlertDialog.BUTTON_POSITIVE,button1,new OnClickListener() {
            				@Override
            				public void onClick(DialogInterface dialog, int which)
            				{
            					DialogButtonClicked(1);
            				}
            			});
            		}
            		// An empty button2 or button3 leaves that button out.
            		if (button2.length()>0)
            		{
            			if (noresp)
            				ad.setButton(AlertDialog.BUTTON_NEUTRAL,button2, (OnClickListener) null);
            			else
            				ad.setButton(AlertDialog.BUTTON_NEUTRAL,button2,new OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which)
            					{
            						DialogButtonClicked(2);
            					}
            				});
            		}
            		if (button3.length()>0)
            		{
            			if (noresp)
            				ad.setButton(AlertDialog.BUTTON_NEGATIVE,button3,(OnClickListener) null);
            			else
            				ad.setButton(AlertDialog.BUTTON_NEGATIVE,button3,new OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which)
            					{
            						DialogButtonClicked(3);
            					}
            				});
            		}
            		if (!noresp)
            		{
            			// Android calls onDismiss after any dismissal, including the one that
            			// follows a button click, so native code can receive a button index
            			// followed by 100.
            			ad.setOnDismissListener(new OnDismissListener() {
            				@Override
            				public void onDismiss(DialogInterface dialog)
            				{
            					DialogButtonClicked(100);
            				}
            			});
               			// Only dialogs that report back are stored, so later messages can update
               			// or close them.
               			alertDialog = ad;
               		}
            		if (inputmode)
            		{
            			// Create text input field; only a dialog awaiting a response keeps it in
            			// alertTextview, so a fire-and-forget one leaves the pending field alone.
            		    EditText textview = new EditText(SDLActivity.getContext());
            		    textview.setText(deftext);
            		    textview.setSelectAllOnFocus(true);
                        // Single-line plain text with suggestions turned off.
                        textview.setInputType(InputType.TYPE_CLASS_TEXT |
                                                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            		    ad.setView(textview);
            		    if (!noresp) alertTextview = textview;
            		}
            		else if (!noresp)
            		{
            			alertTextview = null;
            		}
            		// Only newly built dialogs are shown; an updated one is already on screen.
            		ad.show();
            	}
            }
            break;
            
        	
            // Needs mActivity set by initialise.
            case COMMAND_SETSLEEPTIMER:
            	Window w = mActivity.getWindow();
            	if (w!=null)
            	{
            		// A nonzero state lets the screen sleep: setSleepTimerEnabled(1) clears
            		// FLAG_KEEP_SCREEN_ON, while 0 keeps the screen on.
            		if (msg.arg2!=0)
            			w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            		else
            			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            	}
            break;
            
            case COMMAND_MESSAGEFROMNATIVE:
            	handleNativeMessage((String)msg.obj);
            break;
            
            }
        }
    };
    
	/**
	 * A SecurityException, such as one from a missing VIBRATE permission, is swallowed, so the
	 * call silently does nothing.
	 */
	public static void vibrate(int milliseconds) 
	{
    	try
    	{
    		Vibrator vib = (Vibrator)SDLActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    		vib.vibrate(milliseconds);
    	}
    	catch (SecurityException ex)
    	{
    	}
	}

	
	/**
	 * Safe to call off the handler's thread, since it only posts a message. deftext and button2
	 * must be non-null because the handler calls equals on them; an empty string stands for an
	 * absent button.
	 */
	public static void showMessage(String title,String message,String button1,String button2,String button3,String defaulttext) 
	{
		Message msg = AppcommandHandler.obtainMessage();
		msg.arg1 = COMMAND_SHOWMESSAGE;
		msg.obj = new messageobject(title, message, button1, button2, button3,defaulttext);
		AppcommandHandler.sendMessage(msg);		
  	}

	/**
	 * 0 selects the main expansion file name; any other value selects the patch name.
	 */
	public static String getExpansionFileName(int main) 
	{
		return ((main==0)?mainExpansionFileName:patchExpansionFileName);
  	}

	/**
	 * Joins language and country codes, for example "en_US"; a locale without a country yields
	 * "en_".
	 */
	public static String getLocaleInfo() {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		return language + "_" + country;
	}
	
	public static String getDeviceName() {
		return android.os.Build.MODEL;
	}
	
	/**
	 * Returns the ANDROID_ID value from secure settings.
	 */
	public static String getDeviceID() {
		ContentResolver cr = SDLActivity.getContext().getContentResolver();
		return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
	}
  	
	public static String  generateUUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns the package's versionName, or "0" when there is no context or the package lookup
	 * fails.
	 */
	public static String getBundleVersion() {
		Context cont = SDLActivity.getContext();
	    if (cont!=null)
	    {
			try {
				PackageInfo pinfo =  cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0);
				return pinfo.versionName;
			} catch (NameNotFoundException e) {
			}
	    }
	    return "0";
	}
	
	
	/**
	 * The masked size class is compared against LARGE, so both large and xlarge screens give 1;
	 * with no context the result is 0.
	 */
	public static int isTablet() 
	{
		boolean istablet = false;
	    Context cont = SDLActivity.getContext();
	    if (cont!=null)
	    {
	    	istablet = ((cont.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	    }
	    return istablet?1:0;
	}

	
	/**
	 * Checks for a raw resource named "amazonbuild", then for a named class on the classpath, then
	 * whether the installer name starts with the given prefix. Any NullPointerException yields 0.
	 * A call before initialise caches 0 for good.
	 */
	public static int isAmazon() 
	{
		if (isamazon<0)
		{
			try
			{
				if (mActivity==null) {isamazon = 0;} else
				{
					boolean isamazon2 = false;
				    Resources res = mActivity.getResources();
					String pkgname = mActivity.getPackageName();
					if (res!=null&&pkgname!=null)
					{
				    	int b = res.getIdentifier("amazonbuild" , "raw", pkgname);
				    	if (b!=0)
				    		isamazon2 = true;
				    }
					if (!isamazon2)
					{
						try
						{
							Class.forName("com.amazon.android.licensing.a");
							isamazon2 = true;
						}
						catch(ClassNotFoundException e)
						{
						}
					}
					if (isamazon2)
						isamazon = 1;
					else
					{
						String ins = mActivity.getPackageManager().getInstallerPackageName(GetPackageName());
						isamazon = (ins!=null && ins.startsWith("com.amazon.testinstall"))?1:0;
					}
				}
				if (isamazon!=0) Log.v("SDL", "Amazon version");
			}
			catch (NullPointerException ex)
			{
				isamazon=0;
			}
		}
		return isamazon;
	}


	/**
	 * A case-insensitive substring test on the device model, computed once and cached.
	 */
	public static int isOuya() 
	{
		if (isouya<0)
		{
			isouya = (getDeviceName().toLowerCase().contains("ouya")?1:0);
			if (isouya!=0)
				Log.v("SDL", "Ouya version");
		}
		return isouya;
	}
	

	/**
	 * 1 when the named class can be loaded, otherwise 0; cached after the first call.
	 */
	public static int isSamsung() 
	{
		if (issamsung<0)
		{
			issamsung = 0;
			try
			{
				Class.forName("samsungdetector.smg");
				issamsung = 1;
			}
			catch(ClassNotFoundException e)
			{
			}
		}
		return issamsung;
	}
	
	/**
	 * Hands a command string to the handler, which runs handleNativeMessage on its thread.
	 */
	public static void SendCommand(String msgtxt) 
	{
		Message msg = AppcommandHandler.obtainMessage();
		msg.arg1 = COMMAND_MESSAGEFROMNATIVE;
		msg.obj = msgtxt;
		AppcommandHandler.sendMessage(msg);
  	}

	/**
	 * state travels in arg2; see COMMAND_SETSLEEPTIMER for its meaning.
	 */
	public static void setSleepTimerEnabled(int state) 
	{
		Message msg = AppcommandHandler.obtainMessage();
		msg.arg1 = COMMAND_SETSLEEPTIMER;
		msg.arg2 = state;
		AppcommandHandler.sendMessage(msg);
	}

	/**
	 * Must run before calls that read mActivity; it also lets the native side register its
	 * callbacks.
	 */
	public static void initialise(SDLActivity act)
	{
		mActivity = act;
		initPlatformUtilsPointers();
    }

	/**
	 * Does nothing below API 19, when the context is not an Activity, or when the window or decor
	 * view is missing. Otherwise it hides the status and navigation bars, with sticky immersive
	 * behaviour.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	static void SetImmersiveMode() 
	{
		// Immersive sticky needs KitKat.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT)
		  if (SDLActivity.getContext()!=null)
			if (SDLActivity.getContext() instanceof Activity)
			{
			 Activity act = (Activity)SDLActivity.getContext();
			 if (act.getWindow()!=null)
			  if (act.getWindow().getDecorView()!=null)
			   act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			   | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			   | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			   | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			   | View.SYSTEM_UI_FLAG_FULLSCREEN
			   | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			   );
			}
	}

	
	/**
	 * Reads a manifest meta-data value and converts it with String.valueOf, so an integer 5
	 * becomes "5". A missing package, missing bundle or missing key each give "".
	 */
	static String GetMetaData(Context act,String key)
	{
        String ret = "";
        ApplicationInfo ai = null;
		try
		{
			ai = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
			if (ai==null) return "";
		}
		catch (NameNotFoundException e)
		{
    		return ret;
		}
        Bundle aBundle = ai.metaData;
        if (aBundle==null)
        	ret = "";
        else
        {
        	Object val = aBundle.get(key);
        	if (val==null)
        		ret = "";
        	else
        		ret = String.valueOf(val);
        }
        return ret;
	}	
		
	/**
	 * Indexes below 10 send the input field's text, while 100 from dismissal sends "". Clearing
	 * alertDialog makes the next showMessage build a new dialog.
	 */
	static void DialogButtonClicked(int button) 
	{
		PlatformUtils.buttonClicked(button, (alertTextview!=null&&button<10)?alertTextview.getText().toString():"");
    	alertDialog = null;
	}
	
	
	/**
	 * Any exception from starting the first intent, such as having no app for that scheme, makes
	 * it try the fallback URL; a second failure is only printed.
	 */
	static void OpenUrlWithFallback(String url1, String urlfallback) 
	{
	    Context cont = SDLActivity.getContext();

	    if (cont!=null)
	    {
		try
			{
				Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
				cont.startActivity(i1);
			}
			catch (Exception e)
			{
				try
				{
					Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(urlfallback));
					cont.startActivity(i2);
				} catch (Exception e2) {
				e2.printStackTrace();
				}
			}
	    }
	}
	
	
	/**
	 * Exact commands toggle immersive mode or accelerometer mode. Prefixed commands take the text
	 * after the prefix ("openfacebook:" is 13 characters, "opentwitter:" 12), so "opentwitter:abc"
	 * opens the app link for "abc" with a web fallback. Unknown strings are ignored.
	 */
	static void handleNativeMessage(String nativemsg) 
	{
		if (nativemsg.equals("immersivemode"))	
		{
			SetImmersiveMode();
		}
		else if (nativemsg.equals("setaccelerometerrelative0"))
			SDLActivity.mRelativeAccelerometer = false;
		else if (nativemsg.equals("setaccelerometerrelative1"))
			SDLActivity.mRelativeAccelerometer = true;
		else
		if (nativemsg.startsWith("openfacebook:"))
		{
			String p = nativemsg.substring(13);
			OpenUrlWithFallback("fb://page/"+p,"http://facebook.com/"+p);
		}
		else
		if (nativemsg.startsWith("opentwitter:"))
		{
			String p = nativemsg.substring(12);
			OpenUrlWithFallback("twitter://user?screen_name="+p,"http://twitter.com/"+p);
		}
	}

	
	/**
	 * Drops any earlier connection first. The scan then runs asynchronously: connect,
	 * onMediaScannerConnected calls scanFile, and onScanCompleted disconnects.
	 */
	private void startScan() 
	{
        if (conn != null) 
		    conn.disconnect();
        conn = new MediaScannerConnection(SDLActivity.getContext(), this);
        conn.connect();
	}

	@Override
	public void onMediaScannerConnected() 
	{
		try
		{
	        // An IllegalStateException, thrown when the connection is no longer connected, is
	        // ignored.
	        conn.scanFile(scan_filename, "image/*");
		} catch (IllegalStateException ex) {
		}
	}

	
	@Override
	public void onScanCompleted(String path, Uri uri) 
	{
        conn.disconnect();
	}	

	public static void OpenBrowserUrl(String targetUrl) 
	{
	    Context cont = SDLActivity.getContext();
	    
	    if (cont!=null)
	    {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    Uri u = Uri.parse(targetUrl);
		    intent.setData(u);
		    try
		    {
		        cont.startActivity(intent);
		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
	    }    
	}
	
	/**
	 * A call made while a scan is pending replaces the filename and the connection, so only the
	 * latest file is scanned.
	 */
	public static void from_native_scan_gallery(String filename) 
	{
		if (mSingleton==null)
		{
			mSingleton = new PlatformUtils();
			mSingleton.scan_filename = new String();
		}
		mSingleton.scan_filename = filename;
		mSingleton.startScan();
	}

	/**
	 * With share equal to 1 it opens a local image picker inside a chooser, and the pick comes
	 * back through onActivityResult with SELECT_PICTURE. Any other value opens an image viewer in
	 * a new task.
	 */
	public static void from_native_open_gallery(int share) 
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		if (share==1)
		{
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);			
			mActivity.startActivityForResult(Intent.createChooser(intent, "Share photo"), SELECT_PICTURE);
		}
		else
		{
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.setAction(Intent.ACTION_VIEW);
		    SDLActivity.getContext().startActivity(intent);
		}
	}

    /**
     * Request code used to recognise the picker result in onActivityResult.
     */
    static final int SELECT_PICTURE = 1393805063;
	
  	/**
  	 * Acts only on RESULT_OK with the matching request code. It then shares the picked image, and
  	 * an intent without data is logged.
  	 */
  	public static void onActivityResult(int requestCode, int resultCode, Intent data) 
  	{
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE) 
        {
            if ((null != data) && (data.getData() != null)) 
            {
            	Uri selectedImageUri = data.getData();
            	sharePhoto(selectedImageUri,"Share photo");
            }
            else
            	Log.e("PlatformUtils", "No Data intent!");
        } 
  	}
  	
  	
  	/**
  	 * Sends the image URI with ACTION_SEND inside a chooser titled windowTitle, in a new task.
  	 */
  	public static void sharePhoto(Uri uri,String windowTitle)
  	{
        Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		SDLActivity.getContext().startActivity(Intent.createChooser(intent, windowTitle));
  	}
  	
	
	public static String GetPackageName() 
	{
	    return SDLActivity.getContext().getPackageName();
	}

	
	/**
	 * Returns w*h ARGB pixels in row-major order with stride w, showing white text on black. Bold
	 * and italic together select BOLD_ITALIC, and fixed takes priority over serif. The text size
	 * is 0.85 of fontheight in pixels, so 20 gives 17px. Without TRF_WORDWRAP the text is forced
	 * onto a single line.
	 */
	public static int[] RenderText(String text,int w,int h,int fontheight,int flags) {
		int[] buffer = new int[w * h];
		int tfflags;
		tfflags = Typeface.NORMAL;
		if ((flags&TRF_BOLD)!=0&&(flags&TRF_ITALIC)!=0)
			tfflags |= Typeface.BOLD_ITALIC;
		else
		if ((flags&TRF_BOLD)!=0)
			tfflags |= Typeface.BOLD;
		else
		if ((flags&TRF_ITALIC)!=0)
			tfflags |= Typeface.ITALIC;
		Typeface btf;
		if ((flags&TRF_FIXED)!=0)
			btf = Typeface.MONOSPACE;
		else
	    if ((flags&TRF_SERIF)!=0)
	    	btf = Typeface.SERIF;
	    else
	    	btf = Typeface.SANS_SERIF;
		Typeface tf = Typeface.create(btf,tfflags);

		TextView t = new TextView(SDLActivity.getContext());
		t.setTypeface(tf);
		int gravityflags = Gravity.TOP;
		// Tested first because 192 contains both single-side bits; with no alignment bits the
		// gravity stays TOP only.
		if ((flags&TRF_ALIGN_CENTER)==(TRF_ALIGN_CENTER))
			gravityflags |= Gravity.CENTER_HORIZONTAL;
		else
		if ((flags&TRF_ALIGN_LEFT)!=0)
			gravityflags |= Gravity.LEFT;
		else
		if ((flags&TRF_ALIGN_RIGHT)!=0)
			gravityflags |= Gravity.RIGHT;
		if ((flags&TRF_WORDWRAP)==0)
			t.setTransformationMethod(new SingleLineTransformationMethod());
		t.setBackgroundColor(Color.BLACK);
		t.setTextColor(Color.WHITE);
		t.setText(text);
		t.setGravity(gravityflags);
		t.setLineSpacing(0f, 1.0f);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontheight*0.85f);
		t.setIncludeFontPadding(false);
		// Caching must be on before layout and buildDrawingCache. The view is laid out straight to
		// w×h, so the cache bitmap matches the buffer size, and createBitmap copies it before the
		// cache is turned off.
		t.setDrawingCacheEnabled(true);
	    t.layout(0, 0, w, h);
		t.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(t.getDrawingCache());
		bitmap.getPixels(buffer, 0, w, 0, 0, w, h);
		t.setDrawingCacheEnabled(false);
		return buffer;
	}
	
	
	/**
	 * Asks the VM to run garbage collection after rendering; the VM may ignore the request.
	 */
	public static void RenderTextEnd() {
		System.gc();
	}
	
	
	/**
	 * Pass the upload's URL and file name to its network thread.
	 */
	static String uploadurlServer,uploadName;
	
	/**
	 * Posts one multipart form part named "uploadedfile" on a new thread. The body is pulled from
	 * native code in chunks of up to maxBufferSize, and progress stays at 99 or below until the
	 * server replies. Success reports 100 with the response body; failure reports -1 with a
	 * message.
	 */
	public static void uploadData(final String upload_url,final String upload_name,final int upload_datalength) {
		uploadurlServer = upload_url;
		uploadName = upload_name;
		uploaddatalength = upload_datalength;

		Thread netThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";

		HttpURLConnection connection = null;
		try
		{
		URL url = new URL(uploadurlServer);
		connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);

		DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
		outputStream.writeBytes(twoHyphens + boundary + lineEnd);
		outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" +uploadName + "\"" + lineEnd);
		outputStream.writeBytes(lineEnd);

		int bytesAvailable = uploaddatalength;
		byte[] buffer = new byte[maxBufferSize];

		// A zero or negative length skips the loop and sends an empty part.
		while (bytesAvailable > 0)
		{
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			int numTransferred = transferData(buffer,bufferSize,1);
			// A short read from native code aborts the upload and reports -1.
			if (numTransferred!=bufferSize)
			{
				transferData(null,-1,1);
				connection.disconnect();
				setUploadProgress(-1,"Error reading file");
				return;
			}
			else
			{
				outputStream.write( buffer, 0, bufferSize );
				outputStream.flush();
				connection.getOutputStream().flush();

				bytesAvailable -= bufferSize;
				// Example for 10000 bytes: after the first 4096-byte chunk, 5904 remain, so
				// 100-59.04 gives 40. The cap at 99 holds 100 back for the final response.
				setUploadProgress((int)Math.max(Math.min(100.0f-(100.0f * bytesAvailable)/uploaddatalength,99.0f),0),"");
			}
		}
		outputStream.writeBytes( lineEnd );
		outputStream.writeBytes( twoHyphens + boundary + twoHyphens + lineEnd );

		outputStream.flush();
		outputStream.close();
		// Read the server's response body
		ByteArrayOutputStream resp = new ByteArrayOutputStream();
		byte[] inputbuffer = new byte[1024];
		while (true)
		{
			int numbytes = connection.getInputStream().read(inputbuffer);
			if (numbytes<=0) break;
			resp.write(inputbuffer,0,numbytes);
		}
		connection.getInputStream().close();
		transferData(null,-1,1);
		setUploadProgress(100,resp.toString("UTF-8"));
		}
		catch (Exception ex)
		{
		if (connection != null) connection.disconnect();
		transferData(null,-1,1);
		setUploadProgress(-1,ex.getMessage());
		}
			}});
		netThread.start();
	}

	
	static String downloadName;
	
	/**
	 * Reads the URL on a new thread and passes each chunk to native code with transferData type 0.
	 * Progress is scaled by the content length, and completion reports 100.
	 */
	public static void downloadData(final String download_url) {
		downloadName = download_url;

		Thread netThread = new Thread(new Runnable() {
			@Override
			public void run()
			{
		InputStream in = null;
		try
		{
			URL url = new URL(downloadName);
			URLConnection connection = url.openConnection();
		    in = connection.getInputStream();
			int maxlength = connection.getContentLength();
			int bytestransferred=0;
			byte[] buffer = new byte[maxBufferSize];
			while (true)
			{
				// Either -1 or 0 from read is treated as the end of the stream.
				int numread = in.read(buffer);
				if (numread<=0)
				{
					in.close();
					transferData(null,-1,0);
					setDownloadProgress(100,"");
					return;
				}
				int numtransferred = transferData(buffer,numread,0);
				// A short write on the native side aborts and reports -1.
				if (numtransferred!=numread)
				{
					in.close();
					transferData(null,-1,0);
					setDownloadProgress(-1,"Error writing file");
					return;
				}
				bytestransferred += numread;
				// Example: 2000 of 8000 bytes gives 25. When the length is unknown (-1), each
				// chunk reports 0.
				if (maxlength>0)	
					setDownloadProgress((int)Math.max(Math.min((100.0f * bytestransferred)/maxlength,99.0f),0),"");
				else
					setDownloadProgress(0,"");
			}
		}
		catch (Exception ex)
		{
		if (in != null) try { in.close(); } catch (IOException e) {}
		transferData(null,-1,0);
		setDownloadProgress(-1,ex.getMessage());			
		}
			}});
		netThread.start();
	}
	

	/**
	 * The stored type is unknown, so it tries string, boolean, float, int and long in that order,
	 * each failing with ClassCastException, and returns the first match as text. A stored int 3
	 * gives "3". A missing key returns "" from getString.
	 */
	public static String getSystemPreference(String key) 
	{
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SDLActivity.getContext());
	  String ret;
	  try
	  {
		  ret = prefs.getString(key,"");
	  }
	  catch (ClassCastException ex)
	  {
		  try
		  {
			  ret = String.valueOf(prefs.getBoolean(key,false));
		  }
		  catch (ClassCastException ex2)
		  {
			  try
			  {
				  ret = String.valueOf(prefs.getFloat(key,0.0f));
			  }
			  catch (ClassCastException ex3)
			  {
				  try
				  {
					  ret = String.valueOf(prefs.getInt(key,0));
				  }
				  catch (ClassCastException ex4)
				  {
					  try
					  {
						  ret = String.valueOf(prefs.getLong(key,0));
					  }
					  catch (ClassCastException ex5)
					  {
						  ret = "";
					  }
				  }
			  }
		  }
	  }
	  return ret;
	}	

	/**
	 * Always stores a string, replacing any value of another type under that key. commit writes
	 * synchronously, and its success flag is not checked.
	 */
	public static void setSystemPreference(String key, String val) 
	{
	  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SDLActivity.getContext());
	  SharedPreferences.Editor editor = prefs.edit();
	  editor.putString(key, val);
	  editor.commit();
	}

}
