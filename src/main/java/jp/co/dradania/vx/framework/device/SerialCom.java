/*
 * Drives one serial port through a DeviceCommon connection by sending numbered device commands,
 * and returns 0 on success or a negative Response code. The code expects calls in this order:
 * open, then connectCom, then reads, writes and status queries, then disconnectCom and close.
 * While DevComFlag is 0, close and every port operation except setCallback and the two buffer-size
 * getters return ERR_NOTOPEN. connectCom packs the line settings into a command and keeps the send
 * and receive buffer sizes the device reports; those sizes then cap writes, size the read buffer
 * and decide when getEndStatus stops waiting. Status decodes the six-byte status record, and
 * signal changes reach a registered StatCallback through onDeviceCommonEvent.
 */
package jp.co.dradania.vx.framework.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * シリアル通信クラス。
 *
 */
public class SerialCom implements DeviceCommon.DeviceCommonCallback {

    /**
     * シリアル通信ステータス変更通知のコールバックインターフェース。
     */
    public interface StatCallback {
        /**
         * 制御信号、ステータス変更時に呼び出されるメソッド。
         * @param controlStat 制御信号とステータスの状態
         */
        void onChangeControl(byte[] controlStat);
    }

    /**
     * SerialCom の成功/エラー状態。int型で返却される Response.ERR_*** をとる。
     */
    public class Response {
        /** 成功 */
        public static final int SUCCESS = 0;

        /** パラメータエラー */
        public static final int ERR_PARAMETER = -1;
        /** 未オープン状態 */
        public static final int ERR_NOTOPEN = -2;
        /** オープン競合 */
        public static final int ERR_OPENCONFLICT = -3;
        /** DeviceService 未起動 */
        public static final int ERR_SERVICE_NOTRUNNING = -4;
        /** DeviceService 接続失敗 */
        public static final int ERR_SERVICE_CONNECTION = -5;
        /** ボードライブラリ未起動 */
        public static final int ERR_BOARD_NOTRUNNING = -6;
        /** ボード接続失敗 */
        public static final int ERR_BOARD_CONNECTION = -7;
        /** 主電源断 / 瞬電発生   */
        public static final int ERR_POWER_FAILURE = -8;
        /** デバイス待機でタイムアウト. */
        public static final int ERR_TIMEOUT = -9;

        /** 受信パリティエラー */
        public static final int ERR_PARITY = -202;
        /** 受信フレーミングエラー */
        public static final int ERR_FRAMING = -203;
        /** 受信オーバランエラー */
        public static final int ERR_OVERRUN = -204;
        /** 送信バッファオーバエラー */
        public static final int ERR_BUFFOVER = -201;

    }

    /**
     * SerialComのステータス
     */
    public class Status {
        /** 送信バッファ空き容量 */
        public int sendBufFreeSpace = 0;
        /** 受信バッファ空き容量 */
        public int recvBufFreeSpace = 0;
        /** RTS OFF:false  ON:true */
        public boolean RTS = false;
        /** CTS OFF:false  ON:true */
        public boolean CTS = false;
        /** DSR OFF:false  ON:true */
        public boolean DSR = false;
        /** DTR OFF:false  ON:true */
        public boolean DTR = false;

        /**
         * These five error flags are written only by setStatus, from the bits of status byte 5,
         * and stay false until it is called.
         */
        private boolean recvBuffOver = false;
        private boolean sendBuffOver = false;
        private boolean parityError = false;
        private boolean framingError = false;
        private boolean overrunError = false;

        /**
         * 通信情報を設定する。
         * @param stat    現在のステータス情報を格納した配列
         */
        public void setStatus(byte[] stat) {

            // The first two byte pairs are little-endian 16-bit counts; masking with 0xFF stops
            // sign extension. Example: stat[0]=0x10 and stat[1]=0x02 give 16 + 2*256 = 528.
            sendBufFreeSpace = (stat[0] & 0xFF) + (stat[1] & 0xFF) * 256;
            recvBufFreeSpace = (stat[2] & 0xFF) + (stat[3] & 0xFF) * 256;
            // Byte 4 carries the signal lines with the same bit values as the SERIAL_IO_*
            // constants: DTR 0x01, DSR 0x02, CTS 0x04, RTS 0x08.
            DTR =               (stat[4] & 0x01) != 0;
            DSR =               (stat[4] & 0x02) != 0;
            CTS =               (stat[4] & 0x04) != 0;
            RTS =               (stat[4] & 0x08) != 0;
            // Byte 5 carries the error bits: overrun 0x01, framing 0x02, parity 0x04, send
            // overflow 0x08, receive overflow 0x10.
            overrunError =      (stat[5] & 0x01) != 0;
            framingError =      (stat[5] & 0x02) != 0;
            parityError =       (stat[5] & 0x04) != 0;
            sendBuffOver =      (stat[5] & 0x08) != 0;
            recvBuffOver =      (stat[5] & 0x10) != 0;
        }

