package jp.co.dradania.vx.framework.device.lineprintertools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.dradania.vx.framework.device.LinePrinter.Response;
import jp.co.dradania.vx.framework.device.SerialCom;

/**
 * \if japanese
 * シリアル受信プリンタUP-400シリーズに対してデータ送信を行う。
 * このクラスのインスタンスを生成しread/writeなど行う。
 * \else
 * This class communicates with a UP-400 printer(Serial communication).
 * When using this class, you must create an instance of this class and call read/write functions and more.
 * \endif
 */
public class SerialUp400 extends DeviceUp400 {

    /**
     * \if japanese
     * タイムアウト回数
     * \else
     * Timeout count
     * \endif
     */
    private final static int TIMEOUT_MAXCNT = 10;

    /**
     * \if japanese
     * 送信待ちタイムアウト時間(ms)
     * \else
     * Timeout milliseconds
     * \endif
     */
    private final static int TIMEOUT_SLEEPTIME = 5;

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
     * シリアルポートアサイン
     * \else
     * Serial port
     * \endif
     */
    public enum Port {
        /**
         * \if japanese
         * COM1
         * \else
         * COM1
         * \endif
         */
        PORT_COM1(1),
        /**
         * \if japanese
         * COM2
         * \else
         * COM2
         * \endif
         */
        PORT_COM2(2),
        /**
         * \if japanese
         * COM3
         * \else
         * COM3
         * \endif
         */
        PORT_COM3(3),
        /**
         * \if japanese
         * COM4
         * \else
         * COM4
         * \endif
         */
        PORT_COM4(4),
        /**
         * \if japanese
         * COM5
         * \else
         * COM5
         * \endif
         */
        PORT_COM5(5),
        /**
         * \if japanese
         * COM6
         * \else
         * COM6
         * \endif
         */
        PORT_COM6(6);

        // 定数。
        private int mValue;

        /**
         * \if japanese
         * コンストラクタ
         *
         * @param in ポートパラメータ
         * \else
         * Constructor
         *
         * @param in Port parameter
         * \endif
         */
        Port(int in) {
            // The value is the port number passed to SerialCom.open().
            mValue = in;
        }

        /**
         * \if japanese
         * ポートパラメータ取得
         *
         * @return ポートパラメータ
         * \else
         * Get a port value
         *
         * @return the port value
         * \endif
         */
        public int getValue() {
            return mValue;
        }
    }

    /**
     * \if japanese
     * ボーレートアサイン
     * \else
     * Baudrate
     * \endif
     */
    public enum BaudRate {
        /**
         * \if japanese
         * 4800
         * \else
         * 4800
         * \endif
         */
        BAUDRATE_4800(2),
        /**
         * \if japanese
         * 9600
         * \else
         * 9600
         * \endif
         */
        BAUDRATE_9600(3),
        /**
         * \if japanese
         * 19200
         * \else
         * 19200
         * \endif
         */
        BAUDRATE_19200(4),
        /**
         * \if japanese
         * 38400
         * \else
         * 38400
         * \endif
         */
        BAUDRATE_38400(130),
        /**
         * \if japanese
         * 115200
         * \else
         * 115200
         * \endif
         */
        BAUDRATE_115000(5);

        // 定数。
        private int mValue;

        /**
         * \if japanese
         * コンストラクタ
         *
         * @param in ボーレートパラメータ
         * \else
         * Constructor
         *
         * @param in Baudrate paramater
         * \endif
         */
        BaudRate(int in) {
            mValue = in;
        }

        /**
         * \if japanese
         * ボーレートパラメータ取得
         *
         * @return ボーレートパラメータ
         * \else
         * Get a Baudrate value
         *
         * @return the Baudrate value
         * \endif
         */
        public int getValue() {
            // The value is a driver code, not the bit rate, and the codes do not ascend (38400 is
            // 130). Pass getValue(), never ordinal().
            return mValue;
        }
    }

    /**
     * \if japanese
     * ビット長アサイン
     * \else
     * Bit length
     * \endif
     */
    public enum BitLen {
        /**
         * \if japanese
         * 7bit
         * \else
         * 7bit
         * \endif
         */
        BITLEN_7(7),

