package api;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import filter.model.FilterRequest;
import filter.model.HttpResult;
import filter.model.Request;

/**
 * 購入確認
 */
public final class PurchaseClient extends FilterRequest {

    public PurchaseClient(String url) {
        super(url);
    }

    @Override
    protected Document buildDocument(Request request) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element termId = doc.createElement("term_id");
            doc.appendChild(doc.createElement("parameters")).appendChild(doc.createElement("parameter")).appendChild(termId);
            termId.appendChild(doc.createTextNode(((PurchaseStatusRequest) request).termId));
            return doc;
        } catch (Exception e) {
            Log.w("NS_Filter", e.toString());
            return null;
        }
    }

    private static String getText(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    public HttpResult send(Request request) {
        PurchaseStatus status = new PurchaseStatus();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL((String) endpoint).openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.addRequestProperty("User-Agent", userAgent());
            connection.addRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(buildDocument(request)), new StreamResult(out));
            out.close();
            status.responseCode = connection.getResponseCode();
            status.success = true;
            if (200 == status.responseCode && connection.getContentLength() > 0) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(connection.getInputStream()).getDocumentElement();
                if (!"parameters".equals(root.getNodeName()) || getText(root, "result_code") == null) {
                    Log.w("NS_Filter", "Invalid response: no element 'result_code'.");
                    return status;
                }
                status.resultCode = Integer.parseInt(getText(root, "result_code"));
                status.purchased = "1".equals(getText(root, "purchased"));
                status.contractStatus = Integer.parseInt(getText(root, "contract_status"));
                status.contractCode = getText(root, "contract_code");
                String lineInfo = getText(root, "line_info");
                status.lineInfo = lineInfo == null ? "" : lineInfo;
                status.purchaseData = getText(root, "purchase_data");
                status.signature = getText(root, "signature");
                status.productId = getText(root, "product_id");
                status.cancelType = getText(root, "cancel_type");
            }
        } catch (Exception e) {
            Log.i("NS_FamilySmile", "Failed to request.", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }
}
