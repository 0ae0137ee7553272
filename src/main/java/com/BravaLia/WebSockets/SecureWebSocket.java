/*
 * Opens one TLS WebSocket per call to a signaling endpoint and checks the server against a
 * certificate the caller passes as base64, then reports progress, errors and incoming text back to
 * JavaScript as device events. connectWebSocket closes any earlier socket, checks its arguments,
 * builds a client through getClient and stores the new socket in currentWebSocket. The listener
 * callbacks, stopConnection and connectWebSocket all change that field while holding this object's
 * monitor. The promise settles in onOpen or onFailure, and every event goes out through sendEvent.
 */
package com.BravaLia.WebSockets;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class SecureWebSocket extends ReactContextBaseJavaModule {
    private static final String TAG = "SecureWebSocket";
    private ReactApplicationContext reactContext;
    /**
     * The single socket in use: it is replaced on each connect and set to null by stopConnection,
     * so the callbacks can tell whether they belong to the current socket.
     */
    private WebSocket currentWebSocket;

    public SecureWebSocket(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Builds a client whose TLS checks use a key store holding only the decoded certificate as
     * anchor. It returns null after logging on any exception, and connectWebSocket reports that as
     * invalid pemContent. The input must be bare base64, because the basic decoder throws
     * IllegalArgumentException on header lines or line breaks, and the catch block receives that.
     */
    private OkHttpClient getClient(String base64Cert) {
        try {
            // Decode the base64 certificate
            byte[] decodedCert = Base64.getDecoder().decode(base64Cert);
            ByteArrayInputStream certificateInput = new ByteArrayInputStream(decodedCert);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate certificate;
            try {
                certificate = certificateFactory.generateCertificate(certificateInput);
            } finally {
                certificateInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty key store, and setCertificateEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);

            // Create a TrustManager that trusts the certificate in our KeyStore
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            // OkHttp gets the same X509TrustManager that backs the socket factory, so its own
            // chain handling matches the TLS handshake.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "Error creating OkHttpClient", e);
            return null;  // The certificate could not be read
        }
    }

    @ReactMethod
    public synchronized void connectWebSocket(String url, String port, String jwtToken, String pemContent, String receiverId, Promise promise) {
        // The old socket is closed before validation, so a call that later fails validation still
        // ends the previous connection.
        if (currentWebSocket != null) {
            currentWebSocket.close(1000, "Closing existing connection");
            currentWebSocket = null;
        }

        if (url == null || url.isEmpty()) {
            sendErrorEvent("No URL provided for WebSocket connection");
            promise.reject("ERROR", "No URL provided for WebSocket connection");
            return;
        }

        if (jwtToken == null || jwtToken.isEmpty()) {
            sendErrorEvent("No JWT token provided for WebSocket connection");
            promise.reject("ERROR", "No JWT token provided for WebSocket connection");
            return;
        }

        if (pemContent == null || pemContent.isEmpty()) {
            sendErrorEvent("No pemContent provided for WebSocket connection");
            promise.reject("ERROR", "No pemContent provided for WebSocket connection");
            return;
        }

        String signalingUrl = String.format("wss://%s:%s/ws/receiver/%s", url, port, receiverId);
        // This is sent before the client is built, so a bad certificate produces
        // "websocket_connecting" followed by an error event.
        sendStatusEvent("websocket_connecting");

        OkHttpClient client = getClient(pemContent);  // Pass the pemContent to generate the client
        if (client == null) {
            sendErrorEvent("Invalid pemContent for WebSocket connection");
            promise.reject("ERROR", "Invalid pemContent for WebSocket connection");
            return;
        }
        Request request = new Request.Builder()
                .url(signalingUrl)
                .addHeader("Authorization", "Bearer " + jwtToken)
                .build();
        // newWebSocket returns at once and connects in the background, with callbacks on OkHttp
        // threads, so the promise is settled later by onOpen or onFailure.
        currentWebSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sendStatusEvent("websocket_connected");
                promise.resolve(null);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                sendMessageEvent(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "WebSocket error", t);
                sendErrorEvent("WebSocket error: " + t.getMessage());
                promise.reject("ERROR", t);  // Reject the promise if there's an error
                // Only stop if this socket is still the current one
                synchronized (SecureWebSocket.this) {
                    if (currentWebSocket == webSocket) {
                        stopConnection();
                    }
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Runs once the close handshake has finished, and this includes sockets that
                // stopConnection has already cleared.
                sendStatusEvent("WebSocket closed");
                synchronized (SecureWebSocket.this) {
                    if (currentWebSocket == webSocket) {
                        stopConnection();
                    }
                }
            }
        });
    }

    @ReactMethod
    public void sendMessage(String message) {
        // Does nothing when there is no current socket, and no event is sent for the dropped
        // message.
        if (currentWebSocket != null) {
            currentWebSocket.send(message);
        }
    }

    @ReactMethod
    public synchronized void stopConnection() {
        if (currentWebSocket != null) {
            // 1000 is the normal-closure code defined for WebSocket. Clearing the field makes
            // later callbacks from this socket fail their identity check, so they do not call stop
            // again.
            currentWebSocket.close(1000, "Closing connection");
            currentWebSocket = null;
        }
    }

    private void sendStatusEvent(String status) {
        WritableMap params = Arguments.createMap();
        params.putString("status", status);
        sendEvent("WebSocketStatus", params);
    }

    private void sendErrorEvent(String error) {
        WritableMap params = Arguments.createMap();
        params.putString("error", error);
        sendEvent("WebSocketError", params);
    }

    private void sendMessageEvent(String message) {
        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        sendEvent("WebSocketMessage", params);
    }

    /**
     * JavaScript listeners subscribe by eventName: "WebSocketStatus", "WebSocketError" or
     * "WebSocketMessage". Each params map carries a single key: status, error or message.
     */
    private void sendEvent(String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        // JavaScript looks up this module by this name in the native modules registry.
        return "SecureWebSocket";
    }
}
