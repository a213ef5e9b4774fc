/*
 * Customer display driven through a serial port with SerialCom. open picks COM1–COM6 (COM3 by
 * default). It opens the port, connects with the settings set in ldinit (19200 baud, 8 bits, no
 * parity, 1 stop bit, no flow control), raises DTR and RTS, and only then sets DevComFlag. Every
 * other public call needs that flag. setText, setBacklight and openInit write ESC command
 * sequences through mCom. Whatever is written successfully is recorded in mLastData, which
 * setSleep uses to restore the backlight colour or the text. close disconnects and closes the port
 * and always clears the flag.
 */
package jp.co.dradania.vx.framework.device;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * 客面表示器LIBクラス
 */
public class LineDisplay {

    /* メンバ変数 */
    private int DevComFlag;
    private DeviceCommon DevCom;

    public final static int OPENMODE_COMMON = 1;			/**< 共通オープン	*/
    public final static int OPENMODE_EXCLUSIVE = 2;			/**< 排他オープン	*/

    public final static String DEVICE_HOST_LOCALHOST = "localhost";

    /* 表示器のコマンド記号 */
    private static final byte ESC = 0x1b;
    /**
     * Terminates each line command in setText.
     */
    private static final byte CR = 0x0d;
    /**
     * Sent after ESC to start the backlight colour command.
     */
    private static final byte SQ = 0x27;

    /***********************************************************************
     *	定数
     ***********************************************************************/

    public final static int SERIAL_TYPE_COM1 = 1;			//ディバイス名(COM1)
    public final static int SERIAL_TYPE_COM2 = 2;			//ディバイス名(COM2)
    public final static int SERIAL_TYPE_COM3 = 3;			//ディバイス名(COM3)
    public final static int SERIAL_TYPE_COM4 = 4;			//ディバイス名(COM4)
    public final static int SERIAL_TYPE_COM5 = 5;			//ディバイス名(COM5)
    public final static int SERIAL_TYPE_COM6 = 6;			//ディバイス名(COM6)

    /**
     * Replaced only after a new port has connected; every write in this class goes through it.
     */
    private SerialCom mCom = null;			/**< シリアル通信オブジェクト	*/
    /**
     * Filled only in ldinit and never changed elsewhere in the class, so every open uses the same
     * serial settings.
     */
    private int mBaudRate;				    /**< ボーレート値	*/
    private int mBitLen;					/**< ビット長		*/
    private int mParityBit;				    /**< パリティビット	*/
    private int mStopBit;				    /**< ストップビット	*/
    private int mFlowCntl;				    /**< フロー制御		*/

    /**
     * Record of the last successful writes; setSleep replays it.
     */
    private LastSetData mLastData;             /* 最後にセットしたデータ */

    // コントロール
    public final static int LCD_CONTROL_NORMAL = 0;
    /**
     * setText tests this as bit 4 of the control value, so any value with that bit set (4, 5, 12)
     * selects scroll.
     */
    public final static int LCD_CONTROL_SCROLL = 4;

    // バックライト
    public final static int LCD_BACKLIGHT_OFF = 0;
    public final static int LCD_BACKLIGHT_GREEN = 1;
    public final static int LCD_BACKLIGHT_WHITE = 2;
    public final static int LCD_BACKLIGHT_EMEGREEN = 3;
    public final static int LCD_BACKLIGHT_PINK = 4;


    /**
     * Device colour codes, which differ from the public LCD_BACKLIGHT_ values; setBacklight maps
     * each public value to these, for example GREEN 1 to 4 and EMEGREEN 3 to 1.
     */
    private static final byte BACKLIGHT_OFF = 0;
    private static final byte BACKLIGHT_GREEN = 4;
    private static final byte BACKLIGHT_WHITE = 3;
    private static final byte BACKLIGHT_EMEGREEN = 1;
    private static final byte BACKLIGHT_PINK = 2;

    // スリープ
    public final static int LCD_SLEEP_OFF = 1;
    public final static int LCD_SLEEP_ON = 2;

    /**
     *	最後にセットしたデータを保持するクラス
     */
    private class LastSetData {
        public byte[] line1;
        public byte[] line2;
        public byte[] line3;
        public int control1;
        public int control2;
        public int backlight;
        public int backlight_notOff;
        /**
         * -1 marks a backlight that has never been set; no public LCD_BACKLIGHT_ value equals it.
         */
        public static final byte notdefined = -1;

        /**
         * Null lines here make a replay through setText send empty lines, because setText turns
         * null into an empty array.
         */
        public void init() {
            line1 = null;
            line2 = null;
            line3 = null;
            control1 = 0;
            control2 = 0;
            backlight = notdefined;
            backlight_notOff = notdefined;
        }
    }

