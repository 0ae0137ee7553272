/*
 * Serves files to socket clients for a React Native app and reports progress to JavaScript as
 * events. start opens a server socket on a port chosen by the system, resolves the promise with
 * that port and runs a ServerSocketTask that accepts connections. Each connection gets its own
 * FileCopy thread: it reads one line from the client, maps it to a file under filesRootDir through
 * fileMap, streams that file back and emits CONNECTED, DOWNLOAD_PROGRESS, ERROR and DISCONNECTED
 * events. close shuts the server socket, which ends the accept loop and interrupts any copy
 * threads still running.
 */
package com.zalnoria.neonupdater;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class RNNeonUpdaterModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RNNeonUpdater";
    /**
     * Bytes read from the file and written to the client on each pass of the FileCopy loop.
     */
    private static final int TRANSFER_BUFFER_SIZE = 8192;


    /**
     * At most one accept task is kept; isTaskRunning treats a non-null but finished thread as not
     * running.
     */
    private ServerSocketTask serverSocketTask = null;
    /**
     * Written by start and read by FileCopy threads, so a new start changes what later clients
     * receive.
     */
    private String filesRootDir = null;
    private ReadableMap fileMap = null;
    private final ReactApplicationContext reactContext;

    /**
     * toString supplies the exact event name that JavaScript listeners subscribe to.
     */
    enum EventName {
        CONNECTED("CONNECTED"),
        DOWNLOAD_PROGRESS("DOWNLOAD_PROGRESS"),
        ERROR("ERROR"),
        DISCONNECTED("DISCONNECTED"),
        STOPPED("STOPPED");

        private final String name;

        EventName(String name) {
            this.name = name;
        }

        public boolean equalsName(String otherName) {
            return name.equals(otherName);
        }

        public String toString() {
            return this.name;
        }
    }


    public RNNeonUpdaterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Every send*Event helper builds its parameter map and routes through here to the device event
     * emitter.
     */
    private void sendEvent(EventName eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName.toString(), params);
    }

    private void sendConnectedEvent(String client) {
        WritableMap params = Arguments.createMap();
        params.putString("client", client);

        sendEvent(EventName.CONNECTED, params);
    }

    private void sendErrorEvent(String client, String error) {
        WritableMap params = Arguments.createMap();
        params.putString("client", client);
        params.putString("error", error);

        sendEvent(EventName.ERROR, params);
    }

    /**
     * progress is a whole percentage computed in FileCopy.run.
     */
    private void sendDownloadEvent(String client, String fileName, int progress) {
        WritableMap params = Arguments.createMap();
        params.putString("client", client);
        params.putString("fileName", fileName);
        params.putInt("percentage", progress);

        sendEvent(EventName.DOWNLOAD_PROGRESS, params);
    }

    private void sendDisconnectedEvent(String client) {
        WritableMap params = Arguments.createMap();
        params.putString("client", client);

        sendEvent(EventName.DISCONNECTED, params);
    }

    private void sendStoppedEvent() {
        WritableMap params = Arguments.createMap();

        sendEvent(EventName.STOPPED, params);
    }


    private boolean isTaskRunning() {
        return serverSocketTask != null && serverSocketTask.isAlive();
    }


    /**
     * Rejects with E_ALREADY_RUNNING while a live task exists. On an IOException it emits ERROR
     * with an empty client and rejects with E_START_FAILED.
     */
    @ReactMethod
    public void start(final String fileDir, ReadableMap fileMap, final Promise promise) {
        if (isTaskRunning()) {
            promise.reject("E_ALREADY_RUNNING", "server running");
            return;
        }

        // Set before the thread starts so every copy thread sees this call's directory and map.
        this.filesRootDir = fileDir;
        this.fileMap = fileMap;

        try {
            // Port 0 asks the system for a free port; the promise resolves with it so the caller
            // knows where clients must connect.
            ServerSocket serverSocket = new ServerSocket(0);
            int port = serverSocket.getLocalPort();
            serverSocketTask = new ServerSocketTask(serverSocket);
            serverSocketTask.start();

            Log.v(TAG, "start server socket at port " + port);


            promise.resolve(port);
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorEvent("", e.getMessage());
            promise.reject("E_START_FAILED", e);
        }
    }

    @ReactMethod
    public void isRunning(final Promise promise) {
        promise.resolve(isTaskRunning());
    }

    @ReactMethod
    public void close(final Promise promise) {
        // Resolves without emitting STOPPED when there is nothing to close.
        if (serverSocketTask == null) {
            promise.resolve(null);
            return;
        }

        try {
            serverSocketTask.close();
            // Clearing the field lets a later start create a new server even if the old thread has
            // not finished exiting.
            serverSocketTask = null;

            sendStoppedEvent();

            promise.resolve(null);
        } catch (Exception e) {
            sendErrorEvent("", e.getMessage());
            promise.reject("E_CLOSE_FAILED", e);
        }
    }

    /**
     * Lets JavaScript rename the defaults: with fileMap {"ota_ab.zip": "ota_v2.zip"} the zip
     * request serves ota_v2.zip, and a missing key keeps the default name.
     */
    private String getFileName(String defaultName) {
        String fileName = fileMap.hasKey(defaultName) ? fileMap.getString(defaultName) : defaultName;
        Log.v(TAG, "getFileName from " + defaultName + " return " + fileName);
        return fileName;
    }

    private String getClientAddress(Socket clientSocket) {
        return clientSocket.getInetAddress().getHostAddress();
    }

    public class FileCopy extends Thread {
        private Socket socket;

        public FileCopy(Socket socket) {
            this.socket = socket;
        }

        /**
         * File.length gives 0 for a path that does not exist.
         */
        private long getFileSize(String path) {
            File file = new File(path);
            return file.length();
        }

        @Override
        public void run() {
            String client = getClientAddress(this.socket);
            InputStream input = null;

            try {
                sendConnectedEvent(client);

                InputStream inputStream = this.socket.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // The client's first line is its whole request; it is only checked for containing
                // ".json" or ".zip".
                String fileName = bufferedReader.readLine();
                Log.v(TAG, "FileName : " + fileName);

                OutputStream outputStream = this.socket.getOutputStream();
                long fileSize;

                ContentResolver contentResolver = reactContext.getContentResolver();
                Log.v(TAG, "filepathuri : " + filesRootDir);
                String actualFileName = null;
                // ".json" is tested first, so a request containing both extensions is served the
                // JSON file.
                if (fileName.contains(".json")) {
                    actualFileName = getFileName("config-ab.json");
                } else if (fileName.contains(".zip")) {
                    actualFileName = getFileName("ota_ab.zip");
                }

                String filePath = filesRootDir + File.separator + actualFileName;

                File file = new File(filePath);
                Uri uri = Uri.fromFile(file);

                input = contentResolver.openInputStream(uri);

                if (input == null) {
                    sendErrorEvent(client, "cannot find file " + fileName);
                    return;
                }

                // The size on disk is the denominator for the progress percentage.
                fileSize = getFileSize(filePath);
                Log.v(TAG, "File copy started, Size :" + fileSize);

                long total = 0;
                int len = 0;
                byte[] buffer = new byte[TRANSFER_BUFFER_SIZE];
                int oldPercentage = 0;
                int percentage = 0;
                sendDownloadEvent(client, fileName, percentage);

                // interrupted() checks and clears this thread's interrupt flag, so after
                // ServerSocketTask interrupts it the copy stops once the current chunk is written.
                while (!interrupted() && (len = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                    total += len;

                    // Example: 4096 of 16384 bytes gives 25. An event is sent only when this whole
                    // number changes, so a 16384-byte file read in two 8192-byte chunks yields
                    // events 0, 50 and 100.
                    percentage = (int) (total * 100 / fileSize);
                    if (percentage != oldPercentage) {
                        Log.v(TAG, String.format("client %s oldPercentage %d percentage %d", client, oldPercentage, percentage));
                        sendDownloadEvent(client, fileName, percentage);

                        oldPercentage = percentage;
                    }
                }
            } catch (FileNotFoundException e) {
                sendErrorEvent(client, e.getMessage());
            } catch (IOException e) {
                sendErrorEvent(client, e.getMessage());
            } catch (Exception e) {
                sendErrorEvent(client, e.getMessage());
            } finally {
                // Runs on success and on every error, so DISCONNECTED always follows, even after
                // an ERROR event.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (!this.socket.isClosed()) {
                        this.socket.close();
                    }
                } catch (IOException ignored) {
                }
                sendDisconnectedEvent(getClientAddress(this.socket));
            }
        }
    }

    public class ServerSocketTask extends Thread {
        private ServerSocket serverSocket;

        public ServerSocketTask(ServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        /**
         * Called from the module's close and again from run's finally; the isClosed check makes
         * the second call do nothing.
         */
        public void close() {
            if (!serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                    // Closing the socket is what unblocks accept; the interrupt also stops the
                    // loop condition.
                    interrupt();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public void run() {
            // Owned by the accept thread alone, so it is not shared with other threads.
            List<Thread> copyThreadList = new ArrayList<>();
            Socket client = null;


            try {
                while (!isInterrupted()) {
                    // Blocks until a client connects; when the socket is closed this throws,
                    // ending the loop through the IOException handler.
                    client = serverSocket.accept();

                    // clean finished copy threads
                    for (Thread copyThread : new ArrayList<>(copyThreadList)) {
                        if (!copyThread.isAlive()) {
                            copyThreadList.remove(copyThread);
                        }
                    }

                    Thread copyThread = new FileCopy(client);
                    copyThread.start();
                    copyThreadList.add(copyThread);
                }

            } catch (IOException e) {
                // server socket closed, stop accepting clients
            } finally {
                // Ensures the server socket is closed, then interrupts copy threads still
                // transferring so they stop after their current chunk.
                close();
                for (Thread thread : copyThreadList) {
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return TAG;
    }

}
