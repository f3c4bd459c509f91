/*
 * Posts a list of app rules to the endpoint as an XML parameters document and parses the XML reply
 * into a FilterPreset. sendRequest builds the body with buildDocument and writes it out through an
 * identity Transformer. It then reads the response code and, on a 200 reply with a body, hands the
 * stream to parseBody. parseBody sorts the text of each allow element into the preset's lists
 * according to that element's integer attributes. The preset must already be stored in
 * result.settings before parseBody runs, which is why sendRequest creates it before reading the
 * reply.
 */
package app.filter;

import android.util.Log;

import filter.model.FilterRequest;
import filter.model.HttpResult;
import filter.model.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PopularAppsRequest
extends SettingsClient {

  /**
   * Returns true without reading the stream or closing it.
   */
  @Override
  protected final boolean parseErrorBody(InputStream inputStream, FilterState result) {
    return true;
  }

  /**
   * Returns false when the root is not parameters, when the root has no direct parameter child, or
   * on any exception; otherwise it returns true even if no apps were found. The stream is closed
   * in every case.
   */
  @Override
  protected final boolean parseBody(InputStream inputStream, FilterState result) {
    try {
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      try {
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
        // the platform parser does not support this feature; continue with its defaults
      }
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.parse(inputStream);
      Element parameterElement;
      Element documentElement;
      Node node;
      documentElement = document.getDocumentElement();
      if (!"parameters".equals(documentElement.getNodeName())) {
        Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
        return false;
      }
      parameterElement = null;
      // The parameter element is only checked for presence; the apps below are searched from the
      // root element.
      for (node = documentElement.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (Node.ELEMENT_NODE == node.getNodeType()) {
          String nodeName = node.getNodeName();
          if (nodeName.equals("parameter")) {
            parameterElement = (Element)node;
            break;
          }
        }
      }
      if (parameterElement == null) {
        Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
        return false;
      }
      // getElementsByTagName matches descendants at any depth, so apps and allow elements are
      // found wherever they sit under the root.
      NodeList appList = documentElement.getElementsByTagName("apps");
      for (int i = 0; i < appList.getLength(); ++i) {
        Element elemApps = (Element) appList.item(i);
        NodeList allowList = elemApps.getElementsByTagName("allow");
        for (int j = 0; j < allowList.getLength(); ++j) {
          NamedNodeMap attrMap = allowList.item(j).getAttributes();

          // Each attribute defaults to 0 when it is missing or is not a valid integer, because the
          // parse failure is printed and the default is kept.
          Integer whiteValue = 0;
          Integer reserveValue = 0;
          Integer ratingChange = 0;
          if (attrMap != null) {
            Node nmAttr;
            nmAttr = attrMap.getNamedItem("white");
            if (null != nmAttr) {
              String value = nmAttr.getNodeValue();
              try {
              // アプリをホワイトリストに登録するか判別
                whiteValue = Integer.parseInt(value);
              } catch (NumberFormatException e) {
                e.printStackTrace();
              }
            }
            nmAttr = attrMap.getNamedItem("reserve");
            if (null != nmAttr) {
              String value = nmAttr.getNodeValue();
              try {
                reserveValue = Integer.parseInt(value);
              } catch (NumberFormatException e) {
                e.printStackTrace();
              }

            }
            nmAttr = attrMap.getNamedItem("ratingchange");
            if (null != nmAttr) {
              String value = nmAttr.getNodeValue();
              try {
                // 例外が出る可能性あり
                ratingChange = Integer.parseInt(value);
              } catch (NumberFormatException e) {
                e.printStackTrace();
              }
            }
          }
          // Only the first text child of allow is used, untrimmed, and the loop breaks after it;
          // an allow with no text child adds nothing.
          NodeList ndAllow = allowList.item(j).getChildNodes();
          for (int k = 0; k < ndAllow.getLength(); k++ ) {
            // Every value goes into domains. For <allow white="0" reserve="1">pkg</allow>, pkg
            // goes into domains, apps and categories. A white value of 1 sends it to excludedUrls
            // instead of apps, and any white value other than 0 or 1 sends it to neither.
            if (Node.TEXT_NODE != ndAllow.item(k).getNodeType()) continue;
            ((FilterPreset)result.settings).domains.add(ndAllow.item(k).getNodeValue());
            if(1 == whiteValue) {
                 ((FilterPreset)result.settings).excludedUrls.add(ndAllow.item(k).getNodeValue());

            }else if(0 == whiteValue) {
                ((FilterPreset)result.settings).apps.add(ndAllow.item(k).getNodeValue());
            }

            // ratingchange and reserve are checked on their own, so one value can land in both
            // includedUrls and categories.
            if(1 == ratingChange){
                ((FilterPreset)result.settings).includedUrls.add(ndAllow.item(k).getNodeValue());

            }
            if(1 == reserveValue){
              ((FilterPreset)result.settings).categories.add(ndAllow.item(k).getNodeValue());
            }

            break;
          }

       }
      }
    } catch (Exception e) {
      // This also catches ClassCastException when result.settings is not a FilterPreset.
      Log.w("NS_Filter", e.toString());
      return false;
    }finally {
        try {
          inputStream.close();
        } catch (IOException e) {
          Log.w("NS_Filter", e.toString());
        }
    }
    return true;
  }

  @Override
  protected final Document buildDocument(Request request) {
    // The request must be a PopularAppList; its items are read as AppRule objects.
    PopularAppList input = (PopularAppList) request;
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    try {
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document document = documentBuilder.newDocument();
      Node parameters = document.createElement("parameters");
      document.appendChild(parameters);
      Node parameter = document.createElement("parameter");
      parameters.appendChild(parameter);
      Node node;
      node = document.createElement("affiliate_key");
      parameter.appendChild(node);
      node.appendChild(document.createTextNode(input.affiliateKey));
      node = document.createElement("version");
      parameter.appendChild(node);
      node.appendChild(document.createTextNode(input.version));
      Node popular = document.createElement("popular");
      parameter.appendChild(popular);
      for (final AppRule elem : (ArrayList<AppRule>) input.items) {
          Element app = document.createElement("app");
          // name is the rule's first app name, so an empty name list throws
          // IndexOutOfBoundsException; rating is "1" when the rule blocks and "0" otherwise, and
          // the package name becomes the element text.
          app.setAttribute("name", (String) elem.getAppNames().get(0));
          app.setAttribute("rating", elem.isBlock() ? "1" : "0");
          popular.appendChild(app);
          app.appendChild(document.createTextNode(elem.getPackageName()));
      }

      return document;
    } catch (ParserConfigurationException e) {
      Log.w("NS_Filter", e.toString());
      // Returns null when no document builder can be created.
      return null;
    }
  }

  public PopularAppsRequest(String endpoint, FilterKind config) {
    super(endpoint, config);
  }

  /**
   * Accepts only PopularAppList and throws IllegalArgumentException for anything else. Failures
   * are logged and the partly filled result is returned.
   */
  public final FilterState sendRequest(Request input) {
    if (!(input instanceof PopularAppList)) throw new IllegalArgumentException();
    FilterState result = new FilterState();
    HttpURLConnection connection = null;
    OutputStream outputStream = null;
    try {
      connection = (HttpURLConnection) new URL((String) this.endpoint).openConnection();
      // With output enabled, writing the body makes HttpURLConnection send the request as a POST.
      connection.setDoOutput(true);
      // Both the connect and the read timeout are 30000 ms, that is 30 seconds.
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.addRequestProperty("User-Agent", FilterRequest.userAgent());
      connection.addRequestProperty("Accept", "text/xml");
      // The body must be written before getResponseCode, because reading the response completes
      // the request.
      outputStream = connection.getOutputStream();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.transform(new DOMSource(this.buildDocument(input)), new StreamResult(outputStream));
      // Created before the reply is read because parseBody casts settings to FilterPreset and adds
      // to its lists; on a non-200 reply the preset stays empty.
      result.settings = new FilterPreset();
      result.responseCode = connection.getResponseCode();
      // success is assigned only here, for a 200 reply whose length is not zero; -1 means the
      // length is unknown and still gets parsed.
      if (200 == result.responseCode && connection.getContentLength() != 0) {
        result.success = this.parseBody(connection.getInputStream(), result);
        // A failed parse clears settings, so a partly filled preset is never returned as a
        // success.
        if (!result.success) result.settings = null;
      }
    } catch (MalformedURLException e) {
      Log.i("NS_FamilySmile", "Invalid URL. url=" + (String) this.endpoint);
    } catch (Exception e) {
      Log.i("NS_FamilySmile", "Failed to request.", e);
    } finally {
      // The output stream is closed before the connection is disconnected, and close errors are
      // ignored.
      if (null != outputStream) {
        try {
          outputStream.close();
        } catch (IOException e) {
        }
      }
      if (null != connection) connection.disconnect();
    }
    return result;
  }

  @Override
  public final HttpResult fetch(Request request) {
    throw null;
  }

}