        /**
         * \if japanese
         * 8bit
         * \else
         * 8bit
         * \endif
         */
        BITLEN_8(8);

        // 定数。
        private int mValue;

        /**
         * \if japanese
         * コンストラクタ
         *
         * @param in ビット長パラメータ
         * \else
         * Constructor
         *
         * @param in Bit length
         * \endif
         */
        BitLen(int in) {
            mValue = in;
        }

        /**
         * \if japanese
         * ビット長パラメータ取得
         *
         * @return ビット長パラメータ
         * \else
         * Get a bit length
         *
         * @return the bit length
         * \endif
         */
        public int getValue() {
            return mValue;
        }
    }

    /**
     * \if japanese
     * パリティアサイン
     * \else
     * Parity bit
     * \endif
     */
    public enum ParityBit {
        /**
         * \if japanese
         * なし
         * \else
         * None
         * \endif
         */
        PARITYBIT_NON(0),
        /**
         * \if japanese
         * 奇数
         * \else
         * Odd
         * \endif
         */
        PARITYBIT_ODD(2),
        /**
         * \if japanese
         * 偶数
         * \else
         * Even
         * \endif
         */
        PARITYBIT_EVEN(1);

        // 定数。
        private int mValue;

        /**
         * \if japanese
         * コンストラクタ
         *
         * @param in パリティパラメータ
         * \else
         * Constructor
         *
         * @param in Parity bit parameter
         * \endif
         */
        ParityBit(int in) {
            mValue = in;
        }

        /**
         * \if japanese
         * パリティパラメータ取得
         *
         * @return パリティパラメータ
         * \else
         * Get a Parity bit
         *
         * @return the Parity bit
         * \endif
         */
        public int getValue() {
            // Odd is 2 and even is 1, so the codes do not follow declaration order.
            return mValue;
        }
    }

    /**
     * \if japanese
     * ストップビットアサイン
     * \else
     * Stop bit
     * \endif
     */
    public enum StopBit {
        /**
         * \if japanese
         * 1bit
         * \else
         * 1bit
         * \endif
         */
        STOPBIT_1(0),
        /**
         * \if japanese
         * 1.5bit
         * \else
         * 1.5bit
         * \endif
         */
        STOPBIT_15(2),
        /**
         * \if japanese
         * 2bit
         * \else
         * 2bit
         * \endif
         */
        STOPBIT_2(1);

        // 定数。
        private int mValue;

        /**
         * \if japanese
         * コンストラクタ
         *
         * @param in ストップビットパラメータ
         * \else
         * Constructor
         *
         * @param in Stop bit parameter
         * \endif
         */
        StopBit(int in) {
            mValue = in;
        }

        /**
         * \if japanese
         * ストップビットパラメータ取得
         *
         * @return ストップビットパラメータ
         * \else
         * Get a Stop bit
         *
         * @return the Stop bit
         * \endif
         */
        public int getValue() {
            // 1.5 bits is 2 and 2 bits is 1, so the codes do not follow declaration order.
            return mValue;
        }
    }

    /**
     * \if japanese
     * フロー制御アサイン
     * \else
     * Flow control
     * \endif
     */
    public enum FlowCntl {
        /**
         * \if japanese
         * なし
         * \else
         * None
         * \endif
         */
        FLOWCNTL_NON(0),
        /**
         * \if japanese
         * XON/XOFF
         * \else
         * XON/XOFF
         * \endif
         */
        FLOWCNTL_XONOFF(1),
        /**
         * \if japanese
         * RS/CS
         * \else
         * RS/CS
         * \endif
         */
        FLOWCNTL_RSCS(2);

        // 定数。
        private int mValue;

        /**
         * \if japanese
         * コンストラクタ
         *
         * @param in フロー制御パラメータ
         * \else
         * Constructor
         *
         * @param in Flow control parameter
         * \endif
         */
        FlowCntl(int in) {
            mValue = in;
        }

        /**
         * \if japanese
         * フロー制御パラメータ取得
         *
         * @return フロー制御パラメータ
         * \else
         * Get a flow control
         *
         * @return the flow control
         * \endif
         */
        public int getValue() {
            return mValue;
        }
    }

    /**
     * \if japanese
     * シリアルポートデバイスオブジェクト
     * \else
     * SerialCom
     * \endif
     */
    private SerialCom mCom = null;

