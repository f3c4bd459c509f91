/*
 * Asks a category server to judge a URL. checkUrl builds a JSON body from the command, the escaped
 * URL and the two halves of a "first/second" policy preset, then POSTs it with identity headers.
 * It fills a CheckResult with the HTTP code and a success flag. For the two log commands a reply
 * code alone counts as success. For other commands the whole body is read and scanned as a flat
 * JSON object for its status and judge strings. I/O failures are logged and end in an unsuccessful
 * result instead of an exception.
 */
package app.filter;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import filter.model.FilterRequest;

public final class CategoryCheckClient {
    private final String accessKey;
    private final String baseUrl;
    /**
     * Used, together with variant, only to build the User-Agent suffix.
     */
    private final String category;
    private final String path;
    /**
     * Expected to have two parts split by '/', such as "p/q"; any other shape ends every check
     * before a connection is made.
     */
    private final String policyPreset;
    private final String variant;

    public CategoryCheckClient(String baseUrl, String path, String category, String variant, String accessKey, String policyPreset) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.category = category;
        this.variant = variant;
        this.accessKey = accessKey;
        this.policyPreset = policyPreset;
    }

    /**
     * Throws IllegalArgumentException for a null or empty URL; otherwise returns a result, and I/O
     * errors are logged rather than thrown.
     */
    public final CheckResult checkUrl(String str, CategoryCommand command) throws IOException {
        String str2;
        String str3;
        if (str == null) {
            throw new IllegalArgumentException();
        } else if ("".equals(str)) {
            throw new IllegalArgumentException();
        } else {
            CheckResult checkResult = new CheckResult();
            // Starts false so that every early return reports that no usable answer arrived.
            checkResult.success = false;

            String str4 = policyPreset;
            String[] split = str4.split("/");
            // For "p/q" the split gives two parts; "p" gives one and "p/q/r" gives three, and both
            // are logged as invalid.
            if (2 != split.length) {
                str3 = "Invalid preset: ".concat(str4);
                Log.w("NS_Filter", str3);
                return checkResult;
            }

            // Escape the URL so it cannot break out of its JSON string
            String escapedUrl = str.replace("\\", "\\\\").replace("\"", "\\\"");
            // For command C, URL a"b and preset p/q the body is {
            // "Version":"2.0","Command":"C","Url":"a\"b","Policy":["p","q"],"Format":"String" }.
            String bytes = "{ \"Version\":\"2.0\",\"Command\":\"" + command.toString() + "\",\"Url\":\"" + escapedUrl + "\",\"Policy\":[\"" + split[0] + "\",\"" + split[1] + "\"],\"Format\":\"String\" }";
            DataOutputStream dataOutputStream = null;
            InputStream bufferedInputStream = null;
            HttpURLConnection httpURLConnection = null;
            try {
                // The joined base URL and path go through serverUrl, which can swap the host for a
                // configured server.
                httpURLConnection = (HttpURLConnection) new URL(FilterRequest.serverUrl(baseUrl + path)).openConnection();
                httpURLConnection.setDoOutput(true);
                // str and str4 are reused for category and variant from here on; the URL and
                // preset are already in the body.
                str = category;
                str4 = variant;
                // Category c with a null or empty variant gives "CategoryServerUX/fab_c"; with
                // variant v it gives "CategoryServerUX/fab_c_v".
                httpURLConnection.addRequestProperty("User-Agent", "CategoryServerUX/fab_" + ((str4 == null || str4.equals("")) ? str : str + "_" + str4));
                httpURLConnection.addRequestProperty("Accept", "application/json");
                httpURLConnection.addRequestProperty("Content-Type", "application/json");
                httpURLConnection.addRequestProperty("NS-Access", accessKey);
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setReadTimeout(30000);
                dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                dataOutputStream.write(bytes.getBytes("UTF-8"));
                // Asking for the code sends the request and blocks until a reply arrives or the
                // 30-second read timeout passes.
                checkResult.statusCode = httpURLConnection.getResponseCode();
                // Log commands expect no response body
                if (!(CategoryCommand.LOG_EXCLUDE == command || CategoryCommand.LOG_INCLUDE == command)) {
                    // getContentLength is -1 when the length is unknown, so only an explicit zero
                    // length skips reading, and success then stays false.
                    if (httpURLConnection.getContentLength() == 0) {
                        Log.w("NS_Filter", "No response.");
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.close();
                            } catch (IOException e) {
                            }
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    } else {
                        bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Collects the whole body in 1024-byte chunks until read returns -1.
                        byte[] bArr = new byte[1024];
                        while (true) {
                            int read = bufferedInputStream.read(bArr);
                            if (read == -1) {
                                break;
                            }
                            if (read > 0) {
                                byteArrayOutputStream.write(bArr, 0, read);
                            }
                        }
                        // Decoded with the platform default charset.
                        str = new String(byteArrayOutputStream.toByteArray());
                        // Stream and connection are released before parsing, which then works on
                        // the in-memory text alone.
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.close();
                            } catch (IOException e2) {
                            }
                        }
                        try {
                            bufferedInputStream.close();
                        } catch (IOException e3) {
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        str2 = str.trim();
                        // A trimmed body shorter than two characters, or one not wrapped in
                        // braces, is logged and leaves success false.
                        if (2 > str2.length() || '{' != str2.charAt(0) || '}' != str2.charAt(str2.length() - 1)) {
                            str3 = "Invalid response: ".concat(str2);
                            Log.w("NS_Filter", str3);
                            return checkResult;
                        }
                        // Strips the braces, then finds pairs by splitting on commas and colons,
                        // so values are expected to contain neither character.
                        str2 = str2.substring(1, str2.length() - 1).trim();
                        // Set as soon as the shape check passes, even if neither key turns up
                        // below.
                        checkResult.success = true;
                        for (String str42 : str2.split(",")) {
                            String[] split2 = str42.trim().split(":");
                            if (1 < split2.length) {
                                // Keys are compared lower-cased with their quotes kept, so
                                // "Status" and "STATUS" both match.
                                str42 = split2[0].trim().toLowerCase();
                                if ("\"status\"".equals(str42)) {
                                    str42 = split2[1].trim();
                                    // Drops the surrounding quotes: for
                                    // {"status":"ok","judge":"x"} the pairs give status ok and
                                    // judge x.
                                    checkResult.status = str42.substring(1, str42.length() - 1);
                                } else if ("\"judge\"".equals(str42)) {
                                    str4 = split2[1].trim();
                                    checkResult.judge = str4.substring(1, str4.length() - 1);
                                }
                            }
                        }
                    }
                } else {
                    // Any reply code, even an error code, counts as success for these commands.
                    checkResult.success = true;
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException e4) {
                        }
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            } catch (IOException e5) {
                // I/O failures are logged, the resources released, and the result returned with
                // success false.
                Log.i("NS_Filter", e5.toString());
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e6) {
                    }
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e7) {
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Throwable th) {
                // Any other throwable releases the same resources and is rethrown.
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e8) {
                    }
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e9) {
                    }
                }
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                throw th;
            }
            return checkResult;
        }
    }
}
