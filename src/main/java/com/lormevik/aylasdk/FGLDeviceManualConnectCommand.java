/*
 * Runs a step-by-step manual Wi-Fi setup of a device for a Cordova plugin by wrapping AylaSetup.
 * The steps are: scan for the device's access points, join one, list the routers the device sees,
 * send the router credentials, move the phone back to its original network, confirm that the
 * device reached the service, and hand off to candidate registration. Each step answers through a
 * CallbackContext, usually with a JSON object built by FGLCallbackResponse, and falls back to a
 * plain ERROR or JSON_EXCEPTION plugin result. The steps share state through fields: the lazily
 * created AylaSetup, the setup device, the setup token, the chosen router SSID and a snapshot of
 * the phone's Wi-Fi. They must therefore run in order, and onDestroy clears that state.
 */
package com.lormevik.aylasdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaAPIRequest.EmptyResponse;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetup.DeviceWifiStateChangeListener;
import com.aylanetworks.aylasdk.setup.AylaSetup.WifiSecurityType;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults.Result;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.aylanetworks.aylasdk.util.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one setup session across several plugin calls and registers itself with AylaSetup as a
 * Wi-Fi state listener; one instance should serve the whole flow, because each later step reads
 * fields that earlier steps set.
 */
public class FGLDeviceManualConnectCommand implements DeviceWifiStateChangeListener {
	// For Callbackcontext Response Key
	private static final String RESPONSE_STATUS_CODE = "status";
	/**
	 * Key for the wrapped AylaError in every failure response.
	 */
	private static final String RESPONSE_ERROR = "error";
	// getDeviceAccessPoints() Callback Response Key
	private static final String RESPONSE_GET_DEVICE_ACCESS_POINTS_LIST = "accessPoints";
	/**
	 * Set to true or false on the device-scan response, so the caller can branch without
	 * inspecting the error.
	 */
	private static final String RESPONSE_GET_DEVICE_ACCESS_POINTS_SUCCESS = "isGotDeviceAccessPoints";
	// connectDeviceAccessPoint() Callback Response Key
	private static final String RESPONSE_CONNECT_AP_SUCCESS = "isConnectedDeviceAccessPoint";
	// getRouterAccessPoints() Callback Response Key
	private static final String RESPONSE_GET_ROUTER_ACCESS_POINTS_LIST = "accessPoints";
	/**
	 * The list key for routers is also "accessPoints", the same string as the device-scan list, so
	 * JavaScript reads both responses the same way.
	 */
	private static final String RESPONSE_GET_ROUTER_ACCESS_POINTS_SUCCESS = "isGotRouterAccessPoints";
	/**
	 * Key for the phone's own SSID and BSSID as captured by WifiInfoWrapper, sent with the router
	 * list.
	 */
	private static final String RESPONSE_GET_ROUTER_ACCESS_POINTS_MOBILE_CONNECTED_ACCESS_POINT = "mobileConnectedAccessPoint";
	// Status Code
	private static final int RESPONSE_STATUS_CODE_CONNECT_RT_ERROR = 1101;
	/**
	 * Numeric codes go under the "status" key of error responses, so callers can tell failure
	 * causes apart; each value is used by exactly one failure branch below.
	 */
	private static final int RESPONSE_STATUS_CODE_CONNECT_ORG_NW_ERROR = 1102;
	private static final int RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE = 1103;
	private static final int RESPONSE_STATUS_CODE_ALREADY_SETUP = 1104;
	private static final int RESPONSE_STATUS_CODE_CONFIRM_CONNECTED_ERROR = 1105;
	private static final int RESPONSE_STATUS_CODE_NOT_SAME_LAN = 1106;
	private static final int RESPONSE_STATUS_CODE_CONNECT_RT_NOT_LAN_MODE_ERROR = 1107;

	/**
	 * Passed to scanAPsWithRegex, so only scan results whose SSID begins with one of these three
	 * prefixes and continues with the stated twelve-character pattern are reported as device
	 * access points.
	 */
	private static final String DEFAULT_HOST_SCAN_REGEX = "^AirCon-[0-9A-Fa-f]{12}|^AC-UTY-[0-9A-Fa-f]{12}|^AP-W[E-G1-5]{3}-[0-9A-Za-z]{12}";
	private static final String TAG = FGLDeviceManualConnectCommand.class.getSimpleName();

