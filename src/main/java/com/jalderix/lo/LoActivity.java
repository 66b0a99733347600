package com.jalderix.lo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import ee.meldalio.sso.auth.Session;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android {@link Activity} for hosting a LO-application.<br/>
 * <br/>
 * This class is responsible for creating and managing a {@link LoView}
 * instance.
 */
public class LoActivity extends Activity {

	/**
	 * Callback for {@link Intent}s shown with the {@link LoActivity#showIntent(Intent, IntentListener)}
	 * method, which uses Android <code>startActivityForResult</code>. When the started activity
	 * finishes, the callback of this interface is called.
	 */
	static interface IntentListener {
		
		/**
		 * Called when the intent is finished.
		 * @param resultCode The result code returned from the activity completion.
		 * @param data The intent returned from the completed activity.
		 */
		void onActivityResult(final int resultCode, final Intent data);
	}

	/**
	 * Listeners notified from onStart and onStop, in the order they were added.
	 */
	static interface ActivityStateListener {
		void activityStarted();
		void activityStopped();
	}

	/**
	 * The {@link LoView} instance that is displayed in the activity.
	 */
	private LoView view;
	/**
	 * The layout used as root view of the {@link Activity}.
	 */
	private LoLayout layout;
	/**
	 * A helper variable to keep track if the application state is restored.
	 */
	private boolean isRestored = false;
	/**
	 * Session for the single sign-on service.
	 */
	private Session ssoSession;

	/**
	 * A map from integer ids to the current Intent listeners.
	 */
	private final HashMap<Integer, IntentListener> intentListeners = new HashMap<>();

	private final ArrayList<ActivityStateListener> stateListeners = new ArrayList<>();

	/**
	 * A counter for how many intent listeners have been created.
	 */
	private int intentCounter = 1;
	
	/**
	 * Returns the root layout of the activity.
	 * 
	 * @return The root layout of the activity.
	 */
	public LoLayout getLayout() {
		return layout;
	}
	
	/**
	 * Shows an {@link Intent}, and assigns a {@link IntentListener}
	 * for receiving the result.
	 *  
	 * @param i An initialized {@link Intent}.
	 * @param listener A {@link IntentListener} instance to receive the callback when
	 *    the {@link Intent} is closed.
	 */
	void showIntent(Intent i, IntentListener listener) {
		// If no activity can handle the intent, nothing starts, no listener is stored and the
		// listener is never called.
		if (i.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(i, addIntentListener(listener));
		}
	}
	
	/**
	 * The counter is raised before use, so the first id is 2 and no id repeats within this
	 * activity. The id is the requestCode that onActivityResult uses to find the listener.
	 */
	int addIntentListener(IntentListener listener) {
		intentCounter += 1;
		intentListeners.put(intentCounter, listener);
		return intentCounter;
	}

	void addListener(ActivityStateListener listener) {
		stateListeners.add(listener);
	}

	void removeListener(ActivityStateListener listener) {
		stateListeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SystemInfo.init(this);
		Analytics.init(this);
		
		view = new LoView(this);
    PushNotifications.getInstance().setBridge(view.getBridge());

		ssoSession = Session.get(this);
		ssoSession.restore(savedInstanceState);

		// The layout uses the bridge of the view, so the view must be created first.
		layout = new LoLayout(this, view.getBridge());
		layout.addView(view);
		setContentView(layout);

    ApplicationPermissions.ensureRequiredPermissionsForActivity(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
      // Only request code 100 is acted on; results for other codes are ignored. If the permissions
      // are refused the activity finishes, and once they are granted the background services are
      // restarted.
      case ApplicationPermissions.APPLICATION_PERMISSION_REQUEST:
        if (! ApplicationPermissions.hasGranted(grantResults)) {
          Log.e("liblo", "Application doesn't have required permissions!");
          finish();
        } else {
          Log.d("liblo", "Application got required permissions and restaring services");
          Utils.restartBackgroundService(this);
        }
        break;
    }
  }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("liblo", "Restore instance state!");
		Log.i("liblo", savedInstanceState.toString());

