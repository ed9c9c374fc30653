/*
 * Turns a Request into a Response holding the HTTP status and the raw body text.
 * fromHttpConnection picks the path. A MultipartRequest is written by hand as a
 * multipart/form-data POST on the given HttpURLConnection. Any other Request goes through a new
 * BasicHttpClient using GET, POST or DELETE. Both paths send the Accept-Language, client_id,
 * reg_id and Authorization headers taken from the Request's Session.
 */
package com.lantalix.graph;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.lantalix.util.LogUtils;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Status -1 comes from the form path when the method is not GET, POST or DELETE. Status 0 is left
 * by the multipart path when it fails before getResponseCode returns.
 */
public class Response {

    private final static String TAG = Response.class.getSimpleName();

    /**
     * Example with release "10": "Mozilla/5.0 (Linux; Android 10) Lantalix/2.1.0 (96)".
     */
    private static final String USER_AGENT = String.format(
            "Mozilla/5.0 (Linux; Android %s) Lantalix/%s (%s)",
            Build.VERSION.RELEASE, "2.1.0", 96);

    /**
     * Name given to the JSON text in both paths: the form parameter on POST and the multipart part
     * name.
     */
    private static final String PARAMETER_DATA = "data";

    /**
     * Each part opens with "--*****" and CRLF, and the body ends with "--*****--" and CRLF. The
     * Content-Type header names the same string, so the two must stay in step.
     */
    private static final String BOUNDARY =  "*****";
    private static final String TWO_HYPHENS = "--";
    private static final String CRLF = "\r\n";

    /**
     * 1024 * 1024 = 1,048,576 bytes, the size of the one read buffer each outputFile call
     * allocates.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 1024;

    private int mStatusCode;
    private String mRawResponse;

    Response(Request request, int statusCode, String rawResponse) {
        mRawResponse = rawResponse;
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getRawResponse() {
        return mRawResponse;
    }

    /**
     * Only the multipart path writes to the connection; the form path opens its own
     * BasicHttpClient. Either way the connection is disconnected before the Response is returned.
     */
    static Response fromHttpConnection(HttpURLConnection connection, Request request) {
        Response response;
        if (request instanceof MultipartRequest) {
            response = handleMultipartRequest(connection, (MultipartRequest) request);
        } else {
            response = handleFormUrlencoded(request);
        }
        connection.disconnect();
        return response;
    }

    /**
     * The session must hold an AccessToken, since getToken is called on it without a null check.
     */
    private static Response handleFormUrlencoded(Request request) {
        BasicHttpClient httpClient = new BasicHttpClient();

        httpClient.addHeader("Accept-Language", Locale.getDefault().toString());
        httpClient.addHeader("client_id", request.getSession().getClientId());
        httpClient.addHeader("reg_id", request.getSession().getRegId());
        httpClient.addHeader("Authorization", "access_token=" + request.getSession().getAccessToken().getToken());
        httpClient.addHeader("User-Agent", USER_AGENT);
        httpClient.setConnectionTimeout(30 * 1000);

        HttpMethod method = request.getMethod();
        HttpResponse response = null;
        // Any method other than GET, POST or DELETE leaves response null and ends in status -1
        // with a null body.
        if (method == HttpMethod.GET) {
            String urlForSingleRequest = request.getUrlForSingleRequest();
            response = httpClient.get(urlForSingleRequest, null);
        } else if (method == HttpMethod.POST) {
            ParameterMap data = null;
            // With no JSON data the POST is sent with a null parameter map; otherwise the JSON
            // text goes in the single parameter "data".
            if (request.getData() != null) {
                data = httpClient.newParams().add(PARAMETER_DATA, request.getData().toString());
            }
            response = httpClient.post(request.getUrlForSingleRequest(), data);
        } else if (method == HttpMethod.DELETE) {
            response = httpClient.delete(request.getUrlForSingleRequest(), null);
        }

        if (response != null) {
            return new Response(request, response.getStatus(), response.getBodyAsString());
        }
        return new Response(request, -1, null);
    }

