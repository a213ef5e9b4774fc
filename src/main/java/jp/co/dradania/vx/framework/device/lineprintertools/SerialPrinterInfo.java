package jp.co.dradania.vx.framework.device.lineprintertools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.dradania.vx.framework.device.SerialCom;

/**
 * \if japanese
 * シリアル受信プリンタの検索
 * \else
 * Serial printer search class
 * \endif
 */
public class SerialPrinterInfo {

    /**
     * \if japanese
     * ESCコマンド
     * \else
     * ESC command
     * \endif
     */
    private static final byte ESC = (byte) 0x1B;

    /**
     * \if japanese
     * GSコマンド
     * \else
     * GS command
     * \endif
     */
    private static final byte GS = (byte) 0x1D;

    /**
     * \if japanese
     * DLEコマンド
     * \else
     * DLE command
     * \endif
     */
    private static final byte DLE = (byte) 0x10;

    /**
     * \if japanese
     * EOTコマンド
     * \else
     * EOT command
     * \endif
     */
    private static final byte EOT = (byte) 0x04;

    /**
     * \if japanese
     * cancelフラグ
     * \else
     * Cancel flag
     * \endif
     */
    private volatile boolean mIsCancel = false;

    /**
     * \if japanese
     * 検索するポート
     * \else
     * Search port
     * \endif
     */
    private HashSet<Integer> mPort = new HashSet<Integer>();

    /**
     * \if japanese
     * 検索するボーレート
     * \else
     * Search baudrate
     * \endif
     */
    private HashSet<Integer> mBaudRate;

    /**
     * \if japanese
     * 関数コード
     * \else
     * Response code
     * \endif
     */
    public class Response {

        /**
         * \if japanese
         * 正常
         * \else
         * Normal
         * \endif
         */
        public static final int SUCCESS = 0;

        /**
         * \if japanese
         * パラメータなどのエラー
         * \else
         * Parameter error, etc.
         * \endif
         */
        public static final int ERR_PARAMETER = -1;

        /**
         * \if japanese
         * デバイスのクローズ中
         * \else
         * Device close
         * \endif
         */
        public static final int ERR_NOTOPEN = -2;

        /**
         * \if japanese
         * デバイスがオープンしている(排他処理)
         * \else
         * Device open (exclusive processing)
         * \endif
         */
        public static final int ERR_OPENCONFLICT = -3;

        /**
         * \if japanese
         * プリンタがサービス未起動
         * \else
         * Service stopped
         * \endif
         */
        public static final int ERR_SERVICE_NOTRUNNING = -4;

        /**
         * \if japanese
         * サービスと接続出来ない
         * \else
         * Connection error with service
         * \endif
         */
        public static final int ERR_SERVICE_CONNECTION = -5;

        /**
         * \if japanese
         * 内部ボードの電源OFF
         * \else
         * Board stopped
         * \endif
         */
        public static final int ERR_BOARD_NOTRUNNING = -6;

        /**
         * \if japanese
         * 内部ボードと接続出来ない
         * \else
         * Connection error with board
         * \endif
         */
        public static final int ERR_BOARD_CONNECTION = -7;

        /**
         * \if japanese
         * プリンタ内部の電源異常
         * \else
         * Power error
         * \endif
         */
        public static final int ERR_POWER_FAILURE = -8;

        /**
         * \if japanese
         * 通信応答なし(プリンタ未接続など)
         * \else
         * Timeout(Printer not connected etc.)
         * \endif
         */
        public static final int ERR_TIMEOUT = -9;
    }

    /**
     * \if japanese
     * シリアルプリンタ検索
     * \else
     * Initialize search port/baudrate
     * \endif
     */
    public SerialPrinterInfo() {
        // ポートを追加
        mPort.add(SerialCom.SERIAL_TYPE_COM1);
        mPort.add(SerialCom.SERIAL_TYPE_COM2);
        mPort.add(SerialCom.SERIAL_TYPE_COM3);
        mPort.add(SerialCom.SERIAL_TYPE_COM4);
        mPort.add(SerialCom.SERIAL_TYPE_COM5);
        mPort.add(SerialCom.SERIAL_TYPE_COM6);
        // ボーレートを追加
        mBaudRate = new HashSet<Integer>();
        // These are driver baud codes, not bit rates. The switch in search() maps each one back to
        // a BaudRate constant. A code added here without a matching case is still probed, but its
        // result carries no baud rate.
        mBaudRate.add(SerialCom.SERIAL_BAUDRATE_4800);
        mBaudRate.add(SerialCom.SERIAL_BAUDRATE_9600);
        mBaudRate.add(SerialCom.SERIAL_BAUDRATE_19200);
        mBaudRate.add(SerialCom.SERIAL_BAUDRATE_38400);
        mBaudRate.add(SerialCom.SERIAL_BAUDRATE_115000);
    }