		// The session is restored here as well as in onCreate.
		ssoSession.restore(savedInstanceState);

		isRestored = true;

		super.onRestoreInstanceState(savedInstanceState);

		// This runs after super, so the framework has already restored the view hierarchy state.
		view.onRestore();
	}

	/**
	 * @return Returns true if restored after creation
	 */
	public boolean isRestored() {
		return isRestored;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("liblo", "Save instance state!");

		ssoSession.save(outState);
		JSONObject supportObject;

		// The tag is saved only when set, as JSON {"viewTags": tag} under the key "viewSaved".
		if(view.getTag() != null) {
			Log.i("liblo", "Saving view tags!");
			try {
				supportObject = new JSONObject();
				supportObject.put("viewTags", view.getTag());
				outState.putString("viewSaved", supportObject.toString());
			} catch (JSONException e) {
					// NOP
			}
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		view.onPause();
    PushNotifications.getInstance().setAppIsOnForeground(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		view.onResume();
    PushNotifications.getInstance().setAppIsOnForeground(true);
  }

	@Override
	public void onStart() {
		super.onStart();
		for (ActivityStateListener listener : stateListeners) {
			listener.activityStarted();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// A URI stored under "restoreData" by onActivityResult lasts only until the activity next
		// stops.
		SharedPreferences prefs = LoApplication.getAppContext().getSharedPreferences("loApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove("restoreData");
		prefsEditor.apply();

		for (ActivityStateListener listener : stateListeners) {
			listener.activityStopped();
		}
	}

	@Override
	public void onBackPressed() {
		view.sendBackEvent();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Back goes straight to the framework, which calls onBackPressed and so reaches the view.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            return super.dispatchKeyEvent(event);

        // Only key-down and multiple events go to the view, and the event still reaches super
        // afterwards. A KEYCODE_UNKNOWN multiple event carries its text in getCharacters(). Keys
        // that print nothing report 0 and are sent with empty text.
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
        	String text = "";
        	if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
        		text = event.getCharacters();
        	} else if (event.getUnicodeChar() > 0) {
        		text = String.valueOf((char) event.getUnicodeChar());
        	}
        	
        	view.sendKeyDown(event.getKeyCode(), event.getMetaState(), text);
        }  
        return super.dispatchKeyEvent(event);
	}

  @Override
  protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
	  IntentListener listener = intentListeners.get(requestCode);

	  Log.i("liblo", "SOMETHING FINISHED!!! Req Code: " + requestCode +" Code: " + resultCode);

	  if (listener != null) {
		  listener.onActivityResult(resultCode, data);
		  // Each listener is removed after its one callback, so it never fires twice.
		  intentListeners.remove(requestCode);
	  } else {
		  // With no listener, an OK result whose data has a URI is kept under "restoreData". Any
		  // other result clears that entry.
		  if(data != null && resultCode == Activity.RESULT_OK) {
			  Log.i("liblo", "Intent has data="+(data != null)+" and action is "+data.getAction());
			  try {
				  Uri uri = data.getData();

				  Log.i("liblo", "Saving data... "+uri);

				  if(uri != null) {
					  SharedPreferences prefs = LoApplication.getAppContext().getSharedPreferences("loApp", Context.MODE_PRIVATE);
					  SharedPreferences.Editor prefsEditor = prefs.edit();
					  prefsEditor.putString("restoreData", uri.toString());
					  prefsEditor.apply();

					  Log.i("liblo", "Data saved! "+uri.toString());
				  }
			  } catch (Exception e) {
				  Log.i("liblo", "On restore error: "+e.getMessage());
			  }
		  } else {
			  SharedPreferences prefs = LoApplication.getAppContext().getSharedPreferences("loApp", Context.MODE_PRIVATE);
			  SharedPreferences.Editor prefsEditor = prefs.edit();
			  prefsEditor.remove("restoreData");
			  prefsEditor.apply();
		  }
	  }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later getIntent() calls return this intent, not the one that launched the activity.
    setIntent(intent);
  }

	public Session getSsoSession() {
		return ssoSession;
	}
}
