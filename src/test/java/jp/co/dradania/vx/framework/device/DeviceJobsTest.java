package jp.co.dradania.vx.framework.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceServiceStub;

/**
 * The device jobs, through the device classes as an app calls them, against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends WithStandIns {
    private static final int SUCCESS = 0;
    private static final int ERR_PARAMETER = -1;
    private static final int ERR_NOTOPEN = -2;
    private static final int ERR_OPENCONFLICT = -3;
    private static final int ERR_SERVICE_NOTRUNNING = -4;

    /** What a test's own service answers to a command: the data, with the status in status[0]. */
    private interface Answer {
        /** @return the reply's data, or null to drop the connection instead */
        byte[] to(int cmd, int[] status);
    }

    /**
     * Runs job against a service of the test's own on the device service's port, in place of the
     * stand-in; it sends the header and the data of each reply apart.
     *
     * @return the commands it was sent, in order
     */
    private static List<Integer> withService(Answer answer, Runnable job) throws IOException, InterruptedException {
        stub.stop();
        List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
        List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
        ServerSocket server = new ServerSocket(DeviceServiceStub.SERVICE_PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    new Thread(() -> serve(socket, answer, commands)).start();
                }
            } catch (IOException e) {
                // the job is over
            }
        });
        accepting.start();
        try {
            job.run();
        } finally {
            server.close();
            // The port is let go once the accepting thread has left accept().
            accepting.join();
            for (Socket socket : sockets.toArray(new Socket[0])) {
                socket.close();
            }
            stub = DeviceServiceStub.start();
        }
        return commands;
    }

    private static void serve(Socket socket, Answer answer, List<Integer> commands) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] header = new byte[13];
                in.readFully(header);
                in.readFully(new byte[ByteBuffer.wrap(header, 9, 4).getInt()]);
                commands.add((int) header[3]);
                int[] status = {SUCCESS};
                byte[] data = answer.to(header[3], status);
                if (data == null) {
                    socket.setSoLinger(true, 0);
                    socket.close();
                    return;
                }
                out.write(ByteBuffer.allocate(13).put(header, 0, 5).putInt(status[0]).putInt(data.length).array());
                out.flush();
                Thread.sleep(50);
                out.write(data);
            }
        } catch (IOException | InterruptedException e) {
            // the client is gone
        }
    }

    @Test
    public void drawerOpensAndReportsItsState() {
        Drawer drawer = new Drawer();
        assertEquals(SUCCESS, drawer.open(Drawer.OPENMODE_COMMON, null));
        assertEquals(SUCCESS, drawer.setOpen(Drawer.DEVICE_DRAWER_NO1));
        assertEquals(SUCCESS, drawer.setOpen(Drawer.DEVICE_DRAWER_NO3));
        boolean[] status = new boolean[1];
        assertEquals(SUCCESS, drawer.getStatus(Drawer.DEVICE_DRAWER_NO3, status));
        assertTrue(status[0]);
        assertEquals(SUCCESS, drawer.getStatus(Drawer.DEVICE_DRAWER_NO2, status));
        assertFalse(status[0]);
        stub.closeDrawer(3);
        assertEquals(SUCCESS, drawer.getStatus(Drawer.DEVICE_DRAWER_NO3, status));
        assertFalse(status[0]);
        assertEquals(ERR_PARAMETER, drawer.setOpen(5));
        assertEquals(SUCCESS, drawer.close());
        stub.closeDrawer(1);
    }

    @Test
    public void drawerPortFailuresLeaveNoDrawerHeld() throws IOException {
        // One drawer held elsewhere fails the port's open, and the drawers that did open are let go.
        DeviceCommon holder = new DeviceCommon();
        assertEquals(SUCCESS, holder.open(DeviceCommon.DEVICE_CMD_DRAWER_OPEN, DeviceCommon.DEVICE_TYPE_DRAWER,
                Drawer.DEVICE_DRAWER_NO3, Drawer.OPENMODE_EXCLUSIVE, null));
        assertEquals(ERR_OPENCONFLICT, new Drawer().open(Drawer.OPENMODE_COMMON, null));
        assertEquals(SUCCESS, holder.close(DeviceCommon.DEVICE_CMD_DRAWER_CLOSE));
        Drawer drawer = new Drawer();
        assertEquals(SUCCESS, drawer.open(Drawer.OPENMODE_EXCLUSIVE, null));

        // A close that fails, here with the service gone, still leaves the port closed.
        stub.stop();
        try {
            assertTrue(drawer.close() != SUCCESS);
            assertEquals(ERR_NOTOPEN, drawer.setOpen(Drawer.DEVICE_DRAWER_NO1));
        } finally {
            stub = DeviceServiceStub.start();
        }
    }

    @Test
    public void mcrNotifiesEachSwipeAndReadsItsTracks() throws Exception {
        Mcr mcr = new Mcr();
        byte[] track1 = new byte[Mcr.MCR_LEN_TRACK1];
        byte[] track2 = new byte[Mcr.MCR_LEN_TRACK2];
        byte[] track3 = new byte[Mcr.MCR_LEN_TRACK3];
        assertEquals(ERR_NOTOPEN, mcr.readData(track1, track2, track3));
        assertEquals(SUCCESS, mcr.open(Mcr.OPENMODE_COMMON, null));
        final BlockingQueue<Boolean> notices = new LinkedBlockingQueue<Boolean>();
        assertEquals(SUCCESS, mcr.setCallback(() -> notices.add(true)));
        for (int i = 0; i < 100 && stub.watchers(DeviceServiceStub.TYPE_MCR, 1) == 0; i++) {
            Thread.sleep(20);
        }
        String[][] cards = {{"%B4111^TARO^2512?", ";4111=2512?", ";011?"}, {"%B5500^HANAKO^2701?", ";5500=2701?", ";022?"}};
        for (String[] card : cards) {
            stub.swipe(card[0], card[1], card[2]);
            assertEquals(Boolean.TRUE, notices.poll(5, TimeUnit.SECONDS));
            assertEquals(SUCCESS, mcr.readData(track1, track2, track3));
            assertEquals(card[0], new String(track1, StandardCharsets.US_ASCII).trim());
            assertEquals(card[1], new String(track2, StandardCharsets.US_ASCII).trim());
            assertEquals(card[2], new String(track3, StandardCharsets.US_ASCII).trim());
        }
        assertEquals(SUCCESS, mcr.close());
    }

    @Test
    public void iButtonReportsTheTouchedKeyAndItsRemoval() throws Exception {
        IButton iButton = new IButton();
        assertEquals(SUCCESS, iButton.open(IButton.OPENMODE_COMMON, null));
        final BlockingQueue<Boolean> changes = new LinkedBlockingQueue<Boolean>();
        assertEquals(SUCCESS, iButton.setCallback((stat, data) -> changes.add(stat)));
        assertEquals(Boolean.FALSE, changes.poll(5, TimeUnit.SECONDS));
        stub.touch("0123456789ABCDEF");
        assertEquals(Boolean.TRUE, changes.poll(5, TimeUnit.SECONDS));
        byte[] data = new byte[IButton.IBUTTON_LEN_DATA];
        boolean[] stat = new boolean[1];
        assertEquals(SUCCESS, iButton.readData(data, stat));
        assertTrue(stat[0]);
        assertArrayEquals(new byte[]{1, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, data);
        stub.remove();
        assertEquals(Boolean.FALSE, changes.poll(5, TimeUnit.SECONDS));
        assertEquals(SUCCESS, iButton.close());
    }

    @Test
    public void lineDisplayFramesReachTheDisplayOnCom3() {
        LineDisplay display = new LineDisplay();
        assertEquals(SUCCESS, display.open(LineDisplay.OPENMODE_COMMON, null));
        stub.display.clear();
        assertEquals(SUCCESS, display.setText("HELLO".getBytes(), "TOTAL 100".getBytes(), null,
                LineDisplay.LCD_CONTROL_NORMAL, LineDisplay.LCD_CONTROL_SCROLL));
        assertEquals(SUCCESS, display.setBacklight(LineDisplay.LCD_BACKLIGHT_WHITE));
        assertEquals(SUCCESS, display.setSleep(LineDisplay.LCD_SLEEP_OFF));
        assertEquals(SUCCESS, display.setSleep(LineDisplay.LCD_SLEEP_ON));
        assertEquals(SUCCESS, display.clear());
        assertEquals(ERR_PARAMETER, display.setBacklight(9));
        assertEquals(SUCCESS, display.close());
        assertEquals("\u001BQAHELLO\r\u001BQETOTAL 100\r\u001BQC\r\u001B'\u0003\u001B'\u0000\u001B'\u0003"
                        + "\u001BQA\r\u001BQB\r\u001BQC\r",
                new String(stub.display.received(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void serialComTalksToTheAttachedDeviceAndReportsControlLines() throws Exception {
        SerialCom com = new SerialCom();
        assertEquals(SUCCESS, com.open(SerialCom.SERIAL_TYPE_COM1, SerialCom.OPENMODE_COMMON, null));
        assertEquals(SUCCESS, com.connectCom(SerialCom.SERIAL_BAUDRATE_9600, SerialCom.SERIAL_BITLEN_8,
                SerialCom.SERIAL_PARITY_NON, SerialCom.SERIAL_STOP_1, SerialCom.SERIAL_FLOW_NON));
        final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
        assertEquals(SUCCESS, com.setCallback(control -> events.add(control[0] & 0xFF)));
        assertEquals(Integer.valueOf(0x06), events.poll(5, TimeUnit.SECONDS));
        assertEquals(SUCCESS, com.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS));
        assertEquals(Integer.valueOf(0x0F), events.poll(5, TimeUnit.SECONDS));
        int[] control = new int[1];
        assertEquals(SUCCESS, com.getControl(control));
        assertEquals(0x0F, control[0]);

        // The printer on COM1 answers DLE EOT 1 with its status byte.
        byte[] query = {0x10, 0x04, 0x01};
        assertEquals(SUCCESS, com.writeData(query, query.length));
        byte[] in = new byte[16];
        assertEquals(1, com.readData(in));
        assertEquals(0x12, in[0]);
        SerialCom.Status[] status = {com.new Status()};
        assertEquals(SUCCESS, com.getStatus(status));
        assertEquals(DeviceServiceStub.DEFAULT_SEND_SIZE, status[0].sendBufFreeSpace);
        assertTrue(status[0].DSR && status[0].CTS && status[0].DTR && status[0].RTS);
        assertFalse(status[0].hasError());

        assertEquals(SUCCESS, com.disconnectCom());
        assertEquals(SUCCESS, com.close());
    }

    @Test
    public void regIOBoardKeepsTheSerialConfiguration() {
        RegIOBoard board = new RegIOBoard();
        assertEquals(SUCCESS, board.open(RegIOBoard.DEVICE_REGIO_NO1, RegIOBoard.OPENMODE_COMMON, null));
        RegIOBoard.SerialConfig[] configs = new RegIOBoard.SerialConfig[3];
        for (int i = 0; i < 3; i++) {
            configs[i] = board.new SerialConfig();
            configs[i].portNo = 3 - i;
            configs[i].sendBufferSize = 512 * (i + 1);
            configs[i].recvBufferSize = 128 * (i + 1);
        }
        assertEquals(SUCCESS, board.setSerialConfiguration(configs));
        RegIOBoard.SerialConfig[] read = new RegIOBoard.SerialConfig[3];
        assertEquals(SUCCESS, board.getSerialConfiguration(read));
        for (int port = 1; port <= 3; port++) {
            assertEquals(port, read[port - 1].portNo);
            assertEquals(512 * (4 - port), read[port - 1].sendBufferSize);
            assertEquals(128 * (4 - port), read[port - 1].recvBufferSize);
        }

        assertEquals(SUCCESS, board.resetSerialConfiguration());
        assertEquals(SUCCESS, board.getSerialConfiguration(read));
        for (RegIOBoard.SerialConfig config : read) {
            assertEquals(DeviceServiceStub.DEFAULT_SEND_SIZE, config.sendBufferSize);
            assertEquals(DeviceServiceStub.DEFAULT_RECV_SIZE, config.recvBufferSize);
        }

        configs[1].portNo = configs[0].portNo;
        assertEquals(ERR_PARAMETER, board.setSerialConfiguration(configs));
        assertEquals(SUCCESS, board.close());
    }

    @Test
    public void systemInfoGivesRomNumberVersionAndUsbSerial() {
        RegIOSystemInfo info = new RegIOSystemInfo();
        assertEquals(SUCCESS, info.open(RegIOSystemInfo.DEVICE_REGIO_NO1, RegIOSystemInfo.OPENMODE_COMMON, null));
        String[] text = new String[1];
        assertEquals(SUCCESS, info.getAdminInfo(RegIOSystemInfo.AdminInfo.SOFTID_MAIN,
                RegIOSystemInfo.AdminInfo.VERTYPE_ROMNO, text));
        assertEquals(DeviceServiceStub.MAIN_ROM, text[0]);
        assertEquals(SUCCESS, info.getAdminInfo(RegIOSystemInfo.AdminInfo.SOFTID_MAIN,
                RegIOSystemInfo.AdminInfo.VERTYPE_SOFTVER, text));
        assertEquals("31a5", text[0]);
        assertEquals(SUCCESS, info.getAdminInfo(RegIOSystemInfo.AdminInfo.SOFTID_BOOTER,
                RegIOSystemInfo.AdminInfo.VERTYPE_USB_GETSERIAL, text));
        assertEquals(DeviceServiceStub.USB_SERIAL, text[0].trim());
        assertEquals(ERR_PARAMETER, info.getAdminInfo(7, RegIOSystemInfo.AdminInfo.VERTYPE_ROMNO, text));
        assertEquals(SUCCESS, info.close());
    }

    @Test
    public void aReplyThatArrivesInPiecesIsReadWhole() throws Exception {
        byte[] rom = new byte[16];
        Arrays.fill(rom, (byte) 0xFF);
        System.arraycopy(DeviceServiceStub.MAIN_ROM.getBytes(StandardCharsets.US_ASCII), 0, rom, 0, 8);
        String[] text = new String[1];
        withService((cmd, status) -> cmd == 3 ? rom : new byte[0], () -> {
            RegIOSystemInfo info = new RegIOSystemInfo();
            assertEquals(SUCCESS, info.open(RegIOSystemInfo.DEVICE_REGIO_NO1, RegIOSystemInfo.OPENMODE_COMMON, null));
            assertEquals(SUCCESS, info.getAdminInfo(RegIOSystemInfo.AdminInfo.SOFTID_MAIN,
                    RegIOSystemInfo.AdminInfo.VERTYPE_ROMNO, text));
            assertEquals(SUCCESS, info.close());
        });
        assertEquals(DeviceServiceStub.MAIN_ROM, text[0]);
    }

    @Test
    public void failedServiceStepsReleaseWhatWasOpened() throws Exception {
        // A connection dropped during close lets the port be opened again.
        withService((cmd, status) -> cmd == 2 ? null : new byte[0], () -> {
            SerialCom com = new SerialCom();
            assertEquals(SUCCESS, com.open(SerialCom.SERIAL_TYPE_COM1, SerialCom.OPENMODE_COMMON, null));
            assertTrue(com.close() != SUCCESS);
            assertEquals(SUCCESS, com.open(SerialCom.SERIAL_TYPE_COM1, SerialCom.OPENMODE_COMMON, null));
        });
        // A display port that does not connect is closed again (1 open, 3 connect, 2 close) ...
        assertEquals(Arrays.asList(1, 3, 2), withService((cmd, status) -> {
            status[0] = cmd == 3 ? ERR_PARAMETER : SUCCESS;
            return new byte[0];
        }, () -> assertEquals(ERR_PARAMETER, new LineDisplay().open(LineDisplay.OPENMODE_COMMON, null))));
        // ... and one whose control lines do not set (9) is disconnected (4) and closed.
        assertEquals(Arrays.asList(1, 3, 9, 4, 2), withService((cmd, status) -> {
            status[0] = cmd == 9 ? ERR_PARAMETER : SUCCESS;
            return new byte[0];
        }, () -> assertEquals(ERR_PARAMETER, new LineDisplay().open(LineDisplay.OPENMODE_COMMON, null))));
    }

    @Test
    public void openRulesRefuseConflictsAndAMissingService() throws IOException {
        Mcr common = new Mcr();
        assertEquals(SUCCESS, common.open(Mcr.OPENMODE_COMMON, null));
        assertEquals(ERR_OPENCONFLICT, new Mcr().open(Mcr.OPENMODE_EXCLUSIVE, null));
        assertEquals(SUCCESS, common.close());
        Mcr exclusive = new Mcr();
        assertEquals(SUCCESS, exclusive.open(Mcr.OPENMODE_EXCLUSIVE, null));
        assertEquals(ERR_OPENCONFLICT, new Mcr().open(Mcr.OPENMODE_COMMON, null));
        assertEquals(SUCCESS, exclusive.close());

        stub.stop();
        try {
            assertEquals(ERR_SERVICE_NOTRUNNING, new Mcr().open(Mcr.OPENMODE_COMMON, null));
        } finally {
            stub = DeviceServiceStub.start();
        }
    }
}