	/**
	 * Positions inside the JSONArray args of each public step; indexes restart at 0 per method, so
	 * equal values here belong to different calls.
	 */
	private static final Integer ARGS_GET_DEVICE_SSIDS_TIMEOUT_IN_SECONDS = 0;
	private static final Integer ARGS_CONNECT_AP_SSID = 0;
	private static final Integer ARGS_CONNECT_AP_PASSWORD = 1;
	private static final Integer ARGS_CONNECT_AP_WIFI_SECURITY_TYPE = 2;
	private static final Integer ARGS_CONNECT_AP_TIMEOUT_IN_SECONDS = 3;

	/**
	 * Argument order for connectRouterAccessPoint: SSID, password, then three timeouts in seconds
	 * for the router join, the return to the original network and the connection confirmation.
	 */
	private static final Integer ARGS_CONNECT_RT_AP = 0;
	private static final Integer ARGS_CONNECT_RT_PASSWORD = 1;
	private static final Integer ARGS_CONNECT_RT_TIMEOUT_IN_SECONDS = 2;
	private static final Integer ARGS_CONNECT_RT_ORIGINAL_NETWORK_TIMEOUT_IN_SECONDS = 3;
	private static final Integer ARGS_CONNECT_RT_CONFIRM_CONNECTED_TIMEOUT_IN_SECONDS = 4;
	/**
	 * reconnectToOriginalNetwork takes only the last two timeouts, at positions 0 and 1.
	 */
	private static final Integer ARGS_RECONNECT_TO_ORG_NW_TIMEOUT_IN_SECONDS = 0;
	private static final Integer ARGS_RECONNECT_TO_ORG_NW_CONFIRM_CONNECTED_TIMEOUT_IN_SECONDS = 1;

	/**
	 * Snapshot of the phone's current Wi-Fi SSID and BSSID, taken when setWifiInfoFrom runs; it is
	 * not refreshed on its own, so the values stay as of that call.
	 */
	private static class WifiInfoWrapper {
		private String mSSID;
		private String mBSSID;

		/**
		 * Strips one leading and one trailing double quote, so a value such as "\"Home\"" becomes
		 * Home before it is compared or reported.
		 */
		private static final String REGEX = "^\"|\"$"; // remove to double quote from SSID/BSSID

		/**
		 * A null WifiInfo or an empty SSID or BSSID leaves that field null, which makes
		 * isSameSSIDWith return false and toJSON put no value for it.
		 */
		public WifiInfoWrapper(WifiInfo wifiInfo) {
			if (wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				if (!TextUtils.isEmpty(ssid)) {
					mSSID = ssid.replaceAll(REGEX, "");
					AylaLog.i(TAG, "Current Wifi SSID: " + mSSID);
				} else {
					AylaLog.i(TAG, "Current Wifi SSID: EMPTY");
				}

				String bssid = wifiInfo.getBSSID();
				if (!TextUtils.isEmpty(bssid)) {
					mBSSID = bssid.replaceAll(REGEX, "");
				}
			}
		}

		public String getSSID() {
			return mSSID;
		}

		public String getBSSID() {
			return mBSSID;
		}

		/**
		 * Returns false whenever either side is null or empty, so an unknown current network never
		 * counts as a match; otherwise it compares case-sensitively.
		 */
		public boolean isSameSSIDWith(String otherSSID) {
			boolean result = false;
			if (!TextUtils.isEmpty(otherSSID) && !TextUtils.isEmpty(getSSID())) {
				AylaLog.i(TAG,  "check Same SSID: current wifi: " + mSSID + " / user selected wifi: " + otherSSID);
				result = getSSID().equals(otherSSID);
			}
			return result;
		}

		/**
		 * Returns null instead of throwing if JSON building fails, so the caller may store a null
		 * value under the mobile-connected key.
		 */
		public JSONObject toJSON() {
			JSONObject response = new JSONObject();
			try {
				response.put("ssid", getSSID());
				response.put("bssid", getBSSID());
			} catch (JSONException e) {
				e.printStackTrace();
				response = null;
			}
			return response;
		}
	}

	/**
	 * Adapts one router scan result to the security, signal and SSID shape that the JavaScript
	 * side receives.
	 */
	private static class RouterAccessPoint {
		private AylaWifiScanResults.Result mAccessPoint;

		/**
		 * Keeps the input order, so callers sort before converting; an empty list yields an empty
		 * array.
		 */
		public static JSONArray jsonifyForList(List<Result> accessPoints) throws JSONException {
			JSONArray results = new JSONArray();
			for (AylaWifiScanResults.Result accessPoint : accessPoints)
			{
				RouterAccessPoint router = new RouterAccessPoint(accessPoint);
				results.put(router.toResponse());
			}
			return results;
		}

		RouterAccessPoint(AylaWifiScanResults.Result accessPoint) {
			mAccessPoint = accessPoint;
		}

