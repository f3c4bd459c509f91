/*
 * Fetches an auth token. send builds <sac><ID>userIdentifier</ID></sac> from an IdRequest and
 * POSTs it as UTF-8 XML. On a 200 reply it parses the body, which must have a sac root with token
 * and ID children directly under it. The outcome lands in a TokenResponse. success means a reply
 * code came back. parsed means the body passed those checks. authToken holds the token text once
 * found. Exceptions are logged and end in a returned response; only non-Exception throwables
 * escape send.
 */
package app.filter;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import filter.model.FilterRequest;
import filter.model.HttpResult;
import filter.model.Request;

public final class TokenClient extends FilterRequest {
    public TokenClient(Object endpoint) {
        super(endpoint);
    }

    /**
     * Looks only at direct children of element. It takes the first element named str and returns
     * the value of its first text node (DOM type 3; type 1 is an element). Returns "" when that
     * element has no children, and null when the element is missing or has children but no text
     * node. For <token>abc</token> it returns "abc"; for <token/> it returns "".
     */
    private static String getChildText(Element element, String str) {
        Element element2 = null;
        for (Node firstChild = element.getFirstChild(); firstChild != null; firstChild = firstChild.getNextSibling()) {
            if (1 == firstChild.getNodeType() && firstChild.getNodeName().equals(str)) {
                element2 = (Element) firstChild;
                break;
            }
        }
        if (element2 != null) {
            Node firstChild2 = element2.getFirstChild();
            if (firstChild2 == null) {
                return "";
            }
            while (firstChild2 != null) {
                if (3 == firstChild2.getNodeType()) {
                    return firstChild2.getNodeValue();
                }
                firstChild2 = firstChild2.getNextSibling();
            }
        }
        return null;
    }

    /**
     * Returns true only when the root is sac and both token and ID children exist. An empty token
     * or ID still counts, since only null fails. Parser, I/O and DOM errors are logged and give
     * false.
     */
    private static boolean parseResponse(InputStream inputStream, TokenResponse tokenResponse) {
        DocumentBuilderFactory newInstance = DocumentBuilderFactory.newInstance();
        try {
            Document parse = newInstance.newDocumentBuilder().parse(inputStream);
            parse.getTextContent();
            Element documentElement = parse.getDocumentElement();
            if (!"sac".equals(documentElement.getNodeName())) {
                Log.w("NS_Filter", "Invalid response: no element 'sac'.");
                return false;
            }
            String childText = getChildText(documentElement, "token");
            if (childText == null) {
                Log.w("NS_Filter", "Invalid response: no element 'token'.");
                return false;
            }
            // The token is stored before the ID check, so a reply without ID still leaves
            // authToken set while returning false.
            tokenResponse.authToken = childText;
            if (getChildText(documentElement, "ID") != null) {
                return true;
            }
            Log.w("NS_Filter", "Invalid response: no element 'ID'.");
        } catch (SAXException e2) {
            Log.w("NS_Filter", e2.toString());
            return false;
        } catch (IOException e3) {
            Log.w("NS_Filter", e3.toString());
            return false;
        } catch (ParserConfigurationException e4) {
            Log.w("NS_Filter", e4.toString());
            return false;
        } catch (DOMException e5) {
            Log.e("NS_Filter", e5.toString());
            return false;
        } finally {
            // Closing in finally covers every exit, including the early returns.
            try {
                inputStream.close();
            } catch (IOException e6) {
            }
        }
        // Reached only after the missing-ID warning above.
        return false;
    }

    /**
     * Builds <sac><ID>text</ID></sac> with the request's userIdentifier as the text. Returns null
     * if the parser can't be configured or the build throws IllegalStateException, and send then
     * returns without connecting.
     */
    @Override
    protected final Document buildDocument(Request request) {
        DocumentBuilderFactory newInstance = DocumentBuilderFactory.newInstance();
        try {
            Document newDocument = newInstance.newDocumentBuilder().newDocument();
            Element createElement = newDocument.createElement("sac");
            newDocument.appendChild(createElement);
            Element createElement2 = newDocument.createElement("ID");
            createElement.appendChild(createElement2);
            // The request must be an IdRequest; any other type makes the cast throw
            // ClassCastException, which send's exception branch logs.
            createElement2.appendChild(newDocument.createTextNode(((IdRequest) request).userIdentifier));
            return newDocument;
        } catch (IllegalStateException e) {
            Log.i("NS_FamilySmile", e.toString());
            return null;
        } catch (ParserConfigurationException e2) {
            Log.w("NS_Filter", e2.toString());
            return null;
        }
    }

    /**
     * Callers should check responseCode and parsed before using authToken, since success only says
     * that a reply code was read.
     */
    public final HttpResult send(Request request) {
        TokenResponse tokenResponse = new TokenResponse();
        HttpURLConnection httpURLConnection = null;
        OutputStream outputStream = null;
        try {
            Document buildDocument = buildDocument(request);
            // No document means nothing to send; the response goes back with success still false
            // and no connection is opened.
            if (buildDocument == null) {
                return tokenResponse;
            }
            httpURLConnection = (HttpURLConnection) new URL((String) endpoint).openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.addRequestProperty("User-Agent", FilterRequest.userAgent());
            // The Host header comes from the endpoint as stored, which is after any server rewrite
            // in the constructor.
            httpURLConnection.addRequestProperty("Host", Uri.parse((String) endpoint).getHost());
            httpURLConnection.addRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            httpURLConnection.addRequestProperty("Connection", "close");
            outputStream = httpURLConnection.getOutputStream();
            Transformer newTransformer = TransformerFactory.newInstance().newTransformer();
            // Serialized explicitly as UTF-8 XML to match the Content-Type header.
            newTransformer.setOutputProperty("encoding", "UTF-8");
            newTransformer.setOutputProperty("method", "xml");
            newTransformer.transform(new DOMSource(buildDocument), new StreamResult(outputStream));
            tokenResponse.responseCode = httpURLConnection.getResponseCode();
            tokenResponse.success = true;
            // The body is parsed only for a 200 reply whose length is not known to be zero; in
            // every other case parsed stays false.
            if (200 == tokenResponse.responseCode && httpURLConnection.getContentLength() != 0) {
                tokenResponse.parsed = parseResponse(httpURLConnection.getInputStream(), tokenResponse);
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
        } catch (MalformedURLException e2) {
            // A malformed endpoint is logged, and the response comes back with success false.
            Log.i("NS_FamilySmile", "Invalid URL. url=" + ((String) endpoint));
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e3) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Exception e4) {
            Log.i("NS_FamilySmile", "Failed to request.", e4);
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e5) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Throwable th) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e6) {
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            throw th;
        }
        return tokenResponse;
    }
}
