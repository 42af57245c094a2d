/*
 * Bridges Facebook login, logout and purchase logging to native game code. doAction starts an
 * action and remembers the native callback address. The result arrives later through SDK
 * callbacks, which onActivityResult drives via the CallbackManager, and onResult turns the data
 * map into plist text and passes its bytes to AMTRoot.onFacebookResult on the game thread. mAction
 * and mCanChangeAction stop a second action from starting while one is pending, and onResult and
 * onAppActivate reopen that gate. The constructor needs AMTActivity.get() to return an activity.
 */
package com.evriren;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xmlwise.Plist;

class FacebookManager {
	static final String TAG = "amtFB";
	/**
	 * Ordinals are the action codes exchanged with native code: Login is 0 and Logout is 1; aNum
	 * means no action is pending.
	 */
	enum Action {Login, Logout, GetFriends, SendInvite, aNum}
	static final String[] msPermissions = new String[] {"public_profile", "email"};
	int mCompleteCallbackAddress = 0;
	Action mAction = Action.aNum;
	/**
	 * False while an action is in flight; the constructor, onResult and onAppActivate set it back
	 * to true.
	 */
	boolean mCanChangeAction = false;
	
	AppEventsLogger mLogger = null;
	
	CallbackManager mCallbackManager = null;

	public FacebookManager() {
		FacebookSdk.sdkInitialize(AMTActivity.get().getApplicationContext());
		AppEventsLogger.activateApp(AMTActivity.get().getApplication());
		
		mCanChangeAction = true;
		
		mLogger = AppEventsLogger.newLogger(AMTActivity.get());
		mCallbackManager = CallbackManager.Factory.create();
	}
	