        /**
         * 受信バッファオーバーフローか否かを取得する
         * @return なし:false  あり:true
         */
        public boolean isRecvBufferOver() {
            return recvBuffOver;
        }

        /**
         * 送信バッファオーバーフローか否かを取得する
         * @return なし:false  あり:true
         */
        public boolean isSendBufferOver() {
            return sendBuffOver;
        }

        /**
         * パリティエラーか否かを取得する
         * @return なし:false  あり:true
         */
        public boolean isParityError() {
            return parityError;
        }

        /**
         * フレーミングエラーか否かを取得する
         * @return なし:false  あり:true
         */
        public boolean isFramingError() {
            return framingError;
        }

        /**
         * オーバーランエラーか否かを取得する
         * @return なし:false  あり:true
         */
        public boolean isOverrunError() {
            return overrunError;
        }

        /**
         * 通信エラーが発生しているか否かを取得する
         * @return なし:false   あり:true
         */
        public boolean hasError() {
            // True if any of the five error bits from the last setStatus call was set.
            return recvBuffOver || sendBuffOver || parityError
                    || framingError || overrunError;
        }
    }

    /**
     * Created in the constructor and kept for the object's lifetime, so the open/close cycle
     * reuses the same instance.
     */
    private DeviceCommon DevCom;
    /**
     * Set by connectCom from the device reply and reset to 0 by disconnectCom. writeData rejects
     * any length above sendBuffSize, so no data can be sent before connectCom succeeds.
     */
    private int sendBuffSize = 0;
    /**
     * Size of the buffer readData allocates for each read; it stays 0 until connectCom succeeds.
     */
    private int recvBuffSize = 0;

    /**
     * Written by setCallback and read on each device event; null means events are dropped.
     */
    private StatCallback mStCB;

    /** オープン状態フラグ */
    private int DevComFlag;

    /**
     * COM number from the last successful open; cominit sets it back to 0.
     */
    private int comNo;

    // Common Device Command
    private static final int DEVICE_CMD_OPEN = 1;
    /**
     * These codes pick the operation in the DevCom.close and DevCom.ioctl calls below.
     */
    private static final int DEVICE_CMD_CLOSE = 2;
    private static final int DEVICE_CMD_CONNECT = 3;
    private static final int DEVICE_CMD_DISCONNECT = 4;
    private static final int DEVICE_CMD_WRITE = 5;
    private static final int DEVICE_CMD_READ = 6;
    private static final int DEVICE_CMD_ENDSTATUS = 8;
    private static final int DEVICE_CMD_COM_SETCONTROL = 9;
    private static final int DEVICE_CMD_COM_SETEVENTCONTROL = 11;
    private static final int DEVICE_CMD_STATUS = 7;

    // Comtype
    /** COM1接続 */
    public static final int SERIAL_TYPE_COM1 = 1;
    /** COM2接続 */
    public static final int SERIAL_TYPE_COM2 = 2;
    /** COM3接続 */
    public static final int SERIAL_TYPE_COM3 = 3;
    /** COM4接続 */
    public static final int SERIAL_TYPE_COM4 = 4;
    /** COM5接続 */
    public static final int SERIAL_TYPE_COM5 = 5;
    /** COM6接続 */
    public static final int SERIAL_TYPE_COM6 = 6;

    // Openmode
    /** 共有モード */
    public static final int OPENMODE_COMMON = 1;
    /** 排他モード */
    public static final int OPENMODE_EXCLUSIVE = 2;

    /**  LOCALHOST */
    public static final String DEVICE_HOST_LOCALHOST = "localhost";