		public JSONObject toResponse() throws JSONException {
			JSONObject result = new JSONObject();
			result.put("security", mAccessPoint.security);
			result.put("signal", mAccessPoint.signal);
			result.put("ssid", decodedSSID());
			return result;
		}

		/**
		 * Converts the SSID to bytes in the platform default charset and decodes them as UTF-8; if
		 * UTF-8 were unsupported it returns the raw SSID unchanged.
		 */
		private String decodedSSID() {
			String decodedSSID;
			try {
				decodedSSID = new String(mAccessPoint.ssid.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				decodedSSID = mAccessPoint.ssid;
			}
			return decodedSSID;
		}
	}

	/**
	 * Created on the first step by getAylaSetup and reused by every later step, including
	 * fetchRouterAccessPoints and connectToOriginalNetwork, which read it directly; onDestroy sets
	 * it to null only after exitSetup calls back.
	 */
	private AylaSetup mAylaSetup;
	/**
	 * Set only when connectDeviceAccessPoint succeeds; router listing, confirmation, candidate
	 * fetch and registration all refuse to run while it is null.
	 */
	private AylaSetupDevice mSetupDevice;
	private WifiInfoWrapper mWifiInfoWrapper;
	/**
	 * Created in fetchCandidate and reused by registCandidate, so registration needs a successful
	 * fetchCandidate call first.
	 */
	private FGLDeviceCandidateRegistCommand mRegistCommand;
	/**
	 * Random token generated per router connection attempt; the same value is sent to
	 * confirmDeviceConnected and set on the candidate before registration, so a new attempt
	 * replaces it for both.
	 */
	private String mSetupToken;
	private String mSelectedRouterAccessPointName; // ユーザが選択した RouterのSSID

	/**
	 * Takes the Wi-Fi snapshot immediately, so the router filter and the SSID check compare
	 * against the network the phone was on at construction unless setWifiInfoFrom is called again.
	 */
	public FGLDeviceManualConnectCommand(CordovaInterface cordovaInterface) {
		this.setWifiInfoFrom(cordovaInterface);
	}

	/**
	 * Call again after the phone changes networks, for example before fetchCandidate, because that
	 * step compares this snapshot with the router the user chose; returns this for chaining.
	 */
	public FGLDeviceManualConnectCommand setWifiInfoFrom(CordovaInterface cordovaInterface) {
		WifiManager wifiManager = (WifiManager) cordovaInterface.getActivity().getApplication()
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		mWifiInfoWrapper = new WifiInfoWrapper(wifiInfo);
		return this;
	}

