/*
 * Tests reading, writing and big downloads over a classic connection, with the test playing the
 * controller through the socket shadow. What the app writes lands in a pipe that the test drains,
 * and what the controller sends is fed into the app's input stream. Every test starts connected,
 * so Unity has already received LifeCycle(Resume) and ConnectBluetooth(True).
 */
package com.prinotra.task2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.prinotra.sdk.BtConection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The jobs on a classic link, with Robolectric's socket playing the controller. */
@RunWith(RobolectricTestRunner.class)
public class ClassicLinkTest {
    private UnityPlayerNativeActivity activity;
    private MyApp app;
    private ShadowBluetoothSocket controller;

    @Before
    public void connect() throws Exception {
        activity = AppStart.launch().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.DoConnectBluetooth("00:19:01:AA:BB:01");
        Harness.idleUntil(() -> Harness.unity().contains("ConnectBluetooth(True)"), 3000);
        app = (MyApp) activity.getApplication();
        // mSocket is private to BtConection, so reflection fetches it; renaming that field breaks
        // every test here.
        Field socket = BtConection.class.getDeclaredField("mSocket");
        socket.setAccessible(true);
        controller = shadowOf((BluetoothSocket) socket.get(app.connection));
    }

    @After
    public void debugOff() {
        // debugPrint is static and would otherwise stay on for later tests.
        UnityPlayerNativeActivity.debugPrint = false;
    }

    /** What the app has written so far. */
    private byte[] received() throws IOException {
        // Reading drains the pipe, so each call returns only the bytes written since the previous
        // call.
        PipedInputStream sink = controller.getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        if (data.length > 0)
            sink.read(data);
        return data;
    }

    private List<String> sinceConnect() {
        List<String> sent = Harness.unity();
        return sent.subList(2, sent.size());
    }

    @Test
    public void writesReachTheSocket() throws Exception {
        activity.WriteString("\n");
        activity.WriteString("GO\n");
        activity.WriteBuffer(new byte[] {1, 2, 3, 4}, 1, 2);
        // A lone "\n" goes out as 0x0D, while "GO\n" keeps its newline; WriteBuffer with offset 1
        // and count 2 sends only 2 and 3.
        assertArrayEquals(new byte[] {0x0D, 'G', 'O', '\n', 2, 3}, received());
    }

    @Test
    public void readsReturnWhatCame() throws Exception {
        // A short read timeout lets the empty read below return -1 quickly.
        app.readTimeout = 100;
        controller.getInputStreamFeeder().write(new byte[] {1, 2, 3});
        assertEquals(3, activity.AvailableCount());
        assertArrayEquals(new byte[] {1, 2, 3}, activity.ReadBuffer(new byte[5], 0, 5));

        controller.getInputStreamFeeder().write(9);
        assertEquals(9, activity.ReadByte());
        // With nothing waiting, ReadByte gives -1 after the timeout; a 0xFF byte comes back as
        // 255, so the two never clash.
        assertEquals(-1, activity.ReadByte());
        controller.getInputStreamFeeder().write(0xFF);
        assertEquals(0xFF, activity.ReadByte());

        controller.getInputStreamFeeder().write(new byte[] {7, 7});
        // Discarding drops the bytes still in the stream, so the count returns to 0.
        activity.DiscardInBuffer();
        assertEquals(0, activity.AvailableCount());
    }

    @Test
    public void downloadWritesUnitsAndReportsProgress() throws Exception {
        byte[] program = new byte[300];
        for (int i = 0; i < program.length; i++)
            program[i] = (byte) i;
        activity.DoDownloadBigData(program);
        Harness.idleUntil(() -> Harness.unity().contains("DownloadBigData(True)"), 5000);
        assertArrayEquals(program, received());
        // The 300 bytes arrive unchanged, with two progress reports, 96 and 224, before
        // DownloadBigData(True).
        assertEquals(Arrays.asList("DownloadProgress(96)", "DownloadProgress(224)", "DownloadBigData(True)"),
                sinceConnect());
    }

    @Test
    public void downloadFailsOnShortDataAReplyOrALostLink() throws Exception {
        // A 31-byte download is refused without writing anything.
        activity.DoDownloadBigData(new byte[31]);
        Harness.idleUntil(() -> Harness.unity().contains("DownloadBigData(False)"), 6000);
        assertEquals(0, received().length);

        activity.DoDownloadBigData(new byte[2048]);
        // The pipe holds 1024 bytes: the download waits on it until the controller has replied.
        PipedInputStream sink = controller.getOutputStreamSink();
        Harness.idleUntil(() -> available(sink) == 1024, 3000);
        // Any reply during the download makes it fail; the bytes are counted over two drains
        // because the first one frees the pipe for more.
        controller.getInputStreamFeeder().write('!');
        int written = received().length;
        Harness.idleUntil(() -> Collections.frequency(Harness.unity(), "DownloadBigData(False)") == 2, 6000);
        written += received().length;
        assertTrue("wrote " + written, written < 2048);

        // The controller goes away: its end of the pipe is closed and every write fails.
        sink.close();
        activity.DoDownloadBigData(new byte[300]);
        // Waits for either outcome so that a wrong success also ends the wait, then asserts that
        // it did not happen.
        Harness.idleUntil(() -> Harness.unity().contains("DownloadBigData(True)")
                || Collections.frequency(Harness.unity(), "DownloadBigData(False)") == 3, 6000);
        assertFalse(Harness.unity().contains("DownloadBigData(True)"));
    }

    /**
     * Wraps the checked IOException, which a BooleanSupplier lambda cannot throw.
     */
    private static int available(PipedInputStream sink) {
        try {
            return sink.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void closeEndsTheLink() {
        assertTrue(activity.IsOpen());
        activity.Close();
        assertFalse(activity.IsOpen());
        // After Close, AvailableCount gives -1 and a write is reported to Unity as LostConnection.
        assertEquals(-1, activity.AvailableCount());
        activity.WriteString("GO");
        assertTrue(sinceConnect().get(0).startsWith("LostConnection("));
    }

    @Test
    public void debugPrintLogsWritesAsHexOrAscii() {
        UnityPlayerNativeActivity.debugPrint = true;
        activity.WriteBuffer(new byte[] {0x01, (byte) 0xAB}, 0, 2);
        activity.WriteString("GO");
        // Buffers are logged as two-digit lower-case hex, each byte followed by ", ", while
        // strings are logged as text.
        assertEquals("Write: : 01, ab, ", ShadowLog.getLogsForTag("BluetoothLog").get(0).msg);
        assertEquals("Write: : GO", ShadowLog.getLogsForTag("BluetoothLog").get(1).msg);
    }
}
