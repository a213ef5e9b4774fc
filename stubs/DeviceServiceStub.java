/*
 * Stand-in for the terminal's device service (localhost:61582) and for the receipt printer, which
 * these machines lack. It is no device: it keeps in memory what the hardware would hold, answers
 * DeviceClient's protocol as the service does, and takes a person's actions at the terminal from
 * standard input or from tests through its methods.
 *
 * Start: java stubs/DeviceServiceStub.java
 * Settings (system properties): stub.printer.port (TCP printer, 9100), stub.printer.baud (the
 * baud rate of the printer on COM1, 9600).
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceServiceStub {

    public static final int SERVICE_PORT = 61582;

    public static final int TYPE_REGIO = 0x01;
    public static final int TYPE_MCR = 0x02;
    public static final int TYPE_DRAWER = 0x03;
    public static final int TYPE_IBUTTON = 0x04;
    public static final int TYPE_SERIAL = 0x05;
    public static final int TYPE_SYSINFO = 0xF0;

    private static final int CMD_OPEN = 1;
    private static final int CMD_CLOSE = 2;

    private static final int SUCCESS = 0;
    private static final int ERR_PARAMETER = -1;
    private static final int ERR_NOTOPEN = -2;
    private static final int ERR_OPENCONFLICT = -3;

    /** Sizes of the I/O board's serial ports 1 to 3 by default: send, receive. */
    public static final int DEFAULT_SEND_SIZE = 1280;
    public static final int DEFAULT_RECV_SIZE = 256;

    /** What the system info device answers. */
    public static final String BOOT_ROM = "VXB-0102";
    public static final String MAIN_ROM = "VXM-0304";
    public static final byte[] BOOT_VERSION = {0x01, 0x02};
    public static final byte[] MAIN_VERSION = {0x03, 0x1A, 0x05};
    public static final String USB_SERIAL = "SN0123456789";

    private final ServerSocket mService;
    private final ServerSocket mPrinterServer;
    private final List<Socket> mSockets = new ArrayList<Socket>();
    private final List<Thread> mAccepting = new ArrayList<Thread>();

    /** Holders of each open device ("type/no"): the exclusive one, or the number of common ones. */
    private final Map<String, Conn> mExclusive = new HashMap<String, Conn>();
    private final Map<String, Integer> mCommon = new HashMap<String, Integer>();
    private final Map<String, List<Conn>> mWatchers = new HashMap<String, List<Conn>>();

    private final int[][] mComSizes = new int[3][2];
    private final boolean[] mDrawerOpen = new boolean[5];
    private final byte[][] mTracks = {new byte[78], new byte[39], new byte[71]};
    private byte[] mKey = null;
    private final Port[] mPorts = new Port[7];

    /** The printer on COM1 and the one on the network. */
    public final Printer comPrinter = new Printer("COM1 printer");
    public final Printer lanPrinter = new Printer("LAN printer");
    /** The customer display on COM3. */
    public final Device display = new Device("COM3 display");

    /** The baud code of the printer on COM1. */
    private final int mPrinterBaud;

    public static void main(String[] args) throws IOException {
        DeviceServiceStub stub = start();
        System.out.println("Device service stand-in on localhost:" + SERVICE_PORT + ", printer on COM1 and localhost:"
                + stub.mPrinterServer.getLocalPort() + ", customer display on COM3.");
        System.out.println("Type: swipe TRACK1 TRACK2 TRACK3 | touch 16HEX | remove | close DRAWER | printer ready|offline|paperend");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("swipe")) {
                    stub.swipe(w[1], w[2], w[3]);
                } else if (w[0].equals("touch")) {
                    stub.touch(w[1]);
                } else if (w[0].equals("remove")) {
                    stub.remove();
                } else if (w[0].equals("close")) {
                    stub.closeDrawer(Integer.parseInt(w[1]));
                } else if (w[0].equals("printer")) {
                    int state = Arrays.asList("ready", "offline", "paperend").indexOf(w[1]);
                    if (state < 0) {
                        throw new IllegalArgumentException(w[1]);
                    }
                    stub.comPrinter.setState(state);
                    stub.lanPrinter.setState(state);
                } else if (w[0].length() > 0) {
                    System.out.println("unknown: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("bad input: " + line + " (" + e + ")");
            }
        }
    }

    /**
     * Starts the stand-in on localhost: the service and the network printer.
     */
    public static DeviceServiceStub start() throws IOException {
        return new DeviceServiceStub();
    }

    private DeviceServiceStub() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mPrinterBaud = baudCode(Integer.getInteger("stub.printer.baud", 9600));
        resetComSizes();
        for (int i = 1; i <= 6; i++) {
            mPorts[i] = new Port(i);
        }
        mPorts[1].device = comPrinter;
        mPorts[3].device = display;
        mService = new ServerSocket(SERVICE_PORT, 50, loopback);
        try {
            mPrinterServer = new ServerSocket(Integer.getInteger("stub.printer.port", 9100), 50, loopback);
        } catch (IOException e) {
            mService.close();
            throw e;
        }
        accept(mService, false);
        accept(mPrinterServer, true);
    }

    private static int baudCode(int baud) {
        switch (baud) {
            case 4800: return 0x02;
            case 19200: return 0x04;
            case 38400: return 0x82;
            case 115200: return 0x05;
            default: return 0x03;
        }
    }

    /** Stops listening and drops every connection; the ports are free when it returns. */
    public void stop() {
        try {
            mService.close();
            mPrinterServer.close();
            synchronized (mSockets) {
                for (Socket s : mSockets) {
                    s.close();
                }
            }
            // A listening socket is let go only once its accepting thread has left accept().
            for (Thread t : mAccepting) {
                t.join();
            }
        } catch (IOException | InterruptedException e) {
            // 閉じられなかった分は残る
        }
    }

    private void accept(final ServerSocket server, final boolean printer) {
        Thread accepting = new Thread() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        synchronized (mSockets) {
                            mSockets.add(socket);
                        }
                        new Thread() {
                            @Override
                            public void run() {
                                if (printer) {
                                    servePrinter(socket);
                                } else {
                                    new Conn(socket).serve();
                                }
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        mAccepting.add(accepting);
        accepting.start();
    }

    private void servePrinter(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(lanPrinter.receive(Arrays.copyOf(buf, n)));
            }
        } catch (IOException e) {
            // 接続終了
        } finally {
            close(socket);
        }
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // 既に閉じている
        }
        synchronized (mSockets) {
            mSockets.remove(socket);
        }
    }

    // ----- a person at the terminal -----

    /** Swipes a card: its three tracks are read by READ, and watchers get 0x01. */
    public synchronized void swipe(String track1, String track2, String track3) {
        String[] tracks = {track1, track2, track3};
        for (int i = 0; i < 3; i++) {
            Arrays.fill(mTracks[i], (byte) 0);
            byte[] t = tracks[i].getBytes();
            System.arraycopy(t, 0, mTracks[i], 0, Math.min(t.length, mTracks[i].length));
        }
        System.out.println("card swiped");
        notifyWatchers(TYPE_MCR, 1, new byte[]{0x01});
    }

    /** Touches an iButton key with the given 8 ID bytes (16 hex digits). */
    public synchronized void touch(String hexId) {
        if (hexId.length() != 16) {
            throw new IllegalArgumentException("16 hex digits");
        }
        mKey = new byte[8];
        for (int i = 0; i < 8; i++) {
            mKey[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        }
        System.out.println("key touched " + hexId);
        notifyWatchers(TYPE_IBUTTON, 1, keyState());
    }

    /** Removes the iButton key. */
    public synchronized void remove() {
        mKey = null;
        System.out.println("key removed");
        notifyWatchers(TYPE_IBUTTON, 1, keyState());
    }

    /** Shuts a drawer (1 to 4). */
    public synchronized void closeDrawer(int drawer) {
        mDrawerOpen[drawer] = false;
        System.out.println("drawer " + drawer + " closed");
    }

    /** @return the watch connections of a device */
    public synchronized int watchers(int type, int no) {
        List<Conn> list = mWatchers.get(type + "/" + no);
        return list == null ? 0 : list.size();
    }

    private byte[] keyState() {
        byte[] state = new byte[9];
        if (mKey != null) {
            state[0] = 0x01;
            System.arraycopy(mKey, 0, state, 1, 8);
        }
        return state;
    }

    private void resetComSizes() {
        for (int[] size : mComSizes) {
            size[0] = DEFAULT_SEND_SIZE;
            size[1] = DEFAULT_RECV_SIZE;
        }
    }

    private void notifyWatchers(int type, int no, byte[] data) {
        List<Conn> list = mWatchers.get(type + "/" + no);
        if (list != null) {
            for (Conn c : list) {
                c.reply(c.mWatchCmd, SUCCESS, data);
            }
        }
    }

    // ----- the service -----

    private static boolean validDevice(int type, int no) {
        switch (type) {
            case TYPE_REGIO:
            case TYPE_SYSINFO:
                return no == 1 || no == 2;
            case TYPE_MCR:
            case TYPE_IBUTTON:
                return no == 1;
            case TYPE_DRAWER:
                return no >= 1 && no <= 4;
            case TYPE_SERIAL:
                return no >= 1 && no <= 6;
            default:
                return false;
        }
    }

    private static int asyncCommand(int type) {
        switch (type) {
            case TYPE_MCR:
            case TYPE_IBUTTON:
                return 4;
            case TYPE_SERIAL:
                return 10;
            default:
                return -1;
        }
    }

    /** One DeviceClient socket: a device session, or an event watch. */
    private class Conn {
        private final Socket mSocket;
        private final Map<String, Integer> mOpened = new HashMap<String, Integer>();
        private byte[] mHeader;
        private String mWatchKey = null;
        private int mWatchCmd;

        Conn(Socket socket) {
            mSocket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (true) {
                    byte[] header = new byte[13];
                    in.readFully(header);
                    byte[] data = new byte[ByteBuffer.wrap(header, 9, 4).getInt()];
                    in.readFully(data);
                    synchronized (DeviceServiceStub.this) {
                        mHeader = header;
                        handle(header[1] & 0xFF, header[2] & 0xFF, header[3] & 0xFF, header[4], data);
                    }
                }
            } catch (IOException e) {
                // 接続終了: 開いたものを解放する
            } finally {
                synchronized (DeviceServiceStub.this) {
                    for (String key : new ArrayList<String>(mOpened.keySet())) {
                        release(key);
                    }
                    if (mWatchKey != null) {
                        mWatchers.get(mWatchKey).remove(this);
                    }
                }
                close(mSocket);
            }
        }

        void reply(int cmd, int status, byte[] data) {
            ByteBuffer out = ByteBuffer.allocate(13 + data.length);
            out.put(new byte[]{2, mHeader[1], mHeader[2], (byte) cmd, mHeader[4]});
            out.putInt(status).putInt(data.length).put(data);
            try {
                mSocket.getOutputStream().write(out.array());
            } catch (IOException e) {
                // 接続終了は受信側で扱う
            }
        }

        private void handle(int type, int no, int cmd, int mode, byte[] data) {
            String key = type + "/" + no;
            if (!validDevice(type, no)) {
                reply(cmd, ERR_PARAMETER, new byte[0]);
            } else if (cmd == CMD_OPEN) {
                reply(cmd, open(key, mode), new byte[0]);
            } else if (mOpened.isEmpty() && mWatchKey == null && cmd == asyncCommand(type)) {
                mWatchKey = key;
                mWatchCmd = cmd;
                if (!mWatchers.containsKey(key)) {
                    mWatchers.put(key, new ArrayList<Conn>());
                }
                mWatchers.get(key).add(this);
                reply(cmd, SUCCESS, presentState(type, no));
            } else if (!mOpened.containsKey(key)) {
                reply(cmd, ERR_NOTOPEN, new byte[0]);
            } else if (cmd == CMD_CLOSE) {
                release(key);
                reply(cmd, SUCCESS, new byte[0]);
            } else {
                command(type, no, cmd, data);
            }
        }

        private int open(String key, int mode) {
            if (mode != 1 && mode != 2) {
                return ERR_PARAMETER;
            }
            Integer common = mCommon.get(key);
            if (mExclusive.containsKey(key) || mOpened.containsKey(key)
                    || (mode == 2 && common != null && common > 0)) {
                return ERR_OPENCONFLICT;
            }
            if (mode == 2) {
                mExclusive.put(key, this);
            } else {
                mCommon.put(key, common == null ? 1 : common + 1);
            }
            mOpened.put(key, mode);
            return SUCCESS;
        }

        private void release(String key) {
            if (mOpened.remove(key) == 2) {
                mExclusive.remove(key);
            } else {
                mCommon.put(key, mCommon.get(key) - 1);
            }
            if (key.startsWith(TYPE_SERIAL + "/") && !mExclusive.containsKey(key) && mCommon.get(key) < 1) {
                mPorts[Integer.parseInt(key.substring(2))].reset();
            }
        }

        private byte[] presentState(int type, int no) {
            if (type == TYPE_IBUTTON) {
                return keyState();
            }
            if (type == TYPE_SERIAL) {
                return new byte[]{(byte) mPorts[no].control()};
            }
            return new byte[1];
        }

        private void command(int type, int no, int cmd, byte[] data) {
            byte[] res = null;
            if (type == TYPE_REGIO && cmd == 3) {
                ByteBuffer b = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
                b.position(4);
                for (int[] size : mComSizes) {
                    b.putInt(size[0]).putInt(size[1]);
                }
                res = b.array();
            } else if (type == TYPE_REGIO && cmd == 4 && data.length >= 28) {
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (data[0] == 1) {
                    resetComSizes();
                } else {
                    for (int i = 0; i < 3; i++) {
                        mComSizes[i][0] = b.getInt(4 + 8 * i);
                        mComSizes[i][1] = b.getInt(8 + 8 * i);
                    }
                }
                res = new byte[0];
            } else if (type == TYPE_MCR && cmd == 3) {
                ByteBuffer b = ByteBuffer.allocate(188);
                for (byte[] track : mTracks) {
                    b.put(track);
                }
                res = b.array();
            } else if (type == TYPE_DRAWER && cmd == 3) {
                mDrawerOpen[no] = true;
                System.out.println("drawer " + no + " opened");
                res = new byte[0];
            } else if (type == TYPE_DRAWER && cmd == 4) {
                res = new byte[]{(byte) (mDrawerOpen[no] ? 1 : 0)};
            } else if (type == TYPE_IBUTTON && cmd == 3) {
                res = keyState();
            } else if (type == TYPE_SERIAL) {
                res = mPorts[no].command(cmd, data);
            } else if (type == TYPE_SYSINFO && cmd == 3 && data.length >= 1) {
                res = version(data[0]);
            }
            reply(cmd, res == null ? ERR_PARAMETER : SUCCESS, res == null ? new byte[0] : res);
        }
    }

    private static byte[] version(int sub) {
        switch (sub) {
            case 0x01: return padded(BOOT_ROM.getBytes());
            case 0x11: return padded(MAIN_ROM.getBytes());
            case 0x02: return padded(BOOT_VERSION);
            case 0x12: return padded(MAIN_VERSION);
            case 0x21: return USB_SERIAL.getBytes();
            default: return null;
        }
    }

    private static byte[] padded(byte[] value) {
        byte[] out = new byte[16];
        Arrays.fill(out, (byte) 0xFF);
        System.arraycopy(value, 0, out, 0, value.length);
        return out;
    }

    /** A serial port of the service, with what is attached to it. */
    private class Port {
        private final int mNo;
        Device device = null;
        private int mBaud = 0;
        private int mControl = 0;
        private boolean mEvents = false;
        private final ByteArrayOutputStream mRx = new ByteArrayOutputStream();

        Port(int no) {
            mNo = no;
        }

        void reset() {
            mBaud = 0;
            mControl = 0;
            mEvents = false;
            mRx.reset();
        }

        int sendSize() {
            return mNo <= 3 ? mComSizes[mNo - 1][0] : DEFAULT_SEND_SIZE;
        }

        int recvSize() {
            return mNo <= 3 ? mComSizes[mNo - 1][1] : DEFAULT_RECV_SIZE;
        }

        /** DTR 0x01, DSR 0x02, CTS 0x04, RTS 0x08; DSR and CTS on while the device is ready. */
        int control() {
            return mControl | (device != null && device.ready() ? 0x06 : 0);
        }

        byte[] command(int cmd, byte[] data) {
            switch (cmd) {
                case 3:
                    mBaud = data.length > 2 ? data[2] & 0xFF : 0;
                    return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(sendSize()).putInt(recvSize()).array();
                case 4:
                    mBaud = 0;
                    return new byte[0];
                case 5:
                    if (device != null && data.length > 0 && (device != comPrinter || mBaud == mPrinterBaud)) {
                        byte[] answer = device.receive(data);
                        mRx.write(answer, 0, answer.length);
                    }
                    return new byte[0];
                case 6:
                    byte[] all = mRx.toByteArray();
                    int n = Math.min(all.length, recvSize());
                    mRx.reset();
                    mRx.write(all, n, all.length - n);
                    return Arrays.copyOf(all, n);
                case 7:
                    int free = Math.max(0, recvSize() - mRx.size());
                    return new byte[]{(byte) sendSize(), (byte) (sendSize() >> 8), (byte) free, (byte) (free >> 8),
                            (byte) control(), 0};
                case 9:
                    mControl = data.length > 0 ? data[0] & 0x09 : 0;
                    if (mEvents) {
                        notifyWatchers(TYPE_SERIAL, mNo, new byte[]{(byte) control()});
                    }
                    return new byte[0];
                case 11:
                    mEvents = data.length > 0 && data[0] != 0;
                    return new byte[0];
                default:
                    return null;
            }
        }
    }

    /** A device on a serial line: it keeps what it is sent and shows it. */
    public static class Device {
        private final String mName;
        private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

        Device(String name) {
            mName = name;
        }

        boolean ready() {
            return true;
        }

        /** @return the answer that the device sends back */
        synchronized byte[] receive(byte[] data) {
            mReceived.write(data, 0, data.length);
            System.out.println(mName + ": " + readable(data));
            return new byte[0];
        }

        /** @return every byte received since the last clear */
        public synchronized byte[] received() {
            return mReceived.toByteArray();
        }

        public synchronized void clear() {
            mReceived.reset();
        }
    }

    /** Printable ASCII as text, other bytes in hex. */
    static String readable(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            if (b >= 0x20 && b < 0x7F) {
                s.append((char) b);
            } else {
                s.append(String.format("[%02X]", b & 0xFF));
                if (b == 0x0A) {
                    s.append('\n');
                }
            }
        }
        return s.toString();
    }

    /**
     * The receipt printer: it answers DLE EOT n with a status byte and GS I C with its model name.
     */
    public static class Printer extends Device {
        public static final int READY = 0;
        public static final int OFFLINE = 1;
        public static final int PAPER_END = 2;
        public static final String MODEL = "CASIO UP-400";

        private int mState = READY;
        private byte[] mLast = new byte[2];

        Printer(String name) {
            super(name);
        }

        public synchronized void setState(int state) {
            mState = state;
        }

        @Override
        synchronized boolean ready() {
            return mState == READY;
        }

        @Override
        synchronized byte[] receive(byte[] data) {
            super.receive(data);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] seen = new byte[2 + data.length];
            System.arraycopy(mLast, 0, seen, 0, 2);
            System.arraycopy(data, 0, seen, 2, data.length);
            for (int i = 2; i < seen.length; i++) {
                if (seen[i - 2] == 0x10 && seen[i - 1] == 0x04 && seen[i] >= 1 && seen[i] <= 4) {
                    answer.write(status(seen[i]));
                } else if (seen[i - 2] == 0x1D && seen[i - 1] == 'I' && seen[i] == 'C') {
                    byte[] model = ("_" + MODEL + "\0").getBytes();
                    answer.write(model, 0, model.length);
                }
            }
            mLast = Arrays.copyOfRange(seen, seen.length - 2, seen.length);
            return answer.toByteArray();
        }

        /**
         * This stub knows only ready, offline and paper end, so DLE EOT 3 always answers 0x12,
         * reporting no error, and DLE EOT 4 never sets the near-end bits 0x0C, which a real
         * ESC/POS printer sets when its roll runs low.
         */
        private int status(int n) {
            int status = 0x12;
            if (n == 1 && mState != READY) {
                status |= 0x08;
            } else if (n == 2) {
                status |= mState == OFFLINE ? 0x04 : mState == PAPER_END ? 0x20 : 0;
            } else if (n == 4 && mState == PAPER_END) {
                status |= 0x60;
            }
            return status;
        }
    }
}
