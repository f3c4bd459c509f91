/*
 * Queries a server about an account with an HTTP GET and reads an XML info reply into an
 * InfoResult. send puts termId and the URL-encoded password into the query string and reads the
 * response code. On a 200 reply with a body, it passes the stream to parseInfo. parseInfo uses
 * getChildText to pull the result and reason texts from the root info element. Network and parse
 * failures are logged rather than thrown, so the caller always receives a result object.
 */
package app.filter;

import android.util.Log;

import filter.model.FilterRequest;
import filter.model.HttpResult;
import filter.model.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class InfoRequest
extends FilterRequest {

  /**
   * Looks only at direct children and takes the first element named tagName. It returns "" if that
   * element is empty, otherwise the first text node among its children, and null if there is no
   * such child or the child holds no text node.
   */
  private static String getChildText(Element parent, String tagName) {
    Node node = parent.getFirstChild();
    Element child = null;
    while (node != null) {
      if (Node.ELEMENT_NODE == node.getNodeType()) {
        String nodeName = node.getNodeName();
        if (nodeName.equals(tagName)) {
          child = (Element)node;
          break;
        }
      }
      node = node.getNextSibling();
    }
    if (child != null) {
      Node text = child.getFirstChild();
      if (text == null) {
        return "";
      } else {
        node = text;
        while (node != null) {
          if (Node.TEXT_NODE == node.getNodeType()) return node.getNodeValue();
          node = node.getNextSibling();
        }
      }
    }
    return null;
  }

  /**
   * Fills result in place and swallows every listed exception after logging it, so a bad reply
   * leaves ok false and reason unset. The stream is always closed in the finally block.
   */
  private static void parseInfo(InputStream inputStream, InfoResult result) {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    Element info;
    try {
      try {
        // With this feature on, a reply that contains a DOCTYPE declaration fails to parse with a
        // SAXException, which is logged below.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
        // the platform parser does not support this feature; continue with its defaults
      }
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(inputStream);
      info = document.getDocumentElement();
      // A root element with any other name leaves the result untouched.
      if (!"info".equals(info.getNodeName())) {
        Log.w("NS_Filter", "Invalid response: no element 'info'.");
        return;
      }
      // For <info><result>OK</result><reason/></info>, ok becomes true and reason becomes ""; a
      // missing result element gives null, so ok is false.
      result.ok = "OK".equals(getChildText(info, "result"));
      result.reason = getChildText(info, "reason");
    } catch (SAXException e) {
      Log.w("NS_Filter", e.toString());
    } catch (IOException e) {
      Log.w("NS_Filter", e.toString());
    } catch (ParserConfigurationException e) {
      Log.w("NS_Filter", e.toString());
    } catch (DOMException e) {
      Log.e("NS_Filter", e.toString());
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
      }
    }
  }

  @Override
  protected Document buildDocument(Request request) {
    throw new AbstractMethodError();
  }

  public InfoRequest(Object endpoint) {
    super(endpoint);
  }

  /**
   * Accepts only AccountParams and throws IllegalArgumentException for anything else.
   */
  public final HttpResult send(Request request) {
    if (!(request instanceof AccountParams)) throw new IllegalArgumentException();
    InfoResult result = new InfoResult();
    HttpURLConnection connection = null;
    // The endpoint must be a String; this cast sits outside the try, so a non-String endpoint
    // throws ClassCastException to the caller.
    String baseUrl = (String) endpoint;
    try {
      connection = (HttpURLConnection) new URL(baseUrl + "?term_id=" +
          ((AccountParams)request).termId +
          "&password=" + URLEncoder.encode(((AccountParams)request).password, "UTF-8")).openConnection();
      connection.setConnectTimeout(30000);
      connection.addRequestProperty("User-Agent", FilterRequest.userAgent());
      result.responseCode = connection.getResponseCode();
      // success only means that a response code was received; whether the server accepted the
      // account is carried by ok.
      result.success = true;
      // getContentLength returns -1 when the length is unknown, so only an explicit zero length
      // skips parsing.
      if (200 == result.responseCode && connection.getContentLength() != 0) {
        parseInfo(connection.getInputStream(), result);
      }
    } catch (MalformedURLException e) {
      // the full URL carries the password, so only the base URL is logged
      Log.i("NS_FamilySmile", "Invalid URL. url=" + baseUrl);
    } catch (SocketException e) {
      Log.i("NS_FamilySmile", "Failed to request.", (Throwable)e);
      // Callers can tell a network failure by this reason. success is still false if the socket
      // failed before the response code was read.
      result.reason = "network_down";
    } catch (Exception e) {
      Log.i("NS_FamilySmile", "Failed to request.", (Throwable)e);
    } finally {
      // Runs on every path, so the connection is released even after an exception.
      if (null != connection) connection.disconnect();
    }
    return result;
  }

}
