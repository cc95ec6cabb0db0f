/*
 * Adapts an OkHttp client to the extractor library's Downloader contract, so every request the
 * library makes goes through one shared client. getInstance lazily builds a single process-wide
 * instance with a 30-second read timeout. execute turns each library Request into an OkHttp call
 * and turns the reply back into a library Response. Only the first caller's builder configures the
 * client, and later builders are ignored.
 */
package app.stream;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

public class OkHttpDownloader extends Downloader {

    private final OkHttpClient client;
    /**
     * Assigned only inside the synchronized block of getInstance and read without a lock on the
     * fast path.
     */
    private static OkHttpDownloader instance;

    private OkHttpDownloader(final OkHttpClient.Builder builder) {

        this.client = builder
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Get a new instance of this downloader
     * or an existing one if it was previously initialized
     * through {@link #getInstance(okhttp3.OkHttpClient.Builder)}.
     *
     * @return a new instance of {@link OkHttpDownloader}
     *
     */
    public static OkHttpDownloader getInstance(final OkHttpClient.Builder builder) {
        // Double-checked locking: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads that both saw null from each building a client.
        if (instance == null) {
            synchronized (OkHttpDownloader.class) {
                if (instance == null) {
                    // A null builder falls back to a default OkHttp builder, which is what
                    // StreamJsonExporter relies on by passing null.
                    final OkHttpClient.Builder b = builder == null ? new OkHttpClient.Builder() : builder;
                    instance = new OkHttpDownloader(b);
                }
            }
        }
        return instance;
    }



    @Override
    public Response execute(final Request request) throws IOException, ReCaptchaException {
        final String httpMethod = request.httpMethod();
        final String url = request.url();
        final Map<String, List<String>> headers = request.headers();
        final byte[] dataToSend = request.dataToSend();

        RequestBody requestBody = null;
        if (dataToSend != null) {
            requestBody = RequestBody.create(null, dataToSend);
        }

        final okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder()
                .method(httpMethod, requestBody).url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; rv:78.0) Gecko/20100101 Firefox/78.0");

        // Library headers are applied after the default User-Agent. A caller's single-valued
        // User-Agent replaces it through header(), and a multi-valued one removes it before adding
        // each value. An empty value list adds nothing.
        for (final Map.Entry<String, List<String>> pair : headers.entrySet()) {
            final String headerName = pair.getKey();
            final List<String> headerValueList = pair.getValue();

            if (headerValueList.size() > 1) {
                requestBuilder.removeHeader(headerName);
                for (final String headerValue : headerValueList) {
                    requestBuilder.addHeader(headerName, headerValue);
                }
            } else if (headerValueList.size() == 1) {
                requestBuilder.header(headerName, headerValueList.get(0));
            }
        }

        final okhttp3.Response response = client.newCall(requestBuilder.build()).execute();
        // A 429 status is reported as a ReCaptchaException, and the response is closed first
        // because its body is never read.
        if (response.code() == 429) {
            response.close();
            throw new ReCaptchaException("reCaptcha Challenge requested", url);
        }

        final ResponseBody body = response.body();
        String responseBodyToReturn = null;

        if (body != null) {
            responseBodyToReturn = body.string();
        }
        // This comes from the final request, so after redirects it is the URL that actually
        // answered rather than the one requested.
        final String latestUrl = response.request().url().toString();
        return new Response(response.code(), response.message(),
                response.headers().toMultimap(), responseBodyToReturn, latestUrl);
    }
}
