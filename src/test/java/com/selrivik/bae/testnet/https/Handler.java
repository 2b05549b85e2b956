/*
 * Turns https URLs into JDK connections wrapped in BodyOnlyChunking, which holds back a chunked
 * streaming mode until the request turns out to have a body. openConnection rebuilds each URL
 * around the JDK's own handler, opens the real connection there and wraps it. The wrapper keeps no
 * state of its own except the held-back chunk length. Every other call goes straight to the
 * wrapped connection, so anything set on the wrapper lands on the real one. The chunk length is
 * applied when setDoOutput(true) or getOutputStream comes, or at once if output was already
 * enabled.
 */
package com.selrivik.bae.testnet.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Test host set-up (not part of the app), for the Graph stand-in: JVM-wide handler for https: URLs, selected with -Djava.protocol.handler.pkgs=com.selrivik.bae.testnet
 * (needs --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED to reach the JDK's own handler).
 *
 * Why: Facebook SDK 4.x calls setChunkedStreamingMode(0) on every connection, GETs included. Android's
 * HttpURLConnection ignores that for a request without a body; the JDK's treats any streaming mode as
 * "there is a body" and getResponseCode() then fails with "ProtocolException: cannot write to a URLConnection
 * if doOutput=false". This handler returns the JDK's connection wrapped so that the chunked mode is only applied
 * when a body is written (getOutputStream / setDoOutput(true)); everything else is passed through.
 */
public class Handler extends URLStreamHandler {
    /**
     * Created once, when the class loads; if reflection fails the exception below surfaces from
     * class initialization on first use.
     */
    private static final URLStreamHandler JDK = jdkHandler();

    private static URLStreamHandler jdkHandler() {
        try {
            // Loaded by name through reflection because the JDK's https handler is not exported to
            // other modules.
            return (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("add --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED", e);
        }
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        // Giving the JDK handler explicitly makes the new URL open its connection there and not
        // come back to this handler, which would loop forever.
        return wrap(new URL(null, u.toExternalForm(), JDK).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        // Same as above, with the caller's proxy passed on.
        return wrap(new URL(null, u.toExternalForm(), JDK).openConnection(p));
    }

    @Override
    protected int getDefaultPort() {
        // URLs written without a port go to the standard https port.
        return 443;
    }

    private static URLConnection wrap(URLConnection c) {
        // Only https connections are wrapped; anything else is returned unchanged.
        return c instanceof HttpsURLConnection ? new BodyOnlyChunking((HttpsURLConnection) c) : c;
    }

    /** Delegates everything; setChunkedStreamingMode takes effect only once the request has a body. */
    static final class BodyOnlyChunking extends HttpsURLConnection {
        /**
         * The real connection; every getter reads from it, so the fields this wrapper inherits
         * stay unused.
         */
        private final HttpsURLConnection d;
        /**
         * Null while no chunked mode is waiting; otherwise the last chunk length asked for before
         * output was enabled.
         */
        private Integer pendingChunk;

        BodyOnlyChunking(HttpsURLConnection d) {
            // The superclass needs a URL; the wrapped connection's URL is passed only to satisfy
            // it.
            super(d.getURL());
            this.d = d;
        }

        private void applyChunking() {
            // Cleared after use so a later getOutputStream does not apply the mode a second time.
            if (pendingChunk != null) {
                d.setChunkedStreamingMode(pendingChunk);
                pendingChunk = null;
            }
        }

        /**
         * For a GET, setChunkedStreamingMode(0) only stores 0 here, so when getResponseCode runs
         * the real connection has no streaming mode and sends a request with no body. If output is
         * already on, the length goes straight through.
         */
        @Override public void setChunkedStreamingMode(int chunklen) { if (d.getDoOutput()) d.setChunkedStreamingMode(chunklen); else pendingChunk = chunklen; }
        /**
         * setDoOutput(false) leaves a held-back length waiting; true applies it before any body is
         * written.
         */
        @Override public void setDoOutput(boolean b) { d.setDoOutput(b); if (b) applyChunking(); }
        /**
         * With output off, the held-back length stays unapplied and the real connection's
         * getOutputStream raises its ProtocolException.
         */
        @Override public OutputStream getOutputStream() throws IOException { if (d.getDoOutput()) applyChunking(); return d.getOutputStream(); }

        // ---- plain delegation ----
        @Override public void connect() throws IOException { d.connect(); }
        /**
         * Everything from here on forwards to the wrapped connection, so headers, timeouts and TLS
         * settings set on the wrapper take effect on the real request.
         */
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return d.getPeerPrincipal(); }
        @Override public Principal getLocalPrincipal() { return d.getLocalPrincipal(); }
        @Override public void setHostnameVerifier(HostnameVerifier v) { d.setHostnameVerifier(v); }
        @Override public HostnameVerifier getHostnameVerifier() { return d.getHostnameVerifier(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory f) { d.setSSLSocketFactory(f); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return d.getSSLSocketFactory(); }
        @Override public void setAuthenticator(Authenticator a) { d.setAuthenticator(a); }
        @Override public void setRequestMethod(String m) throws java.net.ProtocolException { d.setRequestMethod(m); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        /**
         * This is the call that would fail if a body-less request carried a streaming mode; by now
         * that mode has either been held back or applied with a body.
         */
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public void setFixedLengthStreamingMode(int n) { d.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { d.setFixedLengthStreamingMode(n); }
        @Override public void setInstanceFollowRedirects(boolean b) { d.setInstanceFollowRedirects(b); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public long getHeaderFieldDate(String n, long def) { return d.getHeaderFieldDate(n, def); }
        @Override public Permission getPermission() throws IOException { return d.getPermission(); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public int getHeaderFieldInt(String n, int def) { return d.getHeaderFieldInt(n, def); }
        @Override public long getHeaderFieldLong(String n, long def) { return d.getHeaderFieldLong(n, def); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public Object getContent() throws IOException { return d.getContent(); }
        @Override @SuppressWarnings("rawtypes") public Object getContent(Class[] classes) throws IOException { return d.getContent(classes); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public int getContentLength() { return d.getContentLength(); }
        @Override public long getContentLengthLong() { return d.getContentLengthLong(); }
        @Override public String getContentEncoding() { return d.getContentEncoding(); }
        @Override public long getExpiration() { return d.getExpiration(); }
        @Override public long getDate() { return d.getDate(); }
        @Override public long getLastModified() { return d.getLastModified(); }
        @Override public URL getURL() { return d.getURL(); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setDoInput(boolean b) { d.setDoInput(b); }
        @Override public boolean getDoInput() { return d.getDoInput(); }
        @Override public void setAllowUserInteraction(boolean b) { d.setAllowUserInteraction(b); }
        @Override public boolean getAllowUserInteraction() { return d.getAllowUserInteraction(); }
        @Override public void setUseCaches(boolean b) { d.setUseCaches(b); }
        @Override public boolean getUseCaches() { return d.getUseCaches(); }
        @Override public void setIfModifiedSince(long t) { d.setIfModifiedSince(t); }
        @Override public long getIfModifiedSince() { return d.getIfModifiedSince(); }
        @Override public boolean getDefaultUseCaches() { return d.getDefaultUseCaches(); }
        @Override public void setDefaultUseCaches(boolean b) { d.setDefaultUseCaches(b); }
        @Override public void setRequestProperty(String k, String v) { d.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { d.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return d.getRequestProperty(k); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void setConnectTimeout(int t) { d.setConnectTimeout(t); }
        @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
        @Override public void setReadTimeout(int t) { d.setReadTimeout(t); }
        @Override public int getReadTimeout() { return d.getReadTimeout(); }
        /**
         * The prefix shows in logs that a connection went through this wrapper.
         */
        @Override public String toString() { return "BodyOnlyChunking:" + d; }
    }
}
