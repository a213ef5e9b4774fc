package jp.co.dradania.vx.framework.device;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradania.vx.framework.device.lineprintertools.LanUp400;

/**
 * The README's example: what an app on the terminal does. Start the stand-ins first
 * (java stubs/DeviceServiceStub.java), then: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    private static final String ESC = "\u001B";

    /**
     * Prints a zero code as SUCCESS and any other code as its bare number, next to the call's
     * name.
     */
    private static void show(String call, int code) {
        System.out.println(call + ": " + (code == 0 ? "SUCCESS" : String.valueOf(code)));
    }

    @Test
    public void run() throws Exception {
        LinePrinter printer = new LinePrinter();
        show("LinePrinter.open", printer.open(new LanUp400(InetAddress.getByName("127.0.0.1"), 9100)));
        show("LinePrinter.printNormal", printer.printNormal("Coffee       300\nCake         450\n"
                + ESC + "|13Rs104h80w2a-2t-13d4901234567894e" + ESC + "|fP"));
        show("LinePrinter.close", printer.close());

        Drawer drawer = new Drawer();
        show("Drawer.open", drawer.open(Drawer.OPENMODE_COMMON, Drawer.DEVICE_HOST_LOCALHOST));
        show("Drawer.setOpen", drawer.setOpen(Drawer.DEVICE_DRAWER_NO1));
        show("Drawer.close", drawer.close());

        LineDisplay display = new LineDisplay();
        show("LineDisplay.open", display.open(LineDisplay.OPENMODE_COMMON, LineDisplay.DEVICE_HOST_LOCALHOST));
        show("LineDisplay.setText", display.setText("TOTAL".getBytes(), "750".getBytes(), null,
                LineDisplay.LCD_CONTROL_NORMAL, LineDisplay.LCD_CONTROL_NORMAL));
        show("LineDisplay.close", display.close());
    }
}
