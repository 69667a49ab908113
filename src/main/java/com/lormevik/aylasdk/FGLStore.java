/*
 * Holds, in one lazily created instance, the signed-in user's owner contact as it was last fetched
 * or saved. fetchOwnerContact gets the user profile from the session manager, passes it to
 * FGLOwnerContactService.fetchOrCreate, and caches the contact that comes back before telling the
 * caller. saveEmailNotificationOwnerContact first runs that fetch, then sets the
 * email-notification flag on the contact and updates it through the session manager, caching what
 * the server returns.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

/**
 * Keeps the owner contact of the signed-in user.
 */
public class FGLStore {

    private static final String TAG = "FGLStore";

    /**
     * Built on the first getInstance call; nothing here ever clears it or the contact it caches.
     */
    private static FGLStore sInstance;

    /**
     * Null until a fetch or save succeeds; getOwnerContact returns it as is and never fetches.
     */
    private AylaContact mOwnerContact;

    public interface OwnerContactSuccessListener {
        void onResponse(AylaContact ownerContact);
    }

    public interface OwnerContactSavedListener {
        void onResponse(AylaContact ownerContact);
    }

    public interface StoreErrorListener {
        void onErrorResponse(Exception error);
    }

    public static FGLStore getInstance() {
        if (sInstance == null) {
            sInstance = new FGLStore();
        }
        return sInstance;
    }

    public AylaContact getOwnerContact() {
        return mOwnerContact;
    }

    public void fetchOwnerContact(final OwnerContactSuccessListener successListener,
                                  final StoreErrorListener errorListener) {
        AylaNetworkWrapper.getSessionManager().fetchUserProfile(new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser userProfile) {
                FGLOwnerContactService service = new FGLOwnerContactService(userProfile,
                        new OwnerContactSuccessListener() {
                            @Override
                            public void onResponse(AylaContact ownerContact) {
                                // Cached before the caller is told, so getOwnerContact already
                                // returns this contact inside the caller's callback.
                                mOwnerContact = ownerContact;
                                successListener.onResponse(ownerContact);
                            }
                        }, errorListener);
                service.fetchOrCreate();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, "[#fetchOwnerContact] " + error.getMessage());
                // Profile errors go to the caller unchanged; an AylaError is passed on as the
                // Exception that StoreErrorListener takes.
                errorListener.onErrorResponse(error);
            }
        });
    }

    public void saveEmailNotificationOwnerContact(final Boolean isEnabled,
                                                  final OwnerContactSavedListener savedListener,
                                                  final StoreErrorListener errorListener) {
        // Fetches afresh instead of using mOwnerContact, so each save costs a profile fetch and a
        // contact lookup before the update.
        fetchOwnerContact(new OwnerContactSuccessListener() {
            @Override
            public void onResponse(AylaContact ownerContact) {
                // The flag is set on the object that is also cached; if the update fails, the
                // cache keeps the new flag even though the server did not take it.
                ownerContact.setWantsEmailNotification(isEnabled);
                AylaNetworkWrapper.getSessionManager().updateContact(ownerContact,
                        new Response.Listener<AylaContact>() {
                            @Override
                            public void onResponse(AylaContact savedContact) {
                                // Replaces the cache with the contact the server returned rather
                                // than the edited one.
                                mOwnerContact = savedContact;
                                savedListener.onResponse(savedContact);
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                AylaLog.e(TAG, "[#saveEmailNotificationOwnerContact] " + error.getMessage());
                                errorListener.onErrorResponse(error);
                            }
                        });
            }
        }, errorListener);
    }
}
