/*
 * Runs SecureWebSocket against a local TLS MockWebServer whose certificate is signed by a CA
 * generated for each test. JsHost's mock emitter records the events the module sends, and mock
 * Promises record how each connect ends. setUp builds the module through its package, serves a
 * localhost certificate and queues one WebSocket upgrade. That upgrade's listener pushes server
 * sockets and received text into queues, which the tests poll with a timeout because the
 * connection runs on other threads. tearDown stops the connection before shutting the server down.
 */
package com.BravaLia.WebSockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.zalnoria.mirroring.JsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class SecureWebSocketTest {
    /**
     * Upper bound for each asynchronous poll or timed verify; these return as soon as their
     * condition holds.
     */
    private static final long WAIT_MS = 10_000;

    /**
     * A root CA that may sign leaf certificates directly but allows no intermediate CAs.
     */
    private final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
    private final JsHost host = new JsHost();
    private final MockWebServer server = new MockWebServer();
    /**
     * Both queues are filled on the server's listener thread and drained by the test thread, so a
     * blocking queue is needed.
     */
    private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> serverHeard = new LinkedBlockingQueue<>();
    private SecureWebSocket module;

    @Before
    public void setUp() {
        module = (SecureWebSocket) new SecureWebSocketPackage().createNativeModules(host.context).get(0);
        serveCertificateFor("localhost");
        // Only one response is queued, so only the first request to this server is upgraded to a
        // WebSocket.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSockets.add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                serverHeard.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Records the close code, then answers the close so the closing handshake
                // completes on both ends.
                serverHeard.add("closing " + code);
                webSocket.close(code, null);
            }
        }));
    }

    @After
    public void tearDown() throws Exception {
        module.stopConnection();
        server.shutdown();
    }

    private void serveCertificateFor(String hostname) {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(hostname).signedBy(ca).build();
        // Replaces any earlier TLS setup, which is how serverCertificateForAnotherHost swaps in a
        // certificate after setUp; no tunnel proxy is used.
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate, ca.certificate()).build().sslSocketFactory(), false);
    }

    private static String base64Der(HeldCertificate certificate) throws Exception {
        // Base64 of the DER bytes, the pemContent form connect accepts here; the same CA as PEM
        // text with headers is rejected in the argument test.
        return Base64.getEncoder().encodeToString(certificate.certificate().getEncoded());
    }

    private Promise connect(String pemContent) {
        Promise promise = mock(Promise.class);
        module.connectWebSocket("localhost", String.valueOf(server.getPort()), "jwt-1", pemContent, "receiver-7", promise);
        return promise;
    }

    private void connected() throws Exception {
        // Resolving with null is the success signal of connectWebSocket, so this waits until the
        // connection has opened.
        verify(connect(base64Der(ca)), timeout(WAIT_MS)).resolve(null);
    }

    private void verifyEvent(String name, Object... keysAndValues) {
        // JavaOnlyMap compares by entries, so the emitted map must hold exactly these keys and
        // values.
        verify(host.emitter, timeout(WAIT_MS)).emit(name, JavaOnlyMap.of(keysAndValues));
    }

    @Test
    public void connectOpensTheReceiverPathWithTheBearerTokenTrustingTheGivenCa() throws Exception {
        connected();

        // The upgrade request shows that the receiver id becomes the last path segment and the
        // token goes into a Bearer header.
        RecordedRequest request = server.takeRequest(WAIT_MS, TimeUnit.MILLISECONDS);
        assertEquals("/ws/receiver/receiver-7", request.getPath());
        assertEquals("Bearer jwt-1", request.getHeader("Authorization"));
        // InOrder proves that the connecting status is emitted before the connected one.
        InOrder order = inOrder(host.emitter);
        order.verify(host.emitter).emit("WebSocketStatus", JavaOnlyMap.of("status", "websocket_connecting"));
        order.verify(host.emitter).emit("WebSocketStatus", JavaOnlyMap.of("status", "websocket_connected"));
    }

    @Test
    public void serverTextArrivesAsMessageEvent() throws Exception {
        connected();

        // The socket the server's onOpen queued; text sent on it must reach JS as a
        // WebSocketMessage event.
        serverSockets.poll(WAIT_MS, TimeUnit.MILLISECONDS).send("hello receiver");

        verifyEvent("WebSocketMessage", "message", "hello receiver");
    }

    @Test
    public void sendMessageReachesTheServer() throws Exception {
        connected();

        module.sendMessage("hello server");

        assertEquals("hello server", serverHeard.poll(WAIT_MS, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopConnectionClosesWithCode1000() throws Exception {
        connected();

        module.stopConnection();

        // 1000 is the normal-closure code, echoed back by the server's onClosing listener.
        assertEquals("closing 1000", serverHeard.poll(WAIT_MS, TimeUnit.MILLISECONDS));
        verifyEvent("WebSocketStatus", "status", "WebSocket closed");
    }

    @Test
    public void missingOrUnreadableArgumentsRejectWithTheirOwnMessage() throws Exception {
        String pem = base64Der(ca);
        String[][] cases = {
                {"", "jwt", pem, "No URL provided for WebSocket connection"},
                {"localhost", "", pem, "No JWT token provided for WebSocket connection"},
                {"localhost", "jwt", "", "No pemContent provided for WebSocket connection"},
                {"localhost", "jwt", ca.certificatePem(), "Invalid pemContent for WebSocket connection"},
        };
        for (String[] c : cases) {
            Promise promise = mock(Promise.class);
            module.connectWebSocket(c[0], "443", c[1], c[2], "receiver-7", promise);
            // Verified without a timeout, so each rejection must happen before connectWebSocket
            // returns, with no network attempt.
            verify(promise).reject("ERROR", c[3]);
            // The four messages differ, so each verify matches only its own case's event.
            verify(host.emitter).emit("WebSocketError", JavaOnlyMap.of("error", c[3]));
        }
    }

    @Test
    public void serverCertificateFromAnotherCaFails() throws Exception {
        // A second, unrelated CA; the server's certificate does not chain to it, so the TLS
        // handshake must fail.
        HeldCertificate otherCa = new HeldCertificate.Builder().certificateAuthority(0).build();

        Promise promise = connect(base64Der(otherCa));

        verify(promise, timeout(WAIT_MS)).reject(eq("ERROR"), any(Throwable.class));
        verify(host.emitter).emit(eq("WebSocketError"), argThat(params ->
                ((ReadableMap) params).getString("error").startsWith("WebSocket error: ")));
        // No WebSocket was ever opened on the server side.
        assertTrue(serverSockets.isEmpty());
    }

    @Test
    public void serverCertificateForAnotherHostFails() throws Exception {
        // The certificate names example.com while the client dials localhost, so hostname
        // verification fails even though the CA is trusted.
        serveCertificateFor("example.com");

        Promise promise = connect(base64Der(ca));

        verify(promise, timeout(WAIT_MS)).reject(eq("ERROR"), any(Throwable.class));
        // TLS fails before any HTTP request is sent, so the server records none.
        assertEquals(0, server.getRequestCount());
    }
}