	/**
	 * 1-1. 機器APの情報をスキャンします。
	 * {@link com.aylanetworks.aylasdk.setup.AylaSetup#scanAPsWithRegex}
	 *
	 * @param args getDeviceSSIDsTimeoutInSeconds
	 * @param callbackContext
	 */
	public void getDeviceAccessPoints(Context context, JSONArray args, final CallbackContext callbackContext) {
		// On a null result getAylaSetup has already sent an ERROR plugin result, so the method
		// returns without a second callback.
		AylaSetup aylaSetup = getAylaSetup(context, callbackContext);
		if (aylaSetup == null) {
			return;
		}
		// A missing or non-numeric timeout argument sends JSON_EXCEPTION and stops before any scan
		// starts.
		int getDeviceSSIDsTimeoutInSeconds = 0;
		try {
			getDeviceSSIDsTimeoutInSeconds = args.getInt(ARGS_GET_DEVICE_SSIDS_TIMEOUT_IN_SECONDS);
		} catch (JSONException e) {
			e.printStackTrace();
			this.sendJsonExceptionResult(callbackContext);
			return;
		}

		final FGLCallbackResponse response = new FGLCallbackResponse("getDeviceSSIDs");
		aylaSetup.scanAPsWithRegex(getDeviceSSIDsTimeoutInSeconds, DEFAULT_HOST_SCAN_REGEX,
				new Response.Listener<ScanResult[]>() {
					@Override
					public void onResponse(ScanResult[] scanResults) {
						try {
							JSONArray accessPoints = new JSONArray();
							// Each element becomes {ssid, bssid, capabilities}, taken straight
							// from the Android ScanResult with no quote stripping; an empty scan
							// still succeeds with an empty list.
							for (ScanResult sResult: scanResults) {
								JSONObject accessPoint = new JSONObject();
								accessPoint.put("ssid", sResult.SSID);
								accessPoint.put("bssid", sResult.BSSID);
								accessPoint.put("capabilities", sResult.capabilities);
								accessPoints.put(accessPoint);
							}
							response.set(RESPONSE_GET_DEVICE_ACCESS_POINTS_LIST, accessPoints);
							response.set(RESPONSE_GET_DEVICE_ACCESS_POINTS_SUCCESS, true);
							callbackContext.success(response.toJSON());
						} catch (JSONException e) {
							e.printStackTrace();
							FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
						}

					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(AylaError error) {
						AylaLog.e(TAG, error.getMessage());
						AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
						try {
							response.set(RESPONSE_GET_DEVICE_ACCESS_POINTS_SUCCESS, false);
							response.set(RESPONSE_ERROR, errorWrapper.toResponse());
							callbackContext.error(response.toJSON());
						} catch (JSONException e) {
							e.printStackTrace();
							FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
						}
					}
				});
	}

	/**
	 * 1-2. 機器に接続します。
	 * {@link com.aylanetworks.aylasdk.setup.AylaSetup#connectToNewDevice(String, String, WifiSecurityType, int, Response.Listener, ErrorListener)}
	 *
	 * @param args connectAPSSID, connectAPPassword, connectAPSecurityType, connectAPTimeoutInSeconds
	 * @param callbackContext
	 */
	public void connectDeviceAccessPoint(Context context, JSONArray args, final CallbackContext callbackContext) {
		AylaSetup aylaSetup = getAylaSetup(context, callbackContext);
		if (aylaSetup == null) {
			return;
		}
		String connectAPSSID;
		String connectAPPassword;
		WifiSecurityType connectAPWiFiSecurityType;
		int connectAPTimeoutInSeconds;

		try {
			// The security type string must exactly match a WifiSecurityType constant name,
			// because Enum.valueOf is case-sensitive.
			connectAPSSID = args.getString(ARGS_CONNECT_AP_SSID);
			connectAPPassword = args.getString(ARGS_CONNECT_AP_PASSWORD);
			connectAPWiFiSecurityType = AylaSetup.WifiSecurityType.valueOf(args.getString(ARGS_CONNECT_AP_WIFI_SECURITY_TYPE));
			connectAPTimeoutInSeconds = args.getInt(ARGS_CONNECT_AP_TIMEOUT_IN_SECONDS);

			final FGLCallbackResponse response = new FGLCallbackResponse("connectDeviceAccessPoint");
			aylaSetup.connectToNewDevice(connectAPSSID, connectAPPassword,
					connectAPWiFiSecurityType, connectAPTimeoutInSeconds, new Response.Listener<AylaSetupDevice>() {
						@Override
						public void onResponse(AylaSetupDevice device) {
							// Stores the joined device for the later steps; this assignment is the
							// only place mSetupDevice gets a non-null value.
							mSetupDevice = device;
							try {
								response.set(RESPONSE_CONNECT_AP_SUCCESS, true);
								callbackContext.success(response.toJSON());
							} catch (JSONException e) {
								e.printStackTrace();
								FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
							}
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(AylaError error) {
							AylaLog.e(TAG, error.getMessage());
							AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
							try {
								response.set(RESPONSE_CONNECT_AP_SUCCESS, false);
								response.set(RESPONSE_ERROR, errorWrapper.toResponse());
								callbackContext.error(response.toJSON());
							} catch (JSONException e) {
								e.printStackTrace();
								FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
							}
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
			this.sendJsonExceptionResult(callbackContext);
		}
	}

	/**
	 * 1-3. ルータの情報をスキャンします。
	 * {@link com.aylanetworks.aylasdk.setup.AylaSetup#startDeviceScanForAccessPoints(Response.Listener, ErrorListener)}
	 *
	 * @param context
	 * @param callbackContext
	 */
	public void getRouterAccessPoints(Context context, final CallbackContext callbackContext) {
		AylaSetup aylaSetup = getAylaSetup(context, callbackContext);
		if (aylaSetup == null) {
			return;
		}

		// Router scanning runs through the device's own access point, so it is rejected until
		// connectDeviceAccessPoint has produced a setup device.
		if (mSetupDevice == null) {
			AylaLog.e(TAG,  "AylaSetupDevice is not selected.");
			try {
				FGLCallbackResponse response = new FGLCallbackResponse("getRouterAccessPoints");
				response.set(RESPONSE_GET_ROUTER_ACCESS_POINTS_SUCCESS, false);
				response.setErrorMessage("AylaSetupDevice is not selected.");
				callbackContext.error(response.toJSON());
			} catch (JSONException e) {
				e.printStackTrace();
				this.sendJsonExceptionResult(callbackContext);
			}
			return;
		}

		// Start the device as an Access Point so we can know about the
		// routers it sees
		aylaSetup.startDeviceScanForAccessPoints(
				new Response.Listener<EmptyResponse>() {
					@Override
					public void onResponse(EmptyResponse response) {
						// Start fetching Results
						FGLDeviceManualConnectCommand.this.fetchRouterAccessPoints(callbackContext);
					}
				},	new ErrorListener() {
					@Override
					public void onErrorResponse(AylaError error) {
						AylaLog.e(TAG,  error.getMessage());
						AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
						try {
							FGLCallbackResponse response = new FGLCallbackResponse("getRouterAccessPoints");
							response.set(RESPONSE_GET_ROUTER_ACCESS_POINTS_SUCCESS, false);
							response.set(RESPONSE_ERROR, errorWrapper.toResponse());
							callbackContext.error(response.toJSON());
						} catch (JSONException e) {
							e.printStackTrace();
							FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
						}
					}
				});
	}

	private void fetchRouterAccessPoints(final CallbackContext callbackContext) {

		final FGLCallbackResponse response = new FGLCallbackResponse("getRouterAccessPoints");

		// Keeps only results whose SSID equals the phone's current SSID from the Wi-Fi snapshot
		// and does not begin with "Ayla-"; if the snapshot has no SSID, ObjectUtils.equals decides
		// the null comparison, and the list may come back empty.
		Predicate<Result> filter = new Predicate<Result>() {
			@Override
			public boolean apply(Result result) {
				// モバイル端末が接続中の AccessPoint のみを取得
				return result.ssid != null
						&& !result.ssid.startsWith("Ayla-") // 機器のAP対策措置
						&& ObjectUtils.equals( result.ssid, mWifiInfoWrapper.getSSID());
			}
		};

		// Reads mAylaSetup directly instead of going through getAylaSetup, relying on
		// getRouterAccessPoints having created it just before.
		mAylaSetup.fetchDeviceAccessPoints(filter,
				new Listener<AylaWifiScanResults>() {
					@Override
					public void onResponse(AylaWifiScanResults results) {
						// Gather the result
						List<Result> scanResults = new ArrayList<Result>(Arrays.asList(results.results));
						// Sort them by descending signal strength.
						Collections.sort(scanResults, new Comparator<Result>() {
							@Override
							public int compare(Result lhs, Result rhs) {
								if (lhs.signal == rhs.signal) {
									return lhs.ssid.compareToIgnoreCase(rhs.ssid);
								}
								return rhs.signal - lhs.signal;
							}
						});
						try {
							JSONArray accessPoints = RouterAccessPoint.jsonifyForList(scanResults);
							response.set(RESPONSE_GET_ROUTER_ACCESS_POINTS_LIST, accessPoints);
							// Also returns the phone's own network, so the caller can show which
							// router the list was filtered against.
							response.set(RESPONSE_GET_ROUTER_ACCESS_POINTS_MOBILE_CONNECTED_ACCESS_POINT, mWifiInfoWrapper.toJSON());
							response.set(RESPONSE_GET_ROUTER_ACCESS_POINTS_SUCCESS, true);
							callbackContext.success(response.toJSON());
						} catch (JSONException e) {
							e.printStackTrace();
							FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
						}

					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(AylaError error) {
						AylaLog.e(TAG, error.getMessage());
						AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
						try {
							response.set(RESPONSE_GET_ROUTER_ACCESS_POINTS_SUCCESS, false);
							response.set(RESPONSE_ERROR, errorWrapper.toResponse());
							callbackContext.error(response.toJSON());
						} catch (JSONException e) {
							e.printStackTrace();
							FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
						}
					}
				});
	}

	/**
	 * 1-4. ルータに接続します。
	 * {@link AylaSetup#connectDeviceToService(String, String, String, double, double, int, Response.Listener, ErrorListener)}
	 *
	 * @param context
	 * @param latestLocation
	 * @param args connectRouterSSID, connectRouterPassword, connectRouterTimeoutInSeconds,
	 * 			connectRouterOriginalNetworkTimeoutInSeconds, connectRouterConfirmConnectedTimeoutInSeconds
	 * @param callbackContext
	 */
	public void connectRouterAccessPoint(Context context, final FGLLocation latestLocation, JSONArray args, final CallbackContext callbackContext) {
		AylaSetup aylaSetup = getAylaSetup(context, callbackContext);
		if (aylaSetup == null) {
			return;
		}

		// Shared by the router-join request; the code is 1107 only when the error message equals
		// the exact text "Setup device is not in LAN mode", and 1101 for every other message.
		final ErrorListener connectRouterAccessPointFailListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(TAG, error.getMessage());
				int errorStatusCode = RESPONSE_STATUS_CODE_CONNECT_RT_ERROR;
				if (error.getMessage().equals("Setup device is not in LAN mode")) {
					errorStatusCode = RESPONSE_STATUS_CODE_CONNECT_RT_NOT_LAN_MODE_ERROR;
				}
				AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
				try {
					FGLCallbackResponse response = new FGLCallbackResponse("connectRouterAccessPoint");
					response.set(RESPONSE_STATUS_CODE, errorStatusCode);
					response.set(RESPONSE_ERROR, errorWrapper.toResponse());
					callbackContext.error(response.toJSON());
				} catch (JSONException e) {
					e.printStackTrace();
					FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
				}
			}
		};

		String connectRouterSSID;
		String connectRouterPassword;
		int connectRouterTimeoutInSeconds;
		final int connectRouterOriginalNetworkTimeoutInSeconds;
		final int connectRouterConfirmConnectedTimeoutInSeconds;
		try {
			connectRouterSSID = args.getString(ARGS_CONNECT_RT_AP);
			// Stored before the remaining arguments are parsed, so fetchCandidate later checks the
			// phone against this SSID even if this call fails afterwards.
			mSelectedRouterAccessPointName = connectRouterSSID;
			connectRouterPassword = args.getString(ARGS_CONNECT_RT_PASSWORD);
			connectRouterTimeoutInSeconds = args.getInt(ARGS_CONNECT_RT_TIMEOUT_IN_SECONDS);
			connectRouterOriginalNetworkTimeoutInSeconds = args.getInt(ARGS_CONNECT_RT_ORIGINAL_NETWORK_TIMEOUT_IN_SECONDS);
			connectRouterConfirmConnectedTimeoutInSeconds = args.getInt(ARGS_CONNECT_RT_CONFIRM_CONNECTED_TIMEOUT_IN_SECONDS);

			// A new token on each attempt; confirmDeviceConnected and registCandidate both read
			// this field, so they always use the token sent with the latest router join.
			mSetupToken = ObjectUtils.generateRandomToken(8);

			// latestLocation must be non-null, since its coordinates are read while the call is
			// being built.
			aylaSetup.connectDeviceToService(connectRouterSSID, connectRouterPassword,
					mSetupToken, latestLocation.getLatitude(), latestLocation.getLongitude(), connectRouterTimeoutInSeconds,
                    new Response.Listener<AylaWifiStatus>() {
                        @Override
                        public void onResponse(AylaWifiStatus response) {
                            AylaLog.d(TAG, "RUN connectToOriginalNetwork");
                            // On success the flow continues straight into returning the phone to
                            // its original network and then confirming, and the single
                            // callbackContext is answered only at the end of that chain.
                            connectToOriginalNetwork(connectRouterOriginalNetworkTimeoutInSeconds,
                                    connectRouterConfirmConnectedTimeoutInSeconds, callbackContext);
                        }
                    }, connectRouterAccessPointFailListener);

		} catch (JSONException e) {
			e.printStackTrace();
			this.sendJsonExceptionResult(callbackContext);
		}
	}

	/**
	 * 1-5. 端末を再びオリジナルのネットワークへ再接続します。
	 * {@link AylaSetup#reconnectToOriginalNetwork(int, Response.Listener, ErrorListener)}
	 *
	 * @param args connectRouterOriginalNetworkTimeoutInSeconds,
	 *             connectRouterConfirmConnectedTimeoutInSeconds
	 * @param callbackContext
	 */
	public void reconnectToOriginalNetwork(JSONArray args, CallbackContext callbackContext) {
		int connectRouterOriginalNetworkTimeoutInSeconds;
		int connectRouterConfirmConnectedTimeoutInSeconds;
		try {
			connectRouterOriginalNetworkTimeoutInSeconds = args.getInt(ARGS_RECONNECT_TO_ORG_NW_TIMEOUT_IN_SECONDS);
			connectRouterConfirmConnectedTimeoutInSeconds = args.getInt(ARGS_RECONNECT_TO_ORG_NW_CONFIRM_CONNECTED_TIMEOUT_IN_SECONDS);
			this.connectToOriginalNetwork(connectRouterOriginalNetworkTimeoutInSeconds,
					connectRouterConfirmConnectedTimeoutInSeconds, callbackContext);
		} catch (JSONException e) {
			e.printStackTrace();
			this.sendJsonExceptionResult(callbackContext);
		}
	}

	/**
	 * Moves the phone back to the network it used before setup, then always proceeds to
	 * confirmDeviceConnected, which sends the only callback of this chain.
	 */
	private void connectToOriginalNetwork(final int connectRouterOriginalNetworkTimeoutInSeconds,
										 final int connectRouterConfirmConnectedTimeoutInSeconds,
										 final CallbackContext callbackContext){
		// connectToOriginalNetwork
		mAylaSetup.reconnectToOriginalNetwork(connectRouterOriginalNetworkTimeoutInSeconds,
				new Response.Listener<EmptyResponse>(){
					@Override
					public void onResponse(EmptyResponse response) {
						AylaLog.d(TAG, "RUN confirmDeviceConnected");
						confirmDeviceConnected(connectRouterConfirmConnectedTimeoutInSeconds, callbackContext);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(AylaError error) {
						// Even a failed return to the original network is logged and skipped,
						// because confirmation may still succeed over whatever network the phone
						// is on.
						if (error == null) {
							AylaLog.e(TAG, "Unknown error occured. -- AylaError is null");
						} else {
							error.printStackTrace();
							AylaLog.e(TAG, error.getMessage());
						}
						AylaLog.w(TAG, "[#connectToOriginalNetwork] Fail. But run next step. -- RUN confirmDeviceConnected");
						confirmDeviceConnected(connectRouterConfirmConnectedTimeoutInSeconds, callbackContext);
					}
				});
	}
	/**
	 * 1-6. アクセス可能な端末かどうかを確認します。
	 * {@link AylaSetup#confirmDeviceConnected(int, String, String, Response.Listener, ErrorListener)}
	 *
	 * @param connectRouterConfirmConnectedTimeoutInSeconds
	 * @param callbackContext
	 */
	private void confirmDeviceConnected(int connectRouterConfirmConnectedTimeoutInSeconds,
										final CallbackContext callbackContext) {
		final FGLCallbackResponse response = new FGLCallbackResponse("confirmDeviceConnected");

		if (mSetupDevice == null || mSetupToken == null) {
			String message = "AylaSetupDevice or SetupToken is not found.";
			AylaLog.e(TAG, message);
			try {
				response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE);
				response.setErrorMessage(message);
				callbackContext.error(response.toJSON());
			} catch (JSONException e) {
				e.printStackTrace();
				this.sendJsonExceptionResult(callbackContext);
			}
			return;
		}

		mAylaSetup.confirmDeviceConnected(connectRouterConfirmConnectedTimeoutInSeconds,
						mSetupDevice.getDsn(), mSetupToken, new Response.Listener<AylaSetupDevice>() {
					@Override
					public void onResponse(AylaSetupDevice device) {
						try {
							// A device that the device manager already lists under this DSN is
							// reported through the error callback with code 1104, even though the
							// confirmation itself succeeded.
							AylaDevice cachedDevice = AylaNetworkWrapper.getDeviceManager().deviceWithDSN(device.getDsn());
							if (cachedDevice != null) {
								response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_ALREADY_SETUP);
								response.set("message", "Already setup.");
								callbackContext.error(response.toJSON());
								return;
							} else if (mSetupDevice == null) {
								response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE);
								response.setErrorMessage("AylaSetupDevice or SetupToken is not found.");
								callbackContext.error(response.toJSON());
								return;
							}
							// Success carries only the response built with the step name, with no
							// device data.
							callbackContext.success(response.toJSON());
						} catch (JSONException e) {
							e.printStackTrace();
							FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(AylaError error) {
						AylaLog.e(TAG, error.getMessage());
						AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
						try {
							response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_CONFIRM_CONNECTED_ERROR);
							response.set(RESPONSE_ERROR, errorWrapper.toResponse());
							callbackContext.error(response.toJSON());
						} catch (JSONException e) {
							e.printStackTrace();
							FGLDeviceManualConnectCommand.this.sendJsonExceptionResult(callbackContext);
						}
					}
				});
	}

	/**
	 * 1-7. 登録対象のCandidate情報を取得します。
	 * {@link FGLDeviceCandidateRegistCommand#fetchCandidateBy(String, CallbackContext)}
	 *
	 * @param callbackContext
	 */
	public void fetchCandidate(CallbackContext callbackContext) {
		// The three branches are exclusive and each answers the callback once: a missing setup
		// device gives 1103, an SSID mismatch gives 1106, and otherwise the candidate lookup takes
		// over the callback.
		FGLCallbackResponse response = new FGLCallbackResponse("fetchCandidate");
		if (mSetupDevice == null) {
			String message = "AylaSetupDevice is not found.";
			AylaLog.e(TAG, message);
			try {
				response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE);
				response.setErrorMessage(message);
				callbackContext.error(response.toJSON());
			} catch (JSONException e) {
				e.printStackTrace();
				this.sendJsonExceptionResult(callbackContext);
			}
		} else if (!mWifiInfoWrapper.isSameSSIDWith(mSelectedRouterAccessPointName)) { // エラー時
			String message = "SSID is not same.";
			AylaLog.e(TAG, message);
			try {
				response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_SAME_LAN);
				response.setErrorMessage(message);
				callbackContext.error(response.toJSON());
			} catch (JSONException e) {
				e.printStackTrace();
				this.sendJsonExceptionResult(callbackContext);
			}
		} else {
			// A new registration command is created on every fetch, replacing the previous one;
			// registCandidate uses this instance.
			mRegistCommand = new FGLDeviceCandidateRegistCommand();
			mRegistCommand.fetchCandidateBy(mSetupDevice.getDsn(), callbackContext);
		}
	}

	/**
	 * 1-8. 登録対象のCandidateを登録します。
	 * {@link FGLDeviceCandidateRegistCommand#registCandidate}
	 *
	 * @param callbackContext
	 */
	public void registCandidate(CallbackContext callbackContext,
								FGLDeviceCandidateRegistCommand.DeviceRegistedListener deviceRegistedListener) {
		FGLCallbackResponse response = new FGLCallbackResponse("registCandidate");

		// All three fields are required: the DSN comes from the setup device, the token from the
		// router join, and the command from fetchCandidate.
		if (mSetupDevice == null || mSetupToken == null || mRegistCommand == null) {
			String message = "AylaSetupDevice or SetupToken is not found.";
			AylaLog.e(TAG, message);
			try {
				response.set(RESPONSE_STATUS_CODE, RESPONSE_STATUS_CODE_NOT_FOUND_SETUP_DEVICE);
				response.setErrorMessage(message);
				callbackContext.error(response.toJSON());
			} catch (JSONException e) {
				e.printStackTrace();
				this.sendJsonExceptionResult(callbackContext);
			}
			return;
		}

		// Attaches the token used during the router join to the candidate, so registration matches
		// the device that this session configured.
		mRegistCommand.setCandidateSetupTokenFor(mSetupDevice.getDsn(), mSetupToken);
		this.mRegistCommand.registCandidate(callbackContext, deviceRegistedListener);
	}

	/**
	 * {@link AylaSetup#exitSetup(Response.Listener, ErrorListener)}
	 *
	 * @param callbackContext
	 */
	public void onDestroy(final CallbackContext callbackContext) {
		// Clears the per-setup fields at once, so any later step reports a missing setup device
		// until a new device AP is joined.
		mRegistCommand = null;
		mSetupToken = null;
		mSetupDevice = null;
		if (mAylaSetup == null) {
			callbackContext.success();
		} else {
			// Unregisters before exiting, so this listener gets no further Wi-Fi state callbacks
			// from the session that is being torn down.
			mAylaSetup.removeListener(this);
			mAylaSetup.exitSetup(new Listener<EmptyResponse>() {
				@Override
				public void onResponse(EmptyResponse response) {
					mAylaSetup = null;
					callbackContext.success();
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(AylaError error) {
					// A failed exit is only logged; the session is still discarded and the caller
					// gets success, just as on the normal path.
					AylaLog.e(TAG, error.getMessage());
					mAylaSetup = null;
					callbackContext.success();
				}
			});
		}
	}

	/**
	 * Returns the cached session or creates one with the shared session manager and registers this
	 * listener; if construction throws AylaError, it sends an ERROR plugin result with the
	 * localized message and returns null, so each caller must stop without replying again.
	 */
	private AylaSetup getAylaSetup(Context context, CallbackContext callbackContext) {
		AylaSetup aylaSetup = null;
		if (mAylaSetup != null) {
			aylaSetup = mAylaSetup;
		} else {
			try {
				mAylaSetup = new AylaSetup(context, AylaNetworkWrapper.getSessionManager());
				mAylaSetup.addListener(this);
				aylaSetup = mAylaSetup;
			} catch (AylaError e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(Status.ERROR, e.getLocalizedMessage());
				callbackContext.sendPluginResult(result);
			}
		}
		return aylaSetup;
	}

	/**
	 * Sends the JSON_EXCEPTION status with an empty message; every JSON-building failure in this
	 * class ends here instead of throwing.
	 */
	private void sendJsonExceptionResult(CallbackContext callbackContext) {
		PluginResult result = new PluginResult(Status.JSON_EXCEPTION, "");
		callbackContext.sendPluginResult(result);
	}

	@Override
	public void wifiStateChanged(String state) {
		AylaLog.d(TAG, "RUN wifiStateChanged -- " + state);
	}
}
