/*
 * Bridges Cordova plugin calls to Ayla same-LAN device registration in two steps. fetchCandidateBy
 * asks the registration service for a candidate and keeps it in mCandidate, and registCandidate
 * later registers that stored candidate and passes the new device to a listener. The stored
 * candidate is the only state shared between calls, so a fetch must succeed before registration,
 * and setCandidateSetupTokenFor can attach a setup token to it in between. Each outcome goes back
 * as a JSON response tagged with its action name, through success or error on the callback
 * context.
 */
package com.lormevik.aylasdk;

import android.text.TextUtils;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistration;
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;

/**
 * Command class for device candidate operations
 * such as fetch candidate and device regist.
 */
public class FGLDeviceCandidateRegistCommand {
	
	/** Debug Tag */
	private static final String TAG = "FGLDeviceCandidateRegistCommand";

	/** Action String */
	private static final String RESPONSE_FROM_FETCH_CANDIDATE = "fetchCandidate";
	/**
	 * Action names are given to the FGLCallbackResponse constructor so the caller can tell which
	 * operation a result belongs to.
	 */
	private static final String RESPONSE_FROM_REGIST_CANDIDATE = "registCandidate";
	
	/** Response String */
	private static final String RESPONSE_FETCH_CANDIDATE_SUCCESS = "isFetchedCandidate";
	/**
	 * Key of the boolean result flag; the success listeners set it true, while the error paths set
	 * it false and add an error message.
	 */
	private static final String RESPONSE_REGIST_CANDIDATE_SUCCESS = "isRegistedCandidate";
	
	/** RegistrationType */
	private final static AylaDevice.RegistrationType REGISTRATION_TYPE = AylaDevice.RegistrationType.SameLan;
	
	/** Candidate of regist device */
	private AylaRegistrationCandidate mCandidate;


	/**
	 * Called from registCandidate's success listener before the Cordova success result is sent.
	 */
	public interface DeviceRegistedListener {
		/** callback by after device regist success */
		void deviceRegisted(AylaDevice newDevice);
	}

	/***
	 * Fetch a device candidate without specifying a DSN.
	 */
	public void fetchCandidate(final CallbackContext callbackContext) {
		fetchCandidateBy(null, callbackContext);
	}


