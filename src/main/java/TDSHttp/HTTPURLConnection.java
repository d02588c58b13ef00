package TDSHttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP connection of the airco drivers. The constructor only keeps the URL; the connection is
 * opened by the first call that needs it.
 */
public class HTTPURLConnection {

    private URL mUrl;
    private HttpURLConnection mConn = null;

    public HTTPURLConnection(URL url) {
        mUrl = url;
    }

    private HttpURLConnection conn() throws IOException {
        if (mConn == null) {
            mConn = (HttpURLConnection) mUrl.openConnection();
        }
        return mConn;
    }

    public void setRequestMethod(String method) throws IOException {
        conn().setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        conn().setRequestProperty(key, value);
    }

    public void setDoOutput(boolean output) throws IOException {
        conn().setDoOutput(output);
    }

    public OutputStream getOutputStream() throws IOException {
        return conn().getOutputStream();
    }

    /**
     * Sends the request with the body written so far and waits for the status line, so the reply
     * is on its way when this returns (the drivers then sleep and read it).
     */
    public void connect() throws IOException {
        conn().getResponseCode();
    }

    /**
     * Throws for an HTTP status of 400 or more.
     */
    public InputStream getInputStream() throws IOException {
        return conn().getInputStream();
    }

    public String getResponseMessage() throws IOException {
        return conn().getResponseMessage();
    }

    public int getContentLength() throws IOException {
        return conn().getContentLength();
    }

    public int getResponseCode() throws IOException {
        return conn().getResponseCode();
    }

    public void disconnect() {
        if (mConn != null) {
            mConn.disconnect();
        }
    }
}