    public class Response {
        public final static int SUCCESS = 0;							   /**< 成功                         */
        public final static int ERR_PARAMETER = -1;						   /**< パラメータerror              */
        public final static int ERR_NOTOPEN = -2;						   /**< 未オープン                   */
        public final static int ERR_OPENCONFLICT = -3;					   /**< duplex open                  */
        public final static int ERR_SERVICE_NOTRUNNING = -4;				   /**< アプリ共通(サービス未起動)   */
        public final static int ERR_SERVICE_CONNECTION = -5;				   /**< アプリ共通(サービスと未接続) */
        public final static int ERR_BOARD_NOTRUNNING = -6;				   /**< 外付けI/Oボード未応答        */
        public final static int ERR_BOARD_CONNECTION = -7;				   /**< 外付けI/Oボード未接続        */
        public final static int ERR_POWER_FAILURE = -8;					   /**< 電源断検出                   */
        public final static int ERR_TIMEOUT = -9;						   /**< timeout                      */
    }

    /**
     * コンストラクタ
     */
    public LineDisplay()
    {
        //変数クリア
        ldinit();
    }

    /**
     * 客面表示器 汎用I/O 変数初期化
     */
    private int ldinit()
    {
        //変数初期化
        DevComFlag = 0;

        mCom = null;
        mBaudRate = SerialCom.SERIAL_BAUDRATE_19200;
        mBitLen = SerialCom.SERIAL_BITLEN_8;
        mParityBit = SerialCom.SERIAL_PARITY_NON;
        mStopBit = SerialCom.SERIAL_STOP_1;
        mFlowCntl = SerialCom.SERIAL_FLOW_NON;

        // ldinit runs only from the constructor, so this record survives close and reopen.
        mLastData = new LastSetData();
        mLastData.init();

        return 0;
    }