    // BaudRate
    /** 通信速度:1200bps */
    public static final int SERIAL_BOUDRATE_1200 = 0x80;
    /** 通信速度:2400bps */
    public static final int SERIAL_BOUDRATE_2400 = 0x01;
    /** 通信速度:4800bps */
    public static final int SERIAL_BOUDRATE_4800 = 0x02;
    /** 通信速度:9600bps */
    public static final int SERIAL_BOUDRATE_9600 = 0x03;
    /** 通信速度:14400bps */
    public static final int SERIAL_BOUDRATE_14400 = 0x81;
    /** 通信速度:19200bps */
    public static final int SERIAL_BOUDRATE_19200 = 0x04;
    /** 通信速度:38400bps */
    public static final int SERIAL_BOUDRATE_38400 = 0x82;
    /** 通信速度:115000bps */
    public static final int SERIAL_BOUDRATE_115000 = 0x05;

    /** 1200bps. */
    public static final int SERIAL_BAUDRATE_1200 = SERIAL_BOUDRATE_1200;
    /** 2400bps. */
    public static final int SERIAL_BAUDRATE_2400 = SERIAL_BOUDRATE_2400;
    /** 4800bps. */
    public static final int SERIAL_BAUDRATE_4800 = SERIAL_BOUDRATE_4800;
    /** 9600bps. */
    public static final int SERIAL_BAUDRATE_9600 = SERIAL_BOUDRATE_9600;
    /** 14400bps. */
    public static final int SERIAL_BAUDRATE_14400 = SERIAL_BOUDRATE_14400;
    /** 19200bps. */
    public static final int SERIAL_BAUDRATE_19200 = SERIAL_BOUDRATE_19200;
    /** 38400bps. */
    public static final int SERIAL_BAUDRATE_38400 = SERIAL_BOUDRATE_38400;
    /** 115000bps. */
    public static final int SERIAL_BAUDRATE_115000 = SERIAL_BOUDRATE_115000;

    // BitLength
    /** データ長:7bit */
    public static final int SERIAL_BITLEN_7 = 0x07;
    /** データ長:8bit */
    public static final int SERIAL_BITLEN_8 = 0x08;

    // BitParity
    /** パリティ:なし */
    public static final int SERIAL_PARITY_NON = 0;
    /** パリティ:偶数 */
    public static final int SERIAL_PARITY_EVEN = 1;
    /** パリティ:奇数 */
    public static final int SERIAL_PARITY_ODD = 2;


    // BitStop
    /** ストップビット:1bit */
    public static final int SERIAL_STOP_1 = 0;
    /** ストップビット:2bit */
    public static final int SERIAL_STOP_2 = 1;
    /** ストップビット:1.5bit */
    public static final int SERIAL_STOP_15 = 2;


    // Flow
    /** フロー制御:なし */
    public static final int SERIAL_FLOW_NON = 0x00;
    /** フロー制御:Xon/Xoff */
    public static final int SERIAL_FLOW_XONOFF = 0x01;
    /** フロー制御:RTS/CTS */
    public static final int SERIAL_FLOW_RSCS = 0x02;


    // BufferLength
    private static final int SERIAL_BUFFLEN_1280 = 1280;
    private static final int SERIAL_BUFFLEN_256 = 256;


    /**
     * コンストラクタ。<br>
     * シリアルNoの内部初期化処理を実行するのみ。
     */
    public SerialCom() {
        // cominit leaves the object in the closed state (flag 0), so calls other than open fail
        // with ERR_NOTOPEN until open succeeds.
        DevCom = new DeviceCommon();
        cominit();
    }

    private int cominit() {

        // Clears the open flag. close calls this only after a successful device close, and the
        // buffer sizes from connectCom are left unchanged.
        DevComFlag = 0;
        comNo = 0;

        return 0;
    }