	/**
	 * An exception becomes a failed result whose map holds the exception message under "error".
	 */
	private void onException(int action, Exception e) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("error", e.getMessage());
        onResult(action, false, data);
    }
	
	public void doAction(int action, String arg, int completeCallbackAddress) {
		AMTActivity activity = AMTActivity.get();
		if(activity == null) {
			return;
		}

		// While an action is pending and the gate is closed, new requests are ignored with no
		// callback. onAppActivate reopens the gate, so after the app returns to the foreground a
		// new action can replace a pending one.
		if(!mCanChangeAction && mAction != Action.aNum) {
			return;
		}
		mCanChangeAction = false;
		
		mCompleteCallbackAddress = completeCallbackAddress;

		if(action == 0) {
			try {
				mAction = Action.Login;
				// The login callback is registered on each call before login starts. It fires only
				// after onActivityResult passes on the login activity's result.
				LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(final LoginResult loginResult) {
						AMTActivity activity = AMTActivity.get();
						// After login a Graph "me" request fetches the profile. The result map
						// always has token and id, plus email, name and gender (stored under
						// "sex") when present.
						GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object,GraphResponse response) {
										try {
											Map<String, String> data = new HashMap<String, String>();
											data.put("token", loginResult.getAccessToken().getToken());
											data.put("id", loginResult.getAccessToken().getUserId());
											if(!object.isNull("email")) {
												data.put("email", object.getString("email"));
											}
											if(!object.isNull("name")) {
												data.put("name", object.getString("name"));
											}
											if(!object.isNull("gender")) {
												data.put("sex", object.getString("gender"));
											}
											activity.getFacebookManager().onResult(FacebookManager.Action.Login.ordinal(), true, data);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										// The wait dialog is hidden once the profile request
										// completes, whether parsing succeeded or not.
										AMTRoot.setWaitDialogVisible(false);

									}
								});
						Bundle parameters = new Bundle();
						parameters.putString("fields", "id,name,email,gender");
						request.setParameters(parameters);
						request.executeAsync();
					}
					@Override
					public void onCancel() {
						AMTActivity activity = AMTActivity.get();
						Map<String, String> data = new HashMap<String, String>();
						// A cancelled login is reported as a failure with an empty map.
						activity.getFacebookManager().onResult(FacebookManager.Action.Login.ordinal(), false, data);
						AMTRoot.setWaitDialogVisible(false);
					}
					@Override
					public void onError(FacebookException e) {
						AMTActivity activity = AMTActivity.get();
						Map<String, String> data = new HashMap<String, String>();
        				data.put("error", e.getMessage());
						activity.getFacebookManager().onResult(FacebookManager.Action.Login.ordinal(), false, data);
						AMTRoot.setWaitDialogVisible(false);
					}
				});
				LoginManager.getInstance().logInWithReadPermissions(AMTActivity.get(), Arrays.asList(msPermissions));
			}
			catch(final Exception exc)
	        {
	        	// Exceptions thrown while starting login are reported as a failed result with
	        	// their message.
	        	activity.getFacebookManager().onException(action, exc);
	        }
		} else if(action == 1) {
			mAction = Action.Logout;
			LoginManager.getInstance().logOut();
			
			// Logout reports success at once with null data, so native code receives a null array
			// and length 0.
			onResult(action, true, null);
		} else {
			// Any other action code is answered with failure and an "Unknown action!" error.
			Map<String, String> data = new HashMap<String, String>();
			data.put("error", "Unknown action!");

			onResult(action, false, data);
		}
	}

	public void getFriends(int type, int completeCallback) {
	}

	public void inviteFriendsToGame(String message, String friendsIDs, int completeCallback) {
		
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final AMTActivity activity = AMTActivity.get();
		if(activity == null)
			return;
		
		try {
			// The SDK callbacks registered in doAction fire only if the activity result is passed
			// on here.
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
        catch(final Exception exc)
        {
        	activity.runInGameThread(new Runnable() 
            {
                public void run() 
                {
                	// Reported on the game thread under the ordinal of whatever action is
                	// currently pending.
                	activity.getFacebookManager().onException(FacebookManager.this.mAction.ordinal(), exc);
                }
            });
        }
	}

	public void onAppActivate() {
		mCanChangeAction = true;
	}

	public void onAppDeactivate() {
	}

	public void onResult(int action, boolean success, Object data) {
		AMTActivity activity = AMTActivity.get();
		if(activity == null)
			return;
		
		// The callback address is copied and all state is reset before posting, so the address is
		// used once and a new action can start at once.
		final int callbackAddress = mCompleteCallbackAddress;
	
		mCompleteCallbackAddress = 0;
		mAction = Action.aNum;
		mCanChangeAction = true;
		

		String tPlistData = null;
		if(data != null) {
			// The map becomes plist XML text whose bytes and length go to native code; null data
			// gives a null array and length 0.
			tPlistData = Plist.toPlist(data);
		}
		byte[] byteArray = null;
		if(tPlistData != null) {
			byteArray = tPlistData.getBytes();
		}
		final boolean fsuccess = success;
		final int faction = action;
		final byte[] dataArray = byteArray;
		activity.runInGameThread(new Runnable() {
			public void run() {
				AMTRoot.onFacebookResult(faction, fsuccess, callbackAddress, dataArray, dataArray != null ? dataArray.length : 0);
			}
		});
	}

	public void pause() {
		try {
			AppEventsLogger.deactivateApp(AMTActivity.get().getApplication());
		}
		catch(Exception e) {
			AMTActivity.log(TAG, "Exception was thrown while AppEventsLogger.deactivateApp() call: " + e.getLocalizedMessage());
		}
	}

	public void resume() {
		try {
			AppEventsLogger.activateApp(AMTActivity.get().getApplication());
		}
		catch(Exception e) {
			AMTActivity.log(TAG, "Exception was thrown while AppEventsLogger.activateApp() call: " + e.getLocalizedMessage());
		}
	}

    public void logPurchase(double amount, String productId) {

        String fbContentId = productId != null ? productId : "";
        Bundle parameters = new Bundle();
        parameters.putString( AppEventsConstants.EVENT_PARAM_CONTENT_ID, fbContentId );
        // Purchases are always logged in USD; a null productId becomes an empty content ID.
        mLogger.logPurchase( BigDecimal.valueOf( amount ), Currency.getInstance( "USD" ), parameters );
    }
}
