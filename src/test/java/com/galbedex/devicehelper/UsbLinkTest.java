/*
 * Runs one session over the USB link: Bluetooth setup first, then the cable plugged in and
 * ConnectionType switched to USB. After that, ParamsActivity reads and writes a channel's
 * parameters and UpdateActivity checks and flashes the transmitter.
 */
package com.galbedex.devicehelper;

import static com.galbedex.devicehelper.TestSupport.choose;
import static com.galbedex.devicehelper.TestSupport.menu;
import static com.galbedex.devicehelper.TestSupport.open;
import static com.galbedex.devicehelper.TestSupport.until;
import static com.galbedex.devicehelper.TestSupport.untilToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.FileServer;
import standin.RemoteController;

/** The device over the USB link: the channel parameters read and written, the transmitter flashed. */
@RunWith(ApacheHttpRunner.class)
public class UsbLinkTest {

    @Test
    public void readsWritesAndFlashesOverUsb() throws Exception {
        RemoteController device = TestSupport.device();
        TestSupport.usb(device);
        FileServer.start();
        // Stored 110 reads back as getMin() 110, while 1050 typed into the min field is written as
        // 105, a scale of ten on the way out.
        device.params[1] = 110;
        ShadowToast.reset();
        ParamsActivity params = open(ParamsActivity.class);
        untilToast(params, R.string.read_succeed);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ChannelView first = params.findViewById(R.id.channel1);
        assertEquals(110, first.getMin());
        ((EditText) first.findViewById(R.id.editTextMin)).setText("1050");
        choose(params, menu(params), R.id.item_write);
        untilToast(params, R.string.write_succeed);
        assertEquals(105, device.params[1]);

        // No receiver extra, so the transmitter is checked and its image compared with
        // T12-1.5.bin.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)).setup().get();
        update.findViewById(R.id.buttonCheck).performClick();
        until(() -> update.findViewById(R.id.buttonUpdate).isEnabled());
        update.findViewById(R.id.buttonUpdate).performClick();
        untilToast(update, R.string.update_ok);
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/download/T12-1.5.bin").toPath()), device.transmitter.image);
    }
}
