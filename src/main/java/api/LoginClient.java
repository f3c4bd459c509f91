package api;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.filter.FilterKind;
import app.filter.FilterState;
import app.filter.ServerInfo;
import app.filter.SettingsClient;
import filter.model.Request;

/**
 * サービスログイン：トークンとサーバ(vega_host)を得る
 */
public final class LoginClient extends SettingsClient {

    public LoginClient(String url, FilterKind kind) {
        super(url, kind);
    }

    @Override
    protected Document buildDocument(Request request) {
        LoginRequest login = (LoginRequest) request;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element parameter = doc.createElement("parameter");
            doc.appendChild(doc.createElement("parameters")).appendChild(parameter);
            String[][] values = {{"term_id", login.termId}, {"device_id", login.deviceId},
                    {"purchase_data", login.purchaseData}, {"signature", login.signature},
                    {"product_id", login.productId}, {"cancel_type", login.cancelType}};
            for (String[] value : values) {
                Element element = doc.createElement(value[0]);
                parameter.appendChild(element);
                element.appendChild(doc.createTextNode(value[1] == null ? "" : value[1]));
            }
            return doc;
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            return null;
        }
    }

    @Override
    protected boolean parseBody(InputStream in, FilterState state) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList token = root.getElementsByTagName("token");
            if (!"parameters".equals(root.getNodeName()) || token.getLength() == 0) {
                Log.w("NS_Filter", "Invalid response: no element 'token'.");
                return false;
            }
            ((ServerInfo) state.settings).token = token.item(0).getTextContent();
            NodeList host = root.getElementsByTagName("vega_host");
            if (host.getLength() != 0) {
                ((ServerInfo) state.settings).host = host.item(0).getTextContent();
            }
            return true;
        } catch (Exception e) {
            Log.w("NS_Filter", e.toString());
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected boolean parseErrorBody(InputStream in, FilterState state) {
        return true;
    }
}
