/*
 * Holds the filter server host and login token. VegaHostRequest.parseBody fills in the host, and
 * toString prints the host but never the token.
 */
package app.filter;

import filter.model.ServerSettings;

/**
 * Filterの接続先サーバ情報を格納するクラス
 */
public final class ServerInfo implements ServerSettings {

    public String host;
    /** ログインで得たトークン */
    public String token;

    public final String toString() {
        StringBuffer buffer = new StringBuffer("Server:\n");
        buffer.append(" " + host + "\n");
        return buffer.toString();
    }
}
