// Stands in for the network route to the outside hosts the app names: their http(s) URLs reach the stand-in server.
package standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Installs (once per JVM) a URLStreamHandlerFactory whose http/https handler sends URLs of HOSTS to
 * the stand-in (same path and query, over plain http) and every other URL to the JDK's own handler.
 * It reads the stand-in's base URL from the system property standin.base at each request.
 */
public final class UrlRoute {
    public static final Set<String> HOSTS = Set.of("www.melon.com", "apis.naver.com", "clients1.google.com", "203.0.113.10");
    // Made before the factory is installed, so URLs built against them keep the JDK's handlers.
    private static URL httpContext, httpsContext;

    private UrlRoute() {}

    public static synchronized void install(String base) {
        System.setProperty("standin.base", base);
        if (httpContext != null) return;
        try {
            httpContext = new URL("http://127.0.0.1/");
            httpsContext = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(p -> p.equals("http") || p.equals("https") ? new Handler(p) : null);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error e) {
            // Another class loader's copy installed it already; it reads the same property.
        }
    }

    /** The URL a request goes to: the stand-in's for HOSTS, else the same URL with the JDK's handler. */
    static URL target(URL u) throws MalformedURLException {
        // The host is dropped and only the path and query are kept under the base URL, so the
        // scheme and port of the requested URL play no part, unlike a real request to these hosts.
        if (HOSTS.contains(u.getHost().toLowerCase())) return new URL(httpContext, System.getProperty("standin.base") + ascii(u.getFile()));
        return new URL(u.getProtocol().equals("https") ? httpsContext : httpContext, u.toExternalForm());
    }

    /** Percent-encodes (UTF-8) spaces and non-ASCII characters, as the phone's HTTP stack sends them. */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            if (c > 32 && c < 127) b.append((char) c);
            else b.append(String.format("%%%02X", c & 0xff));
        }
        return b.toString();
    }

    private static final class Handler extends URLStreamHandler {
        private final String protocol;

        Handler(String protocol) {
            this.protocol = protocol;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return target(u).openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return protocol.equals("https") ? 443 : 80;
        }
    }
}
