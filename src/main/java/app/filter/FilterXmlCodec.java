package app.filter;

import android.util.Log;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import filter.model.Request;

/**
 * XML送信：アプリ一覧(0)、回線管理(1)、利用状況(2)。応答は状態コードのみ使う
 */
public class FilterXmlCodec extends SettingsClient {
    public final int mode;

    public FilterXmlCodec(String url, FilterKind kind, int mode) {
        super(url, kind);
        this.mode = mode;
    }

    @Override
    protected Document buildDocument(Request request) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element parameter = doc.createElement("parameter");
            doc.appendChild(doc.createElement("parameters")).appendChild(parameter);
            AffiliateRequest affiliate = (AffiliateRequest) request;
            append(parameter, "affiliate_key", affiliate.affiliateKey);
            append(parameter, "version", affiliate.version);
            append(parameter, "account_id", affiliate.accountId);
            switch (mode) {
                case 0: {
                    AppListRequest state = (AppListRequest) request;
                    append(parameter, "term_id", state.termId);
                    append(parameter, "device_id", state.deviceId);
                    Element apps = append(parameter, "apps", null);
                    if (state.apps != null) {
                        for (Map.Entry<String, String> entry : ((Map<String, String>) state.apps).entrySet()) {
                            append(apps, "app", entry.getKey()).setAttribute("name", entry.getValue() == null ? "" : entry.getValue());
                        }
                    }
                    Element reserve = append(parameter, "reserve", null);
                    if (state.reserveApps != null) {
                        for (Object packageName : state.reserveApps) {
                            append(reserve, "app", (String) packageName);
                        }
                    }
                    break;
                }
                case 1: {
                    RegistrationRequest management = (RegistrationRequest) request;
                    append(parameter, "term_id", management.termId);
                    append(parameter, "contract_code", management.contractCode);
                    append(parameter, "contract_status", management.contractStatus);
                    append(parameter, "flag", management.flag);
                    break;
                }
                default: {
                    Element stats = append(parameter, "stats", null);
                    for (Map.Entry<String, List<Object>> day : ((StatsRequest) request).usage.entrySet()) {
                        Element date = append(stats, "day", null);
                        date.setAttribute("date", day.getKey());
                        for (Object entry : day.getValue()) {
                            if (entry instanceof WebUsage) {
                                append(date, "web", ((WebUsage) entry).text).setAttribute("count", String.valueOf(((WebUsage) entry).count));
                            } else {
                                AppUsage timed = (AppUsage) entry;
                                Element app = append(date, "app", timed.key);
                                app.setAttribute("name", timed.data);
                                app.setAttribute("time", String.valueOf(timed.time));
                            }
                        }
                    }
                    break;
                }
            }
            return doc;
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
            return null;
        }
    }

    /** 子要素を追加する (テキストがnullなら空要素) */
    private static Element append(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        parent.appendChild(element);
        if (text != null) {
            element.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
        return element;
    }

    @Override
    protected boolean parseBody(InputStream inputStream, FilterState state) {
        return true;
    }

    @Override
    protected boolean parseErrorBody(InputStream inputStream, FilterState state) {
        return true;
    }
}