    /**
     * コントロール信号の状態［HOST～device接続間］を受け取るコールバックを設定。削除。
     * @param cb コールバック。nullを指定するとコールバックを削除する
     * @return    成功ならResponse.SUCCESSが求まる<br>
     *            失敗なら0以外の値が求まる
     */
    public int setCallback(StatCallback cb) {
        int res = 0;

        // The callback is stored before the device calls, so it stays stored even when enabling
        // the event fails.
        mStCB = cb;
        if (DevCom != null) {
            if (cb != null) {
                // A command byte of 1 turns on signal-change events at the device, and only after
                // that succeeds is this object registered as the event receiver.
                byte[] cmdData = new byte[]{1};
                byte[] resData = new byte[4];
                res = DevCom.ioctl(DEVICE_CMD_COM_SETEVENTCONTROL, cmdData, cmdData.length, resData);
                if (res == Response.SUCCESS) {
                    res = DevCom.setEventCallback(this);
                }
            } else {
                // The disable path mirrors the enable path: byte 0 turns events off, then the
                // receiver is unregistered.
                byte[] cmdData = new byte[]{0};
                byte[] resData = new byte[4];
                res = DevCom.ioctl(DEVICE_CMD_COM_SETEVENTCONTROL, cmdData, cmdData.length, resData);
                if (res == Response.SUCCESS) {
                    res = DevCom.setEventCallback(null);
                }
            }
        }

        return res;
    }


    @Override
    public void onDeviceCommonEvent(DeviceCommon Device, byte[] status) {

        // Only the first status byte is forwarded, copied into a new one-byte array for each
        // event.
        if (mStCB != null) {
            byte[] arg = new byte[1];
            arg[0] = status[0];
            mStCB.onChangeControl(arg);
        }
    }

