// Stand-in for the Ayla Android SDK: the signed-in account's session, its user profile, contacts and datums in
// the stand-in cloud, and its device manager.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

public class AylaSessionManager {
    private final AylaCloud.Account mAccount;
    private final AylaNetworks.DeviceDetailProvider mDeviceDetailProvider;
    private final AylaDeviceManager mDeviceManager;

    AylaSessionManager(AylaCloud.Account account, AylaNetworks.DeviceDetailProvider deviceDetailProvider) {
        mAccount = account;
        mDeviceDetailProvider = deviceDetailProvider;
        mDeviceManager = new AylaDeviceManager(this);
    }

    public AylaDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    AylaCloud.Account getAccount() {
        return mAccount;
    }

    AylaNetworks.DeviceDetailProvider getDeviceDetailProvider() {
        return mDeviceDetailProvider;
    }

    /**
     * The error listener is never called here: the profile is built at once from the account's
     * fields, unlike the SDK, whose request to the cloud can fail and report that failure to the
     * error listener.
     */
    public void fetchUserProfile(final Response.Listener<AylaUser> successListener, ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                successListener.onResponse(new AylaUser(mAccount.firstname, mAccount.lastname, mAccount.country,
                        mAccount.email));
            }
        });
    }

    public void fetchAylaDatum(final String key, final Response.Listener<AylaDatum> successListener,
                               final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                String value = mAccount.datums.get(key);
                if (value == null) {
                    errorListener.onErrorResponse(new ServerError(404, "Datum not found: " + key));
                } else {
                    successListener.onResponse(new AylaDatum(key, value));
                }
            }
        });
    }

    public void createDatum(String key, String value, Response.Listener<AylaDatum> successListener,
                            ErrorListener errorListener) {
        saveDatum(key, value, false, successListener, errorListener);
    }

    public void updateDatum(String key, String value, Response.Listener<AylaDatum> successListener,
                            ErrorListener errorListener) {
        saveDatum(key, value, true, successListener, errorListener);
    }

    private void saveDatum(final String key, final String value, final boolean exists,
                           final Response.Listener<AylaDatum> successListener, final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                if (mAccount.datums.containsKey(key) != exists) {
                    errorListener.onErrorResponse(exists ? new ServerError(404, "Datum not found: " + key)
                            : new ServerError(422, "Datum already exists: " + key));
                } else {
                    mAccount.datums.put(key, value);
                    successListener.onResponse(new AylaDatum(key, value));
                }
            }
        });
    }

    public void fetchContacts(final Response.Listener<AylaContact[]> successListener, ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaContact[] contacts = new AylaContact[mAccount.contacts.size()];
                for (int i = 0; i < contacts.length; i++) {
                    contacts[i] = mAccount.contacts.get(i).copy();
                }
                successListener.onResponse(contacts);
            }
        });
    }

    /**
     * The error listener is never called here: the contact is always added, with a new id, unlike
     * the SDK, whose request to the cloud can fail and report that failure to the error listener.
     */
    public void createContact(final AylaContact contact, final Response.Listener<AylaContact> successListener,
                              ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                AylaContact created = contact.copy();
                created.mId = AylaCloud.nextKey();
                mAccount.contacts.add(created);
                successListener.onResponse(created.copy());
            }
        });
    }

    public void updateContact(final AylaContact contact, final Response.Listener<AylaContact> successListener,
                              final ErrorListener errorListener) {
        AylaCloud.later(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mAccount.contacts.size(); i++) {
                    if (mAccount.contacts.get(i).getId().equals(contact.getId())) {
                        mAccount.contacts.set(i, contact.copy());
                        successListener.onResponse(contact.copy());
                        return;
                    }
                }
                errorListener.onErrorResponse(new ServerError(404, "Contact not found: " + contact.getId()));
            }
        });
    }
}
