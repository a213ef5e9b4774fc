package jp.co.dradania.vx.framework.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradania.vx.framework.device.lineprintertools.LanUp400;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.SerialPrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.SerialUp400;
import stubs.DeviceServiceStub;

/**
 * The printing jobs, through LinePrinter as an app drives it, against the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class LinePrinterTest extends WithStandIns {
    private static final String ESC = "\u001B";
    private static final String RECEIPT = "Coffee 300\n" + "Caf\u00E9 250\r\n" + ESC + "|2lF"
            + ESC + "|13Rs104h80w2a-2t-13d4901234567894e" + ESC + "|5Qs201m2w4h4l1n5a-2dHELLOe"
            + ESC + "|dLp0l16d1w2s1c1e" + ESC + "|P";
    /** What the printer receives for RECEIPT, in order. */
    private static final String[] RECEIPT_BYTES = {
            ESC + "@" + ESC + "t\u0013",
            "Coffee 300", "\n", "Caf\u0082 250", "\n", ESC + "d\u0002",
            ESC + "a\u0001", "\u001DH\u0002", "\u001Dh\u0050", "\u001Dw\u0002", "\u001Dk\u0043\r4901234567894", ESC + "a\u0000",
            ESC + "a\u0001", "\u001D(k\u0004\u00001A2\u0000", "\u001D(k\u0003\u00001C\u0004", "\u001D(k\u0003\u00001E1",
            "\u001D(k\u0008\u00001P0HELLO", "\u001D(k\u0003\u00001Q0", ESC + "a\u0000",
            "\u001Dv0\u0000\u0002\u0000\u0002\u0000\u00FF\u00FF\u00FF\u00FF",
            "\u001DV\u0000"};

    @After
    public void readyAgain() {
        stub.comPrinter.setState(DeviceServiceStub.Printer.READY);
        stub.lanPrinter.setState(DeviceServiceStub.Printer.READY);
    }

    private static SerialUp400 serialPrinter(SerialUp400.BaudRate baudRate) {
        return new SerialUp400(SerialUp400.Port.PORT_COM1, baudRate, SerialUp400.BitLen.BITLEN_8,
                SerialUp400.ParityBit.PARITYBIT_NON, SerialUp400.StopBit.STOPBIT_1, SerialUp400.FlowCntl.FLOWCNTL_NON);
    }

    private static LanUp400 lanPrinter() throws IOException {
        return new LanUp400(InetAddress.getByName("127.0.0.1"), 9100);
    }

    /**
     * Asserts that each part stands in received after the one before it; the network printer
     * reads what was sent on its own thread, so it is given a moment.
     */
    private static void assertInOrder(DeviceServiceStub.Printer printer, String... parts) throws InterruptedException {
        String missing = null;
        for (int tries = 0; tries < 100 && (missing = missing(printer, parts)) != null; tries++) {
            Thread.sleep(20);
        }
        assertEquals(null, missing);
    }

    /** @return the first part that does not follow the one before it, or null */
    private static String missing(DeviceServiceStub.Printer printer, String... parts) {
        String received = new String(printer.received(), StandardCharsets.ISO_8859_1);
        int from = 0;
        for (String part : parts) {
            int at = received.indexOf(part, from);
            if (at < 0) {
                return part;
            }
            from = at + part.length();
        }
        return null;
    }

    /** Asserts that nothing holds COM1, so it opens exclusively. */
    private static void assertCom1Free() {
        SerialCom com = new SerialCom();
        assertEquals(SerialCom.Response.SUCCESS, com.open(SerialCom.SERIAL_TYPE_COM1, SerialCom.OPENMODE_EXCLUSIVE, null));
        assertEquals(SerialCom.Response.SUCCESS, com.close());
    }

    private static void printReceipt(LinePrinterDeviceBase device, DeviceServiceStub.Printer target)
            throws InterruptedException {
        target.clear();
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.Response.SUCCESS, printer.open(device));
        assertEquals(LinePrinter.Response.SUCCESS, printer.printNormal(RECEIPT));
        assertEquals(LinePrinter.Response.SUCCESS, printer.close());
        assertInOrder(target, RECEIPT_BYTES);
    }

    @Test
    public void printsAReceiptOnTheSerialPrinter() throws InterruptedException {
        printReceipt(serialPrinter(SerialUp400.BaudRate.BAUDRATE_9600), stub.comPrinter);
    }

    @Test
    public void printsAReceiptOnTheNetworkPrinter() throws Exception {
        printReceipt(lanPrinter(), stub.lanPrinter);
    }

    private static void assertStatusChain(LinePrinterDeviceBase device, DeviceServiceStub.Printer target) {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.Response.SUCCESS, printer.open(device));
        assertEquals(LinePrinter.Response.SUCCESS, printer.getStatus());
        target.setState(DeviceServiceStub.Printer.OFFLINE);
        assertEquals(LinePrinter.Response.ERR_OFFLINE, printer.getStatus());
        target.setState(DeviceServiceStub.Printer.PAPER_END);
        assertEquals(LinePrinter.Response.ERR_PAPEREMPTY, printer.getStatus());
        target.clear();
        assertEquals(LinePrinter.Response.ERR_PAPEREMPTY, printer.printNormal("Tea 200\n"));
        assertTrue(!new String(target.received(), StandardCharsets.ISO_8859_1).contains("Tea"));
        target.setState(DeviceServiceStub.Printer.READY);
        assertEquals(LinePrinter.Response.SUCCESS, printer.close());
    }

    @Test
    public void statusFollowsThePrinterOnBothLinks() throws IOException {
        assertStatusChain(serialPrinter(SerialUp400.BaudRate.BAUDRATE_9600), stub.comPrinter);
        assertStatusChain(lanPrinter(), stub.lanPrinter);
    }

    @Test
    public void aPrinterThatDoesNotAnswerIsAConnectionError() throws IOException {
        // At another baud rate nothing reaches the printer, and no status comes back.
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.Response.SUCCESS, printer.open(serialPrinter(SerialUp400.BaudRate.BAUDRATE_19200)));
        assertEquals(LinePrinter.Response.ERR_PRINTER_CONNECTION, printer.getStatus());
        assertEquals(LinePrinter.Response.SUCCESS, printer.close());
        // A baud rate that the port does not take fails the open and lets the port go.
        assertEquals(LinePrinter.Response.ERR_PARAMETER, printer.open(serialPrinter(SerialUp400.BaudRate.BAUDRATE_38400)));
        assertCom1Free();
        // Nothing listens on a freshly released port.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        free.close();
        assertEquals(LinePrinter.Response.ERR_PRINTER_CONNECTION,
                printer.open(new LanUp400(InetAddress.getByName("127.0.0.1"), free.getLocalPort())));
    }

    @Test
    public void drawerKicksThroughThePrinter() throws InterruptedException {
        Drawer drawer = new Drawer();
        assertEquals(Drawer.Response.SUCCESS, drawer.open(new Up400DrawerPort(serialPrinter(SerialUp400.BaudRate.BAUDRATE_9600))));
        stub.comPrinter.clear();
        assertEquals(Drawer.Response.SUCCESS, drawer.setOpen(Drawer.DEVICE_DRAWER_NO1));
        assertEquals(Drawer.Response.SUCCESS, drawer.setOpen(Drawer.DEVICE_DRAWER_NO2));
        assertEquals(Drawer.Response.SUCCESS, drawer.close());
        assertInOrder(stub.comPrinter, ESC + "p\u0000\u0019\u00FA", ESC + "p\u0001\u0019\u00FA");

        // A kick that fails on an offline printer lets the printer's port go.
        assertEquals(Drawer.Response.SUCCESS, drawer.open(new Up400DrawerPort(serialPrinter(SerialUp400.BaudRate.BAUDRATE_9600))));
        stub.comPrinter.setState(DeviceServiceStub.Printer.OFFLINE);
        assertEquals(LinePrinter.Response.ERR_OFFLINE, drawer.setOpen(Drawer.DEVICE_DRAWER_NO1));
        assertCom1Free();
    }

    /** An 8 x 2 image: black and white pixels in turn, then a white row. */
    private static Bitmap logo(int firstColor) {
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, x % 2 == 0 ? firstColor : Color.WHITE);
            bitmap.setPixel(x, 1, Color.WHITE);
        }
        return bitmap;
    }

    private static String registration(String keyCode, String firstRow) {
        return "\u001D(L\r\u00000C0" + keyCode + "\u0001\u0008\u0000\u0002\u00001" + firstRow + "\u0000";
    }

    @Test
    public void logosAreRegisteredAndPrinted() throws InterruptedException {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.Response.SUCCESS, printer.open(serialPrinter(SerialUp400.BaudRate.BAUDRATE_9600)));
        stub.comPrinter.clear();
        Bitmap black = logo(Color.BLACK);
        Bitmap white = logo(Color.WHITE);
        assertEquals(LinePrinter.Response.SUCCESS, printer.setBitmap(new Bitmap[]{black, white, black}));
        assertEquals(LinePrinter.Response.SUCCESS, printer.setBitmap(7, black));
        assertEquals(LinePrinter.Response.ERR_PARAMETER, printer.setBitmap(8, null));
        assertEquals(LinePrinter.Response.SUCCESS, printer.printNormal(ESC + "|tL" + ESC + "|bL" + ESC + "|sL" + ESC + "|7B"));
        assertEquals(LinePrinter.Response.SUCCESS, printer.close());
        assertInOrder(stub.comPrinter, registration("01", "\u00AA") + registration("02", "\u0000")
                        + registration("03", "\u00AA"), registration("07", "\u00AA"),
                "\u001D(L\u0006\u00000E01\u0001\u0001", "\u001D(L\u0006\u00000E02\u0001\u0001",
                "\u001D(L\u0006\u00000E03\u0001\u0001", "\u001D(L\u0006\u00000E07\u0001\u0001");
    }

    @Test
    public void aNetworkPrinterThatDropsTheConnectionWhileSentToIsAConnectionError() throws Exception {
        // The printer answers the status query before the data and then resets the connection.
        // The reset can land just after the data has gone; a few tries make one land before it.
        int response = LinePrinter.Response.SUCCESS;
        for (int tries = 0; tries < 3 && response == LinePrinter.Response.SUCCESS; tries++) {
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoLinger(true, 0);
                    int b;
                    do {
                        b = socket.getInputStream().read();
                    } while (b != 0x10 && b >= 0);
                    socket.getInputStream().read(new byte[2]);
                    socket.getOutputStream().write(0x12);
                } catch (IOException e) {
                    // the printer is gone
                }
            }).start();
            LinePrinter printer = new LinePrinter();
            assertEquals(LinePrinter.Response.SUCCESS,
                    printer.open(new LanUp400(InetAddress.getByName("127.0.0.1"), server.getLocalPort())));
            response = printer.setBitmap(1, logo(Color.BLACK));
            printer.close();
            server.close();
        }
        assertEquals(LinePrinter.Response.ERR_PRINTER_CONNECTION, response);
    }

    @Test
    public void cancelDropsTheNextPrintOnly() throws InterruptedException {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.Response.SUCCESS, printer.open(serialPrinter(SerialUp400.BaudRate.BAUDRATE_9600)));
        stub.comPrinter.clear();
        printer.cancel();
        assertEquals(LinePrinter.Response.CANCELED, printer.printNormal("Tea 200\n"));
        assertEquals(0, stub.comPrinter.received().length);
        assertEquals(LinePrinter.Response.SUCCESS, printer.printNormal("Tea 200\n"));
        assertEquals(LinePrinter.Response.SUCCESS, printer.close());
        assertInOrder(stub.comPrinter, "Tea 200", "\n");
    }

    @Test
    public void searchFindsTheSerialAndTheNetworkPrinter() {
        SerialPrinterInfo cancelled = new SerialPrinterInfo();
        cancelled.cancel();
        assertTrue(cancelled.search().isEmpty());

        List<PrinterInfo> found = LinePrinter.getPrinterInfo();
        assertEquals(2, found.size());
        PrinterInfo serial = found.get(0);
        assertEquals(PrinterInfo.ConnectType.CONNECTTYPE_COM, serial.getConnectType());
        assertEquals(PrinterInfo.Port.PORT_COM1, serial.getPort());
        assertEquals(PrinterInfo.BaudRate.BAUDRATE_9600, serial.getBaudRate());
        assertEquals(PrinterInfo.BitLen.BITLEN_8, serial.getBitLen());
        assertEquals(PrinterInfo.ParityBit.PARITYBIT_NON, serial.getParityBit());
        assertEquals(PrinterInfo.StopBit.STOPBIT_1, serial.getStopBit());
        assertEquals(PrinterInfo.FlowCntl.FLOWCNTL_NON, serial.getFlowCntl());
        assertEquals(PrinterInfo.DevModel.DEVMODEL_UP400, serial.getDevModel());
        PrinterInfo lan = found.get(1);
        assertEquals(PrinterInfo.ConnectType.CONNECTTYPE_LAN, lan.getConnectType());
        assertEquals("127.0.0.1", lan.getAddress().getHostAddress());
        assertEquals(9100, lan.getTcpPort());
        assertEquals(PrinterInfo.DevModel.DEVMODEL_UP400, lan.getDevModel());
    }

    @Test
    public void linePrinterRefusesCallsOutOfTurn() throws IOException {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.Response.ERR_NOTOPEN, printer.printNormal("Tea\n"));
        assertEquals(LinePrinter.Response.ERR_NOTOPEN, printer.getStatus());
        assertEquals(LinePrinter.Response.SUCCESS, printer.open(lanPrinter()));
        assertEquals(LinePrinter.Response.ERR_PARAMETER, printer.open(lanPrinter()));
        assertEquals(LinePrinter.Response.SUCCESS, printer.close());
        assertEquals(LinePrinter.Response.ERR_NOTOPEN, printer.close());
    }
}
