/*
 * Sends an app list to a filter server as an XML POST and turns the XML reply into app-check
 * settings held in a fresh FilterState. fetch serializes the document from buildDocument into the
 * request body and reads the status code. On 200 it hands the body to parseBody, which fills the
 * AppCheckSettings with the preset name, the chkapp value and the allow, white-allow, released,
 * warn and denied apps. When the reply is not 200, or the exchange fails with an IOException,
 * applyRules instead allows the sent apps that are also reserved. The FilterState goes back to the
 * caller as the HttpResult.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import filter.model.HttpResult;
import filter.model.Request;
import filter.model.FilterRequest;

/**
 * Declares no fields of its own; each fetch call builds a new FilterState and AppCheckSettings, so
 * settings are not carried from one call to the next.
 */
public final class AppCheckClient extends FilterXmlCodec {
    // Adds each sent app that is also a reserved app to the allow apps.
    private static void applyRules(AppListRequest state, FilterState context) {
        // fetch calls this only on a non-200 reply or an IOException; sent keys missing from
        // reserveApps are left out, and markHashCleared runs once for each match.
        for (String packageName : (Set<String>) state.apps.keySet()) {
            if (state.reserveApps.contains(packageName)) {
                ((AppCheckSettings)context.settings).addAllowApp(packageName);
                ((AppCheckSettings)context.settings).markHashCleared();
            }
        }
    }

