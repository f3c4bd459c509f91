/*
 * Checks a URL for the filter using the FilterSettings held as the endpoint, an ilb id and key,
 * and a Resources lookup for a block label. Before contacting the service, checkUrl matches the
 * trimmed URL first against the settings' exception prefixes, then against its restraint prefixes,
 * to choose the command it sends. That command then decides how the reply becomes the enabled and
 * mode values of the returned FilterConfig.
 */
package app.filter;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Pattern;

import filter.model.FilterConfig;
import filter.model.FilterRequest;
import filter.model.Request;

import jp.jalnoren.familysmile.R;

import org.w3c.dom.Document;

/**
 * URLを判定するフィルタタスク
 */
public final class IlbFilterTask extends FilterRequest {

	private String ilbId;
	private String ilbKey;
	private Resources resources;
	
	/**
	 * constructor
	 */
	public IlbFilterTask(FilterSettings settings, String ilbId, String ilbKey, Resources resources){
		super(settings);
		this.ilbId = ilbId;
		this.ilbKey = ilbKey;
		this.resources = resources;
	}
	
	/**
	 * URLチェック
	 * @return resultFilterConfig
	 */
	public final FilterConfig checkUrl(String text) {
		FilterConfig resultFilterConfig = new FilterConfig();
		resultFilterConfig.values.put("judge", "");
		if(endpoint == null || !(endpoint instanceof FilterSettings) || ilbId == null || ilbKey == null){
			Log.w("NS_Filter", "Invalid settings.");
			return resultFilterConfig;
		}
		FilterSettings settings = (FilterSettings)endpoint;
		CategoryCheckClient client = new CategoryCheckClient("https://ilb-",
				settings.host, ilbId, ilbKey, settings.password, settings.preset);

		final String url = Pattern.compile("[\\s\u3000\\t\\n]+$").matcher(text).replaceAll("");
		
		CategoryCommand mode = CategoryCommand.CHECK;
		Iterator iterator = settings.exceptions.iterator();
		while (iterator.hasNext()) {
			Uri exception = (Uri)iterator.next();
			if (url.toLowerCase().startsWith(exception.toString())) {  // 例外URLのチェック
				mode = CategoryCommand.LOG_EXCLUDE;
				break;
			}
		}
		// Exceptions take priority: restraints are checked only when no exception matched, and the
		// first matching entry ends each loop.
		if (mode != CategoryCommand.LOG_EXCLUDE) {
			iterator = settings.restrains.iterator();
			while (iterator.hasNext()) {
				Uri prohibition = (Uri)iterator.next();
				if (url.toLowerCase().startsWith(prohibition.toString())) { // 許可カテゴリチェック対象外URLのチェック
					mode = CategoryCommand.LOG_INCLUDE;
					// This label is replaced below when the service reply succeeds with a non-null
					// judge.
					resultFilterConfig.values.put("judge", resources.getString(R.string.block_url_individual_category));
					break;
				}
			}
		}
		try {
			CheckResult result = client.checkUrl(url, mode);
			switch (mode) {
			case CHECK:
				if (result.success && 200 == result.statusCode && "0000".equals(result.status)) {
					resultFilterConfig.enabled = true;
					resultFilterConfig.mode = "none".equals(result.judge) ? 1 : 2;
				} else {
					// A failed check still leaves filtering enabled when the status is "9006" or
					// "9004", always with mode 1.
					resultFilterConfig.enabled = "9006".equals(result.status) || "9004".equals(result.status);
					resultFilterConfig.mode = 1;
				}
				break;
			// For a matched prefix the reply does not affect enabled or mode: a restraint forces
			// mode 2 and an exception forces mode 1.
			case LOG_INCLUDE:
				resultFilterConfig.enabled = true;
				resultFilterConfig.mode = 2;
				break;
			case LOG_EXCLUDE:
				resultFilterConfig.enabled = true;
				resultFilterConfig.mode = 1;
				break;
			}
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
	
	public final void setSettings(String ilbId, String ilbKey){
		this.ilbId = ilbId;
		this.ilbKey = ilbKey;
	}

	protected Document buildDocument(Request request) {
		throw new AbstractMethodError();
	}
}