    /**
     * \if japanese
     * ポートパラメータ
     * \else
     * Port parameter
     * \endif
     */
    private Port mPort;

    /**
     * \if japanese
     * ボーレートパラメータ
     * \else
     * Baudrate parameter
     * \endif
     */
    private BaudRate mBaudRate;

    /**
     * \if japanese
     * ビット長パラメータ
     * \else
     * Bit length parameter
     * \endif
     */
    private BitLen mBitLen;

    /**
     * \if japanese
     * パリティパラメータ
     * \else
     * Parity bit parameter
     * \endif
     */
    private ParityBit mParityBit;

    /**
     * \if japanese
     * ストップビットパラメータ
     * \else
     * Stop bit parameter
     * \endif
     */
    private StopBit mStopBit;

    /**
     * \if japanese
     * フロー制御パラメータ
     * \else
     * Flow control parameter
     * \endif
     */
    private FlowCntl mFlowCntl;

    /**
     * \if japanese
     * シリアル接続のコンストラクタ。通信パラメータを設定する。
     *
     * @param port      ポート
     * @param baudRate  ボーレート
     * @param bitLen    ビット長
     * @param parityBit パリティビット
     * @param stopBit   ストップビット
     * @param flowCntl  フロー制御
     * \else
     * Constructor of SerialUp400, sets communication parameters.
     *
     * @param port      the port
     * @param baudRate  the baudrate
     * @param bitLen    the bit length
     * @param parityBit the parity bit
     * @param stopBit   the stop bit
     * @param flowCntl  the flow control
     * \endif
     */
    public SerialUp400(Port port, BaudRate baudRate, BitLen bitLen, ParityBit parityBit, StopBit stopBit, FlowCntl flowCntl) {
        // The parameters are only stored here. Nothing is opened or checked until open(), where a
        // null enum fails on getValue().
        mPort = port;
        mBaudRate = baudRate;
        mBitLen = bitLen;
        mParityBit = parityBit;
        mStopBit = stopBit;
        mFlowCntl = flowCntl;
    }

