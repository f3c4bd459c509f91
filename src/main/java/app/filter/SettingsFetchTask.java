/*
 * Builds XML request documents for two kinds of registration request and reads XML responses into
 * a FilterState. The int mode chosen at construction selects the behaviour of every override. Mode
 * 0 builds the full registration document, reads the settings body field by field into the five
 * profile slots of FilterState, and takes a retry interval from an error body. Mode 1 posts a
 * small id document itself in fetch and records only the HTTP status. Each parser closes its input
 * stream in a finally block, and each builder returns null when no DocumentBuilder can be made.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import filter.model.FilterRequest;
import filter.model.HttpResult;
import filter.model.Request;

/**
 * Subclass of SettingsClient whose overrides for document building, body parsing and fetching all
 * branch on mode. The constructor passes the URL and FilterKind straight to the superclass.
 */
public final class SettingsFetchTask extends SettingsClient {
    /**
     * Read by every override. 0 selects the registration document and both response parsers. 1
     * selects the custom POST in fetch and the id document. Any other value still gets the id
     * document from buildDocument and accepts every body without reading it, but uses the
     * superclass fetch.
     */
    public final int mode;

    public SettingsFetchTask(String url, FilterKind kind, int mode) {
        super(url, kind);
        this.mode = mode;
    }

    @Override // app.filter.SettingsClient
    protected final Document buildDocument(Request request) {
        // The cast must match the mode. A mode-0 task given anything other than a
        // RegistrationRequest, or any other mode given anything other than a
        // RegistrationIdRequest, throws ClassCastException here.
        switch (this.mode) {
            case 0:
                return buildDocument((RegistrationRequest) request);
            default:
                return buildDocument((RegistrationIdRequest) request);
        }
    }