    /**
     * Always sends POST, whatever method the request was built with. Writes an optional data part,
     * then one part per file, then the closing boundary, and only then asks for the response code.
     */
    private static Response handleMultipartRequest(HttpURLConnection connection, MultipartRequest request) {
        int status = 0;
        StringBuilder response = new StringBuilder();
        try {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            connection.setRequestProperty("client_id", request.getSession().getClientId());
            connection.setRequestProperty("reg_id", request.getSession().getRegId());
            connection.setRequestProperty("Authorization", "access_token=" + request.getSession().getAccessToken().getToken());
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            // data
            if (request.getData() != null) {
                outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + PARAMETER_DATA + "\";" + CRLF);
                outputStream.writeBytes(CRLF);
                // writeBytes keeps only the low byte of each char, which suits the ASCII headers.
                // The JSON text is encoded as UTF-8 bytes instead, so non-ASCII characters
                // survive.
                outputStream.write(request.getData().toString().getBytes("UTF-8"));
                outputStream.writeBytes(CRLF);
            }

            // files
            if (request.getFiles() != null) {
                for (Uri uri : request.getFiles()) {
                    outputFile(request.getContext(), uri, outputStream);
                }
                // Released once every file part is written, as each "content" URI needs it.
                request.release();
            }

            outputStream.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);

            // getResponseCode sends what was written and waits for the reply, so every part must
            // be written before this call.
            status = connection.getResponseCode();
            connection.getResponseMessage();

            // Only a 200 reply has its body read; other statuses return an empty body. readLine
            // drops line breaks, so a two-line body comes back joined into one string.
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream responseInputStream = connection.getInputStream();
                InputStreamReader responseInputStreamReader = new InputStreamReader(responseInputStream);
                BufferedReader bufferedReader = new BufferedReader(responseInputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
            }

            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {

            // Any failure is printed and swallowed. The Response still gets whatever status was
            // reached (0 if none) and whatever body text was read so far.
            e.printStackTrace();

        }
        LogUtils.LOGD(TAG, "=== HTTP Response ===");
        LogUtils.LOGD(TAG, "Receive url: "+ connection.getURL().toString());
        LogUtils.LOGD(TAG, "Content:");
        LogUtils.LOGD(TAG, response.toString());

        return new Response(request, status, response.toString());
    }

    /**
     * Writes one "files" part. Only "file" and "content" schemes open a stream. Other schemes
     * leave inputStream null, and the NullPointerException is not caught here. A file that cannot
     * be read is printed and rethrown, so the whole upload fails rather than going on without it.
     */
    private static void outputFile(Context context, Uri uri, DataOutputStream output) throws IOException {
        LogUtils.LOGD(TAG, "outputFile " + uri.toString());

        InputStream inputStream = null;
        String filename = "";

        String uriScheme = uri.getScheme();
        try {
            if ("file".equals(uriScheme)) {
                File file = new File(uri.getPath());
                LogUtils.LOGD(TAG, "Content-Disposition: form-data; name=\"files\";" +
                        "filename=\"" + file.getAbsolutePath().getBytes("UTF-8") + "\"");
                inputStream = new FileInputStream(file);
                filename = file.getAbsolutePath().getBytes("UTF-8").toString();
            } else if ("content".equals(uriScheme)) {
                // A "content" URI needs the request's Context, so release must not run before this
                // point. The part's filename becomes the current time as a decimal millisecond
                // count.
                ContentResolver cr = context.getContentResolver();
                inputStream = cr.openInputStream(uri);
                filename = Long.toString(System.currentTimeMillis());
            }

            output.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
            output.writeBytes("Content-Disposition: form-data; name=\"files\";" +
                    "filename=\"" + filename + "\"" + CRLF);
            output.writeBytes(CRLF);

            // The stream is read to its end in chunks of at most MAX_BUFFER_SIZE; available() is
            // only an estimate, so it does not size the reads.
            int bufferSize = MAX_BUFFER_SIZE;
            byte[] buffer = new byte[bufferSize];

            // Each read copies at most 1,048,576 bytes and may return fewer; the loop stops when
            // read returns -1 at the end of the stream.
            int bytesRead = inputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                output.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer, 0, bufferSize);
            }

            // This CRLF ends the file part, so the next boundary starts on its own line.
            output.writeBytes(CRLF);

            inputStream.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

}
