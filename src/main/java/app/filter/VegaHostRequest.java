/*
 * Asks a settings server for a host address by sending parameter XML and reading the host from the
 * reply. buildDocument turns a ParameterRequest into the request body. parseBody reads the
 * response and writes the host into the ServerInfo held by the FilterState, returning false on a
 * malformed or unreadable reply. Error responses are accepted without their body being read.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import filter.model.Request;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class VegaHostRequest extends SettingsClient {

    /**
     * The request must be a ParameterRequest or the cast throws ClassCastException. Builds one
     * parameters root holding a single parameter element with six children in fixed order:
     * affiliate_key, item_name, carrier_id, openid, version, subscriber_code, each holding its
     * field as text. Returns null if no DocumentBuilder can be configured.
     */
    protected final Document buildDocument(Request request) {
        ParameterRequest parameterRequest = (ParameterRequest) request;
        DocumentBuilder builder;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            builder = factory.newDocumentBuilder();
            final Document document = builder.newDocument();

            Element root = document.createElement("parameters");
            document.appendChild(root);
            Element parameter = document.createElement("parameter");
            root.appendChild(parameter);
            Element affiliateKey = document.createElement("affiliate_key");
            parameter.appendChild(affiliateKey);
            affiliateKey.appendChild(document.createTextNode(parameterRequest.affiliateKey));
            Element itemName = document.createElement("item_name");
            parameter.appendChild(itemName);
            itemName.appendChild(document.createTextNode(parameterRequest.itemName));
            Element carrierId = document.createElement("carrier_id");
            parameter.appendChild(carrierId);
            carrierId.appendChild(document.createTextNode(parameterRequest.carrierId));
            Element openId = document.createElement("openid");
            parameter.appendChild(openId);
            openId.appendChild(document.createTextNode(parameterRequest.openId));
            Element version = document.createElement("version");
            parameter.appendChild(version);
            version.appendChild(document.createTextNode(parameterRequest.version));
            Element subscriberCode = document.createElement("subscriber_code");
            parameter.appendChild(subscriberCode);
            subscriberCode.appendChild(document.createTextNode(parameterRequest.subscriberCode));
            return document;
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            return null;
        }
    }

    /**
     * Reports success without reading the stream.
     */
    protected final boolean parseErrorBody(InputStream in, FilterState state) {
        return true;
    }

    protected final boolean parseBody(InputStream in, FilterState state) {
        DocumentBuilder builder;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            builder = factory.newDocumentBuilder();
            final Element root = builder.parse(in).getDocumentElement();
            if (!"parameters".equals(root.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
                return false;
            }
            // getElementsByTagName searches all descendants, so vega_host need not sit inside
            // parameter. The reply needs at least one parameter element and one vega_host element
            // somewhere under the root.
            NodeList parameters = root.getElementsByTagName("parameter");
            if (parameters.getLength() == 0) {
                Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                return false;
            }
            NodeList vegaHostNodes = root.getElementsByTagName("vega_host");
            if (vegaHostNodes.getLength() == 0) {
                Log.w("NS_Filter", "Invalid response: no element 'vega_host'.");
                return false;
            }
            // Only the first vega_host counts, and within it only the first direct text child:
            // <vega_host>srv1</vega_host> sets host to "srv1". With no text child the host is left
            // unchanged, yet the method still returns true.
            Node vegaHostNode = vegaHostNodes.item(0);
            NodeList children = vegaHostNode.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node currentNode = children.item(i);
                int nodeType = currentNode.getNodeType();
                if (Node.TEXT_NODE == nodeType) {
                    // state.settings must be a ServerInfo, or the cast throws ClassCastException,
                    // which none of the catches below handle.
                    final String host = children.item(i).getNodeValue();
                    ((ServerInfo) state.settings).host = host;
                    break;
                }
            }
            return true;
        } catch (SAXException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (IOException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } catch (DOMException e) {
            Log.e("NS_Filter", e.toString());
            return false;
        } finally {
            // The input stream is closed on every path, and a failure while closing is ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Passes the server URL and kind straight to SettingsClient.
     */
    public VegaHostRequest(String serverUrl, FilterKind kind) {
        super(serverUrl, kind);
    }
}