    /**
     * \if japanese
     * オブジェクトをオープンする。
     *
     * @return 関数レスポンスコード
     * \else
     * Open the device
     *
     * @return Response code
     * \endif
     */
    @Override
    public int open() {
        // 変数初期化。
        int response = 0;

        // mCom stays null unless connectCom succeeds, so any failure up to that point leaves the
        // instance closed, the port closed again, and the error code is returned.
        SerialCom com = getDeviceInstance();
        int ret = com.open(mPort.getValue(), SerialCom.OPENMODE_COMMON,
                SerialCom.DEVICE_HOST_LOCALHOST);
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "open() error " + ret);
            response = ret;
        } else {
            // COM接続
            response = com.connectCom(mBaudRate.getValue(), mBitLen.getValue(), mParityBit.getValue(), mStopBit.getValue(), mFlowCntl.getValue());
            if (response != 0) {
                com.close();
            }
        }

        // mCom is set before setControl() because close(), which does nothing while mCom is null,
        // must be able to undo the connection when a later step fails.
        if (response == 0) {
            // 接続成功したのでデバイスオブジェクトを保持する
            mCom = com;

            // ドライバにDTR/DSRのコントロールを設定。
            ret = mCom.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS);
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "setControl() error " + ret);
                response = ret;
                close();
            } else {
                // プリンタの初期化(ESC@, GS a 0)。
                response = openInit();
                if (response != 0) {
                    close();
                }
            }
        }

        return response;
    }

    /**
     * \if japanese
     * プリンタの初期化(ESC@, GS a 0)。
     *
     * @return 関数レスポンスコード
     * \else
     * Printer initialization
     *
     * @return Response code
     * \endif
     */
    protected int openInit() {
        // 変数初期化。
        int response = 0;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // ESC@を送信。
        data.write(ESC);
        data.write(0x40);
        // GS a 0を送信。
        data.write(GS);
        data.write(0x61);
        data.write(0x00);
        byte[] out = data.toByteArray();
        // These are the same five bytes the probe in SerialPrinterInfo sends: ESC @ followed by GS
        // a 0.
        response = mCom.writeData(out, out.length);
        if (response != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + response);
        }

        return response;
    }

    /**
     * \if japanese
     * クリア
     *
     * @throws IOException エラー
     * \else
     * Clear
     *
     * @throws IOException error
     * \endif
     */
    @Override
    public void init() throws IOException {
        // This goes through write(), so it throws IOException when the device is not open.
        write(initCmd());
    }

    /**
     * \if japanese
     * オブジェクトをクローズする。
     *
     * @return 関数レスポンスコード
     * \else
     * Close the device
     *
     * @return Response code
     * \endif
     */
    @Override
    public int close() {
        // オープンされていなければ何もしない。
        if (mCom == null) {
            // ERR_NOTOPEN is the not-open code also used by write() and getStatus(). Nothing on
            // the device is touched.
            return Response.ERR_NOTOPEN;
        }

        // 変数初期化。
        int response = 0;

        // ドライバのUART設定をクリアする(DTR,DSR).
        int ret = mCom.setControl(SerialCom.SERIAL_IO_NON);
        // The first failure is kept, so a setControl error wins over a later close error.
        // disconnectCom and close still run after a failure.
        if (ret != 0) {
            // 失敗したらエラーコードを保持し、以降のエラーは成功時のみセット。
            Log.e(getClass().getSimpleName(), "setControl() error " + ret);
            response = ret;
        }

        // COM切断実行。
        mCom.disconnectCom();

        // ポートクローズ。
        ret = mCom.close();
        if (ret != 0 && response == 0) {
            response = ret;
        }

        // mCom is cleared even when close fails, so the instance always counts as closed
        // afterwards and a second close() returns ERR_NOTOPEN.
        mCom = null;

        return response;
    }

    /**
     * \if japanese
     * データを送信する。
     *
     * @param data 送信データ格納バッファ
     * @throws IOException エラー
     * \else
     * Write data to the device.
     *
     * @param data the data buffer
     * @throws IOException error
     * \endif
     */
    @Override
    public void write(byte[] data) throws IOException {
        // 未接続でwriteを呼ぶことはできない。
        if (mCom == null) {
            mLastError = Response.ERR_NOTOPEN;
            throw new IOException("The device is not open.");
        }

        // 送信データがなければ何もしない。
        if (data.length == 0) {
            // An empty array returns without touching the device. A null array throws
            // NullPointerException here.
            return;
        }

        // 送信データ全体の総バイト数を取得。
        int DATALEN = data.length;

        // 200バイトずつ送信する。
        int SENDLEN = 200;
        // 送信データ全体の送信済みデータ位置ポインタ。
        int pos = 0;

        // Data goes out in chunks of at most 200 bytes, each sent after its own DSR wait, so 450
        // bytes go as 200, 200 and 50. When a chunk fails, the earlier ones are already sent and
        // pos is not advanced, so retrying the whole array sends them again.
        while (pos < DATALEN) {
            // タイムアウト処理のためのカウンタ初期化。
            int cnt = 0;

            // UARTステータスチェックループ(10*5=50ms).
            boolean flag;
            // Up to 10 tries, 5 ms apart. The 50 ms counts only these sleeps: each try with DSR
            // off also runs getStatus(), which sends its own queries and can poll up to 50 ms for
            // each reply.
            while (true) {
                int[] comControl = new int[1];
                // ドライバのUART設定を取得(DSRのチェック)。
                mCom.getControl(comControl);
                flag = (comControl[0] & SerialCom.SERIAL_IO_DSR) != 0;
                // DSRチェックOKの場合抜ける。
                if (flag) {
                    break;
                }

                // ステータスチェック。
                int status = getStatus();
                // A printer status error ends the write at once with that code. Only a clean
                // status lets the retry count go on.
                if (status != 0) {
                    // ステータスエラーの場合、例外。
                    mLastError = status;
                    throw new IOException("Device status error.");
                }

                // ステータス正常の場合、回数チェック。
                if (++cnt >= TIMEOUT_MAXCNT) {
                    // 既定回数以内に正常ステータスにならない場合、例外。
                    mLastError = Response.ERR_PRINTER_CONNECTION;
                    throw new IOException("Device DSR off.");
                }

                // デバイスステータスチェック用のタイムアウト処理。
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }

            // データ位置ポインタから送信サイズ(固定サイズか、残りサイズ)分の送信用バッファを新規作成。
            int sendlen = DATALEN - pos;
            if (sendlen > SENDLEN) {
                sendlen = SENDLEN;
            }
            byte[] out = new byte[sendlen];
            System.arraycopy(data, pos, out, 0, sendlen);

            // 送信用データを1回で送信する。
            int ret = mCom.writeData(out, out.length);
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "writeData() error " + ret);
                // エラーコード-8の場合、エラーコードをそのままセット。
                if (ret == SerialCom.Response.ERR_POWER_FAILURE) {
                    // ERR_POWER_FAILURE is kept without a status query. Any other code is replaced
                    // by the printer status when that is nonzero, so a write error with status
                    // ERR_PAPEREMPTY leaves ERR_PAPEREMPTY.
                    mLastError = ret;
                } else {
                    // それ以外のエラーの場合、ステータスチェック。
                    // ステータスエラーがあれば優先してセットし、なければそのままエラーコードをセット。
                    mLastError = ret;
                    int status = getStatus();
                    if (status != 0) {
                        mLastError = status;
                    }
                }
                // The exception carries no message, so callers read the cause from mLastError.
                throw new IOException();
            }

            // 送信結果を取得。
            ret = mCom.getEndStatus();
            // The end status is handled the same way as the write result: ERR_POWER_FAILURE is kept, and any
            // other code yields to a nonzero printer status.
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "getEndStatus() error " + ret);
                // エラーコード-8の場合、エラーコードをそのままセット。
                if (ret == SerialCom.Response.ERR_POWER_FAILURE) {
                    mLastError = ret;
                } else {
                    // それ以外のエラーの場合、ステータスチェック。
                    // ステータスエラーがあれば優先してセットし、なければそのままエラーコードをセット。
                    mLastError = ret;
                    int status = getStatus();
                    if (status != 0) {
                        mLastError = status;
                    }
                }
                throw new IOException();
            }

            // 次回の送信準備として、送信済みデータの位置ポインタをインクリメントしておく。
            pos += sendlen;
        }
    }

    /**
     * \if japanese
     * プリンタステータスを取得する。
     *
     * @return 関数レスポンスコード
     * \else
     * Get the printer status.
     *
     * @return Response code
     * \endif
     */
    @Override
    public int getStatus() {
        // 未接続でステータスを取得することはできない。
        if (mCom == null) {
            Log.e(getClass().getSimpleName(), "The device is not open.");
            return Response.ERR_NOTOPEN;
        }

        // プリンタのステータス確認。
        int response = getPrinterStatus();

        // プリンタにエラー無し。
        if (response == 0) {
            // A 0 from the first query returns without further queries. Only ERR_OFFLINE leads on
            // to the offline query, and every other code is passed through.
            return response;
        }

        // オフラインステータス。
        if (response == Response.ERR_OFFLINE) {

            // プリンタのオフラインステータス確認。
            response = getOfflineStatus();

            // The offline reply decides the follow-up. ERR_UNDEFINED returns the error-status
            // result, ERR_PAPEREMPTY and ERR_BUSY are returned as they are, and any other value,
            // including 0, a read error or ERR_PRINTER_CONNECTION, falls back to ERR_OFFLINE.
            if (response == Response.ERR_UNDEFINED) {
                // エラー発生。エラーステータスを確認する。
                response = getErrorStatus();
                return response;
            } else if (response == Response.ERR_PAPEREMPTY) {
                // ペーパーエンド。ペーパーステータスを要求する。
                response = getPaperStatus();
                return Response.ERR_PAPEREMPTY;
            } else if (response == Response.ERR_BUSY) {
                return Response.ERR_BUSY;
            } else {
                return Response.ERR_OFFLINE;
            }

        } else {
            // それ以外のエラー。
            return response;
        }
    }

    /**
     * \if japanese
     * プリンタステータスを要求する(DLE EOT 1)。
     *
     * @return 応答ステータスコード
     * \else
     * Demand to printer status(DLE EOT 1).
     *
     * @return Received status code
     * \endif
     */
    protected int getPrinterStatus() {
        // 未接続でreadを呼ぶことはできない。
        if (mCom == null) {
            mLastError = Response.ERR_NOTOPEN;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }

        // 変数初期化。
        int response = 0;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // DLE EOT(リアルタイムコマンド)を送信。プリンタステータスを得る。
        data.write(DLE);
        data.write(EOT);
        data.write(0x01);
        byte[] out = data.toByteArray();
        // A write failure returns the SerialCom code itself instead of a status code.
        int ret = mCom.writeData(out, out.length);
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            // 送信に失敗したらエラーコードを保持する。
            response = ret;
            return response;
        }

        // タイムアウト回数の初期化。
        int cnt = 0;

        byte[] buffer = null;

        // プリンタステータスを取得するloop(10*5=50ms).
        int readLen;
        // Polls up to 10 times, 5 ms apart. A count of 0 means no answer yet, a negative count is
        // returned as the error, and running out returns ERR_PRINTER_CONNECTION. Only the first reply byte is
        // examined.
        while (true) {
            // 受信バッファ初期化。
            buffer = new byte[10];

            // buffer読み込み。
            readLen = mCom.readData(buffer);
            if (readLen > 0) {
                // 受信成功は抜ける。
                break;
            } else if (readLen != 0) {
                // readError。回数に関わらず、取得できず。
                response = readLen;
                return response;
            } else {
                // 受信バッファの内容が空(readLen == 0).

                // 回数チェック。
                if (++cnt >= TIMEOUT_MAXCNT) {
                    // 既定回数以内に正常ステータスにならない場合。
                    response = Response.ERR_PRINTER_CONNECTION;
                    return response;
                }

                // タイムアウト待ち。
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }
        }

        // プリンタ状態チェック。
        if ((buffer[0] & 0x08) != 0x00) {
            // Only bit 0x08 of the reply counts here, so 0x18 gives ERR_OFFLINE and 0x12 gives 0.
            response = Response.ERR_OFFLINE;
            return response;
        }

        return response;
    }

    /**
     * \if japanese
     * オフラインステータスを要求する(DLE EOT 2)。
     *
     * @return 応答ステータスコード
     * \else
     * Demand to offline status(DLE EOT 2).
     *
     * @return Received status code
     * \endif
     */
    protected int getOfflineStatus() {
        // 未接続でreadを呼ぶことはできない。
        if (mCom == null) {
            mLastError = Response.ERR_NOTOPEN;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }

        // 変数初期化。
        int response = 0;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // DLE EOT(リアルタイムコマンド)を送信。オフラインステータスを得る。
        data.write(DLE);
        data.write(EOT);
        data.write(0x02);
        byte[] out = data.toByteArray();
        int ret = mCom.writeData(out, out.length);
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            // 送信に失敗したらエラーコードを保持する。
            response = ret;
            return response;
        }

        // タイムアウト回数の初期化。
        int cnt = 0;

        byte[] buffer = null;

        // プリンタステータスを取得するloop(10*5=50ms)。
        int readLen;
        // Same polling as getPrinterStatus(): 10 tries, 5 ms apart, with ERR_PRINTER_CONNECTION when none succeeds.
        while (true) {
            // 受信バッファ初期化。
            buffer = new byte[10];

            // buffer読み込み。
            readLen = mCom.readData(buffer);
            if (readLen > 0) {
                // 受信成功は抜ける。
                break;
            } else if (readLen != 0) {
                // readError。回数に関わらず、取得できず。
                response = readLen;
                return response;
            } else {
                // 受信バッファの内容が空(readLen == 0)。

                // 回数チェック。
                if (++cnt >= TIMEOUT_MAXCNT) {
                    // 既定回数以内に正常ステータスにならない場合。
                    response = Response.ERR_PRINTER_CONNECTION;
                    return response;
                }

                // タイムアウト待ち。
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }
        }

        // ステータスチェック。
        if ((buffer[0] & 0x08) != 0x00) {
            // The bits are tested in the order 0x08, 0x04, 0x20, 0x40, and the first one set wins.
            // For example, 0x28 gives ERR_BUSY, not ERR_PAPEREMPTY. A reply with none of them set
            // gives 0.
            response = Response.ERR_BUSY;
        } else if ((buffer[0] & 0x04) != 0x00) {
            response = Response.ERR_OFFLINE;
        } else if ((buffer[0] & 0x20) != 0x00) {
            // ペーパーエンド状態。
            response = Response.ERR_PAPEREMPTY;
        } else if ((buffer[0] & 0x40) != 0x00) {
            // エラー発生状態。
            response = Response.ERR_UNDEFINED;
        }

        return response;
    }

    /**
     * \if japanese
     * エラーステータスを要求する(DLE EOT 3)。
     *
     * @return 応答ステータスコード
     * \else
     * Demand to error status(DLE EOT 3).
     *
     * @return Received status code
     * \endif
     */
    protected int getErrorStatus() {
        // 未接続でreadを呼ぶことはできない。
        if (mCom == null) {
            mLastError = Response.ERR_NOTOPEN;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }

        // 変数初期化。
        int response = 0;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // DLE EOT(リアルタイムコマンド)を送信。エラーステータスを得る。
        data.write(DLE);
        data.write(EOT);
        data.write(0x03);
        byte[] out = data.toByteArray();
        int ret = mCom.writeData(out, out.length);
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            // 送信に失敗したらエラーコードを保持する。
            response = ret;
            return response;
        }

        // タイムアウト回数の初期化。
        int cnt = 0;

        byte[] buffer = null;

        // プリンタステータスを取得するloop(10*5=50ms).
        int readLen;
        // Same polling as getPrinterStatus(), with ERR_PRINTER_CONNECTION after 10 empty reads.
        while (true) {
            // 受信バッファ初期化。
            buffer = new byte[10];

            // buffer読み込み。
            readLen = mCom.readData(buffer);
            if (readLen > 0) {
                // 受信成功は抜ける。
                break;
            } else if (readLen != 0) {
                // readError。回数に関わらず、取得できず。
                response = readLen;
                return response;
            } else {
                // 受信バッファの内容が空(readLen == 0)。

                // 回数チェック。
                if (++cnt >= TIMEOUT_MAXCNT) {
                    // 既定回数以内に正常ステータスにならない場合。
                    response = Response.ERR_PRINTER_CONNECTION;
                    return response;
                }

                // タイムアウト待ち。
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }
        }

        // ステータスチェック。
        // エラー種別ごとに処理。異常がなければエラーなしと判断。
        if ((buffer[0] & 0x08) != 0x00) {
            // The bits are tested in the order 0x08, 0x20, 0x40, so 0x48 gives ERR_PAPERJAM. A
            // reply with none of them set, such as 0x12, counts as no error.
            response = Response.ERR_PAPERJAM;
        } else if ((buffer[0] & 0x20) != 0x00) {
            response = Response.ERR_UNRECOVERABLE;
        } else if ((buffer[0] & 0x40) != 0x00) {
            response = Response.ERR_OVERHEAT;
        }

        return response;
    }

    /**
     * \if japanese
     * ペーパーステータスを要求する(DLE EOT 4)。
     *
     * @return 応答ステータスコード
     * \else
     * Demand to paper status(DLE EOT 4).
     *
     * @return Received status code
     * \endif
     */
    protected int getPaperStatus() {
        // 未接続でreadを呼ぶことはできない。
        if (mCom == null) {
            mLastError = Response.ERR_NOTOPEN;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }

        // 変数初期化。
        int response = 0;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // DLE EOT(リアルタイムコマンド)を送信。ペーパーステータスを得る。
        data.write(DLE);
        data.write(EOT);
        data.write(0x04);
        byte[] out = data.toByteArray();
        int ret = mCom.writeData(out, out.length);
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            // 送信に失敗したらエラーコードを保持する。
            response = ret;
            return response;
        }

        // タイムアウト回数の初期化。
        int cnt = 0;

        byte[] buffer = null;

        // プリンタステータスを取得するloop(10*5=50ms).
        int readLen;
        while (true) {
            // 受信バッファ初期化。
            buffer = new byte[10];

            // buffer読み込み。
            readLen = mCom.readData(buffer);
            if (readLen > 0) {
                // 受信成功は抜ける。
                break;
            } else if (readLen != 0) {
                // readError。回数に関わらず、取得できず。
                response = readLen;
                return response;
            } else {
                // 受信バッファの内容が空(readLen == 0)。

                // 回数チェック。
                if (++cnt >= TIMEOUT_MAXCNT) {
                    // 既定回数以内に正常ステータスにならない場合。
                    response = Response.ERR_PRINTER_CONNECTION;
                    return response;
                }

                // タイムアウト待ち。
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }
        }

        // ペーパーステータスチェック。
        if ((buffer[0] & 0x60) != 0x00) {
            // Either bit of 0x60 gives ERR_PAPERJAM before 0x0C is looked at, so 0x6C gives
            // ERR_PAPERJAM and 0x0C gives ERR_OVERHEAT.
            response = Response.ERR_PAPERJAM;
        } else if ((buffer[0] & 0x0C) != 0x00) {
            response = Response.ERR_OVERHEAT;
        }

        return response;
    }

    /**
     * \if japanese
     * デバイスに画像を送信する。
     *
     * @param data 画像データ
     * @return 関数レスポンスコード
     * \else
     * Send image data to the device.
     *
     * @param data the image data
     * @return Response code
     * \endif
     */
    @Override
    public int setImage(byte[] data) {
        // 送信データがなければ何もしない。
        if (data.length == 0) {
            // Unlike write(), errors here are returned and stored in mLastError, not thrown. An
            // empty array returns 0 without any status check.
            return 0;
        }

        // 送信前にステータス確認。
        int status = getStatus();
        // The printer status is checked once, before the first chunk. Between chunks only DSR is
        // waited for.
        if (status != 0) {
            //ステータスエラーの場合、エラーを返す。
            mLastError = status;
            return mLastError;
        }

        // 変数初期化。
        int response = 0;

        // 送信データ全体の総バイト数を取得。
        int DATALEN = data.length;

        // 200バイトずつ送信する。
        int SENDLEN = 200;
        // 送信データ全体の送信済みデータ位置ポインタ。
        int pos = 0;

        while (pos < DATALEN) {
            // タイムアウト処理のためのカウンタ初期化。
            int cnt = 0;

            // UARTステータスチェックループ(10*5=50ms)。
            while (true) {
                boolean ret;

                // ドライバにDSRのステータス確認を依頼。
                SerialCom.Status[] st = new SerialCom.Status[1];
                // Status is an inner class of SerialCom, so it has to be created through the mCom
                // instance. DSR is read here instead of from the control word used by write().
                st[0] = mCom.new Status();
                int eRet = mCom.getStatus(st);
                if (eRet != 0) {
                    // 取得に失敗した場合、プリンタステータスを返す。
                    mLastError = getStatus();
                    return mLastError;
                }

                ret = st[0].DSR;

                // DSRチェックOKの場合抜ける。
                if (ret) {
                    break;
                }

                // 回数チェック。
                if (++cnt >= TIMEOUT_MAXCNT) {
                    // 既定回数以内に正常ステータスにならない場合。
                    mLastError = Response.ERR_PRINTER_CONNECTION;
                    return mLastError;
                }

                // タイムアウト待ち。
                try {
                    Thread.sleep(TIMEOUT_SLEEPTIME);
                } catch (InterruptedException e) {
                }
            }

            // データ位置ポインタから送信サイズ(固定サイズか、残りサイズ)分の送信用バッファを新規作成。
            int sendlen = DATALEN - pos;
            if (sendlen > SENDLEN) {
                sendlen = SENDLEN;
            }
            byte[] out = new byte[sendlen];
            System.arraycopy(data, pos, out, 0, sendlen);

            // 送信用データを1回で送信する。
            int ret = mCom.writeData(out, out.length);
            // Write and end-status errors are returned as they are, with no printer status query,
            // unlike write().
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "writeData() error " + ret);
                // エラーコードをそのまま返却。
                mLastError = ret;
                response = ret;
                return response;
            }

            // 送信結果を取得。
            ret = mCom.getEndStatus();
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "getEndStatus() error " + ret);
                // エラーコードをそのまま返却。
                mLastError = ret;
                response = ret;
                return response;
            }

            // 次回の送信準備として、送信済みデータの位置ポインタをインクリメントしておく。
            pos += sendlen;
        }

        return response;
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
    private SerialCom getDeviceInstance() {
        // open() gets a new object from this on every call. The one kept in mCom is dropped by
        // close().
        return new SerialCom();
    }
}
