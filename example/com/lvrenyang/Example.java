/*
 * Runs a full in-system update through UpdateFujitsuISP under Robolectric. It attaches the shadow
 * cable to the USB manager, opens the port at 9600 baud, and registers a receiver that prints and
 * stores every progress and debug broadcast. Each stage (loader download, erase, blank check,
 * program and verify) starts only after stageEnds sees the previous stage's end text. An error
 * message or a 60 s timeout therefore stops the chain. Finally it compares the firmware file with
 * the flash the cable holds.
 */
package com.lvrenyang;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.lvrenyang.pos.Pos;
import com.lvrenyang.pos.UpdateFujitsuISP;
import com.lvrenyang.pos.UpdateFujitsuISP.ChipdefConstant;
import com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler;
import com.lvrenyang.rw.PL2303Driver;
import com.lvrenyang.rw.TTYTermios;
import com.lvrenyang.rw.USBSerialPort;
import com.lvrenyang.stubs.ShadowPL2303Cable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Updates the stand-in cable's microcontroller as an app would:
 * mvn -B test -Dtest=Example -Dloader=FILE -Dfirmware=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPL2303Cable.class)
public class Example {

    /**
     * Broadcast texts in arrival order. Only the receiver appends to this list, and it runs on the
     * main looper, which only stageEnds drives from the test thread, so no lock is needed.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Index of the first message stageEnds has not yet examined. It carries over between stages,
     * so an earlier stage's messages are not scanned again.
     */
    private int seen = 0;

    @Test
    public void update() throws Exception {
        // Without -Dloader or -Dfirmware these paths are empty strings.
        String loader = System.getProperty("loader", "");
        String firmware = System.getProperty("firmware", "");

        // Attach the cable and open its port at the first rate.
        Application context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The Pos only pairs the port on the attached device with the driver; nothing is opened
        // until pl2303_open.
        Pos pos = new Pos(new USBSerialPort(usbManager, ShadowPL2303Cable.attach(usbManager)), new PL2303Driver());
        // On a fresh port termios was never set, so old is null here; it is passed as oldtermios,
        // as the app does.
        TTYTermios old = pos.serialPort.termios;
        // 9600 8N1, the same rate the profile gives as BAUD.
        pos.serialPort.termios = new TTYTermios(9600, TTYTermios.FlowControl.NONE,
                TTYTermios.Parity.NONE, TTYTermios.StopBits.ONE, 8);
        // Prints 0 on success, otherwise pl2303_open's code: -1 no connection, -2 interface not
        // claimed, -3 bulk endpoints missing, -4 line coding refused. The update runs on either
        // way.
        System.out.println("Open: " + pos.mSerial.pl2303_open(pos.serialPort, old));

        // Two separate DEBUG actions are listened for, and each carries its text under its own
        // extra, so onReceive must check the action before reading the extra.
        IntentFilter filter = new IntentFilter(UpdateFujitsuISP.DEBUG);
        filter.addAction(UpdateFujitsuISPHandler.DEBUG);
        filter.addAction(UpdateFujitsuISPHandler.UPDATE_INFO);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String message;
                // A progress broadcast prints as, e.g., "Progress: 63/64".
                if (UpdateFujitsuISPHandler.UPDATE_INFO.equals(intent.getAction()))
                    message = "Progress: " + intent.getIntExtra(UpdateFujitsuISPHandler.UPDATE_INFO_EXTRA_INDEX, 0)
                            + "/" + intent.getIntExtra(UpdateFujitsuISPHandler.UPDATE_INFO_EXTRA_SUM, 0) + "\n";
                else if (UpdateFujitsuISP.DEBUG.equals(intent.getAction()))
                    message = intent.getStringExtra(UpdateFujitsuISP.DEBUG_EXTRA);
                else
                    message = intent.getStringExtra(UpdateFujitsuISPHandler.DEBUG_EXTRA);
                System.out.print(message);
                messages.add(message);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The stage calls below come only after start and waitForHandlerReady, the same order the
        // test's setUp uses.
        UpdateFujitsuISP isp = new UpdateFujitsuISP(pos, context);
        isp.start();
        isp.waitForHandlerReady();

        // Every value is a one-element String array; the same map is handed to every stage.
        Map<String, Object> profile = new HashMap<>();
        profile.put(ChipdefConstant.DOWNLOADFILE, new String[]{loader});
        profile.put(ChipdefConstant.LOADADDRESS, new String[]{"0x20000000"});
        profile.put(ChipdefConstant.BAUD, new String[]{"9600"});
        profile.put(ChipdefConstant.BAUD2, new String[]{"115200"});
        profile.put(ChipdefConstant.STARTADDRESS, new String[]{"0x00000000"});
        profile.put(ChipdefConstant.ENDADDRESS, new String[]{"0x0001FFFF"});

        // The outcome of each stage is known only from the broadcasts, which stageEnds reads.
        isp.download("", profile, 0);
        if (stageEnds("Download Stage End")) {
            isp.erase(profile);
            if (stageEnds("Erase Success")) {
                isp.blank_check(profile);
                if (stageEnds("The Flash is blank")) {
                    isp.program_and_verify(firmware);
                    stageEnds("Program And Verify Stage End");
                }
            }
        }
        // Reached whether the chain finished or stopped early.
        isp.quit();

        // The shadow of the opened connection keeps what the cable was programmed with.
        ShadowPL2303Cable cable = Shadow.extract(pos.serialPort.connection);
        // A missing firmware file gives null data, so the line below prints false.
        byte[] data = new File(firmware).isFile() ? Files.readAllBytes(new File(firmware).toPath()) : null;
        System.out.println("Flash holds the firmware: "
                + (data != null && Arrays.equals(data, cable.readFlash(0, data.length))));
    }

    /** Delivers the broadcasts until one holds end (true) or an error (false). */
    private boolean stageEnds(String end) throws InterruptedException {
        // Each stage gets its own 60 s, counted from this call.
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            // Runs the queued broadcasts, so onReceive appends to messages.
            shadowOf(Looper.getMainLooper()).idle();
            // Returning before seen++ leaves seen on the matched message, so the next stage's scan
            // starts there. That message holds a different stage's end text, so it neither matches
            // nor fails the next stage.
            for (; seen < messages.size(); seen++) {
                // The end text is checked first, so a message that contains both the end text and
                // "Error" counts as success.
                if (messages.get(seen).contains(end))
                    return true;
                if (messages.get(seen).contains("Error"))
                    return false;
            }
            // Gives the ISP thread time before the looper is idled again. Without a matching
            // message for 60 s the loop ends with false.
            Thread.sleep(10);
        }
        return false;
    }
}