    /**
     * Returns false on any structural problem or exception, but settings written before the
     * failure stay in context.settings; true means every required element was found. The stream is
     * closed in finally on every path.
     */
    @Override
    protected boolean parseBody(InputStream src, FilterState context) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(src);
            Element root = document.getDocumentElement();
            // getElementsByTagName below searches all descendants of this root, not only its
            // direct children, so tags nested at any depth count.
            if (!"parameters".equals(root.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
                return false;
            }

            NodeList params = root.getElementsByTagName("parameter");
            // At least one parameter element must exist, though their contents are not read here.
            if (0 == params.getLength()) {
                Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                return false;
            }

            // Get filter preset settings.
            NodeList preset = root.getElementsByTagName("preset");
            // Exactly one preset in the whole tree is required; zero or two both fail the parse.
            if (1 != preset.getLength()) {
                Log.i("NS_Filter", "Invalid response: 'preset'.");
                return false;
            }
            Node presetNode = preset.item(0);
            NodeList presetChildren = presetNode.getChildNodes();
            // The name is taken only when preset has a single child that is a text node (type 3);
            // for example <preset>Kids</preset> sets Automatic/Kids, while an empty or mixed
            // preset leaves the preset unset and the parse continues.
            if (1 == presetChildren.getLength()) {
                Node filterPresetName = presetChildren.item(0);
                if (3 == filterPresetName.getNodeType())
                    ((AppCheckSettings)context.settings).setPreset("Automatic/" + filterPresetName.getNodeValue());
            }
            // Set chkapp parameter.
            NamedNodeMap attr = presetNode.getAttributes();
            if (null != attr && null != attr.getNamedItem("chkapp")) {
                String chkapp = attr.getNamedItem("chkapp").getNodeValue();
                // A non-numeric chkapp is dropped without a log, and the settings keep whatever
                // chkapp they already hold.
                try {
                    ((AppCheckSettings)context.settings).setChkApp(Integer.parseInt(chkapp));
                } catch (NumberFormatException ignore) {
                }
            }

            // Get filter list settings.
            NodeList apps = root.getElementsByTagName("apps");
            // Only the count of apps elements is checked, and it must be exactly one; their
            // content is not read here.
            if (1 != apps.getLength()) {
                Log.w("NS_Filter", "Invalid response: 'apps'.");
                return false;
            }

            // Get allow-list 0=black 1=white
            NodeList allowList = root.getElementsByTagName("allow");
            for (int i = 0; i < allowList.getLength(); i++) {
                NodeList allowIds = allowList.item(i).getChildNodes();
                // When an attribute is absent or not a number its default stands: white stays 0,
                // so the entry is handled as a black-list entry, and ratingchange stays 0, so no
                // warning is added.
                int allowType = 0;
                int changRating = 0;
                NamedNodeMap attr2 = allowList.item(i).getAttributes();
                if (null != attr2) {

                    Node allowNode = attr2.getNamedItem("white");
                    if (null != allowNode)
                        try {
                            allowType = Integer.parseInt(allowNode.getNodeValue());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    Node changNode = attr2.getNamedItem("ratingchange");
                    if (null != changNode)
                        try {
                            changRating = Integer.parseInt(changNode.getNodeValue());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                }
                for (int j = 0; j < allowIds.getLength(); j++) {
                    Node idNode = allowIds.item(j);
                    if (3 != idNode.getNodeType())
                        continue;
                    // white=1 goes to the white allow list, white=0 to the allow list with the
                    // hash marked cleared, and any other value to neither; the entry is still
                    // recorded as released.
                    if (1 == allowType)
                        ((AppCheckSettings)context.settings).addWhiteAllowApp(idNode.getNodeValue());
                    else if (0 == allowType) {
                        ((AppCheckSettings)context.settings).addAllowApp(idNode.getNodeValue());
                        ((AppCheckSettings)context.settings).markHashCleared();
                    }
                    ((AppCheckSettings)context.settings).addReleasedApp(idNode.getNodeValue());
                    if (1 == changRating)
                        ((AppCheckSettings)context.settings).addWarnApp(idNode.getNodeValue());

                    // Only the first text child of each allow element is used; non-text children
                    // before it are skipped by the continue above, and anything after it is
                    // ignored.
                    break;
                }
            }

            // Get block-list
            NodeList blockList = root.getElementsByTagName("block");
            for (int i = 0; i < blockList.getLength(); i++) {
                NodeList blockNode = blockList.item(i).getChildNodes();
                for (int j = 0; j < blockNode.getLength(); j++) {
                    Node idNode = blockNode.item(j);
                    // As with allow, each block element contributes only its first text child as a
                    // denied app.
                    if (3 == idNode.getNodeType()) {
                        ((AppCheckSettings)context.settings).addDeniedApp(idNode.getNodeValue());
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Parser setup failures, malformed XML and read errors all end here and report false.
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
     * success is set only once a response code has been read, and a failed parse of a 200 reply
     * resets it to false.
     */
    @Override
    public HttpResult fetch(Request rawRequest) {
        FilterState context = new FilterState();
        context.settings = new AppCheckSettings();
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            // Connection.
            connection = (HttpURLConnection) new URL((String) endpoint).openConnection();
            // setDoOutput(true) makes HttpURLConnection send a POST; both timeouts are 30 seconds.
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.addRequestProperty("User-Agent", FilterRequest.userAgent());
            connection.addRequestProperty("Accept", "text/xml");

            // POST parameter.
            out = connection.getOutputStream();
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();
            // The identity Transformer writes the request document into the output stream as XML;
            // this must finish before getResponseCode, which waits for the server's reply.
            transformer.transform(new DOMSource(buildDocument(rawRequest)), new StreamResult(out));

            // Parse XML.
            int responseCode = connection.getResponseCode();
            context.responseCode = responseCode;
            context.success = true;

            if (HttpURLConnection.HTTP_OK == responseCode) {
                boolean parsed = true;
                // A content length of -1 means unknown and still goes to parseBody; only an
                // explicit length of 0 skips parsing and leaves the result successful with empty
                // settings.
                if ((connection.getContentLength() != 0))
                    parsed = parseBody(connection.getInputStream(), context);
                if (!parsed) {
                    context.success = false;
                    Log.e("NS_Filter", "Unable to parse settings");
                }
            } else {
                // Any non-200 code takes the reserved-app fallback; rawRequest must be an
                // AppListRequest for this cast.
                applyRules((AppListRequest) rawRequest, context);
            }
        } catch (MalformedURLException e) {
            Log.i("NS_FamilySmile", "Invalid URL. url=" + (String) endpoint);
        } catch (IOException e2) {
            Log.i("NS_FamilySmile", "Failed to request.", e2);
            // An IOException such as a timeout or refused connection gets the same fallback;
            // MalformedURLException is caught first and other exceptions fall to the last catch,
            // so neither of those applies it.
            applyRules((AppListRequest) rawRequest, context);
        } catch (Exception e3) {
            Log.i("NS_FamilySmile", "Failed to request.", e3);
        } finally {
            // These cleanup steps run however the try block ended, so the connection is released
            // even after a parse failure.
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
        return context;
    }

    /**
     * Passes all three arguments straight to FilterXmlCodec; nothing else is set here.
     */
    public AppCheckClient(String serverName, FilterKind filter, int requestType) {
        super(serverName, filter, requestType);
    }
}
