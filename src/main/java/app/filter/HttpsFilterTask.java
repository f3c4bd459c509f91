/*
 * Checks one URL against a category-check service and turns the reply into a FilterConfig. It uses
 * the DeviceCredentials held as the endpoint plus a client id and key. checkUrl builds a fresh
 * CategoryCheckClient on each call, so values given to setSettings apply from the next check.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.util.regex.Pattern;

import filter.model.FilterConfig;
import filter.model.FilterRequest;
import filter.model.Request;

import org.w3c.dom.Document;

/**
 * URLを判定するフィルタタスク
 */
public final class HttpsFilterTask extends FilterRequest {

	private String clientId;
	private String clientKey;
	
	/**
	 * constructor
	 */
	public HttpsFilterTask(DeviceCredentials credentials, String clientId, String clientKey){
		super(credentials);
		this.clientId = clientId;
		this.clientKey = clientKey;
	}
	
	/**
	 * URLチェック
	 * @return resultFilterConfig
	 */
	public final FilterConfig checkUrl(String url) {
		// The judge entry starts empty so callers find it even after an early return or an I/O
		// failure.
		FilterConfig resultFilterConfig = new FilterConfig();
		resultFilterConfig.values.put("judge", "");
		if(endpoint == null || !(endpoint instanceof DeviceCredentials) || clientId == null || clientKey == null){
			Log.w("NS_Filter", "Invalid settings.");
			return resultFilterConfig;
		}

		DeviceCredentials credentials = (DeviceCredentials)endpoint;
		CategoryCheckClient client = new CategoryCheckClient("https://",
				credentials.host, clientId, clientKey, credentials.password, "Automatic/NSALL");

		final String checkUrl = Pattern.compile("[\\s\u3000\\t\\n]+$").matcher(url).replaceAll("");
		
		try {
			CheckResult result = client.checkUrl(checkUrl, CategoryCommand.CHECK);
			// Only a successful call with HTTP 200 and status "0000" enables filtering, with mode
			// 1 when judge is "none" and 2 otherwise. Any other outcome gives enabled false and
			// mode 1.
			if (result.success && 200 == result.statusCode && "0000".equals(result.status)) {
				resultFilterConfig.enabled = true;
				resultFilterConfig.mode = "none".equals(result.judge) ? 1 : 2;
			} else {
				resultFilterConfig.enabled = false;
				resultFilterConfig.mode = 1;
			}
			// Response, status and judge are copied only when the call succeeded. An IOException
			// skips all of this and returns the config unchanged apart from the empty judge.
			if (result.success) {
				resultFilterConfig.values.put("response", result.statusCode);
				resultFilterConfig.values.put("status", result.status);
				if (result.judge != null) {
					resultFilterConfig.values.put("judge", result.judge);
				}
			}
		} catch (IOException e) {
		}
		return resultFilterConfig;
	}
	
	public final void setSettings(String clientId, String clientKey){
		this.clientId = clientId;
		this.clientKey = clientKey;
	}

	/**
	 * checkUrl never calls this, and any call fails with AbstractMethodError.
	 */
	protected Document buildDocument(Request request) {
		throw new AbstractMethodError();
	}
}
