/*
 * Reads and rewrites WebView cookies and search URLs for a fixed set of search hosts. parseUrl
 * splits a URL into a lowercase host and path, and every public check starts from it.
 * rewriteSafeSearch edits query strings, isSearchUrl and isSearchPage classify pages, and
 * applySearchCookies writes preference cookies built by buildCookie through CookieManager, then
 * flushes them. Values removed from search.yahoo.co.jp cookies are handed to the WebWindow, so
 * that setTCookie and set_nCookie can write them back later.
 */
package jp.jalnoren.familysmile;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.TreeMap;

public final class SearchCookies {

    private static TreeMap parseCookies(String url) {
        // Keys compare case-insensitively, so "t" and "T" land in one entry, with the later one
        // overwriting the earlier.
        TreeMap cookies = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        String allValues = CookieManager.getInstance().getCookie(url);

        if (allValues == null) return cookies;

        for (String rawValue : allValues.split(";")) {

            String value = rawValue.replaceAll("^\\s+", "");

            if (value.length() == 0) continue;

            // Only the first '=' splits, so "sB=vm=r" maps sB to "vm=r". Example: "a=1; b; c=; =x"
            // yields a to "1", b and c to empty strings, and "=x" is skipped.
            int index = value.indexOf("=");

            if (index < 0) {
                cookies.put(value, "");
            } else if (index == value.length() - 1) {
                cookies.put(value.substring(0, index), "");
            } else if (index == 0) {
                continue;
            } else {
                cookies.put(value.substring(0, index), value.substring(index + 1));
            }

        }

        return cookies;
    }

    private static String buildCookie(String domain, String value) {
        // Every cookie gets the given domain, the root path and a fixed far-future expiry.
        return value + "; domain=" + domain + "; path=/" + "; expires=Fri,31-Dec-9999 23:59:59 GMT;";
    }

    /**
     * Returns null for a null URL or one without a host; the path slot is null when the URI has no
     * path. Host and path are lowercased for comparison only.
     */
    private static String[] parseUrl(String url) {
        if (url == null) return null;

        Uri uri = Uri.parse(url);

        String host = uri.getHost();

        if (host == null) return null;

        String path = uri.getPath();

        if (path == null) return new String[]{host.toLowerCase(), null};

        return new String[]{host.toLowerCase(), path.toLowerCase()};
    }

    public static String rewriteSafeSearch(String url) {
        String[] urlParts = parseUrl(url);

        if (urlParts == null || urlParts[1] == null) return url;

        final String ORIGIN;
        final String REPLACEMENT;

        if ("search.yahoo.co.jp".equals(urlParts[0])) {
            if (urlParts[1].startsWith("/web/savepref")) {
                ORIGIN      = "vm=p";
                REPLACEMENT = "vm=i";
            } else {
                return url;
            }
        } else if (urlParts[0].startsWith("www.google")) {
            if (urlParts[1].startsWith("/search") || urlParts[1].startsWith("/webhp") || urlParts[1].startsWith("/m/search")) {
                if (url.matches(".*safe=.*")) {
                    ORIGIN      = "safe=[a-z]+";
                    REPLACEMENT = "safe=active";
                } else {
                    ORIGIN      = "\\?";
                    REPLACEMENT = "?safe=active&";
                }
            } else {
                return url;
            }
        } else {
            return url;
        }

        // Replacement runs on the original URL, not on the lowercased parts. A URL lacking the
        // pattern, such as one without '?', is returned as is.
        url = url.replaceFirst(ORIGIN, REPLACEMENT);
        return url;
    }

    public static boolean isSearchUrl(String url) {
        String[] urlParts = parseUrl(url);

        return isSearchParts(urlParts);
    }

