// Stand-in for the Ayla IoT cloud and the air conditioners behind it (no registry serves Ayla's SDK, and the cloud,
// its sign-in and the units are not rebuilt): plain in-memory state that the stand-in SDK reads and changes, and
// the seeding calls with which tests set that state up, act as the units and read what the cloud holds.
// Never called by src/main.
package com.aylanetworks.aylasdk;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AylaCloud {

    public static class Account {
        public final String email;
        public final String password;
        public final String firstname;
        public final String lastname;
        public final String country;
        public final List<AylaContact> contacts = new ArrayList<>();
        public final Map<String, String> datums = new LinkedHashMap<>();

        Account(String email, String password, String firstname, String lastname, String country) {
            this.email = email;
            this.password = password;
            this.firstname = firstname;
            this.lastname = lastname;
            this.country = country;
        }
    }

    public static class Device {
        public final String dsn;
        public final String oemModel;
        public final String mac;
        public String deviceName;
        public String connectionStatus = "Online";
        public Date connectedAt = new Date();
        /** Email of the account the unit is registered to; null while it is not registered. */
        public String owner;
        /** SSID of the access point the unit opens while it is not set up. */
        public String apSsid;
        /** Whether the unit is connected to the cloud on the phone's network. */
        public boolean inLan;
        /** What setup gave the unit. */
        public String setupToken;
        public Double latitude;
        public Double longitude;
        public final Map<String, Property> properties = new LinkedHashMap<>();
        public final List<AylaSchedule> schedules = new ArrayList<>();

        Device(String dsn, String oemModel, String mac) {
            this.dsn = dsn;
            this.oemModel = oemModel;
            this.mac = mac;
            this.deviceName = dsn;
        }

        public Property addProperty(String name, String baseType, Object value) {
            Property property = new Property(name, baseType, value);
            properties.put(name, property);
            return property;
        }

        /** Adds an inactive schedule with inactive actions of value "0". */
        public AylaSchedule addSchedule(String name, String... actionNames) {
            AylaSchedule schedule = new AylaSchedule(nextKey(), name);
            for (String actionName : actionNames) {
                schedule.mActions.add(new AylaScheduleAction(nextKey(), actionName, "0", false));
            }
            schedules.add(schedule);
            return schedule;
        }
    }

    public static class Property {
        public final String name;
        public final String baseType;
        public Object value;
        public Date dataUpdatedAt = new Date();
        public final List<AylaDatapoint> datapoints = new ArrayList<>();
        public final List<AylaPropertyTrigger> triggers = new ArrayList<>();

        Property(String name, String baseType, Object value) {
            this.name = name;
            this.baseType = baseType;
            this.value = value;
        }

        AylaDatapoint save(Object newValue, Date at, boolean echo) {
            value = newValue;
            dataUpdatedAt = at;
            AylaDatapoint datapoint = new AylaDatapoint(newValue, at, echo);
            datapoints.add(datapoint);
            return datapoint;
        }
    }

    private static final Map<String, Account> sAccounts = new LinkedHashMap<>();
    private static final Map<String, Device> sDevices = new LinkedHashMap<>();
    /** The app's copies of the units, which the units reach over LAN and the cloud pushes status to. */
    static final List<AylaDevice> sAppCopies = new ArrayList<>();
    private static int sNextKey = 1;

    public static void reset() {
        sAccounts.clear();
        sDevices.clear();
        sAppCopies.clear();
    }

    public static Account addAccount(String email, String password, String firstname, String lastname, String country) {
        Account account = new Account(email, password, firstname, lastname, country);
        sAccounts.put(email, account);
        return account;
    }

    /** Adds a unit registered to the account of that email, or, when owner is null, one not registered. */
    public static Device addDevice(String owner, String dsn, String oemModel, String mac) {
        Device device = new Device(dsn, oemModel, mac);
        device.owner = owner;
        sDevices.put(dsn, device);
        return device;
    }

    public static Account account(String email) {
        return sAccounts.get(email);
    }

    public static Device device(String dsn) {
        return sDevices.get(dsn);
    }

    public static List<Device> devicesOf(String email) {
        List<Device> devices = new ArrayList<>();
        for (Device device : sDevices.values()) {
            if (email.equals(device.owner)) {
                devices.add(device);
            }
        }
        return devices;
    }

    public static List<Device> allDevices() {
        return new ArrayList<>(sDevices.values());
    }

    /** Registers the unit to the session's account and gives the app's copy of it. */
    public static AylaDevice register(Device device, AylaSessionManager sessionManager) {
        device.owner = sessionManager.getAccount().email;
        return new AylaDevice(device, sessionManager);
    }

    /**
     * Acts as the unit: it reports a value of its property to the cloud. Over LAN, the app's copies that hold a
     * LAN session get it at once as an echo; through the cloud, the app sees it when it next fetches.
     */
    public static void report(final String dsn, final String propertyName, Object value, boolean overLan) {
        final AylaDatapoint datapoint = device(dsn).properties.get(propertyName).save(value, new Date(), true);
        if (overLan) {
            for (final AylaDevice copy : new ArrayList<>(sAppCopies)) {
                if (copy.getDsn().equals(dsn) && copy.isLanModeActive() && copy.getProperty(propertyName) != null) {
                    later(new Runnable() {
                        @Override
                        public void run() {
                            copy.getProperty(propertyName).apply(datapoint.getValue(), datapoint.getCreatedAt(),
                                    AylaDevice.DataSource.LAN, datapoint);
                        }
                    });
                }
            }
        }
    }

    /** Acts as the unit going on or off line; the cloud tells the app's copies. */
    public static void setConnectionStatus(String dsn, final String connectionStatus) {
        Device device = device(dsn);
        device.connectionStatus = connectionStatus;
        device.connectedAt = new Date();
        for (final AylaDevice copy : new ArrayList<>(sAppCopies)) {
            if (copy.getDsn().equals(dsn)) {
                later(new Runnable() {
                    @Override
                    public void run() {
                        copy.applyConnectionStatus(connectionStatus);
                    }
                });
            }
        }
    }

    /** Every answer of the stand-in comes later on the main looper, never inside the call. */
    public static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static int nextKey() {
        return sNextKey++;
    }

    static String timestamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
