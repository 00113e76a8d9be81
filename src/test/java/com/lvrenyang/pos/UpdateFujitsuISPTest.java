/*
 * Drives UpdateFujitsuISP against ShadowPL2303Cable and checks both what the cable received and
 * what was broadcast. setUp builds an unopened Pos, registers a receiver that sorts progress
 * indexes and debug texts into two lists, fills the profile, and starts the ISP. Each test opens
 * the port itself when it needs to, then starts stages and uses await to run the main looper until
 * a given text arrives. tearDown quits the ISP and clears the static dump file, so one test's dump
 * setting does not reach the next.
 */
package com.lvrenyang.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Looper;


import com.lvrenyang.pos.UpdateFujitsuISP.ChipdefConstant;
import com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler;
import com.lvrenyang.rw.PL2303Driver;
import com.lvrenyang.rw.TTYTermios;
import com.lvrenyang.rw.USBSerialPort;
import com.lvrenyang.stubs.ShadowPL2303Cable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPL2303Cable.class)
public class UpdateFujitsuISPTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> messages = new ArrayList<>();
    /**
     * UPDATE_INFO index extras in order; -1 would mean a broadcast without an index.
     */
    private final List<Integer> progress = new ArrayList<>();
    private Pos pos;
    private UpdateFujitsuISP isp;
    private final Map<String, Object> profile = new HashMap<>();

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The port is left closed so a test can start a stage before calling open().
        pos = new Pos(new USBSerialPort(usbManager, ShadowPL2303Cable.attach(usbManager)), new PL2303Driver());

        IntentFilter filter = new IntentFilter(UpdateFujitsuISP.DEBUG);
        filter.addAction(UpdateFujitsuISPHandler.DEBUG);
        filter.addAction(UpdateFujitsuISPHandler.UPDATE_INFO);
        // Runs on the main looper, so both lists grow only while await idles it.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (UpdateFujitsuISPHandler.UPDATE_INFO.equals(intent.getAction()))
                    progress.add(intent.getIntExtra(UpdateFujitsuISPHandler.UPDATE_INFO_EXTRA_INDEX, -1));
                else if (UpdateFujitsuISP.DEBUG.equals(intent.getAction()))
                    messages.add(intent.getStringExtra(UpdateFujitsuISP.DEBUG_EXTRA));
                else
                    messages.add(intent.getStringExtra(UpdateFujitsuISPHandler.DEBUG_EXTRA));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // A bare file name; the tests pass the temporary folder with a trailing slash as
        // download's first argument.
        profile.put(ChipdefConstant.DOWNLOADFILE, new String[]{"loader.bin"});
        profile.put(ChipdefConstant.LOADADDRESS, new String[]{"0x20000000"});
        profile.put(ChipdefConstant.BAUD, new String[]{"9600"});
        profile.put(ChipdefConstant.BAUD2, new String[]{"115200"});
        profile.put(ChipdefConstant.STARTADDRESS, new String[]{"0x00000000"});
        profile.put(ChipdefConstant.ENDADDRESS, new String[]{"0x0001FFFF"});

        isp = new UpdateFujitsuISP(pos, context);
        isp.start();
        isp.waitForHandlerReady();
    }

    /**
     * The dump file is static state of the handler class, so it must be reset here, or a later
     * test would keep writing to it.
     */
    @After
    public void tearDown() {
        isp.quit();
        UpdateFujitsuISPHandler.setDumpFile(null);
    }

    /** Opens the port the way the app does. */
    private void open() {
        TTYTermios old = pos.serialPort.termios;
        pos.serialPort.termios = new TTYTermios(9600, TTYTermios.FlowControl.NONE,
                TTYTermios.Parity.NONE, TTYTermios.StopBits.ONE, 8);
        assertEquals(0, pos.mSerial.pl2303_open(pos.serialPort, old));
    }

    private ShadowPL2303Cable cable() {
        return Shadow.extract(pos.serialPort.connection);
    }

    private byte[] writeFile(String name, int length) throws Exception {
        byte[] data = new byte[length];
        // Byte i is (i*37+5) truncated to 8 bits; for example, byte 7 is 264, stored as 0x08.
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * 37 + 5);
        Files.write(new File(folder.getRoot(), name).toPath(), data);
        return data;
    }

    /** Delivers broadcasts until one holds text; false after 10 s. */
    private boolean await(String text) throws InterruptedException {
        // Unlike Example's stageEnds, this scans every message each time and does not stop at
        // "Error", so a text broadcast by an earlier stage also matches.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : messages)
                if (message.contains(text))
                    return true;
            Thread.sleep(10);
        }
        return false;
    }

    private void downloadLoader() throws Exception {
        isp.download(folder.getRoot() + "/", profile, 0);
        assertTrue(await("Download Stage End"));
    }

    @Test
    public void downloadEraseAndBlankCheck() throws Exception {
        byte[] loader = writeFile("loader.bin", 64);
        open();
        downloadLoader();

        // The cable must have received the file with byte 7 changed from 0x08 to 1.
        loader[7] = 1;
        assertArrayEquals(loader, cable().loader);
        // open set 9600, but after the download the line runs at BAUD2.
        assertEquals(115200, cable().lineRate);
        // A 64-byte loader gives 64 progress broadcasts whose indexes count from 0, so the last is
        // 63.
        assertEquals(64, progress.size());
        assertEquals(63, (int) progress.get(63));
        assertTrue(messages.get(0).startsWith("Download File: "));

        isp.erase(profile);
        assertTrue(await("Erase Success"));
        isp.blank_check(profile);
        assertTrue(await("The Flash is blank"));
    }

    @Test
    public void shortLoaderAndClosedPortSendNothing() throws Exception {
        // A 7-byte loader. The first download runs while the port is closed; the second runs after
        // open and must fail reading the file. Only one "Stage: Download" message may appear.
        writeFile("loader.bin", 7);
        isp.download(folder.getRoot() + "/", profile, 0);
        open();
        isp.download(folder.getRoot() + "/", profile, 0);
        assertTrue(await("Error: Exception in read download file"));
        // Erase still works after the failed download. Awaiting it also makes sure every earlier
        // broadcast has been delivered before the checks below.
        isp.erase(profile);
        assertTrue(await("Erase Success"));

        assertNull(cable().loader);
        assertEquals(1, messages.stream().filter(m -> m.equals("Stage: Download\n")).count());
        assertTrue(progress.isEmpty());
    }

    @Test
    public void dumpFileHoldsWritesAndReads() throws Exception {
        writeFile("loader.bin", 16);
        File dump = new File(folder.getRoot(), "dump.txt");
        UpdateFujitsuISPHandler.setDumpFile(dump.getPath());
        open();
        downloadLoader();

        String text = new String(Files.readAllBytes(dump.toPath()));
        // Each transfer is logged as CRLF then "Write(n):" or " Read(n):" with hex bytes. After
        // the 18/11 exchange comes the download header: 00, load address 0x20000000 little-endian,
        // length 16 as 10 00 00 00, and 30, the 8-bit sum 0x20 + 0x10 of the nine bytes before it,
        // answered by 01.
        assertTrue(text.startsWith("\r\nWrite(1): 18\r\n Read(1): 11\r\nWrite(10): 00 00 00 00 20 10 00 00 00 30\r\n Read(1): 01"));
        // The E8 command and its 31 answer must appear somewhere later in the log.
        assertTrue(text.contains("\r\nWrite(1): E8\r\n Read(1): 31"));
    }

    @Test
    public void programAndVerify() throws Exception {
        writeFile("loader.bin", 16);
        byte[] firmware = writeFile("firmware.bin", 300);
        open();
        downloadLoader();
        isp.erase(profile);
        // Erase and blank check are issued back to back; only the blank check's result is awaited.
        isp.blank_check(profile);
        assertTrue(await("The Flash is blank"));

        isp.program_and_verify(new File(folder.getRoot(), "firmware.bin").getPath());
        assertTrue(await("Program And Verify Stage End"));
        assertTrue(messages.contains("Program Data Sended\n"));
        // readFlash gives 0xFF for addresses never programmed, so all 300 bytes must have been
        // written from address 0.
        assertArrayEquals(firmware, cable().readFlash(0, firmware.length));

        // The flash now holds data, so a second blank check must report an error.
        isp.blank_check(profile);
        assertTrue(await("Blank Check Error"));
    }

    @Test
    public void programWithoutStartAddressSendsNothing() throws Exception {
        writeFile("firmware.bin", 16);
        open();
        // An empty STARTADDRESS array. The program stage must fail with "Error: no start address",
        // leave the cable's flash empty and never broadcast "Ready".
        profile.put(ChipdefConstant.STARTADDRESS, new String[0]);
        isp.blank_check(profile);
        isp.program_and_verify(new File(folder.getRoot(), "firmware.bin").getPath());
        assertTrue(await("Error: no start address"));
        assertTrue(cable().flash.isEmpty());
        assertFalse(messages.contains("Ready\n"));
    }
}
