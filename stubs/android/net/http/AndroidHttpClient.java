/*
 * Stand-in for the platform's android.net.http.AndroidHttpClient, which later Android SDKs removed and
 * no package serves. It has only the members the app calls and does the work over Apache httpclient 4.5,
 * sending the given User-Agent. It is built as a DefaultHttpClient: the host's android-all carries old
 * org.apache.http.conn.ssl classes that break httpclient 4.5's SSLConnectionSocketFactory (used by
 * HttpClients.custom()).
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

import android.content.Context;

public final class AndroidHttpClient {
    private final CloseableHttpClient mClient;

    private AndroidHttpClient(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        mClient = client;
    }

    /**
     * Here the context is unused and redirects are followed, unlike the platform class, which
     * returns redirects to the caller and sets 60-second timeouts.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
