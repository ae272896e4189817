// Stand-in for PersistentCookieJar's CookieCache: the in-memory cookies; its iterator can remove.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {
    /** A cookie with the name, domain and path of one already held replaces it. */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
