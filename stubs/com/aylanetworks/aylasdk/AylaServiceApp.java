// Stand-in for the Ayla Android SDK: the kinds of notification a service app sends.
package com.aylanetworks.aylasdk;

public class AylaServiceApp {
    public enum NotificationType { SMS, Email }
}
