/*
 * Sends an XML request to an HTTP endpoint and turns the XML reply into a result object. The type
 * fixed at construction picks one of two flows. Type 0 is a login that sends a token and reads
 * term_id and reason into a LoginResult. Any other type sends an affiliate key, a version and an
 * app or url item, and reads a reason code and message into a StatusResult. Each flow builds a DOM
 * through buildDocument, serializes it to the connection's output stream, and reads the status
 * code. It then passes the body or error stream to a parser chosen by that code; the parsers close
 * the stream, and the request methods close the output and disconnect in finally.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import filter.model.FilterRequest;
import filter.model.HttpResult;
import filter.model.Request;

/**
 * XML-API処理
 */
public final class XmlApiRequest
extends FilterRequest {

    /**
     * The type given to the constructor decides the flow, so an instance always runs the same one.
     * A value of 0 yields a LoginResult; any other value, negative ones included, yields a
     * StatusResult.
     */
    public final HttpResult execute(Request request) {

        switch (type) {
        case 0:
            return executeLogin(request);
        default:
            return executeRequest(request);
        }
    }

    /**
     * The casts assume a TokenRequest when type is 0 and a ReleaseRequest otherwise. Both request
     * methods here call this inside their try, so a mismatch becomes a logged failure rather than
     * escaping.
     */
    @Override
    protected final Document buildDocument(Request request) {

        switch (type) {
        case 0:
            return buildXmlRequestLogin((TokenRequest) request);
        default:
            return buildXmlRequest((ReleaseRequest) request);
        }
    }

    /**
     * リクエストXML生成：ログイン
     * @param request 端末情報
     * @return リクエストXML（生成できない場合はnull）
     */
    private static Document buildXmlRequestLogin(TokenRequest request) {

        // Builds parameters, then parameter, then token, with the token as a text node, so the
        // serializer escapes markup characters in it. Either caught exception logs and returns
        // null, which executeLogin checks before opening a connection.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            Document document = factory.newDocumentBuilder().newDocument();
            Node parameters = document.createElement("parameters");
            document.appendChild(parameters);
            Node parameter = document.createElement("parameter");
            parameters.appendChild(parameter);
            Node token = document.createElement("token");
            parameter.appendChild(token);
            token.appendChild(document.createTextNode(request.token));
            return document;
        }
        catch (ParserConfigurationException e) {
            Log.w("NS_FamilySmile", e.toString());
        }
        catch (IllegalStateException e) {
            Log.i("NS_FamilySmile", e.toString());
        }
        return null;
    }

    /**
     * リクエストXML生成：標準
     * @param request プロファイル情報
     * @return リクエストXML（生成できない場合はnull）
     */
    private static Document buildXmlRequest(ReleaseRequest request) {

        // Adds affiliate_key, version and request under parameter, in that order. The request
        // element then gets one child chosen by request.target.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document document;
        try {
            document = factory.newDocumentBuilder().newDocument();
            Node parameters = document.createElement("parameters");
            document.appendChild(parameters);
            Node parameter = document.createElement("parameter");
            parameters.appendChild(parameter);
            Node affiliateKey = document.createElement("affiliate_key");
            parameter.appendChild(affiliateKey);
            affiliateKey.appendChild(document.createTextNode(request.affiliateKey));
            Node version = document.createElement("version");
            parameter.appendChild(version);
            version.appendChild(document.createTextNode(request.version));
            Node requestNode = document.createElement("request");
            parameter.appendChild(requestNode);

            // 種別に応じてapp要素またはurl要素を追加する
            FilterKind target = request.target;
            Element element;
            Text text;
            // For APP, name becomes an attribute and value becomes text, so name "a" with value
            // "b" gives <app name="a">b</app>. For URL only the value is sent, as the text of a
            // url element.
            if (FilterKind.APP == target) {
                element = document.createElement("app");
                element.setAttribute("name", request.name);
                requestNode.appendChild(element);
                text = document.createTextNode(request.value);
            }
            else {
                if (FilterKind.URL != target) {
                    // A target that is neither APP nor URL still returns a document, with an empty
                    // request element, and skips the text append below.
                    return document;
                }
                element = document.createElement("url");
                requestNode.appendChild(element);
                text = document.createTextNode(request.value);
            }
            element.appendChild(text);
        }
        catch (ParserConfigurationException e) {
            // Only a builder configuration failure makes this method return null; every target
            // case returns a document.
            Log.w("NS_Filter", e.toString());
            document = null;
        }
        return document;
    }

    /**
     * HTTPリクエスト：標準
     * @param request プロファイル情報
     * @return 処理結果
     */
    private StatusResult executeRequest(Request request) {

        // A fresh result per call. If anything fails before the response code is read, it is
        // returned with success at its default.
        StatusResult result = new StatusResult();
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            // endpoint comes from the superclass and is cast to String. A malformed value only
            // logs in the MalformedURLException branch and returns the untouched result.
            URL url = new URL((String) endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            // Connect and read waits are each capped at 30000 ms. A stalled server therefore ends
            // in a timeout exception caught below instead of blocking the caller indefinitely.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // ヘッダを追加
            connection.addRequestProperty("User-Agent", userAgent());
            connection.addRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // Asks the server to close after this single exchange, in line with the disconnect in
            // finally.
            connection.addRequestProperty("Connection", "close");

            // 入力データを出力
            out = connection.getOutputStream();

            // データを転送する
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // リクエストデータを生成
            Document document = buildDocument(request);
            // The body must be fully written before getResponseCode, which completes the request
            // and waits for the reply.
            transformer.transform(new DOMSource(document), new StreamResult(out));

            // ステータス処理
            int responseCode = connection.getResponseCode();
            result.responseCode = responseCode;
            // success only means an HTTP status arrived, not that the request was approved; the
            // outcome is in status.
            result.success = true;
            // ステータスが200(OK)の場合
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // レスポンスが存在する場合
                if (connection.getContentLength() != 0) {
                    // レスポンスを取得する
                    InputStream in = connection.getInputStream();
                    // getContentLength returns -1 when no length is declared, so a body of unknown
                    // length is still parsed. Only an explicit length of 0 skips parsing.
                    parseSuccessResponse(in, result);
                }
                else {
                    // レスポンスなし
                    result.status = 0;
                }
            }
            // ステータスが500(Internal Server Error)、または、503(Service Unavailable)の場合
            else if ((HttpURLConnection.HTTP_INTERNAL_ERROR == responseCode)
                          || (HttpURLConnection.HTTP_UNAVAILABLE == responseCode)) {
                // レスポンスが存在する場合
                if (connection.getContentLength() != 0) {
                    // エラー詳細を取得する
                    InputStream in = connection.getErrorStream();
                    // For 500 and 503 the body is read from the error stream, because
                    // getInputStream throws for these codes.
                    parseErrorResponse(in, result);
                }
                else {
                    // 500(Internal Server Error)の場合
                    if (HttpURLConnection.HTTP_INTERNAL_ERROR == result.responseCode) {
                        // An empty 500 body sets -1, the same value as an unrecognized reason. An
                        // empty 503 body and any other status code leave status at its default.
                        result.status = -1;
                    }
                }
            }

        }
        catch (MalformedURLException e) {
            Log.i("NS_FamilySmile", "Invalid URL. url=" + (String) endpoint);
        }
        catch (Exception e) {
            Log.i("NS_FamilySmile", "Failed to request.", e);
        }
        finally {
            if (null != out) {
                try {
                    // Closing in finally covers failures after the stream was opened. A close
                    // error is ignored because the result is already settled.
                    out.close();
                }
                catch (IOException e) {
                    // Closeの失敗は無視
                }
            }
            if (null != connection) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * HTTPリクエスト：ログイン
     * @param request 端末情報
     * @return 処理結果
     */
    private LoginResult executeLogin(Request request) {

        // Unlike executeRequest, the body is built before any connection opens. A null document
        // therefore returns an untouched LoginResult with no network traffic.
        LoginResult result = new LoginResult();
        HttpURLConnection connection = null;
        OutputStream out = null;

        try {
            // リクエストデータを生成する
            Document document = buildDocument(request);
            if (null == document) {
                // 処理を終了
                return result;
            }

            URL url = new URL((String) endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // ヘッダを追加
            connection.addRequestProperty("User-Agent", userAgent());
            // Unlike the standard flow, this request sends Accept instead of Content-Type and
            // Connection. Its transformer is set explicitly to emit UTF-8 XML.
            connection.addRequestProperty("Accept", "text/xml");

            // 出力先を取得する
            out = connection.getOutputStream();

            // 処理結果ＸＭＬを出力する
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.transform(new DOMSource(document), new StreamResult(out));

            // ステータス処理
            int responseCode = connection.getResponseCode();
            result.responseCode = responseCode;
            result.success = true;

            // 200(OK)の場合
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // レスポンスが存在する場合
                if (connection.getContentLength() != 0) {
                    // レスポンスから端末IDを取得
                    InputStream in = connection.getInputStream();
                    // parsed records whether a term_id or reason text was found. It keeps its
                    // default for any other status, for a declared length of 0, and when the
                    // request fails first.
                    result.parsed = parseTermResponse(in, result);
                }
            }
            // 500(Internal Server Error)の場合
            else if (HttpURLConnection.HTTP_INTERNAL_ERROR == responseCode) {
                // レスポンスが存在する場合
                if (connection.getContentLength() != 0) {
                    // エラー詳細を取得
                    InputStream inErr = connection.getErrorStream();
                    // A 500 body goes through the same parser, so the server's reason text lands
                    // in result.message just as it does for a 200.
                    result.parsed = parseTermResponse(inErr, result);
                }
            }
        }
        catch (MalformedURLException e) {
            // URLが不正な場合
            Log.i("NS_FamilySmile", "Invalid URL. url=" + (String) endpoint);
        }
        catch (Exception e) {
            Log.i("NS_FamilySmile", "Failed to request.", e);
        }
        finally {
            if (null != out) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    // Closeの失敗は無視
                }
            }
            if (null != connection) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * エラーレスポンス解析
     * @param stream ストリーム
     * @param result 処理結果
     */
    private static void parseErrorResponse(InputStream stream, StatusResult result) {

        // Checks the root name, then the first direct parameter child, then the field for the
        // status. Each failed check logs and returns, leaving result.status unchanged.
        try {
            // 初期化する
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            /// レスポンスを解析する
            Element elementParameters =
                    factory.newDocumentBuilder().parse(stream).getDocumentElement();
            if (! "parameters".equals(elementParameters.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
                return;
            }

            // parameter要素を取得する
            Element elementParameter = findChildElement(elementParameters, "parameter");
            if (null == elementParameter) {
                Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                return;
            }

            // 503(Service Unavailable)の場合はinterval要素を取得する
            if (HttpURLConnection.HTTP_UNAVAILABLE == result.responseCode) {
                String interval = getChildText(elementParameter, "interval");
                // For 503 the interval text is only checked to be numeric. Long.valueOf throws for
                // text like "abc", which the catch below logs, and the number itself is not
                // stored, so a 503 never changes result.
                if (null == interval) {
                    Log.w("NS_Filter", "Invalid response: no element 'interval'.");
                    return;
                }

                // 数値であることのみ確認する
                Long.valueOf(interval);
            }
            // 500(Internal Server Error)の場合はreason要素を取得する
            else if (HttpURLConnection.HTTP_INTERNAL_ERROR == result.responseCode) {
                String reason = getChildText(elementParameter, "reason");
                if (null == reason) {
                    Log.w("NS_Filter", "Invalid response: no element 'reason'.");
                    return;
                }

                // For 500 the reason word becomes the status, so "decline" gives 3.
                result.status = parseReasonCode(reason);
            }

        }
        catch (Exception e) {
            Log.w("NS_Filter", e.toString());
        }
        finally {
            try {
                // The stream is closed whether parsing succeeds or not, so callers must not read
                // it after this call.
                stream.close();
            }
            catch (IOException e) {
                // 無視する
                Log.w("NS_Filter", e.toString());
            }
        }
    }

    /**
     * 標準レスポンス解析
     * @param stream ストリーム
     * @param result 処理結果
     */
    private static void parseSuccessResponse(InputStream stream, StatusResult result) {

        // Uses the same root and parameter checks as parseErrorResponse. reason is required here,
        // while app and url are optional.
        try {
            // 初期化する
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            /// レスポンスを解析する
            Element elementParameters =
                    factory.newDocumentBuilder().parse(stream).getDocumentElement();
            if (! "parameters".equals(elementParameters.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
                return;
            }

            // parameter要素を取得する
            Element elementParameter = findChildElement(elementParameters, "parameter");
            if (null == elementParameter) {
                Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                return;
            }

            // reason要素を取得する
            String reason = getChildText(elementParameter, "reason");
            if (null == reason) {
                Log.w("NS_Filter", "Invalid response: no element 'reason'.");
                return;
            }

            // status is set before app and url are read, so the reason code survives even if a
            // later step fails.
            result.status = parseReasonCode(reason);

            // app要素を取得
            String url = getChildText(elementParameter, "app");
            if (null != url) {
                result.message = url;
            }

            // url要素を取得
            url = getChildText(elementParameter, "url");
            // url is read after app, so when both are present the url text wins. When neither is
            // present, message keeps its earlier value.
            if (null != url) {
                result.message = url;
            }
        }
        catch (Exception e) {
            Log.w("NS_Filter", e.toString());
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                // 無視する
                Log.w("NS_Filter", e.toString());
            }
        }
    }

    /**
     * ログインレスポンス解析
     * @param stream ストリーム
     * @param result 処理結果
     */
    private static boolean parseTermResponse(InputStream stream, LoginResult result) {

        // 初期化する
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // This parser uses getElementsByTagName, which matches descendants at any depth, so
            // parameter, term_id and reason need not be direct children as they must in the other
            // parsers.
            DocumentBuilder builder = factory.newDocumentBuilder();

            /// レスポンスを解析する
            Document document = builder.parse(stream);
            Element elementParameters = document.getDocumentElement();
            if (! "parameters".equals(elementParameters.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
                return false;
            }

            // parameter要素を取得
            NodeList parameterList = elementParameters.getElementsByTagName("parameter");
            if (parameterList.getLength() == 0) {
                Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                return false;
            }

            // term_id
            result.termId = "";
            // termId and message are reset to "" before searching, so after this point neither is
            // null. Only the first matching element and its first text child are used; if either
            // is missing, the field stays "".
            NodeList node = elementParameters.getElementsByTagName("term_id");
            if (0 != node.getLength()) {
                NodeList list = node.item(0).getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    if (Node.TEXT_NODE == list.item(i).getNodeType()) {
                        result.termId = list.item(i).getNodeValue();
                        break;
                    }
                }
            }

            // reason
            result.message = "";
            node = elementParameters.getElementsByTagName("reason");
            if (0 != node.getLength()) {
                NodeList list = node.item(0).getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    if (Node.TEXT_NODE == list.item(i).getNodeType()) {
                        result.message = list.item(i).getNodeValue();
                        break;
                    }
                }
            }

            // The reply counts as parsed when at least one field has text. For example, term_id
            // "T1" with no reason returns true, and message stays "".
            if ((result.termId.equals("")) && (result.message.equals(""))) {
                Log.w("NS_Filter", "Invalid response: no 'term_id' or 'reason'.");
                return false;
            }
            else {
                return true;
            }
        }
        catch (SAXException e) {
            // Parser, I/O, configuration and DOM errors log and fall through to return false.
            // Other runtime exceptions propagate to executeLogin's generic catch.
            Log.w("NS_Filter", e.toString());
        }
        catch (IOException e) {
            Log.w("NS_Filter", e.toString());
        }
        catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
        }
        catch (DOMException e) {
            Log.e("NS_Filter", e.toString());
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                // 無視する
            }
        }

        return false;
    }

    /** コンストラクタ */
    public XmlApiRequest(String endpoint, int type) {
        // endpoint is stored by the superclass and later cast to String when a URL is built.
        super(endpoint);
        this.type = type;
    }

    /** 直下の子要素をタグ名で検索する */
    private static Element findChildElement(Element parent, String name) {
        // 直下のElementを取得する
        for (Node node = parent.getFirstChild(); null != node; node = node.getNextSibling()) {
            // ELEMENT_NODEを調べる
            if (Node.ELEMENT_NODE == node.getNodeType()) {
                // Matches the exact, case-sensitive name among direct children only and returns
                // the first match, so nested or later same-named elements are ignored.
                if (node.getNodeName().equals(name)) {
                    return (Element) node;
                }
            }
        }
        // 一致する要素は無し
        return null;
    }

    /** 理由コード */
    private static int parseReasonCode(String text) {
        // approved
        if ("approved".equalsIgnoreCase(text)) {
            // Matching ignores case, so "Approved" and "APPROVED" both give 1. Codes 1 to 4 follow
            // the order approved, duplicate, decline, upper_limit.
            return 1;
        }
        // duplicate
        else if ("duplicate".equalsIgnoreCase(text)) {
            return 2;
        }
        // decline
        else if ("decline".equalsIgnoreCase(text)) {
            return 3;
        }
        // upper_limit
        else if ("upper_limit".equalsIgnoreCase(text)) {
            return 4;
        }
        // 上記以外
        else {
            // Any other text gives -1, including "" and text with surrounding spaces such as "
            // approved".
            return -1;
        }
    }

    /** 子要素テキスト */
    private static String getChildText(Element parent, String name) {
        // タグ名から子要素を取得する
        Node node = findChildElement(parent, name);
        // Returns null when no direct child has the name, "" when that child has no children, and
        // otherwise the value of its first text-node child.
        if (null != node) {
            node = node.getFirstChild();
            if (null == node) {
                return "";
            }

            // 直下のTEXT_NODEを取得する
            while (null != node) {
                // TEXT_NODEを調べる
                if (Node.TEXT_NODE == node.getNodeType()) {
                    return node.getNodeValue();
                }
                node = node.getNextSibling();
            }
        }
        // null also comes back when the child has content but no text node, for example only
        // nested elements. Callers treat that the same as a missing element.
        return null;
    }

    /** 種別 */
    public final int type;

}
