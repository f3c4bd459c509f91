package app.filter;

import filter.model.Request;

public final class ConnectionRequest extends Request {

	public String serverUrl;
	public String userAgent;
	public String deviceId;
	public String token;
}