    /**
     * \if japanese
     * シリアル受信プリンタの検索を行う。
     * @return プリンタ情報リスト
     * \else
     * Search serial interface printer.
     * @return Response data(Printer list)
     * \endif
     */
    public List<PrinterInfo> search() {
        // 検索結果返却変数の初期化
        List<PrinterInfo> response = new ArrayList<PrinterInfo>();

        // Every port is tried at every baud code, 6 × 5 = 30 pairings. HashSet iteration does not
        // follow insertion order, so the probing order is unspecified.
        for (Integer port : mPort) {
            for (Integer baudRate : mBaudRate) {
                int bitLen = SerialCom.SERIAL_BITLEN_8;
                int parityBit = SerialCom.SERIAL_PARITY_NON;

                // cancel呼び出しされたら中断する
                if (mIsCancel) {
                    // The flag is read only here, so cancel() takes effect between pairings. A
                    // probe already under way still sleeps its full 500 ms (100 + 100 + 300)
                    // first. Nothing clears the flag, so every later call returns an empty list at
                    // once.
                    return response;
                }

                // A new device object is taken for each pairing through the overridable
                // getDeviceInstance().
                SerialCom com = getDeviceInstance();
                int ret;

                // ポートオープン
                ret = com.open(port, SerialCom.OPENMODE_COMMON, SerialCom.DEVICE_HOST_LOCALHOST);
                // Each failure exit undoes only what is set up so far. A failed open needs nothing
                // undone, and a failed connectCom needs only close. From setControl on, every exit
                // calls disconnectCom and then close.
                if (ret != Response.SUCCESS) {
                    continue;
                }

                // COM接続
                ret = com.connectCom(baudRate, bitLen, parityBit, SerialCom.SERIAL_STOP_1,
                        SerialCom.SERIAL_FLOW_NON);
                if (ret != Response.SUCCESS) {
                    com.close();
                    continue;
                }

                // 同期接続のコントロールを設定
                ret = com.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // ESC @ ＋ ２バイト待ち合わせのコマンド
                byte[] initCmd = {ESC, 0x40, GS, 0x61, 0x00};
                // The reply to this reset is not examined. The read below only drains the receive
                // buffer, so the one-byte status reply that follows is read on its own.
                ret = com.writeData(initCmd, initCmd.length);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // タイムアウト処理
                wait(100);

                // 受信バッファリード。読み込めなければエラー
                byte[] buffer = new byte[128];
                int readLen = com.readData(buffer);
                if (readLen < 0) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // 同期ストローブエラーの確認。
                byte[] status = {0, 0, 0, 0, 0, 0};
                ret = com.getStatus(status);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // Only the sixth status byte is checked, and any nonzero value rejects this
                // pairing.
                if (status[5] != 0) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // DLE EOTコマンド
                byte[] getStatusCmd = {DLE, 0x04, 0x01};
                ret = com.writeData(getStatusCmd, getStatusCmd.length);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // タイムアウト処理
                wait(100);

                // 同期ストローブエラーの確認。
                status = new byte[]{0, 0, 0, 0, 0, 0};
                ret = com.getStatus(status);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }
                if (status[5] != 0) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // 受信バッファリード。1バイト以外読み込めなければエラー
                readLen = com.readData(buffer);
                // The status query must answer with exactly one byte, so no reply and extra bytes
                // both reject the pairing. That byte must then have both bits 0x02 and 0x10 set:
                // 0x12 and 0x16 pass, 0x10 and 0x02 fail.
                if (readLen != 1) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // 同期ストローブエラーの確認。
                status = new byte[]{0, 0, 0, 0, 0, 0};
                ret = com.getStatus(status);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                if (status[5] != 0) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // 待ち合わせ状態確認の返答がおかしい場合エラー
                if ((buffer[0] & 0x12) != 0x12) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // GS Iコマンド
                byte[] getPrinterIdCmd = {GS, 0x49, 0x43};
                // The reply to this query is read as a string of any length of at least one byte.
                // It gets a longer 300 ms wait, against 100 ms for the status query.
                ret = com.writeData(getPrinterIdCmd, getPrinterIdCmd.length);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // タイムアウト処理
                wait(300);

                // 同期ストローブエラーの確認。
                status = new byte[]{0, 0, 0, 0, 0, 0};
                ret = com.getStatus(status);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }
                if (status[5] != 0) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // 受信バッファリード。1バイト未満はエラー
                readLen = com.readData(buffer);
                if (readLen < 1) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // 同期ストローブエラーの確認。
                status = new byte[]{0, 0, 0, 0, 0, 0};
                ret = com.getStatus(status);
                if (ret != Response.SUCCESS) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }
                if (status[5] != 0) {
                    com.disconnectCom();
                    com.close();
                    continue;
                }