	/**
	 * Asynchronous: the method returns at once, and the result reaches the callback context later
	 * from exactly one of the two listeners.
	 */
	public void fetchCandidateBy(
		String aSetupDeviceDsn, final CallbackContext callbackContext) {
		final FGLCallbackResponse response = new FGLCallbackResponse(
				RESPONSE_FROM_FETCH_CANDIDATE);
		getRegistration().fetchCandidate(
				aSetupDeviceDsn,
				REGISTRATION_TYPE,
				new Response.Listener<AylaRegistrationCandidate>() {

					@Override
					public void onResponse(
							AylaRegistrationCandidate aCandidate) {
						// Replaces any earlier candidate, so registCandidate always works on the
						// most recently fetched one.
						mCandidate = aCandidate;
						
						try {
							AylaLog.d(TAG, "fetched Candidate::  dsn: "
									+ mCandidate.getDsn() + " / regType: "
									+ mCandidate.getRegistrationType());
							
							response.set(RESPONSE_FETCH_CANDIDATE_SUCCESS, true);
							
							callbackContext.success(response.toJSON());
							
						} catch (JSONException e) {
							e.printStackTrace();
							AylaLog.e(TAG, e.getMessage());
							// If building the JSON fails, the helper reports that failure on the
							// same callback context instead.
							FGLCallbackContextHelper
									.sendJsonExceptionResultFor(callbackContext);
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(AylaError error) {
						AylaLog.e(TAG,
								"[FGLDeviceCandidateRegistCommand#fetchCandidateBy] "
										+ error.getMessage());
						try {
							response.set(RESPONSE_FETCH_CANDIDATE_SUCCESS, false);
							response.setErrorMessage(error.getMessage());
						
							callbackContext.error(response.toJSON());
							
						} catch (JSONException e) {
							e.printStackTrace();
							AylaLog.e(TAG, e.getMessage());
							FGLCallbackContextHelper
									.sendJsonExceptionResultFor(callbackContext);
						}
					}

				});
	}

	/***
	 * Regist a device candidate.
	 * That is, the given device on which the ADS adapter is running
	 * will be becoming a property of the authenticated user.<br/>
	 *
	 * Must call {@link #fetchCandidate(CallbackContext)} by before call this method.
	 */
	public void registCandidate(
			final CallbackContext callbackContext, 
			final DeviceRegistedListener listener) {
		final FGLCallbackResponse response = new FGLCallbackResponse(RESPONSE_FROM_REGIST_CANDIDATE);
		
		// The guard has already sent the error result when it returns false, so returning here
		// keeps a null candidate or null DSN away from registerCandidate.
		if (!checkCandidateAndSendCallbackIfError(callbackContext, response)) {
			return;
		}
		
		// The registration type is set to SameLan again just before registering, whatever type the
		// fetched candidate carries.
		mCandidate.setRegistrationType(REGISTRATION_TYPE);
		getRegistration().registerCandidate(
				mCandidate,
				new Response.Listener<AylaDevice>() {

					@Override
					public void onResponse(AylaDevice aDevice) {
						AylaLog.d(TAG, aDevice.toString());
						// The listener is invoked before the success result is built, so it must
						// be non-null or the success callback is never reached.
						listener.deviceRegisted(aDevice);
						try {
							response.set(RESPONSE_REGIST_CANDIDATE_SUCCESS, true);
							
							callbackContext.success(response.toJSON());
							
						} catch (JSONException e) {
							e.printStackTrace();
							AylaLog.e(TAG, e.getMessage());
							FGLCallbackContextHelper
									.sendJsonExceptionResultFor(callbackContext);
						}
					}
				},
				new ErrorListener() {
					@Override
					public void onErrorResponse(AylaError error) {
						AylaLog.e(TAG,
								"[FGLDeviceCandidateRegistCommand#registCandidate] "
										+ error.getMessage());
						try {
							response.set(RESPONSE_REGIST_CANDIDATE_SUCCESS, false);
							response.setErrorMessage(error.getMessage());
						
							callbackContext.error(response.toJSON());
							
						} catch (JSONException e) {
							e.printStackTrace();
							AylaLog.e(TAG, e.getMessage());
							FGLCallbackContextHelper
									.sendJsonExceptionResultFor(callbackContext);
						}
					}
				});
	}

	//
	// Public methods
	//////////////////////////////////////////////

	/**
	 * set setupToken of Candidate
	 */
	public void setCandidateSetupTokenFor(final String dsn, final String setupToken) {
		// TextUtils.equals treats two nulls as equal; a token for any other DSN, or arriving
		// before a fetch, is ignored without notice.
		if (mCandidate != null && TextUtils.equals(dsn, mCandidate.getDsn())) {
			mCandidate.setSetupToken(setupToken);
		}
	}
	//
	// Private methods
	//////////////////////////////////////////////

	private AylaRegistration getRegistration() {
		return AylaNetworkWrapper.getDeviceManager().getAylaRegistration();
	}
	
	/***
	 * Check the candidate and send an error callback if it is invalid.<br/>
	 * 
	 * @param callbackContext callback to send the error to
	 * @param response response to fill in on error
	 * @return true if candidate is valid
	 */
	private boolean checkCandidateAndSendCallbackIfError(CallbackContext callbackContext, FGLCallbackResponse response) {
		// Starts valid; only the two null checks below clear it.
		boolean isValid = true;
		try {
			if (mCandidate == null) {
				isValid = false;
				response.set(RESPONSE_REGIST_CANDIDATE_SUCCESS, false);
				response.setErrorMessage("AylaRegistrationCandidate is null.");
				
				callbackContext.error(response.toJSON());
				
			} else if (mCandidate.getDsn() == null) {
				isValid = false;
				response.set(RESPONSE_REGIST_CANDIDATE_SUCCESS, false);
				response.setErrorMessage("dsn is null.");
			
				callbackContext.error(response.toJSON());
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			AylaLog.e(TAG, e.getMessage());
			FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
		}
		
		return isValid;
	}

}
