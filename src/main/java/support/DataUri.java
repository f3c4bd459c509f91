package support;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * data: URL (data:[MIME種別][;パラメータ][;base64],データ) の解析
 */
public final class DataUri {

    private final String mimeType;
    private final byte[] bytes;

    public DataUri(String url) throws IOException {
        int comma = url.indexOf(',');
        if (!url.regionMatches(true, 0, "data:", 0, 5) || comma < 0) {
            throw new IOException("Not a data URL");
        }
        String header = url.substring(5, comma);
        boolean base64 = header.toLowerCase(Locale.US).endsWith(";base64");
        int semicolon = header.indexOf(';');
        String type = (semicolon < 0 ? header : header.substring(0, semicolon)).trim().toLowerCase(Locale.US);
        mimeType = type.length() == 0 ? "text/plain" : type;

        byte[] data = decodePercent(url.substring(comma + 1).getBytes(StandardCharsets.UTF_8));
        try {
            bytes = base64 ? Base64.decode(data, Base64.DEFAULT) : data;
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad base64 data", e);
        }
    }

    /** %xx の形のエスケープを戻す */
    private static byte[] decodePercent(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            if (data[i] != '%') {
                out.write(data[i]);
                continue;
            }
            int high = i + 2 < data.length ? Character.digit(data[i + 1], 16) : -1;
            int low = high < 0 ? -1 : Character.digit(data[i + 2], 16);
            if (low < 0) {
                throw new IOException("Bad escape in data URL");
            }
            out.write(high * 16 + low);
            i += 2;
        }
        return out.toByteArray();
    }

    public String getMimeType() {
        return mimeType;
    }

    /** MIME種別に対応する拡張子(不明なら null) */
    public String getExtension() {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
