/*
 * Base for clients that POST an XML request document and read back server settings. fetch
 * serializes the document from the subclass's buildDocument and records the HTTP code. It creates
 * a settings holder chosen by this client's kind. It then passes the reply body to parseBody on a
 * 200 reply or to parseErrorBody on a 503 reply. The returned FilterState has success set once a
 * reply code arrives, and cleared when parsing or the request fails. send only delegates to fetch.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import filter.model.FilterRequest;
import filter.model.HttpResult;
import filter.model.Request;
import filter.model.ServerSettings;

public abstract class SettingsClient extends FilterRequest {
    /**
     * Decides which settings holder fetch places in the state.
     */
    protected final FilterKind type;

    public SettingsClient(String url, FilterKind kind) {
        super(url);
        type = kind;
    }

    /**
     * Fills the state from a 200 body; returning false marks the fetch unsuccessful.
     */
    protected abstract boolean parseBody(InputStream inputStream, FilterState state);

    /**
     * Same contract for a 503 body, which is read from the error stream.
     */
    protected abstract boolean parseErrorBody(InputStream inputStream, FilterState filterState);

    public HttpResult send(Request request) {
        return fetch(request);
    }

    public HttpResult fetch(Request request) {
        // Only AffiliateRequest instances are accepted; any other type throws
        // IllegalArgumentException before any network work.
        if (!(request instanceof AffiliateRequest)) {
            throw new IllegalArgumentException();
        }
        FilterState filterState = new FilterState();
        OutputStream outputStream = null;
        HttpURLConnection httpURLConnection = null;
        try {
            // endpoint must hold a String here; any other object makes the cast throw, and the
            // general exception branch handles it.
            httpURLConnection = (HttpURLConnection) new URL((String) endpoint).openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.addRequestProperty("User-Agent", FilterRequest.userAgent());
            httpURLConnection.addRequestProperty("Accept", "text/xml");

            outputStream = httpURLConnection.getOutputStream();

            // An identity transform streams the request document straight into the connection as
            // XML.
            TransformerFactory newInstance = TransformerFactory.newInstance();
            Transformer newTransformer = newInstance.newTransformer();

            newTransformer.transform(new DOMSource(buildDocument(request)), new StreamResult(outputStream));
            // Reading the code sends the request; success then means only that a reply arrived,
            // not that the code was 200.
            filterState.responseCode = httpURLConnection.getResponseCode();
            filterState.success = true;

            // Pick the settings holder(s) matching the requested kind
            filterState.profiles = new ServerSettings[]{
                new FilterPreset(),
                new FilterSettings(),
                new BlockSettings(),
                new DeviceCredentials(),
                new UpdateSettings()
            };
            // APP takes the first holder, URL the FilterSettings and SCHEDULE the third; LOGIN
            // gets a separate ServerInfo; any other kind leaves settings unset.
            if (FilterKind.APP == type) {
                filterState.settings = filterState.profiles[0];
            } else if (FilterKind.URL == type) {
                filterState.settings = filterState.profiles[1];
            } else if (FilterKind.SCHEDULE == type) {
                filterState.settings = filterState.profiles[2];
            } else if (FilterKind.LOGIN == type) {
                filterState.settings = new ServerInfo();
            }

            // Only 200 and 503 bodies are parsed, and a length of -1 (unknown) still counts as a
            // body; other codes return with success true and nothing parsed.
            if (200 == filterState.responseCode) {
                if (httpURLConnection.getContentLength() != 0 && !parseBody(httpURLConnection.getInputStream(), filterState)) {
                    filterState.success = false;
                    Log.e("NS_FamilySmile", "Unable to parse settings");
                }
            } else if (503 == filterState.responseCode && httpURLConnection.getContentLength() != 0 && !parseErrorBody(httpURLConnection.getErrorStream(), filterState)) {
                filterState.success = false;
                Log.e("NS_FamilySmile", "Unable to parse settings");
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (MalformedURLException e4) {
            // A malformed endpoint is logged with its URL; the failure happens before success is
            // ever set true.
            Log.i("NS_FamilySmile", "Invalid URL. url=" + ((String) endpoint));
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e5) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Exception e7) {
            Log.i("NS_FamilySmile", "Failed to request.", e7);
            filterState.success = false;
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e8) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Throwable th3) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e9) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            throw th3;
        }
        return filterState;
    }
}
