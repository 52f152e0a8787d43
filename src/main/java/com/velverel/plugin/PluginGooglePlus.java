/*
 * Connects Google Sign-In and Play services checks to the native game layer and reports each
 * outcome through PluginUtils.onPluginResultAsync, which delivers it on the GL thread. sendCommand
 * claims one of two pending slots: curRequestCode for typeFlag 4 account requests and
 * curTokenRequestCode for typeFlag 3 token requests. It stores a numbered request type, then checks
 * the cached Play services status, and doRequest dispatches on that type. Sign-in and the Play
 * services recovery dialog finish in onActivityResult, reached through request codes registered
 * with PluginUtils. changeConfigs must supply SenderId before any account request, because
 * mGoogleSignInClient is only built then.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGooglePlus implements InterfacePlugin {
	private static final String LOG_TAG = "GooglePlus";

	/**
	 * Gates LogD only; LogE always logs.
	 */
	private boolean bDebug = true;


	private Activity mContext = null;

	private String mGoogleSenderId;


	/**
	 * A value of -1 marks each slot as free; a non-negative value is the caller's pending request
	 * code, which must be answered exactly once and then reset.
	 */
	private int curRequestCode = -1;
	private int curTokenRequestCode = -1;
	private int signInRequestCode = -1;
	private int recoverRequestCode = -1;

	/**
	 * Set by sendCommand and read by doRequest: 1 sign-in, 2 revoke, 3 sign out, 4 and 5 token
	 * replies, 6 a fixed token-slot reply.
	 */
	private int curRequestType = 0;
	
	private int googleAvaliable;
	
	private String mGooglePushToken = null;
	
	private boolean mIntentInProgress = false;

	private GoogleSignInClient mGoogleSignInClient;

	public PluginGooglePlus() {
		mContext = PluginUtils.getInstance().getMainActivity();
		// Cached here, refreshed on Resume and after the recovery dialog returns, and compared
		// with ConnectionResult.SUCCESS before every request.
		googleAvaliable = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(mContext);
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public int getPluginFunc() {
		return 24;
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeType, Bundle savedInstanceState) {
		switch (lifeType) {
			case Resume:
				googleAvaliable = GoogleApiAvailability.getInstance()
						.isGooglePlayServicesAvailable(mContext);
				break;
			case Pause:
				break;
			default:
				break;
		}
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; "+
				"Google Play Service SDK Version:7.5+; "+
					"Platform:Android; Programmer:sam";
	}

	@Override
	public void changeConfigs(JSONObject jsonConfigs) {
		try {
			if (jsonConfigs.has("SenderId")) {
				mGoogleSenderId = jsonConfigs.getString("SenderId");
				Log.e("PluginGooglePlus", "changeConfigs"+mGoogleSenderId);
				initGoogle();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initGoogle() {
		// The client is built only when SenderId is present; login, signOut and revokeAccess all
		// use it.
		if (mGoogleSenderId != null ) {

			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.build();

			mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

			LogD("initGoogle"+mGoogleSenderId);
		}
	}

	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	private void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	@Override
	public void sendCommand(int reqCode, int typeFlag, JSONObject params) {
		LogD("params"+params);
		boolean prompt = false;
		// With params {"logout":true} the type becomes 2 and revokeAccess runs. "logout" is
		// checked first, so if "logout" and "signout" are both true the type is still 2.
		if (typeFlag == 4) {
			// While an account request is pending, a new one gets result 2 at once and the pending
			// one is left untouched.
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(reqCode, 2, null);
				return;
			}
			curRequestCode = reqCode;
			curRequestType = 1;
			if (params != null) {
				try {
					if (params.has("click")) {
						// When "click" is true, an unavailable Play services state shows the
						// recovery dialog instead of failing straight away.
						prompt = params.getBoolean("click");
					}
					
					if (params.has("logout") && params.getBoolean("logout")) {
						curRequestType = 2;
					} else if (params.has("signout") && params.getBoolean("signout")) {
						curRequestType = 3;
					} 
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (typeFlag == 3) {
			if (curTokenRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(reqCode, 2, null);
				return;
			}
			curTokenRequestCode = reqCode;
			curRequestType = 6;
			if (params != null) {
				try {
					if (params.has("init") && params.getBoolean("init")) {
						curRequestType = 4;
					} else if (params.has("delete") && params.getBoolean("delete")) {
						curRequestType = 5;
					} 
				} catch (JSONException e) {
					LogE("JSON Error", e);
				}
			}
		}
		if (googleAvaliable != ConnectionResult.SUCCESS) {
			LogD("googleAvaliable != ConnectionResult.SUCCESS");

			if (prompt) {
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (GoogleApiAvailability.getInstance()
								.isUserResolvableError(googleAvaliable)) {
							// Registration starts at 10 and moves up past codes already in use;
							// the dialog's result comes back through onActivityResult under
							// recoverRequestCode.
							recoverRequestCode = PluginUtils.getInstance()
									.registerRequestCode(PluginGooglePlus.this, 10);
							GoogleApiAvailability.getInstance().getErrorDialog(mContext, googleAvaliable, recoverRequestCode)
									.show();
							mIntentInProgress = true;
						} else {
							onNormalFail();
						}
					}
				});
				
			} else {
				onNormalFail();
			}
			
			// Returning here keeps doRequest from running; after a recovery with RESULT_OK,
			// onActivityResult reruns the stored request type.
			return;
		}
		doRequest();
	}

	private void doRequest() {
		switch(curRequestType) {
		case 1:
			login();
			break;
		case 2:
			revokeAccess();
			break;
		case 3:
			signOut();
			break;
		case 4:
			requestToken();
			break;
		case 5: 
			deleteToken();
			break;
		case 6:
			// Answers with result 1 and a fixed JSON body, then frees the token slot.
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 1, "{\"code\":2}");
			curTokenRequestCode = -1;
			break;
		}
	}
	
	private void onNormalFail () {
		// When both slots are pending, only the account request is failed here.
		if (curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
			curRequestCode = -1;
		} else if (curTokenRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, "{\"code\":1}");
			curTokenRequestCode = -1;
		}
	}
	
	private void login() {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A fresh code is registered on every attempt, starting at 20; PluginUtils drops
				// the entry after dispatching the result.
				signInRequestCode = PluginUtils.getInstance()
						.registerRequestCode(PluginGooglePlus.this, 20);

				Intent signInIntent= mGoogleSignInClient.getSignInIntent();

				mContext.startActivityForResult(signInIntent, signInRequestCode);

			}
		});
	}
	
	private void signOut() {
		// The listener reports result 0 on success and 4 on failure; binding it to the activity
		// ties the callback to the activity's lifecycle.
		mGoogleSignInClient.signOut().addOnCompleteListener(
			mContext, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					PluginUtils.onPluginResultAsync(curRequestCode, task.isSuccessful() ? 0 : 4, null);
					curRequestCode = -1;
					LogD("sign out success");
				}
			});
	}
	
	private void revokeAccess() {
		mGoogleSignInClient.revokeAccess().addOnCompleteListener(
				mContext, new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					PluginUtils.onPluginResultAsync(curRequestCode, task.isSuccessful() ? 0 : 4, null);
					curRequestCode = -1;
					LogD("revoke access success");
				}
		});
	}
	
	private void requestToken() {
		// Replies when a token request is pending, with or without SenderId, sending
		// mGooglePushToken as the body and freeing the slot.
		if(curTokenRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, mGooglePushToken);
			curTokenRequestCode = -1;
			LogD("request token fail");
		}
	}
	
	private void deleteToken() {
		if(curTokenRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, mGooglePushToken);
			curTokenRequestCode = -1;
			LogD("request token fail");
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		LogD("onActivityResult"+reqCode+resultCode+data);
		// Handles both the sign-in and the recovery codes. If no account request is pending, the
		// outcome is not reported, but the codes are still reset below.
		if (reqCode == signInRequestCode || reqCode == recoverRequestCode) {
			mIntentInProgress = false;
			if (curRequestCode >= 0) {
				if (resultCode == Activity.RESULT_OK) {
					if (reqCode == signInRequestCode) {
						Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
						LogD("task:"+task);
						handleSignInResult(task);
					} else {
						// Recovery succeeded, so the same curRequestType runs again, for example a
						// sign-in. This happens only for the account slot, since the check above
						// requires curRequestCode.
						doRequest();
					}
				} else {
					// RESULT_CANCELED maps to result 2, and any other non-OK code maps to result
					// 4.
					if (resultCode == Activity.RESULT_CANCELED) {
						LogD("Cancel during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					} else {
						LogD("Error during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
					}
					curRequestCode = -1;
				}
			}
			if (reqCode == signInRequestCode) {
				signInRequestCode = -1;
			} else {
				recoverRequestCode = -1;
				// Refreshed so that the next sendCommand sees the repaired Play services state.
				googleAvaliable = GoogleApiAvailability.getInstance()
						.isGooglePlayServicesAvailable(mContext);
			}
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> task) {
		try {
			// getResult throws ApiException when sign-in failed. On success, id "123" and name
			// "Ann" produce {"id":"123","name":"Ann"}; quotes and backslashes are escaped.
			GoogleSignInAccount account = task.getResult(ApiException.class);
			PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":%s,\"name\":%s}",
					JSONObject.quote(account.getId()), JSONObject.quote(String.valueOf(account.getDisplayName()))));
			curRequestCode = -1;
			LogD("success:" + account.getId());
		} catch (ApiException e) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":2}");
			curRequestCode = -1;
			LogE("signInResult:failed code=" + e.getStatusCode()
					+ e.getMessage(), e);
		}
	}
}
