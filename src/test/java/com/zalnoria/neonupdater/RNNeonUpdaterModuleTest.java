/*
 * Tests RNNeonUpdaterModule's file server, which is started on a temporary folder with a map of
 * file names. Each client connects over loopback, sends a file name ending in a newline and reads
 * until the server closes the socket. JsHost's mock emitter records the CONNECTED,
 * DOWNLOAD_PROGRESS, ERROR, DISCONNECTED and STOPPED events. start captures the port the module
 * resolves, and tearDown closes the module after every test, whether or not a server is still
 * running.
 */
package com.zalnoria.neonupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.zalnoria.mirroring.JsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RNNeonUpdaterModuleTest {
    private static final long WAIT_MS = 10_000;
    /**
     * Expected payload of CONNECTED and DISCONNECTED events for a client on the loopback address.
     */
    private static final JavaOnlyMap CLIENT = JavaOnlyMap.of("client", "127.0.0.1");

    @Rule
    public TemporaryFolder fileDir = new TemporaryFolder();

    private final JsHost host = new JsHost();
    private RNNeonUpdaterModule module;

    @Before
    public void setUp() {
        module = (RNNeonUpdaterModule) new RNNeonUpdaterPackage().createNativeModules(host.context).get(0);
    }

    @After
    public void tearDown() {
        module.close(mock(Promise.class));
    }

    /**
     * Verified without a timeout, so start must resolve before returning; the value is the
     * listening port as an Integer.
     */
    private int start(ReadableMap fileMap) {
        Promise promise = mock(Promise.class);
        module.start(fileDir.getRoot().getPath(), fileMap, promise);
        ArgumentCaptor<Object> port = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(port.capture());
        return (Integer) port.getValue();
    }

    private byte[] writeFile(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // The random generator is seeded with the size, so each file's content is reproducible and
        // files of different sizes differ.
        new Random(size).nextBytes(bytes);
        Files.write(fileDir.newFile(name).toPath(), bytes);
        return bytes;
    }

    private static Socket ask(int port, String fileName) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        OutputStream out = socket.getOutputStream();
        out.write((fileName + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return socket;
    }

    /**
     * readAllBytes blocks until the server closes its end; try-with-resources then closes the
     * client socket.
     */
    private static byte[] readAll(Socket socket) throws IOException {
        try (socket) {
            return socket.getInputStream().readAllBytes();
        }
    }

    /**
     * Gathers percentages from every DOWNLOAD_PROGRESS event for one file name, in emission order,
     * and checks that each event names the loopback client.
     */
    private List<Integer> progressOf(String fileName) {
        ArgumentCaptor<Object> params = ArgumentCaptor.forClass(Object.class);
        verify(host.emitter, atLeastOnce()).emit(eq("DOWNLOAD_PROGRESS"), params.capture());
        List<Integer> percentages = new ArrayList<>();
        for (Object value : params.getAllValues()) {
            ReadableMap map = (ReadableMap) value;
            assertEquals("127.0.0.1", map.getString("client"));
            if (fileName.equals(map.getString("fileName"))) {
                percentages.add(map.getInt("percentage"));
            }
        }
        return percentages;
    }

    /**
     * True only for strictly rising values starting at 0 and ending at 100; [0, 50, 100] passes,
     * while [0, 100, 100] fails on the repeat and [100] fails on length.
     */
    private static boolean isAscendingFrom0To100(List<Integer> percentages) {
        for (int i = 1; i < percentages.size(); i++) {
            if (percentages.get(i) <= percentages.get(i - 1)) return false;
        }
        return percentages.size() >= 2 && percentages.get(0) == 0 && percentages.get(percentages.size() - 1) == 100;
    }

    @Test
    public void startResolvesAPortAndRefusesASecondStart() {
        assertTrue(start(new JavaOnlyMap()) > 0);

        Promise second = mock(Promise.class);
        module.start(fileDir.getRoot().getPath(), new JavaOnlyMap(), second);

        // A second start on a running module is rejected rather than opening another server.
        verify(second).reject("E_ALREADY_RUNNING", "server running");
    }

    @Test
    public void servesTheMappedZipAndTheDefaultJsonToTwoClientsAtOnce() throws Exception {
        byte[] zip = writeFile("update-1.zip", 50_000);
        byte[] json = writeFile("config-ab.json", 300);
        // Decoy under the mapped key; the client asking for update.zip must get the 50,000-byte
        // update-1.zip, not these 10 bytes.
        writeFile("ota_ab.zip", 10);
        File zipFile = new File(fileDir.getRoot(), "update-1.zip");
        AtomicBoolean zipClosed = new AtomicBoolean();
        // Registers a stream for the zip's file URI with the shadow content resolver, so when the
        // module reads it this stream is used and zipClosed shows it was closed.
        shadowOf(host.context.getContentResolver()).registerInputStream(Uri.fromFile(zipFile),
                new FileInputStream(zipFile) {
                    @Override
                    public void close() throws IOException {
                        zipClosed.set(true);
                        super.close();
                    }
                });
        int port = start(JavaOnlyMap.of("ota_ab.zip", "update-1.zip"));

        // Both clients connect before either reads, so the two transfers run at the same time.
        Socket zipClient = ask(port, "update.zip");
        Socket jsonClient = ask(port, "x.json");

        assertArrayEquals(zip, readAll(zipClient));
        assertArrayEquals(json, readAll(jsonClient));
        // Waits until both connections have ended; after that, the connect count and progress
        // events can be checked without timeouts.
        verify(host.emitter, timeout(WAIT_MS).times(2)).emit("DISCONNECTED", CLIENT);
        verify(host.emitter, times(2)).emit("CONNECTED", CLIENT);
        assertTrue(isAscendingFrom0To100(progressOf("update.zip")));
        assertTrue(isAscendingFrom0To100(progressOf("x.json")));
        assertTrue(zipClosed.get());
    }

    @Test
    public void missingFileSendsErrorThenDisconnected() throws Exception {
        int port = start(new JavaOnlyMap());

        // A name with no matching file returns zero bytes before the server closes the connection.
        assertEquals(0, readAll(ask(port, "update.zip")).length);

        verify(host.emitter, timeout(WAIT_MS)).emit("DISCONNECTED", CLIENT);
        InOrder order = inOrder(host.emitter);
        // The error, tagged with the client address, must come before the disconnect.
        order.verify(host.emitter).emit(eq("ERROR"), argThat(params ->
                "127.0.0.1".equals(((ReadableMap) params).getString("client"))
                        && ((ReadableMap) params).getString("error") != null));
        order.verify(host.emitter).emit("DISCONNECTED", CLIENT);
        // No progress is reported for a file that was never sent.
        verify(host.emitter, times(0)).emit(eq("DOWNLOAD_PROGRESS"), any());
    }

    @Test
    public void isRunningFollowsTheServer() {
        start(new JavaOnlyMap());
        Promise running = mock(Promise.class);
        module.isRunning(running);

        module.close(mock(Promise.class));
        Promise stopped = mock(Promise.class);
        module.isRunning(stopped);

        verify(running).resolve(true);
        verify(stopped).resolve(false);
    }

    @Test
    public void closeStopsTheServer() {
        int port = start(new JavaOnlyMap());
        Promise closed = mock(Promise.class);
        module.close(closed);

        verify(closed).resolve(null);
        verify(host.emitter).emit("STOPPED", new JavaOnlyMap());
        // The port no longer accepts connections once close has returned.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());

        Promise closedAgain = mock(Promise.class);
        module.close(closedAgain);
        verify(closedAgain).resolve(null);
        // The second close still resolves but emits nothing, leaving STOPPED as the only event.
        verify(host.emitter, times(1)).emit(anyString(), any());
    }
}