    /**
     * シリアル通信器をオープン。
     * @param type   device内のどのシリアル器を使うか。Comtypeメンバの値を取る
     * @param mode   デバイスを独占するかしないか。OPENMODEメンバの値を取る
     * @param hostname 接続先のホストPC名
     * @return    成功ならResponse.SUCCESSが求まる<br>
     *            失敗なら0以外の値が求まる
     */
    public int open(int type, int mode, String hostname) {
        int response = -1;
        boolean flag = true;

        // Only COM1 to COM6 are accepted. Any other value returns ERR_PARAMETER without calling the
        // device.
        switch (type) {
            case SERIAL_TYPE_COM1:
            case SERIAL_TYPE_COM2:
            case SERIAL_TYPE_COM3:
            case SERIAL_TYPE_COM4:
            case SERIAL_TYPE_COM5:
            case SERIAL_TYPE_COM6:
                break;
            default:
                flag = false;
        }

        if (!flag) {
            return Response.ERR_PARAMETER;
        }

        // Opens with the async get-control mode and the serial device type. Only a 0 result
        // records the COM number and marks the object open, so a failed open leaves the object
        // closed.
        response = DevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_CMD_COM_GETCONTROL_ASYNC,
                DeviceCommon.DEVICE_TYPE_SERIAL, type, mode, hostname);
        if (response == 0) {
            comNo = type;
            DevComFlag = 1;
        }
        return response;
    }

    /**
     * シリアル通信器をクローズ。
     * @return    成功ならResponse.SUCCESSが求まる<br>
     *            失敗なら0以外の値が求まる
     */
    public int close() {
        int response = -1;

        // Returns ERR_NOTOPEN without calling the device when the object is not open, including
        // when close is called twice in a row.
        if (DevComFlag == 0) {
            return Response.ERR_NOTOPEN;        // オープン前である可能性が認められる時は、close呼び出しでもエラーを返すことにする
        }

        response = DevCom.close(DEVICE_CMD_CLOSE);
        if (response == 0) {
            // If the device close fails, the object stays marked open and close can be tried
            // again.
            cominit();
        }
        return response;
    }


    /**
     * シリアル通信の経路上のインタフェースカードとの接続/設定。
     * @param baudRate    baudrate  通信速度 (b/sec)の値を取る
     * @param bitLen      bitlen    文字単位のbit数。 8か7
     * @param parityBit   bitparity 偶数/奇数/なし
     * @param stopBit     bitstop   RS232Cポートのストップビット。1/2bit
     * @param flowControl ﾌﾛｰ制御       ﾌﾛｰ制御なしのみ指定可
     * @return    成功ならResponse.SUCCESSが求まる<br>
     *            失敗なら0以外の値が求まる
     */
    public int connectCom(int baudRate, int bitLen, int parityBit, int stopBit, int flowControl) {
        if (DevComFlag == 0) {
            return Response.ERR_NOTOPEN;
        }

        int response = Response.SUCCESS;

        byte[] cmd = new byte[64];
        byte[] res = new byte[64];
        boolean flag = true;

        // Command layout, 7 bytes in all: bytes 0 and 1 are always zero, then baud code, data
        // bits, parity, stop bits and flow control in bytes 2 to 6.
        cmd[0] = 0;
        cmd[1] = 0;

        // パラメータチェック
        switch (baudRate) {
            // Only five of the rate codes are accepted; 1200, 14400 and 38400 fall to the default
            // case and give ERR_PARAMETER.
            case SERIAL_BAUDRATE_2400:      // 2400bps
            case SERIAL_BAUDRATE_4800:      // 4800bps
            case SERIAL_BAUDRATE_9600:      // 9600bps
            case SERIAL_BAUDRATE_19200:     // 19200bps
            case SERIAL_BAUDRATE_115000:    // 115000bps
                cmd[2] = (byte) baudRate;
                break;
            default:
                flag = false;
        }

        // Each later check runs only while every earlier one passed, so the first bad argument
        // makes the method return ERR_PARAMETER without calling the device.
        if (flag) {
            switch (bitLen) {
                case SERIAL_BITLEN_7:
                case SERIAL_BITLEN_8:
                    cmd[3] = (byte) bitLen;
                    break;
                default:
                    flag = false;
            }
        }

        if (flag) {
            switch (parityBit) {
                case SERIAL_PARITY_NON:
                case SERIAL_PARITY_EVEN:
                case SERIAL_PARITY_ODD:
                    cmd[4] = (byte) parityBit;
                    break;
                default:
                    flag = false;
            }
        }

        if (flag) {
            switch (stopBit) {
                // SERIAL_STOP_15 is not listed here and is rejected.
                case SERIAL_STOP_1:
                case SERIAL_STOP_2:
                    cmd[5] = (byte) stopBit;
                    break;
                default:
                    flag = false;
            }
        }

        if (flag) {
            switch (flowControl) {
                // SERIAL_FLOW_NON is the only accepted value; Xon/Xoff and RTS/CTS are rejected.
                case SERIAL_FLOW_NON:
                    cmd[6] = (byte) flowControl;
                    break;
                default:
                    flag = false;
            }
        }

        if (flag) {
            response = DevCom.ioctl(DEVICE_CMD_CONNECT, cmd, 7, res);
            if (response == 0) {
                // The reply begins with two little-endian ints: send buffer size, then receive
                // buffer size. Example: reply bytes 00 05 00 00 00 01 00 00 give sizes 1280 and
                // 256.
                ByteBuffer buf = ByteBuffer.wrap(res);
                buf.order(ByteOrder.LITTLE_ENDIAN);
                sendBuffSize = buf.getInt();
                recvBuffSize = buf.getInt();
            }
            return response;
        } else {
            return Response.ERR_PARAMETER;
        }
    }


    /**
     * シリアル通信の経路上のインタフェースカードとの接続/設定を切断。
     * @return    成功ならResponse.SUCCESSが求まる<br>
     *            失敗なら0以外の値が求まる
     */
    public int disconnectCom() {
        int response = Response.SUCCESS;

        if (DevComFlag == 0) {
            return Response.ERR_NOTOPEN;
        }


        byte[] cmd = new byte[64];
        byte[] res = new byte[64];
        // Sends the disconnect command with no payload (length 0).
        response = DevCom.ioctl(DEVICE_CMD_DISCONNECT, cmd, 0, res);
        if (response != 0) {
            return response;
        }

        // With the sizes back to 0, any nonzero writeData fails with ERR_PARAMETER and readData
        // gets a zero-length buffer until connectCom succeeds again.
        sendBuffSize = 0;
        recvBuffSize = 0;

        return Response.SUCCESS;
    }



    /** 一回の書き込みサイズ上限 **/
    private int MAX_WRITEDATA_LEN       = 1500;

    // SignalType
    /** 制御信号不使用 */
    public static final int SERIAL_IO_NON = 0x00;
    /** DTR:ON */
    public static final int SERIAL_IO_DTR = 0x01;
    /** DSR:ON */
    public static final int SERIAL_IO_DSR = 0x02;
    /** CTS:ON */
    public static final int SERIAL_IO_CTS = 0x04;
    /** RTS:ON */
    public static final int SERIAL_IO_RTS = 0x08;

    /**
     * シリアル通信器にデータを書込み。<br>
     * @param data        送信データ
     * @param dataLen     データーのバイト数
     * @return    成功ならResponse.SUCCESSが求まる<br>
     *            失敗なら0以外の値が求まる
     */
    public int writeData(byte[] data, int dataLen) {
        int response = Response.SUCCESS;
        int sendLen = 0;
        int remainDataLen;

        if (DevComFlag == 0) {
            return Response.ERR_NOTOPEN;
        }


        // パラメータチェック
        if ((dataLen > data.length) | (dataLen > sendBuffSize)) {
            return Response.ERR_PARAMETER;
        }

        remainDataLen = dataLen;
        // The ByteBuffer position advances with each get, so each chunk continues where the
        // previous one ended.
        ByteBuffer cmdBuff = ByteBuffer.wrap(data);
        byte[]     res = new byte[64];

        // 送信データが空以外時
        if (remainDataLen != 0) {

            while (remainDataLen > 0) {

                // Data is sent in chunks of at most MAX_WRITEDATA_LEN bytes. Example: 3200 bytes
                // with a limit of 1500 go out as 1500, 1500 and 200.
                if (remainDataLen > MAX_WRITEDATA_LEN) {
                    sendLen = MAX_WRITEDATA_LEN;
                } else {
                    sendLen = remainDataLen;
                }

                byte[] cmd = new byte[sendLen];
                cmdBuff = cmdBuff.get(cmd, 0, sendLen);
                response = DevCom.ioctl(DEVICE_CMD_WRITE, cmd, sendLen, res);

                remainDataLen -= sendLen;

                // Stops at the first failed chunk and returns its code; chunks already sent are
                // not undone.
                if (response != 0) {
                    break;
                }
            }
            // 空データの場合
        } else {
            // A zero length still sends a write command with length 0. getEndStatus sends this
            // empty write before each status poll.
            byte[] cmd = new byte[1];
            response = DevCom.ioctl(DEVICE_CMD_WRITE, cmd, 0, res);
        }

        return response;
    }

    /**
     * シリアル通信器からデータを読み込む。
     * @param data       受信データを格納する用の配列
     * @return    0以上の値 = 受信したバイト数
     *            負の値     = エラー。Response.ERR_*** のどれかが求まる
     */
    public int readData(byte[] data) {

        int response;

        if (DevComFlag == 0) {
            return Response.ERR_NOTOPEN;
        }


        byte[] cmd = new byte[64];
        // The read buffer is sized to the receive buffer size from connectCom.
        byte[] res = new byte[recvBuffSize];
        response = DevCom.ioctl(DEVICE_CMD_READ ,cmd, 0, res);
        if (response == 0) {
            // The device reports how many bytes it returned. If the caller's array is smaller, the
            // count is cut to data.length and the extra bytes are dropped; the clipped count is
            // returned.
            int len = DevCom.getresponseLen();
            if (len > data.length) {
                len = data.length;
            }
            for (int i = 0; i < len; i++) {
                data[i] = res[i];
            }
            return len;
        } else {
            return response;
        }
    }

    /**
     * ステータス情報取得
     * @param data        ステータス情報を格納する配列
     * @return      成功ならResponse.SUCCESSが求まる<br>
     *              失敗なら0以外の値が求まる
     */
    public int getStatus(byte[] data) {

        int response;
        // The status record is 6 bytes, laid out as Status.setStatus decodes it.
        int statusSize = 6;

        if (DevComFlag == 0) {
            return Response.ERR_NOTOPEN;
        }


        // パラメータチェック
        if (data == null || data.length < statusSize) {
            return Response.ERR_PARAMETER;
        }

        byte[] cmd = new byte[64];
        byte[] res = new byte[64];
        response = DevCom.ioctl(DEVICE_CMD_STATUS ,cmd, 0, res);
        if (response == 0) {
            for (int i = 0; i < statusSize; i++) {
                data[i] = res[i];
            }
            return response;
        } else {
            return response;
        }
    }

    /**
     * ステータス情報取得
     * @param status ステータス情報を格納する配列
     * @return  成功ならResponse.SUCCESSが求まる<br>
     *          失敗なら0以外の値が求まる
     */
    public int getStatus(Status[] status) {
        int response = 0;

        // Only the array itself is checked for null. status[0] must already hold a Status object,
        // because setStatus is called on it.
        if (status == null) {
            return Response.ERR_PARAMETER;
        }

        byte[] res = new byte[64];
        // Delegates to the byte-array overload, which also handles the not-open check.
        response = getStatus(res);

        if (response == 0) {
            status[0].setStatus(res);
        }

        return response;
    }

    /**
     * 終了待ち。
     * @return  成功ならResponse.SUCCESSが求まる<br>
     *          失敗なら0以外の値が求まる
     */
    public int getEndStatus() {
        int response;
        int count = 0;
        while (true) {
            byte[] dummy = new byte[]{0};
            // Each round sends an empty write and then reads the status, and returns the first
            // error from either step.
            if ((response = writeData(dummy, 0)) != 0) {
                return response;        // errorstatus  error
            }
            Status[] stat = new Status[1];
            stat[0] = new Status();
            if ((response = getStatus(stat)) != 0) {
                return response;        // errorstatus  error
            }
            // Free space below sendBuffSize means the send buffer still holds data. The counter
            // starts at 0 and the check runs before the increment, so ERR_TIMEOUT comes on the
            // 102nd round that still has data pending.
            if (stat[0].sendBufFreeSpace < sendBuffSize) {
                if (count > 100) {
                    return Response.ERR_TIMEOUT;
                }
                count++;
            } else {
                // The loop ends once free space reaches sendBuffSize; the status call's 0 is then
                // returned.
                break;
            }
        }

        return response;
    }


    /**
     * RS232C直接制御信号「RTS/DTR」のセット。RTS/DTR以外のビットは無視される。
     * @param control 制御するRTS/DTRのSignalTypeメンバの和
     * @return  成功ならResponse.SUCCESSが求まる<br>
     *          失敗なら0以外の値が求まる
     */
    public int setControl(int control) {
        int response;

        if (DevComFlag==0) {
            return Response.ERR_NOTOPEN;
        }


        byte[] cmd = new byte[64];
        byte[] res = new byte[64];
        // The 0x09 mask keeps only DTR (0x01) and RTS (0x08). Example: DTR|CTS = 0x05 sends 0x01.
        cmd[0] = (byte) (control & 0x09);
        response = DevCom.ioctl(DEVICE_CMD_COM_SETCONTROL , cmd,1,res);
        return response;
    }

    /**
     * シリアル通信器の制御信号状態を取得。
     * @param control   制御信号状態ビットの和がセットされる<br>
     *                  下位から順に、ビット0=DTR、ビット1=DSR、ビット2=CTS、ビット3=RTS
     * @return  成功ならResponse.SUCCESSが求まる<br>
     *          失敗なら0以外の値が求まる
     */
    public int getControl(int[] control) {

        if (DevComFlag == 0) {
            return Response.ERR_NOTOPEN;
        }

        int res;
        byte[] data = new byte[64];
        res = getStatus(data);
        if (res == 0) {
            // Byte 4 of the status record holds the signal bits, read as unsigned.
            control[0] = data[4] & 0xFF;
        }
        return res;
    }

    /**
     * 送信バッファサイズ取得
     * @param size    送信バッファのサイズ
     * @return      成功ならResponse.SUCCESSが求まる<br>
     *              失敗なら0以外の値が求まる
     */
    public int getSendBufferSize(int[] size) {
        // Returns the size stored by the last successful connectCom without contacting the device;
        // the value is 0 before connectCom and after disconnectCom.
        if (size != null) {
            size[0] = this.sendBuffSize;
            return Response.SUCCESS;

        }

        return Response.ERR_PARAMETER;
    }

    /**
     * 受信バッファサイズ取得
     * @param size    受信バッファのサイズ
     * @return      成功ならResponse.SUCCESSが求まる<br>
     *              失敗なら0以外の値が求まる
     */
    public int getRecvBufferSize(int[] size) {
        // Like the send-size getter, this reads only the stored value and does not check whether
        // the port is open.
        if (size != null) {
            size[0] = this.recvBuffSize;
            return Response.SUCCESS;
        }

        return Response.ERR_PARAMETER;
    }
}