                // 型名取得。
                String devModel;
                // All 128 buffer bytes become the string, in the platform default charset. trim()
                // strips trailing zero bytes because they are at or below U+0020, so a reply
                // shorter than the buffer still compares equal.
                devModel = new String(buffer);

                // プリンタ情報レスポンス作成。
                PrinterInfo printerInfo = new PrinterInfo();
                // A result is built for every pairing that gets this far. It is added to the list
                // only when the model string equals one of the two names below, and is dropped
                // otherwise.
                printerInfo.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_COM);
                // These cases must match the numbers in mPort. A port with no case leaves the
                // result without a port.
                switch (port) {
                    case SerialCom.SERIAL_TYPE_COM1:
                        printerInfo.setPort(PrinterInfo.Port.PORT_COM1);
                        break;
                    case SerialCom.SERIAL_TYPE_COM2:
                        printerInfo.setPort(PrinterInfo.Port.PORT_COM2);
                        break;
                    case SerialCom.SERIAL_TYPE_COM3:
                        printerInfo.setPort(PrinterInfo.Port.PORT_COM3);
                        break;
                    case SerialCom.SERIAL_TYPE_COM4:
                        printerInfo.setPort(PrinterInfo.Port.PORT_COM4);
                        break;
                    case SerialCom.SERIAL_TYPE_COM5:
                        printerInfo.setPort(PrinterInfo.Port.PORT_COM5);
                        break;
                    case SerialCom.SERIAL_TYPE_COM6:
                        printerInfo.setPort(PrinterInfo.Port.PORT_COM6);
                        break;
                    default:
                        break;
                }

                switch (baudRate) {
                    case SerialCom.SERIAL_BAUDRATE_4800:
                        printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_4800);
                        break;
                    case SerialCom.SERIAL_BAUDRATE_9600:
                        printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_9600);
                        break;
                    case SerialCom.SERIAL_BAUDRATE_19200:
                        printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_19200);
                        break;
                    case SerialCom.SERIAL_BAUDRATE_38400:
                        printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_38400);
                        break;
                    case SerialCom.SERIAL_BAUDRATE_115000:
                        printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_115000);
                        break;
                    default:
                        break;
                }
                // The probe always connects with 8 data bits and no parity, so these fields are
                // fixed, and so are the stop bit and flow control passed to connectCom.
                printerInfo.setBitLen(PrinterInfo.BitLen.BITLEN_8);
                printerInfo.setParityBit(PrinterInfo.ParityBit.PARITYBIT_NON);
                printerInfo.setStopBit(PrinterInfo.StopBit.STOPBIT_1);
                printerInfo.setFlowCntl(PrinterInfo.FlowCntl.FLOWCNTL_NON);

                if ("_CASIO UP-400".equals(devModel.trim())) {
                    printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_UP400);
                    response.add(printerInfo);
                }
                if ("_CASIO UP-370".equals(devModel.trim())) {
                    printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_UP370);
                    response.add(printerInfo);
                }

                // This is reached only after a full probe, and the port is closed whether or not a
                // model matched.
                com.disconnectCom();
                com.close();
            }
        }
        return response;
    }

    /**
     * @param time 待ち時間(ms)
     */
    private void wait(int time) {
        try {
            // An interrupt ends the sleep early and cancels the search, which stops after the
            // probe under way.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            mIsCancel = true;
        }
    }

    /**
     * \if japanese
     * 検索をキャンセルする。<br>
     * 実行中の処理が終了して制御が戻った後にもう一度検索をする場合、
     * 再利用の実装が必要。
     * \else
     * Cancel search.<br>
     * When searching again after completion of the control, needs re-implementation.
     * \endif
     */
    public void cancel() {
        mIsCancel = true;
    }

    /**
     * \if japanese
     * シリアルデバイスオブジェクト取得
     *
     * @return シリアルデバイスオブジェクト
     * \else
     * Get serial device object
     *
     * @return the serial device object
     * \endif
     */
    protected SerialCom getDeviceInstance() {
        // Returns a new object on every call; search() calls this once per pairing.
        return new SerialCom();
    }
}
