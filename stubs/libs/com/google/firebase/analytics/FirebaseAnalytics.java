// Stand-in for Firebase Analytics; the app only holds the instance and logs no events through it.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {
}