    /**
     * LineDisplay用オープン関数
     * @param openMode		共通でOPENMODE_COMMON、排他でOPENMODE_EXCLUSIVE
     * @param HostName		"localhost"固定
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int open(int openMode, String HostName)
    {
        //ディバイス名はCOM3を使う。
        return open(SERIAL_TYPE_COM3, openMode, HostName);
    }

    /**
     * LineDisplay用オープン関数
     * @param TypeNo		COM1...COM6
     * @param openMode		共通でOPENMODE_COMMON、排他でOPENMODE_EXCLUSIVE
     * @param HostName		"localhost"固定
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int open(int TypeNo, int openMode, String HostName)
    {
        //戻り値
        int response;
		// A fresh port object is made for each open; mCom still holds the previous one until
		// connectCom succeeds.
		SerialCom com = new SerialCom();

        // Only values 1 to 6 are accepted; anything else returns ERR_PARAMETER before any port is
        // opened.
        switch(TypeNo) {
            case SERIAL_TYPE_COM1:
            case SERIAL_TYPE_COM2:
            case SERIAL_TYPE_COM3:
            case SERIAL_TYPE_COM4:
            case SERIAL_TYPE_COM5:
            case SERIAL_TYPE_COM6:
                // An open failure is returned straight away, with nothing to undo.
                response = com.open(TypeNo, openMode, HostName);
                if(response != Response.SUCCESS) {
                    return response;
                }

                // If connectCom fails, the port is closed again, its code is returned and mCom
                // keeps its previous value.
                response = com.connectCom(mBaudRate, mBitLen, mParityBit, mStopBit, mFlowCntl);
                if(response != Response.SUCCESS) {
                    com.close();
                }

                if(response == Response.SUCCESS) {
                    // setControl receives DTR and RTS ORed into one value, so both lines are
                    // raised in a single call.
                    mCom = com;
                    // コントロール制御を行う
                    response = mCom.setControl( SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS );

                    // When setControl fails, the port is disconnected and closed, its code is
                    // returned and DevComFlag stays 0, so all other calls report ERR_NOTOPEN.
                    if (response != Response.SUCCESS ) {
                        Log.e( this.getClass().getSimpleName(), "open() error " + response );
                        //失敗したらオープンを取り消す
                        mCom.disconnectCom();
                        mCom.close();
                    }
                }
                break;
            default:
                return Response.ERR_PARAMETER;
        }

        // DevComFlag becomes 1 only after open, connect and control setting have all succeeded.
        if(response == Response.SUCCESS) {
            //正常終了
            DevComFlag = 1;
        }

        //終了
        return response;
    }


    /**
     * LineDisplay用クローズ関数
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int close()
    {
        int response = Response.SUCCESS;

        //オープンされていない
        if (DevComFlag == 0) {
            //戻り値
            return Response.ERR_NOTOPEN;
        }

        // If disconnecting fails, the port is still closed, but the disconnect error is returned
        // and the close result is discarded. Otherwise close's own result is returned.
        response = mCom.disconnectCom();

        //クローズ
        if (response != Response.SUCCESS) {

            //クローズ
            mCom.close();
        } else {
            response = mCom.close();
        }
        // The display counts as closed whatever the result, so later calls report ERR_NOTOPEN.
        DevComFlag = 0;

        //クローズ
        return response;
    }


    /**
     * LineDisplayのテキストクリア関数
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int clear()
    {
        int response = Response.SUCCESS;
        //戻り値

        //オープンされていない
        if (DevComFlag == 0) {
            //戻り値
            return Response.ERR_NOTOPEN;
        }

        // Sends three empty line commands with normal control. On success, mLastData also records
        // empty lines and control 0.
        String clearStr = "";
        response = setText( clearStr.getBytes(), clearStr.getBytes(), clearStr.getBytes(), 0, 0 );

        if (response != Response.SUCCESS ) {
            Log.e( this.getClass().getSimpleName(), "clear() error " + response );
        }

        return response;
    }


    /**
     * LineDisplayにテキストを表示する関数
     * @param line1 1行目に表示するテキスト
     * @param line2 2行目に表示するテキスト
     * @param line3 3行目に表示するテキスト
     * @param control1 1行目の表示時のコントロール
     * @param control2 2行目の表示時のコントロール
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int setText(byte[] line1, byte[] line2, byte[] line3, int control1, int control2)
    {
        int response = Response.SUCCESS;

        // 受け取ったデータの保存用
        byte[] writeData;
        //戻り値
        int lastErrorResponse = Response.SUCCESS;

        //オープンされていない
        if (DevComFlag == 0) {
            //戻り値
            return Response.ERR_NOTOPEN;
        }

        // データがない場合は空のデータを保持
        String nullStr = "";
        byte[] line1tmp;
        byte[] line2tmp;
        byte[] line3tmp;

        // A null line becomes an empty array, so its command is still sent and that line is
        // cleared; mLastData then stores the empty array, not null.
        if( line1 == null ) {
            line1tmp = nullStr.getBytes();
        } else {
            line1tmp = line1;
        }

        if( line2 == null ) {
            line2tmp = nullStr.getBytes();
        } else {
            line2tmp = line2;
        }

        if( line3 == null ) {
            line3tmp = nullStr.getBytes();
        } else {
            line3tmp = line3;
        }

        // 1行目の書き込み
        ByteArrayOutputStream data = new ByteArrayOutputStream();      //	一時データ用
        data.write(ESC);
        data.write('Q');

        if((control1 & LCD_CONTROL_SCROLL) == 0) {
            data.write('A');					// 通常
        } else {
            data.write('D');					// スクロール
        }
        int len = 0x100;							// 1行目のデータ長は最大256バイト
        if(line1tmp.length < 0x100) {
            len = line1tmp.length;
        }
        data.write( line1tmp, 0, len );
        data.write(CR);
        writeData = data.toByteArray();
        // Each line is a separate write, and a failure on one line does not stop the later lines.
        response = mCom.writeData(writeData, writeData.length);
        if( response == Response.SUCCESS ) {
            // The full, untruncated line is copied and recorded only on success, so after a
            // partial failure mLastData can mix old and new lines.
            mLastData.line1 = line1tmp.clone();
            mLastData.control1 = control1;
        } else {
            lastErrorResponse = response;
            Log.e( this.getClass().getSimpleName(), "setText error " + response );
        }

        data = null;
        writeData = null;
        // 2行目の書き込み
        data = new ByteArrayOutputStream();
        data.write(ESC);
        data.write('Q');

        if((control2 & LCD_CONTROL_SCROLL) == 0) {
            data.write('B');					// 通常
        } else {
            data.write('E');					// スクロール
        }
        len = 0x100;							// 2行目のデータ長は最大256バイト
        if(line2tmp.length < 0x100) {
            len = line2tmp.length;
        }
        data.write( line2tmp, 0, len );
        data.write(CR);
        writeData = data.toByteArray();
        response = mCom.writeData(writeData, writeData.length);
        if( response == Response.SUCCESS ) {
            mLastData.line2 = line2tmp.clone();
            mLastData.control2 = control2;
        } else {
            lastErrorResponse = response;
            Log.e( this.getClass().getSimpleName(), "setText error " + response );
        }

        data = null;
        writeData = null;

        // 3行目の書き込み
        data = new ByteArrayOutputStream();
        data.write(ESC);
        data.write('Q');
        data.write('C');						// 3行目はコントロールなし

        len = 0x14;								// 3行目のデータは最大20バイト
        if(line3tmp.length < 0x14) {
            len = line3tmp.length;
        }
        data.write( line3tmp, 0, len );					// 表示器に送る
        data.write(CR);
        writeData = data.toByteArray();
        response = mCom.writeData(writeData, writeData.length);
        if( response == Response.SUCCESS ) {
            mLastData.line3 = line3tmp.clone();
        } else {
            lastErrorResponse = response;
            Log.e( this.getClass().getSimpleName(), "setText error " + response );
        }

        data = null;
        writeData = null;

        //終了
        return lastErrorResponse;
    }


    /**
     * LineDisplayにバックライトの色を変更する関数
     * @param backlightStatus LCD_BACKLIGHT_OFF、LCD_BACKLIGHT_GREEN、LCD_BACKLIGHT_WHITE、LCD_BACKLIGHT_EMEGREEN、LCD_BACKLIGHT_PINKのいずれか
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int setBacklight(int backlightStatus)
    {
        int response = Response.SUCCESS;
        //戻り値

        byte realcolor;

        //オープンされていない
        if (DevComFlag == 0) {
            //戻り値
            return Response.ERR_NOTOPEN;
        }

        // 判別用
        switch(backlightStatus) {
            // Maps the public value to the device byte; values outside 0–4 return ERR_PARAMETER
            // before anything is sent.
            case LCD_BACKLIGHT_OFF:
                realcolor = BACKLIGHT_OFF;
                break;
            case LCD_BACKLIGHT_GREEN:
                realcolor= BACKLIGHT_GREEN;
                break;
            case LCD_BACKLIGHT_WHITE:
                realcolor = BACKLIGHT_WHITE;
                break;
            case LCD_BACKLIGHT_EMEGREEN:
                realcolor = BACKLIGHT_EMEGREEN;
                break;
            case LCD_BACKLIGHT_PINK:
                realcolor = BACKLIGHT_PINK;
                break;
            default:
                return Response.ERR_PARAMETER;
        }

        // 書き込むデータの記録用
        byte[] writeData;

        // Three-byte command: ESC, SQ, colour. WHITE (2) maps to 3 and is sent as 1B 27 03.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(ESC);
        data.write(SQ);
        data.write(realcolor);

        writeData = data.toByteArray();
        response = mCom.writeData(writeData, writeData.length);

        if(response == Response.SUCCESS) {
            //正常終了
            mLastData.backlight = backlightStatus;

            // Off is excluded, so backlight_notOff keeps the last real colour for setSleep to
            // restore.
            if( realcolor != BACKLIGHT_OFF ) {
                mLastData.backlight_notOff = backlightStatus;
            }
        } else {
            Log.e( this.getClass().getSimpleName(), "setBacklight error " + response );
        }

        //終了
        return response;
    }


    /**
     * LineDisplayのスリープ（バックライトOFFも含む）を設定する関数
     * @param mode LCD_SLEEP_OFF、LCD_SLEEP_ONのいずれか
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int setSleep(int mode)
    {
        int response = Response.SUCCESS;

        //オープンされていない
        if (DevComFlag == 0) {
            //戻り値
            return Response.ERR_NOTOPEN;
        }

        switch ( mode ) {
            // LCD_SLEEP_OFF (1) sends the backlight-off command.
            case LCD_SLEEP_OFF:
                //バックライトチェック
                response = setBacklight(LCD_BACKLIGHT_OFF);
                break;

            case LCD_SLEEP_ON:
                // LCD_SLEEP_ON (2) restores the last non-off colour. If no colour was ever set, it
                // sends the initialise command and resends the recorded text instead; the openInit
                // result is ignored, and only the setText result is returned.
                if( mLastData.backlight_notOff != LastSetData.notdefined ) {
                    //バックライトチェック
                    response = setBacklight(mLastData.backlight_notOff);
                } else {
                    openInit();
                    response = setText( mLastData.line1, mLastData.line2, mLastData.line3,
                            mLastData.control1, mLastData.control2 );
                }
                break;

            default:
                //パラメータエラー
                return Response.ERR_PARAMETER;
        }

        //終了
        return response;
    }

    // 表示器の初期化コマンドを送る
    protected int openInit() {
        // Sends the two-byte command ESC '@'. It does not check DevComFlag itself, so it must only
        // run while mCom is connected; in this class only setSleep calls it, after its own open
        // check.
        int response = Response.SUCCESS;

        // 書き込むデータの保存用
        byte[] writeData;

        ByteArrayOutputStream data;

        data = new ByteArrayOutputStream();
        data.write(ESC);
        data.write('@');							// 初期化

        writeData = data.toByteArray();
        response = mCom.writeData(writeData, writeData.length);

        if(response != Response.SUCCESS) {
            Log.e( this.getClass().getSimpleName(), "open initialize error " + response );
        }

        //終了
        return response;
    }

}