    /**
     * Only the three search.yahoo.co.jp hosts count, and only with a path starting /search,
     * /video/search or /image/search.
     */
    public static boolean isSearchParts(String[] urlParts) {
        if (urlParts == null || urlParts[1] == null) {
            return false;
        } else if ("search.yahoo.co.jp".equals(urlParts[0])
               || "image.search.yahoo.co.jp".equals(urlParts[0])
               || "video.search.yahoo.co.jp".equals(urlParts[0])) {
            if (urlParts[1].startsWith("/search") || urlParts[1].startsWith("/video/search") || urlParts[1].startsWith("/image/search")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSearchPage(String url) {
        String[] urlParts = parseUrl(url);

        if (urlParts == null || urlParts[1] == null) {
            return false;
        } else if (isSearchParts(urlParts)) {
            return true;
        } else if (urlParts[0].startsWith("www.google.")) {
            if (urlParts[1].startsWith("/search") || urlParts[1].startsWith("/m/search")) {
                return true;
            }
        } else if ("www.bing.com".equals(urlParts[0])) {
            if (urlParts[1].startsWith("/search")
             || urlParts[1].startsWith("/images/")
             || urlParts[1].startsWith("/videos/")) {
                return true;
            }
        }

        return false;
    }

    private static void flushCookies() {
        CookieManager.getInstance().flush();
    }

    /**
     * Only URLs that parse with a host are handled, and hosts outside the three groups below
     * return without writing anything.
     */
    public static void applySearchCookies(String url, WebWindow window) {
        String[] urlParts = parseUrl(url);
        if (urlParts == null) return;

        CookieManager cookieManager = CookieManager.getInstance();

        String newCookie;

        if ("search.yahoo.co.jp".equals(urlParts[0])
         || "image.search.yahoo.co.jp".equals(urlParts[0])
         || "video.search.yahoo.co.jp".equals(urlParts[0])) {

            if (urlParts[1] == null)
                return;

            if (!urlParts[1].startsWith("/search")
             && !urlParts[1].startsWith("/video/search")
             && !urlParts[1].startsWith("/image/search")) {
                return;
            }

            // The window is marked as soon as the path matches, before any cookie is read or
            // written.
            window.markSearchCookiesChanged();

            TreeMap cookies = parseCookies(url);

            String value;
            String entryCookie;

            // With no cookies at all, only sB is set. Otherwise any non-empty T and _n are
            // blanked, and their old values, paired with the URL, are kept on the window for
            // setTCookie and set_nCookie.
            if (cookies.size() == 0) {
                newCookie = buildCookie(".yahoo.co.jp", "sB=vm=r;");
                cookieManager.setCookie(url, newCookie);
            } else {
                value = (String) cookies.get("T");
                if (value != null && !"".equals(value)) {
                    newCookie = buildCookie(".yahoo.co.jp", "T=;");
                    cookieManager.setCookie(url, newCookie);
                    window.keepRemovedTCookie(new String[]{url, value});
                }

                value = (String) cookies.get("_n");
                if (value != null && !"".equals(value)) {
                    newCookie = buildCookie(".yahoo.co.jp", "_n=;");
                    cookieManager.setCookie(url, newCookie);
                    window.keepRemoved_nCookie(new String[]{url, value});
                }

                value = (String) cookies.get("sB");
                if (value != null) {
                    // Example: sB "x=1" becomes "vm=r&x=1", and sB "vm=p&x=1" becomes "vm=r&x=1".
                    if (value.toLowerCase().indexOf("vm=") < 0) {
                        entryCookie = "vm=r&" + value;
                        newCookie   = buildCookie(".yahoo.co.jp", "sB=" + entryCookie);
                        cookieManager.setCookie(url, newCookie);
                    } else {
                        entryCookie = value.replaceAll("vm=[a-z]+", "vm=r");
                        newCookie   = buildCookie(".yahoo.co.jp", "sB=" + entryCookie);
                        cookieManager.setCookie(url, newCookie);
                    }
                } else {
                    newCookie = buildCookie(".yahoo.co.jp", "sB=vm=r;");
                    cookieManager.setCookie(url, newCookie);
                }
            }

        } else if (urlParts[0].startsWith("www.google.")) {
            if (urlParts[1] != null && urlParts[1].startsWith("/setprefs"))
                return;

            String domain   = urlParts[0].substring(3);
            TreeMap cookies = parseCookies(url);

            if (cookies.size() == 0) {
                newCookie = buildCookie(domain, "PREF=ID=ffffffffffffffff:FF=1");
                cookieManager.setCookie(url, newCookie);
                flushCookies();
                if (urlParts[1].startsWith("/search") || urlParts[1].startsWith("/m/search"))
                    window.markSearchCookiesChanged();
            } else {
                String pref  = (String) cookies.get("PREF");
                // An existing PREF is rewritten only when it already holds an FF digit. A PREF
                // without one, or no PREF at all, leaves the cookies untouched.
                if (pref != null && pref.matches(".*(FF=[0-9]).*$")) {
                    String entryCookie = pref.replaceAll("FF=[0-9]", "FF=1");
                    newCookie          = buildCookie(domain, "PREF=" + entryCookie);
                    cookieManager.setCookie(url, newCookie);
                    flushCookies();
                    if (urlParts[1].startsWith("/search") || urlParts[1].startsWith("/m/search"))
                        window.markSearchCookiesChanged();
                }
            }
            // This branch flushes on its own and returns, so the flush at the end of the method is
            // never reached from here.
            return;

        } else if (urlParts[0].equals("www.bing.com")) {
            if (urlParts[1] == null) return;

            if (!urlParts[1].startsWith("/search")
             && !urlParts[1].startsWith("/images/")
             && !urlParts[1].startsWith("/videos/"))
                return;

            window.markSearchCookiesChanged();

            TreeMap cookies = parseCookies(url);

            // A missing SRCHHPGUSR gets the same fresh value and an immediate flush, whether or
            // not other cookies exist.
            if (cookies.size() == 0) {
                newCookie = buildCookie(".bing.com", "SRCHHPGUSR=ADLT=STRICT");
                cookieManager.setCookie(url, newCookie);
                flushCookies();
                return;
            }

            String cookieValue = (String) cookies.get("SRCHHPGUSR");
            if (cookieValue == null) {
                newCookie = buildCookie(".bing.com", "SRCHHPGUSR=ADLT=STRICT");
                cookieManager.setCookie(url, newCookie);
                flushCookies();
                return;
            }

            String entryCookie;
            // Example: "CW=1" becomes "ADLT=STRICT&CW=1", and "ADLT=OFF&CW=1" becomes
            // "ADLT=STRICT&CW=1".
            if (cookieValue.indexOf("ADLT=") >= 0)
                entryCookie = cookieValue.replaceAll("ADLT=[a-zA-Z]+", "ADLT=STRICT");
            else
                entryCookie = "ADLT=STRICT&" + cookieValue;

            newCookie = buildCookie(".bing.com", "SRCHHPGUSR=" + entryCookie);
            cookieManager.setCookie(url, newCookie);

        } else {
            return;
        }

        // Reached only from the search.yahoo.co.jp branch and from the Bing branch that rewrote an
        // existing SRCHHPGUSR.
        flushCookies();
    }

    /**
     * Writes back a T value, such as one kept on the window by applySearchCookies, and flushes at
     * once.
     */
    public static void setTCookie(String url, String value) {
        String cookie = buildCookie(".yahoo.co.jp", "T=" + value + ";");
        CookieManager.getInstance().setCookie(url, cookie);
        flushCookies();
    }

    public static void set_nCookie(String url, String value) {
        String cookie = buildCookie(".yahoo.co.jp", "_n=" + value + ";");
        CookieManager.getInstance().setCookie(url, cookie);
        flushCookies();
    }

}
