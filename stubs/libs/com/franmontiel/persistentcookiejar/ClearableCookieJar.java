// Stand-in for PersistentCookieJar's ClearableCookieJar: an OkHttp cookie jar that can be emptied.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    /** Drops the cookies that are not persisted. */
    void clearSession();

    /** Drops every cookie, persisted ones included. */
    void clear();
}