    /**
     * Layout: a parameters root holding hash_app, hash_url and hash_sch, then one parameter
     * element holding the device and account fields plus an apps list. createTextNode escapes
     * markup only when the document is serialized, so request values need no escaping here.
     */
    private Document buildDocument(RegistrationRequest request) {
        Document doc;
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = documentBuilder.newDocument();
            Element root = doc.createElement("parameters");
            doc.appendChild(root);
            Element hash_app = doc.createElement("hash_app");
            root.appendChild(hash_app);
            hash_app.appendChild(doc.createTextNode(request.hashApp));
            Element hash_url = doc.createElement("hash_url");
            root.appendChild(hash_url);
            hash_url.appendChild(doc.createTextNode(request.hashUrl));
            Element hash_sch = doc.createElement("hash_sch");
            root.appendChild(hash_sch);
            hash_sch.appendChild(doc.createTextNode(request.hashSch));
            Element parameter = doc.createElement("parameter");
            root.appendChild(parameter);
            Element affiliate_key = doc.createElement("affiliate_key");
            parameter.appendChild(affiliate_key);
            affiliate_key.appendChild(doc.createTextNode(request.affiliateKey));
            Element model = doc.createElement("model");
            parameter.appendChild(model);
            model.appendChild(doc.createTextNode(request.model));
            Element carrier = doc.createElement("carrier");
            parameter.appendChild(carrier);
            carrier.appendChild(doc.createTextNode(request.carrier));
            Element manufacturer = doc.createElement("manufacturer");
            parameter.appendChild(manufacturer);
            manufacturer.appendChild(doc.createTextNode(request.manufacturer));
            Element osver = doc.createElement("osver");
            parameter.appendChild(osver);
            osver.appendChild(doc.createTextNode(request.osVersion));
            Element phonenumber = doc.createElement("phonenumber");
            parameter.appendChild(phonenumber);
            phonenumber.appendChild(doc.createTextNode(request.phoneNumber));
            Element reg_id = doc.createElement("reg_id");
            // The type attribute is a fixed literal. Only the reg_id text varies with the request.
            reg_id.setAttribute("type", "2");
            parameter.appendChild(reg_id);
            reg_id.appendChild(doc.createTextNode(request.regId));
            // preset is left out entirely when it is null or empty. For every other field the
            // value is written even when it is empty.
            if (!(request.preset == null || "".equals(request.preset))) {
                Element preset = doc.createElement("preset");
                parameter.appendChild(preset);
                preset.appendChild(doc.createTextNode(request.preset));
            }
            Element membership = doc.createElement("membership");
            parameter.appendChild(membership);
            membership.appendChild(doc.createTextNode(request.membership));
            Element ua_version = doc.createElement("version");
            parameter.appendChild(ua_version);
            ua_version.appendChild(doc.createTextNode(request.version));
            // These four flags are written only when the value is exactly "1". Any other value,
            // including "0", null or "true", leaves the element out instead of sending it.
            if ("1".equals(request.cannotShrink)) {
                Element cannot_shrink = doc.createElement("cannotshrink");
                parameter.appendChild(cannot_shrink);
                cannot_shrink.appendChild(doc.createTextNode(request.cannotShrink));
            }
            if ("1".equals(request.acceptFlag)) {
                Element accept_flg = doc.createElement("accept_flg");
                parameter.appendChild(accept_flg);
                accept_flg.appendChild(doc.createTextNode(request.acceptFlag));
            }
            if ("1".equals(request.needPopular)) {
                Element needpopular = doc.createElement("needpopular");
                parameter.appendChild(needpopular);
                needpopular.appendChild(doc.createTextNode(request.needPopular));
            }
            // The local is named needpopular2, but the element it creates is accessibility, with
            // the accessibility value.
            if ("1".equals(request.accessibility)) {
                Element needpopular2 = doc.createElement("accessibility");
                parameter.appendChild(needpopular2);
                needpopular2.appendChild(doc.createTextNode(request.accessibility));
            }
            // The apps element is always present, even when the map is empty. Each entry becomes
            // an app element with the map key as its text and the map value in its name attribute.
            // Element order follows the map's iteration order.
            Element apps = doc.createElement("apps");
            parameter.appendChild(apps);
            // request.apps must not be null, because entrySet is called on it directly. An empty
            // map just yields an empty apps element.
            for (Map.Entry<String, String> entry : request.apps.entrySet()) {
                Element app = doc.createElement("app");
                app.setAttribute("name", entry.getValue());
                apps.appendChild(app);
                app.appendChild(doc.createTextNode(entry.getKey()));
            }
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            doc = null;
        }
        return doc;
    }

    /**
     * Smaller document for the id request: parameters, then parameter holding only affiliate_key
     * and a registration_id element with the same fixed type attribute as reg_id. The local is
     * named model, but it holds the registration id.
     */
    private Document buildDocument(RegistrationIdRequest request) {
        Document doc;
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = documentBuilder.newDocument();
            Element root = doc.createElement("parameters");
            doc.appendChild(root);
            Element parameter = doc.createElement("parameter");
            root.appendChild(parameter);
            Element affiliate_key = doc.createElement("affiliate_key");
            parameter.appendChild(affiliate_key);
            affiliate_key.appendChild(doc.createTextNode(request.affiliateKey));
            Element model = doc.createElement("registration_id");
            model.setAttribute("type", "2");
            parameter.appendChild(model);
            model.appendChild(doc.createTextNode(request.registrationId));
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            doc = null;
        }
        return doc;
    }

    @Override // app.filter.SettingsClient
    protected final boolean parseErrorBody(InputStream in, FilterState filterState) {
        switch (this.mode) {
            case 0: {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // The whole stream is parsed into a DOM first. Malformed XML surfaces as
                    // SAXException and gives false.
                    Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                    String message;
                    // The checks run in order: root name first, then presence of a parameter
                    // element anywhere below the root, then interval. The first failing check
                    // decides the logged message.
                    if (!"parameters".equals(root.getNodeName())) {
                        message = "Invalid response: no element 'parameters'.";
                    } else if (root.getElementsByTagName("parameter").getLength() == 0) {
                        message = "Invalid response: no element 'parameter'.";
                    } else {
                        NodeList intervals = root.getElementsByTagName("interval");
                        // getElementsByTagName searches all descendants, so interval may sit at
                        // any depth. Only the first match in document order is used.
                        if (intervals.getLength() != 0) {
                            NodeList children = intervals.item(0).getChildNodes();
                            for (int i = 0; i < children.getLength(); i++) {
                                if (3 == children.item(i).getNodeType()) {
                                    // For example, an interval element with text 300 sets
                                    // filterState.interval to 300 and returns true. Leading or
                                    // trailing whitespace in the text would make parseInt throw
                                    // NumberFormatException, which no catch clause here handles.
                                    filterState.interval = Integer.parseInt(children.item(i).getNodeValue());
                                    return true;
                                }
                            }
                            // An interval element with no text child still counts as a valid
                            // response: the method returns true and leaves filterState.interval
                            // untouched.
                            return true;
                        }
                        message = "Invalid response: no element 'interval'.";
                    }
                    Log.w("NS_Filter", message);
                    return false;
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
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            // In any mode but 0, the stream is neither read nor closed here.
            default:
                return true;
        }
    }

    @Override // app.filter.SettingsClient
    protected final boolean parseBody(InputStream in, FilterState filterState) {
        // Only mode 0 parses the success body. Other modes return true without touching the stream
        // or the state.
        switch (this.mode) {
            case 0:
                return parseSettings(in, filterState);
            default:
                return true;
        }
    }

    // Node type 3 is a text node; only the first text child of each element is read.
    private boolean parseSettings(InputStream in, FilterState state) {
        // A single pass over the DOM that writes straight into state.profiles. It assumes slot 0
        // is a FilterPreset, 1 a FilterSettings, 2 a BlockSettings, 3 DeviceCredentials and 4
        // UpdateSettings; any other type there throws ClassCastException. Fields already written
        // stay written when a later check returns false.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element nodeList = builder.parse(in).getDocumentElement();
            // The local nodeList is actually the root element. Every later lookup calls
            // getElementsByTagName on it, so each tag is found at any depth, not only as a direct
            // child of the root.
            if ("parameters".equals(nodeList.getNodeName())) {
                // Each of the three hash elements switches on the matching profile: hash_app turns
                // on slot 0, hash_url slot 1 and hash_sch slot 2. Only when the element has text
                // is its first text child stored and the flag set. These flags later decide which
                // list sections are read.
                NodeList nodeList2 = nodeList.getElementsByTagName("hash_app");
                if (nodeList2.getLength() != 0) {
                    NodeList nodeList3 = nodeList2.item(0).getChildNodes();
                    int i = 0;
                    while (true) {
                        if (i >= nodeList3.getLength()) {
                            break;
                        } else if (3 == nodeList3.item(i).getNodeType()) {
                            ((FilterPreset) state.profiles[0]).label = nodeList3.item(i).getNodeValue();
                            ((FilterPreset) state.profiles[0]).enabled = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                }
                NodeList nodeList4 = nodeList.getElementsByTagName("hash_url");
                if (nodeList4.getLength() != 0) {
                    NodeList nodeList5 = nodeList4.item(0).getChildNodes();
                    int i2 = 0;
                    while (true) {
                        if (i2 >= nodeList5.getLength()) {
                            break;
                        } else if (3 == nodeList5.item(i2).getNodeType()) {
                            ((FilterSettings) state.profiles[1]).accountName = nodeList5.item(i2).getNodeValue();
                            ((FilterSettings) state.profiles[1]).enabled = true;
                            break;
                        } else {
                            i2++;
                        }
                    }
                }
                NodeList nodeList6 = nodeList.getElementsByTagName("hash_sch");
                if (nodeList6.getLength() != 0) {
                    NodeList nodeList7 = nodeList6.item(0).getChildNodes();
                    int i3 = 0;
                    while (true) {
                        if (i3 >= nodeList7.getLength()) {
                            break;
                        } else if (3 == nodeList7.item(i3).getNodeType()) {
                            ((BlockSettings) state.profiles[2]).deviceName = nodeList7.item(i3).getNodeValue();
                            ((BlockSettings) state.profiles[2]).modified = true;
                            break;
                        } else {
                            i3++;
                        }
                    }
                }
                // Checked only after the three hash values are stored. A response with a correct
                // root but no parameter element therefore returns false with those profile fields
                // already updated.
                if (nodeList.getElementsByTagName("parameter").getLength() == 0) {
                    Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
                    return false;
                }
                NodeList nodeList8 = nodeList.getElementsByTagName("updateinfo");
                // Unlike the other fields, this takes the first child whatever its node type. If
                // that child is an element rather than text, the DOM gives a null node value and
                // url becomes null.
                if (nodeList8.getLength() != 0 && nodeList8.item(0).hasChildNodes()) {
                    ((UpdateSettings) state.profiles[4]).url = nodeList8.item(0).getChildNodes().item(0).getNodeValue();
                }
                // A preset element is required. Without one the method returns false and skips
                // everything below, including all lists and schedules.
                NodeList nodeList9 = nodeList.getElementsByTagName("preset");
                if (nodeList9.getLength() == 0) {
                    Log.w("NS_Filter", "Invalid response: no element 'preset'.");
                    return false;
                }
                int i4 = 0;
                NodeList nodeList10 = nodeList9.item(0).getChildNodes();
                while (true) {
                    if (i4 >= nodeList10.getLength()) {
                        break;
                    } else if (3 == nodeList10.item(i4).getNodeType()) {
                        // The text is prefixed and the same string is shared by two profiles. For
                        // example, preset text abc gives Automatic/abc for both the slot 0 name
                        // and the slot 1 preset.
                        String preset = "Automatic/" + nodeList10.item(i4).getNodeValue();
                        ((FilterPreset) state.profiles[0]).name = preset;
                        ((FilterSettings) state.profiles[1]).preset = preset;
                        break;
                    } else {
                        i4++;
                    }
                }
                // The optional chkapp attribute of that same first preset element sets the slot 0
                // mode. A non-numeric value is ignored and the previous mode is kept.
                NamedNodeMap attrs = nodeList9.item(0).getAttributes();
                if (attrs != null && attrs.getNamedItem("chkapp") != null) {
                    String modeNum = attrs.getNamedItem("chkapp").getNodeValue();
                    try {
                        ((FilterPreset) state.profiles[0]).mode = Integer.parseInt(modeNum);
                    } catch (NumberFormatException e) {
                    }
                }
                // safe_search sets the slot 1 mode and also marks slot 1 enabled. So the urls
                // section below is read when either hash_url or safe_search supplied text.
                NodeList nodeList11 = nodeList.getElementsByTagName("safe_search");
                if (nodeList11.getLength() != 0) {
                    NodeList nodeList12 = nodeList11.item(0).getChildNodes();
                    int i5 = 0;
                    while (true) {
                        if (i5 >= nodeList12.getLength()) {
                            break;
                        } else if (3 == nodeList12.item(i5).getNodeType()) {
                            ((FilterSettings) state.profiles[1]).mode = Integer.parseInt(nodeList12.item(i5).getNodeValue());
                            ((FilterSettings) state.profiles[1]).enabled = true;
                            break;
                        } else {
                            i5++;
                        }
                    }
                }
                // Every host and password element under every csux element is visited, and each
                // overwrites the previous value. The last one in document order wins. An element
                // with no text child leaves the earlier value in place.
                NodeList nodeList13 = nodeList.getElementsByTagName("csux");
                for (int i6 = 0; i6 < nodeList13.getLength(); i6++) {
                    NodeList nodeList19 = ((Element) nodeList13.item(i6)).getElementsByTagName("host");
                    for (int j3 = 0; j3 < nodeList19.getLength(); j3++) {
                        NodeList nodeList20 = nodeList19.item(j3).getChildNodes();
                        for (int jj3 = 0; jj3 < nodeList20.getLength(); jj3++) {
                            if (3 == nodeList20.item(jj3).getNodeType()) {
                                ((FilterSettings) state.profiles[1]).host = nodeList20.item(jj3).getNodeValue();
                                break;
                            }
                        }
                    }
                    NodeList nodeList21 = ((Element) nodeList13.item(i6)).getElementsByTagName("password");
                    for (int j4 = 0; j4 < nodeList21.getLength(); j4++) {
                        NodeList nodeList22 = nodeList21.item(j4).getChildNodes();
                        for (int jj4 = 0; jj4 < nodeList22.getLength(); jj4++) {
                            if (3 == nodeList22.item(jj4).getNodeType()) {
                                ((FilterSettings) state.profiles[1]).password = nodeList22.item(jj4).getNodeValue();
                                break;
                            }
                        }
                    }
                }
                // Same last-one-wins scan as csux, but it writes to the DeviceCredentials in slot
                // 3. Because host and password are searched at any depth under resolver, they need
                // not be direct children.
                NodeList nodeList14 = nodeList.getElementsByTagName("resolver");
                for (int i7 = 0; i7 < nodeList14.getLength(); i7++) {
                    NodeList nodeList15 = ((Element) nodeList14.item(i7)).getElementsByTagName("host");
                    for (int j = 0; j < nodeList15.getLength(); j++) {
                        NodeList nodeList16 = nodeList15.item(j).getChildNodes();
                        for (int jj = 0; jj < nodeList16.getLength(); jj++) {
                            if (3 == nodeList16.item(jj).getNodeType()) {
                                ((DeviceCredentials) state.profiles[3]).host = nodeList16.item(jj).getNodeValue();
                                break;
                            }
                        }
                    }
                    NodeList nodeList17 = ((Element) nodeList14.item(i7)).getElementsByTagName("password");
                    for (int j2 = 0; j2 < nodeList17.getLength(); j2++) {
                        NodeList nodeList18 = nodeList17.item(j2).getChildNodes();
                        for (int jj2 = 0; jj2 < nodeList18.getLength(); jj2++) {
                            if (3 == nodeList18.item(jj2).getNodeType()) {
                                ((DeviceCredentials) state.profiles[3]).password = nodeList18.item(jj2).getNodeValue();
                                break;
                            }
                        }
                    }
                }
                // Both flags are captured here, after hash_app, hash_url and safe_search have run.
                // Enabling a profile later in this method would not affect which sections below
                // are parsed.
                boolean isPresetProtected = ((FilterPreset) state.profiles[0]).enabled;
                boolean isSettingsProtected = ((FilterSettings) state.profiles[1]).enabled;
                // The apps lists are read only when hash_app had text. Otherwise every allow
                // element under apps is skipped and the slot 0 lists stay as they were.
                if (isPresetProtected) {
                    NodeList nodeList23 = nodeList.getElementsByTagName("apps");
                    for (int i8 = 0; i8 < nodeList23.getLength(); i8++) {
                        NodeList nodeList24 = ((Element) nodeList23.item(i8)).getElementsByTagName("allow");
                        for (int i9 = 0; i9 < nodeList24.getLength(); i9++) {
                            NamedNodeMap attrs2 = nodeList24.item(i9).getAttributes();
                            // Each attribute defaults to 0 when it is absent or not numeric. A
                            // parse failure prints a stack trace and keeps the 0.
                            Integer white = 0;
                            Integer ratingchange = 0;
                            Integer reserve = 0;
                            if (attrs2 != null) {
                                Node white2 = attrs2.getNamedItem("white");
                                if (white2 != null) {
                                    try {
                                        white = Integer.valueOf(Integer.parseInt(white2.getNodeValue()));
                                    } catch (NumberFormatException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                Node ratingchange2 = attrs2.getNamedItem("ratingchange");
                                if (ratingchange2 != null) {
                                    try {
                                        ratingchange = Integer.valueOf(Integer.parseInt(ratingchange2.getNodeValue()));
                                    } catch (NumberFormatException e3) {
                                        e3.printStackTrace();
                                    }
                                }
                                Node reserve2 = attrs2.getNamedItem("reserve");
                                if (reserve2 != null) {
                                    try {
                                        reserve = Integer.valueOf(Integer.parseInt(reserve2.getNodeValue()));
                                    } catch (NumberFormatException e4) {
                                        e4.printStackTrace();
                                    }
                                }
                            }
                            NodeList nodeList25 = nodeList24.item(i9).getChildNodes();
                            int i10 = 0;
                            while (true) {
                                if (i10 >= nodeList25.getLength()) {
                                    break;
                                } else if (3 == nodeList25.item(i10).getNodeType()) {
                                    // white sorts the value between two lists: 1 adds it to
                                    // excludedUrls, 0 adds it to apps, and any other number adds
                                    // it to neither. ratingchange and reserve are checked
                                    // independently, so one value can land in up to three lists.
                                    // For example, white=0 with ratingchange=1 adds it to both
                                    // apps and includedUrls.
                                    if (1 == white.intValue()) {
                                        ((FilterPreset) state.profiles[0]).excludedUrls.add(nodeList25.item(i10).getNodeValue());
                                    } else if (white.intValue() == 0) {
                                        ((FilterPreset) state.profiles[0]).apps.add(nodeList25.item(i10).getNodeValue());
                                    }
                                    if (1 == ratingchange.intValue()) {
                                        ((FilterPreset) state.profiles[0]).includedUrls.add(nodeList25.item(i10).getNodeValue());
                                    }
                                    if (1 == reserve.intValue()) {
                                        ((FilterPreset) state.profiles[0]).categories.add(nodeList25.item(i10).getNodeValue());
                                    }
                                    break;
                                } else {
                                    i10++;
                                }
                            }
                        }
                    }
                }
                // The urls section is read only when slot 1 was enabled above. allow texts become
                // exceptions and block texts become restrains, each parsed into a Uri. Only the
                // first text child of each element is used.
                if (isSettingsProtected) {
                    NodeList nodeList26 = nodeList.getElementsByTagName("urls");
                    for (int i11 = 0; i11 < nodeList26.getLength(); i11++) {
                        NodeList nodeList27 = ((Element) nodeList26.item(i11)).getElementsByTagName("allow");
                        for (int i12 = 0; i12 < nodeList27.getLength(); i12++) {
                            NodeList nodeList28 = nodeList27.item(i12).getChildNodes();
                            for (int j5 = 0; j5 < nodeList28.getLength(); j5++) {
                                if (3 == nodeList28.item(j5).getNodeType()) {
                                    ((FilterSettings) state.profiles[1]).exceptions.add(Uri.parse(nodeList28.item(j5).getNodeValue()));
                                    break;
                                }
                            }
                        }
                        NodeList nodeList29 = ((Element) nodeList26.item(i11)).getElementsByTagName("block");
                        for (int j6 = 0; j6 < nodeList29.getLength(); j6++) {
                            NodeList nodeList30 = nodeList29.item(j6).getChildNodes();
                            for (int j7 = 0; j7 < nodeList30.getLength(); j7++) {
                                if (3 == nodeList30.item(j7).getNodeType()) {
                                    ((FilterSettings) state.profiles[1]).restrains.add(Uri.parse(nodeList30.item(j7).getNodeValue()));
                                    break;
                                }
                            }
                        }
                    }
                }
                // Schedules are read only when hash_sch had text. The phone, browser and appli
                // sections each fill their own map in slot 2, keyed by the week attribute of each
                // block element.
                if (((BlockSettings) state.profiles[2]).modified) {
                    NodeList nodeList31 = nodeList.getElementsByTagName("schedule");
                    for (int i13 = 0; i13 < nodeList31.getLength(); i13++) {
                        NodeList nodeList32 = ((Element) nodeList31.item(i13)).getElementsByTagName("phone");
                        for (int i14 = 0; i14 < nodeList32.getLength(); i14++) {
                            NodeList nodeList33 = ((Element) nodeList32.item(i14)).getElementsByTagName("block");
                            for (int i15 = 0; i15 < nodeList33.getLength(); i15++) {
                                NodeList nodeList34 = nodeList33.item(i15).getChildNodes();
                                // When a block has no week attribute, or a non-numeric one, it is
                                // filed under week 0.
                                NamedNodeMap attributes = nodeList33.item(i15).getAttributes();
                                Integer week = 0;
                                if (attributes != null) {
                                    String weekstr = attributes.getNamedItem("week").getNodeValue();
                                    try {
                                        week = Integer.valueOf(Integer.parseInt(weekstr));
                                    } catch (NumberFormatException e5) {
                                    }
                                }
                                int i16 = 0;
                                while (true) {
                                    if (i16 >= nodeList34.getLength()) {
                                        break;
                                    } else if (3 == nodeList34.item(i16).getNodeType()) {
                                        // The text is split on commas and each part that parses
                                        // becomes an entry. Parts that fail are dropped silently,
                                        // so 8,9,x,17 gives [8, 9, 17]. An empty string gives an
                                        // empty list. Spaces are not trimmed, so " 9" is dropped
                                        // as well.
                                        ArrayList<String> partList = new ArrayList<>(Arrays.asList(nodeList34.item(i16).getNodeValue().split(",")));
                                        ArrayList<Integer> ibits = new ArrayList<>();
                                        for (int i17 = 0; i17 < partList.size(); i17++) {
                                            try {
                                                ibits.add(Integer.valueOf(Integer.parseInt(partList.get(i17))));
                                            } catch (NumberFormatException e6) {
                                            }
                                        }
                                        ((BlockSettings) state.profiles[2]).phoneSchedule.put(week, ibits);
                                        break;
                                    } else {
                                        i16++;
                                    }
                                }
                            }
                        }
                        NodeList nodeList35 = ((Element) nodeList31.item(i13)).getElementsByTagName("browser");
                        for (int i18 = 0; i18 < nodeList35.getLength(); i18++) {
                            NodeList nodeList36 = ((Element) nodeList35.item(i18)).getElementsByTagName("block");
                            for (int i19 = 0; i19 < nodeList36.getLength(); i19++) {
                                NodeList nodeList37 = nodeList36.item(i19).getChildNodes();
                                NamedNodeMap attributes2 = nodeList36.item(i19).getAttributes();
                                Integer week2 = 0;
                                if (attributes2 != null) {
                                    String weekstr2 = attributes2.getNamedItem("week").getNodeValue();
                                    try {
                                        week2 = Integer.valueOf(Integer.parseInt(weekstr2));
                                    } catch (NumberFormatException e7) {
                                    }
                                }
                                int i20 = 0;
                                while (true) {
                                    if (i20 >= nodeList37.getLength()) {
                                        break;
                                    } else if (3 == nodeList37.item(i20).getNodeType()) {
                                        ArrayList<String> partList2 = new ArrayList<>(Arrays.asList(nodeList37.item(i20).getNodeValue().split(",")));
                                        ArrayList<Integer> ibits2 = new ArrayList<>();
                                        for (int i21 = 0; i21 < partList2.size(); i21++) {
                                            try {
                                                ibits2.add(Integer.valueOf(Integer.parseInt(partList2.get(i21))));
                                            } catch (NumberFormatException e8) {
                                            }
                                        }
                                        ((BlockSettings) state.profiles[2]).browserSchedule.put(week2, ibits2);
                                        break;
                                    } else {
                                        i20++;
                                    }
                                }
                            }
                        }
                        NodeList nodeList38 = ((Element) nodeList31.item(i13)).getElementsByTagName("appli");
                        for (int i22 = 0; i22 < nodeList38.getLength(); i22++) {
                            NodeList nodeList39 = ((Element) nodeList38.item(i22)).getElementsByTagName("block");
                            for (int i23 = 0; i23 < nodeList39.getLength(); i23++) {
                                NodeList nodeList40 = nodeList39.item(i23).getChildNodes();
                                NamedNodeMap attributes3 = nodeList39.item(i23).getAttributes();
                                Integer week3 = 0;
                                if (attributes3 != null) {
                                    String weekstr3 = attributes3.getNamedItem("week").getNodeValue();
                                    try {
                                        week3 = Integer.valueOf(Integer.parseInt(weekstr3));
                                    } catch (NumberFormatException e9) {
                                    }
                                }
                                int i24 = 0;
                                while (true) {
                                    if (i24 >= nodeList40.getLength()) {
                                        break;
                                    } else if (3 == nodeList40.item(i24).getNodeType()) {
                                        ArrayList<String> partList3 = new ArrayList<>(Arrays.asList(nodeList40.item(i24).getNodeValue().split(",")));
                                        ArrayList<Integer> ibits3 = new ArrayList<>();
                                        for (int i25 = 0; i25 < partList3.size(); i25++) {
                                            try {
                                                ibits3.add(Integer.valueOf(Integer.parseInt(partList3.get(i25))));
                                            } catch (NumberFormatException e10) {
                                            }
                                        }
                                        ((BlockSettings) state.profiles[2]).appSchedule.put(week3, ibits3);
                                        break;
                                    } else {
                                        i24++;
                                    }
                                }
                            }
                        }
                    }
                }
                // Every app element inside any popular element becomes one AppRule added to the
                // slot 4 items list. Missing or non-numeric attributes default to 0, and a missing
                // name gives a null appName.
                NodeList popularArray = nodeList.getElementsByTagName("popular");
                for (int i26 = 0; i26 < popularArray.getLength(); i26++) {
                    NodeList appArray = ((Element) popularArray.item(i26)).getElementsByTagName("app");
                    for (int j8 = 0; j8 < appArray.getLength(); j8++) {
                        NamedNodeMap attrs3 = appArray.item(j8).getAttributes();
                        String appName = null;
                        Integer rating = 0;
                        Integer noinstall = 0;
                        Integer order = 0;
                        Integer cautionsns = 0;
                        if (attrs3 != null) {
                            Node appName2 = attrs3.getNamedItem("name");
                            if (appName2 != null) {
                                appName = appName2.getNodeValue();
                            }
                            Node rating2 = attrs3.getNamedItem("rating");
                            if (rating2 != null) {
                                try {
                                    rating = Integer.valueOf(Integer.parseInt(rating2.getNodeValue()));
                                } catch (NumberFormatException e11) {
                                    e11.printStackTrace();
                                }
                            }
                            Node noinstall2 = attrs3.getNamedItem("noinstall");
                            if (noinstall2 != null) {
                                try {
                                    noinstall = Integer.valueOf(Integer.parseInt(noinstall2.getNodeValue()));
                                } catch (NumberFormatException e12) {
                                    e12.printStackTrace();
                                }
                            }
                            Node order2 = attrs3.getNamedItem("order");
                            if (order2 != null) {
                                try {
                                    order = Integer.valueOf(Integer.parseInt(order2.getNodeValue()));
                                } catch (NumberFormatException e13) {
                                    e13.printStackTrace();
                                }
                            }
                            Node cautionsns2 = attrs3.getNamedItem("cautionsns");
                            if (cautionsns2 != null) {
                                try {
                                    cautionsns = Integer.valueOf(Integer.parseInt(cautionsns2.getNodeValue()));
                                } catch (NumberFormatException e14) {
                                    e14.printStackTrace();
                                }
                            }
                        }
                        NodeList values = appArray.item(j8).getChildNodes();
                        int value = 0;
                        while (true) {
                            if (value >= values.getLength()) {
                                break;
                            } else if (3 == values.item(value).getNodeType()) {
                                // The rule is built only when the app element has a text child,
                                // which becomes the package name. Without text, the parsed
                                // attributes are discarded.
                                AppRule rule = new AppRule();
                                rule.setPackageName(values.item(value).getNodeValue());
                                rule.addAppName(appName);
                                rule.setRatingBlock(rating);
                                // rating is passed to both setRatingBlock and setBlock, so the two
                                // always start with the same value.
                                rule.setBlock(rating);
                                rule.setHide(noinstall);
                                rule.setOrder(order);
                                rule.setCautionSns(cautionsns);
                                ((UpdateSettings) state.profiles[4]).items.add(rule);
                                break;
                            } else {
                                value++;
                            }
                        }
                    }
                }
                // Builds a map in slot 4 from package name to activity names. It uses the existing
                // params map, so entries from earlier responses are kept and merged.
                NodeList nodeList41 = nodeList.getElementsByTagName("unblock_activity");
                for (int i27 = 0; i27 < nodeList41.getLength(); i27++) {
                    NodeList activities = ((Element) nodeList41.item(i27)).getElementsByTagName("activity");
                    Map<String, Set<String>> exceptions = ((UpdateSettings) state.profiles[4]).params;
                    for (int j9 = 0; j9 < activities.getLength(); j9++) {
                        NamedNodeMap attrs4 = activities.item(j9).getAttributes();
                        // An activity element is used only when it has both a package and an
                        // activity attribute. Missing either one skips it without logging.
                        if (attrs4 != null) {
                            Node pName = attrs4.getNamedItem("package");
                            if (pName != null) {
                                Node cName = attrs4.getNamedItem("activity");
                                if (cName != null) {
                                    String pName2 = pName.getNodeValue();
                                    String cName2 = cName.getNodeValue();
                                    // The existing set for the package is reused, so names
                                    // accumulate across elements. The HashSet drops duplicates.
                                    Set<String> values2 = (Set) exceptions.get(pName2);
                                    if (values2 == null) {
                                        values2 = new HashSet<>();
                                    }
                                    // An empty activity name is not stored, but the package is
                                    // still put into the map, possibly with an empty set.
                                    if (cName2.length() > 0) {
                                        values2.add(cName2);
                                    }
                                    exceptions.put(pName2, values2);
                                }
                            }
                        }
                    }
                    ((UpdateSettings) state.profiles[4]).params = exceptions;
                }
                // Success means the root was parameters and both parameter and preset exist.
                // Missing optional sections, or unparseable numbers that are caught, still give
                // true.
                return true;
            }
            // Reached only when the root element is not named parameters. No profile has been
            // touched in that case.
            Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
            return false;
        } catch (SAXException error) {
            Log.w("NS_Filter", error.toString());
            return false;
        } catch (IOException error) {
            Log.w("NS_Filter", error.toString());
            return false;
        } catch (ParserConfigurationException error) {
            Log.w("NS_Filter", error.toString());
            return false;
        } catch (DOMException error) {
            Log.e("NS_Filter", error.toString());
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    @Override // app.filter.SettingsClient
    public HttpResult fetch(Request request) {
        switch (this.mode) {
            case 1:
                FilterState result = new FilterState();
                OutputStream os = null;
                HttpURLConnection con = null;
                try {
                    // The endpoint from the superclass is used as the URL string. A malformed one
                    // lands in the MalformedURLException branch.
                    con = (HttpURLConnection) new URL((String) this.endpoint).openConnection();
                    con.setDoOutput(true);
                    // Both connect and read timeouts are 30000 ms, that is 30 seconds each.
                    con.setConnectTimeout(30000);
                    con.setReadTimeout(30000);
                    con.addRequestProperty("User-Agent", FilterRequest.userAgent());
                    con.addRequestProperty("Accept", "text/xml");
                    os = con.getOutputStream();
                    // An identity Transformer serializes the document from buildDocument, which in
                    // mode 1 is the id document, straight into the request body. Opening the
                    // output stream with doOutput set makes the request a POST. A null document
                    // from the builder fails inside transform and is handled by the generic catch.
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(buildDocument(request)), new StreamResult(os));
                    // getResponseCode sends the request and waits for the status. The response
                    // body is never read.
                    result.responseCode = con.getResponseCode();
                    // success is set for any status code that comes back, including error codes. A
                    // caller has to look at responseCode to tell the outcomes apart.
                    result.success = true;
                    // Cleanup is repeated in each exit branch: close the output stream first,
                    // ignoring close errors, then disconnect. con cannot be null here, so the
                    // first check always falls through to disconnect.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                    if (con == null) {
                        return result;
                    }
                    con.disconnect();
                    return result;
                } catch (MalformedURLException e2) {
                    Log.i("NS_FamilySmile", "Invalid URL. url=" + ((String) this.endpoint));
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e3) {
                        }
                    }
                    if (con == null) {
                        return result;
                    }
                    con.disconnect();
                    return result;
                } catch (Exception e4) {
                    Log.i("NS_FamilySmile", "Failed to request.", e4);
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e5) {
                        }
                    }
                    if (con == null) {
                        return result;
                    }
                    con.disconnect();
                    return result;
                } catch (Throwable th) {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e6) {
                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                    throw th;
                }
            // For any mode other than 1, the superclass fetch is used. buildDocument, parseBody
            // and parseErrorBody above are the overrides available to it.
            default:
                return super.fetch(request);
        }
    }
}
