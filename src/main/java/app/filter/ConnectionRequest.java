/*
 * Request payload holding a mail, password, carrier and termId as plain public fields.
 */
package app.filter;

import filter.model.Request;

public final class ConnectionRequest extends Request {

	public String mail;
	public String password;
	public String carrier;
	public String termId;
}
