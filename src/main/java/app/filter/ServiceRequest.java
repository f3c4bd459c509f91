/*
 * Runs one of two HTTP exchanges with a filter service and parses the XML reply into a response
 * object. The branch depends on the requestType fixed at construction. Type 0 sends a GET with a
 * term_id query and maps the contents document into a ContentsResponse through parseContents.
 * Every other type POSTs form-encoded login fields and reads the info document through parseInfo
 * into a FilterResponse. findChild, getChildText and getTagText are the shared DOM helpers: they
 * look only at direct children and return the first text node of a named element. Network and
 * parse failures are logged and reported through fields of the returned object.
 */
package app.filter;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import filter.model.HttpResult;
import filter.model.Request;
import filter.model.FilterRequest;

public final class ServiceRequest extends FilterRequest {
    /**
     * Fixed at construction, so every execute call on one instance takes the same branch of the
     * switch.
     */
    public final int requestType;

    public ServiceRequest(String endpoint, int requestType) {
        super(endpoint);
        this.requestType = requestType;
    }

    /**
     * Scans only the direct children of parent, in document order, and returns the first element
     * node (type 1) with exactly that name, or null; deeper descendants are never matched.
     */
    private static Element findChild(Element parent, String name) {
        Node child = parent.getFirstChild();
        while (true) {
            if (child == null) {
                return null;
            }
            if (1 == child.getNodeType() && child.getNodeName().equals(name)) {
                return (Element) child;
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Returns null when the child element is missing and an empty string when it has no children
     * at all; otherwise it returns the value of its first text child. A child holding only
     * non-text nodes, such as a nested element or a CDATA section (type 4), also gives null. For
     * <status> 9 </status> it returns " 9 " untrimmed.
     */
    private static String getChildText(Element element, String tagName) {
        Node node = findChild(element, tagName);
        // Has node?
        if (node == null) {
            return null;
        }
        // Has sub-node?
        Node sub = node.getFirstChild();
        if (sub == null) {
            return "";
        }
        // Get text.
        while (sub != null) {
            if (3 == sub.getNodeType()) {
                return sub.getNodeValue();
            }
            sub = sub.getNextSibling();
        }
        return null;
    }

    /**
     * Gives the same three kinds of result as getChildText, with the child search written inline;
     * parseInfo uses this one.
     */
    private static String getTagText(Element response, String tagName) {
        Node child = response.getFirstChild();
        Node node = null;
        while (true) {
            if (child == null) {
                break;
            }
            if (1 == child.getNodeType() && child.getNodeName().equals(tagName)) {
                node = (Element) child;
                break;
            }
            child = child.getNextSibling();
        }
        // Has node?
        if (node == null) {
            return null;
        }
        // Has sub-node?
        Node sub = node.getFirstChild();
        if (sub == null) {
            return "";
        }
        // Get text.
        while (sub != null) {
            if (3 == sub.getNodeType()) {
                return sub.getNodeValue();
            }
            sub = sub.getNextSibling();
        }
        return null;
    }

    /**
     * Writes only ok and judge. If the root is not info or parsing throws, it logs and returns
     * without setting them, and the stream is closed in every case.
     */
    private static void parseInfo(InputStream src, FilterResponse response) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(src);
            Element root = document.getDocumentElement();
            if (!"info".equals(root.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'info'.");
                return;
            }
            // ok is true only for the exact text OK; a missing result, an empty element or other
            // text such as ok all give false.
            response.ok = "OK".equals(getTagText(root, "result"));
            getTagText(root, "fs_id");
            // judge is null when there is no reason element and empty when that element has no
            // children.
            response.judge = getTagText(root, "reason");
        } catch (DOMException e) {
            Log.e("NS_Filter", e.toString());
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
        } catch (SAXException e) {
            Log.w("NS_Filter", e.toString());
        } catch (IOException e) {
            Log.w("NS_Filter", e.toString());
        } finally {
            try {
                src.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Returns true only when every required part passed; fields are written as each part is read,
     * so a false result can leave the response partly filled. A missing subscribe_info or app_info
     * is only logged, while a missing user_info or item_info fails the parse.
     */
    private static boolean parseContents(InputStream src, ContentsResponse response) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(src);
            Element topElement = document.getDocumentElement();
            if (!"contents".equals(topElement.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'contents'.");
                return false;
            }

            Element subscribeInfo = findChild(topElement, "subscribe_info");
            if (subscribeInfo == null) {
                Log.w("NS_Filter", "Invalid response: no element 'subscribe_info'.");
            } else {
                String status = getChildText(subscribeInfo, "status");
                if (status == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'status'.");
                    return false;
                }
                // The status is trimmed first; blank means 0, and 0 and 9 are the only accepted
                // numbers, so " 9 " gives 9 while "1" rejects the whole response without a log
                // line.
                if (status.trim().equals("")) {
                    response.status = 0;
                } else {
                    try {
                        int statusValue = Integer.parseInt(status.trim());
                        if (statusValue == 0 || 9 == statusValue) {
                            response.status = statusValue;
                        } else {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        Log.w("NS_Filter", "Invalid status: " + status);
                        return false;
                    }
                }

                String subscriberStatus = getChildText(subscribeInfo, "is_subscriber");
                if (subscriberStatus == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'is_subscriber'.");
                    return false;
                }
                try {
                    subscriberStatus = subscriberStatus.trim();
                    // A blank is_subscriber is stored as 10. Of the numbers, only 0 and 1 are
                    // accepted; any other, for example 2, is replaced with -1 before returning
                    // false, and non-numeric text also returns false.
                    if (subscriberStatus.equals("")) {
                        response.isSubscriber = 10;
                    } else {
                        response.isSubscriber = Integer.parseInt(subscriberStatus);
                        if (response.isSubscriber != 0 && response.isSubscriber != 1) {
                            // Error
                            response.isSubscriber = -1;
                            return false;
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.w("NS_Filter", "Invalid is_subscriber: " + subscriberStatus);
                    return false;
                }
            }

            Element appInfo = findChild(topElement, "app_info");
            if (appInfo != null) {
                String version = getChildText(appInfo, "version");
                // A missing version element gives null, which is not equal to the empty string, so
                // parseInt(null) throws NumberFormatException and is logged as an invalid version;
                // an empty element takes the else branch. Neither case fails the parse.
                if (!"".equals(version)) {
                    try {
                        response.version = Integer.parseInt(version);
                    } catch (NumberFormatException e) {
                        Log.w("NS_Filter", "Invalid version: " + version);
                    }
                } else {
                    Log.w("NS_Filter", "Invalid response: no element 'version'.");
                }
            } else {
                Log.w("NS_Filter", "Invalid response: no element 'app_info'.");
            }

            Element userInfo = findChild(topElement, "user_info");
            if (userInfo == null) {
                Log.w("NS_Filter", "Invalid response: no element 'user_info'.");
                return false;
            } else {
                // fs_id, rule, carrier and openid are each required, though an empty element
                // passes as an empty string; subscriber_code alone falls back to empty when
                // missing.
                String fsId = getChildText(userInfo, "fs_id");
                if (fsId == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'fs_id'.");
                    return false;
                }
                response.fsId = fsId;
                String rule = getChildText(userInfo, "rule");
                if (rule == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'rule'.");
                    return false;
                }
                response.rule = rule;
                String carrier = getChildText(userInfo, "carrier");
                if (carrier == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'carrier'.");
                    return false;
                }
                response.carrier = carrier;
                String openId = getChildText(userInfo, "openid");
                if (openId == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'openid'.");
                    return false;
                }
                response.openId = openId;
                String code = getChildText(userInfo, "subscriber_code");
                if (code == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'subscriber_code'.");
                    response.subscriberCode = "";
                } else {
                    response.subscriberCode = code;
                }
            }

            Element itemInfo = findChild(topElement, "item_info");
            if (itemInfo == null) {
                Log.w("NS_Filter", "Invalid response: no element 'item_info'.");
                return false;
            } else {
                String itemName = getChildText(itemInfo, "item_name");
                if (itemName == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'item_name'.");
                    return false;
                }
                response.itemName = itemName;
            }
        } catch (DOMException e) {
            // Each exception path returns false after logging; the finally block closes the stream
            // on all paths, including the early returns above.
            Log.e("NS_Filter", e.toString());
            return false;
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (SAXException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (IOException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } finally {
            try {
                src.close();
            } catch (IOException ignore) {
            }
        }
        return true;
    }

    /**
     * Always throws; neither branch of execute calls it, since they send a form query or a
     * bodiless GET instead of a request document.
     */
    @Override
    protected org.w3c.dom.Document buildDocument(Request rawRequest) {
        throw new AbstractMethodError();
    }

    /**
     * Returns a new response object per call and throws IllegalArgumentException when rawRequest
     * is not the type its branch needs: ConnectionRequest for the POST, UrlRequest for type 0.
     */
    public HttpResult execute(Request rawRequest) {
        HttpURLConnection connection = null;
        // Type 0 fetches the contents info; any other type posts the user info.
        switch (requestType) {
            default:
                if (!(rawRequest instanceof ConnectionRequest))
                    throw new IllegalArgumentException();
                ConnectionRequest request = (ConnectionRequest) rawRequest;
                FilterResponse response = new FilterResponse();

                OutputStream out = null;
                BufferedWriter writer = null;
                try {
                    // Connection.
                    connection = (HttpURLConnection) new URL((String) endpoint).openConnection();
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.addRequestProperty("User-Agent", FilterRequest.userAgent());
                    connection.addRequestProperty("Accept", "text/xml");

                    // POST parameter.
                    out = connection.getOutputStream();
                    // Uri.Builder percent-encodes each value, and getEncodedQuery joins them as
                    // mail=...&password=...&carrier=...&term_id=..., which is then written as the
                    // POST body in UTF-8.
                    String query = (new Uri.Builder())
                            .appendQueryParameter("mail", request.mail)
                            .appendQueryParameter("password", request.password)
                            .appendQueryParameter("carrier", request.carrier)
                            .appendQueryParameter("term_id", request.termId)
                            .build().getEncodedQuery();
                    writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(query);
                    writer.flush();

                    int responseCode = connection.getResponseCode();
                    response.responseCode = responseCode;
                    // success records only that a response code arrived; the outcome of parsing is
                    // carried by ok and judge.
                    response.success = true;

                    // A content length of -1 (unknown) still reaches parseInfo; only an explicit 0
                    // skips it.
                    if (200 == responseCode && connection.getContentLength() != 0) {
                        parseInfo(connection.getInputStream(), response);
                    }
                } catch (MalformedURLException e) {
                    Log.i("NS_FamilySmile", "Invalid URL. url=" + (String) endpoint);
                } catch (SocketException e) {
                    Log.i("NS_FamilySmile", "Failed to request.", e);
                    // A SocketException is told apart from other failures by setting judge to
                    // network_down; it has to be caught before Exception to reach this.
                    response.judge = "network_down";
                } catch (Exception e) {
                    Log.i("NS_FamilySmile", "Failed to request.", e);
                } finally {
                    // Closing the BufferedWriter also closes the stream beneath it, so the
                    // out.close() that follows is a second close, and any IOException from it is
                    // ignored.
                    if (null != writer) {
                        try {
                            writer.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if (null != out) {
                        try {
                            out.close();
                        } catch (IOException ignore) {
                        }
                    }
                    if (null != connection) {
                        connection.disconnect();
                    }
                }
                return response;
            case 0:
                if (!(rawRequest instanceof UrlRequest))
                    throw new IllegalArgumentException();
                ContentsResponse contentsResponse = new ContentsResponse();
                // The GET URL is formed by concatenating ?term_id= and the request's url onto
                // endpoint, and the result is stored back into the endpoint field rather than a
                // local.
                this.endpoint = (String) this.endpoint + "?term_id=" + ((UrlRequest) rawRequest).url;

                try {
                    connection = (HttpURLConnection) new URL((String) endpoint).openConnection();
                    // Only a connect timeout is set and no body is written, so the request goes
                    // out as a plain GET.
                    connection.setConnectTimeout(30000);
                    connection.addRequestProperty("User-Agent", FilterRequest.userAgent());

                    int responseCode = connection.getResponseCode();
                    contentsResponse.responseCode = responseCode;
                    contentsResponse.success = true;
                    // The Date header is kept for any response code and is null when the server
                    // sends none.
                    contentsResponse.dateHeader = connection.getHeaderField("Date");

                    // Unlike the POST branch this needs a positive length, so a 200 reply of
                    // unknown length (-1), such as a chunked one, is not parsed and valid keeps
                    // its default.
                    if (200 == responseCode && connection.getContentLength() > 0) {
                        contentsResponse.valid = parseContents(connection.getInputStream(), contentsResponse);
                    }
                } catch (MalformedURLException e) {
                    Log.i("NS_FamilySmile", "Invalid URL. url=" + (String) endpoint);
                } catch (Exception e) {
                    Log.i("NS_FamilySmile", "Failed to request.", e);
                } finally {
                    if (null != connection) {
                        connection.disconnect();
                    }
                }
                return contentsResponse;
        }
    }
}
