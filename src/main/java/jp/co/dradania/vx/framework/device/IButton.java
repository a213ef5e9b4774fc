/*
 * iButton reader built on DeviceCommon. The constructor clears state and creates the DeviceCommon.
 * open asks it to open the iButton device type with the asynchronous data-read command, and it
 * sets DevComFlag only on success. readData and close refuse to run while that flag is 0. readData
 * polls with ioctl and copies nine bytes when bit 0 of the first output byte is set. For pushed
 * events, setCallback registers this object with DeviceCommon, and onDeviceCommonEvent turns the
 * same bit 0 into the presence flag passed to StatCallback. A successful close clears both the
 * flag and the stored callback.
 */
package jp.co.dradania.vx.framework.device;

/**
 * iButtonライブラリ
 */
public class IButton implements DeviceCommon.DeviceCommonCallback {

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

    /* メンバ変数 */
    private int DevComFlag;
    /**
     * Created in the constructor and reused for every open and close of this object.
     */
    private DeviceCommon DevCom;

    /* 定数 */
    private static final int DEVICE_CMD_OPEN                 = 1;		   //オープン
    private static final int DEVICE_CMD_CLOSE                = 2;		   //クローズ
    private static final int DEVICE_CMD_READ                 = 3;		   //読み取り

    /***********************************************************************
     *	定数
     ***********************************************************************/
    public final static int OPENMODE_COMMON = 1;			/**< 共通オープン	*/
    public final static int OPENMODE_EXCLUSIVE = 2;			/**< 排他オープン	*/
    public final static String DEVICE_HOST_LOCALHOST = "localhost";	/**< ホスト設定default	*/

    public interface StatCallback {
        /**
         * iButtonステータス変更イベント
         * @param stat		true:iButton接続、false:iButton非接続
         * @param data		DeviceCommonからの通知データ
         */
        void onChangeIbutton( boolean stat, byte[] data);
    }

    /**
     * The callback is stored before DeviceCommon is told, and it can be set before open. The
     * returned value is DeviceCommon's registration result, or 0 when nothing was registered.
     */
    public int setCallback( StatCallback cb ) {

        int res = 0;

        // Stored even if registration later fails, so events that do arrive still reach cb.
        mStCB = cb;

        if(DevCom != null) {
            if(cb != null) {
                res = DevCom.setEventCallback(this);
            }
            else {
                res = DevCom.setEventCallback(null);
            }
        }

        return res;
    }


    /**
     * Presence is bit 0 of the first byte: res[0] = 0x03 gives true and 0x02 gives false. A null
     * res gives false and null is passed on as data. Events are dropped while no callback is
     * stored.
     */
    public void onDeviceCommonEvent(DeviceCommon dc, byte[] res) {
        if( mStCB != null ) {
            boolean exist = false;
            if( res != null ) {
                if( (res[0] & 0x01) != 0 ) {
                    exist = true;
                }
            }
            mStCB.onChangeIbutton( exist, res );
        }
    }


    /* 内部変数 */
    private StatCallback mStCB;

    public final static int IBUTTON_DATA_OFF	= 0x00;			/**< iButton OFFデータ	*/
    public final static int IBUTTON_DATA_ON	= 0x01;			/**< iButton ONデータ	*/

    /**
     * Number of bytes readData copies from the start of the ioctl output, including the status
     * byte at index 0.
     */
    public final static int IBUTTON_LEN_DATA	= 9;			/**< iButton データ長	*/


    /**
     * コンストラクタ
     */
    public IButton()
    {
        //変数クリア
        ibinit();

        //追加
        DevCom = new DeviceCommon();
    }

    /**
     * iButton 汎用I/O 変数初期化
     */
    private int ibinit()
    {
        //変数初期化
        DevComFlag = 0;

        // Because a successful close runs this, the callback must be set again after reopening, or
        // events are dropped in onDeviceCommonEvent.
        mStCB = null;

        return 0;
    }

    /**
     * iButton汎用I/O用オープン関数
     * @param openMode		OPENMODE_COMMON/OPENMODE_EXCLUSIVE
     * @param hostName		"localhost"固定
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int open(int openMode, String hostName) {
        //iButton オープン
        int response = DevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_CMD_IBUTTON_DATAREAD_ASYNC,
                DeviceCommon.DEVICE_TYPE_IBUTTON, 1, openMode, null);

        // The flag is set only on success, so a failed open leaves readData and close returning
        // ERR_NOTOPEN.
        if(response == Response.SUCCESS) {
            //正常終了
            DevComFlag = 1;
        }

        return response;
    }

    //iButton汎用I/O用クローズ関数
    /**
     * iButton汎用I/O用クローズ関数
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int close() {
        //iButton クローズ
        int response = Response.SUCCESS;

        //オープンされていない
        if (DevComFlag == 0) {
            //戻り値設定
            return Response.ERR_NOTOPEN;
        }

        // The flag is cleared only when DeviceCommon closes successfully; on failure the object
        // still counts as open and close can be retried.
        response = DevCom.close(DEVICE_CMD_CLOSE);

        if (response == Response.SUCCESS) {
            //正常終了
            //iButton 汎用I/O変数初期化
            ibinit();
        }

        //終了
        return response;
    }

    /**
     * iButton汎用I/O用データ読取
     * @param data			Out:		iBUtton読取データ
     * @param stat			Out:		iBUtton状態		true:iButtonが取り付けられている/ false：iButton無し
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int readData(byte[] data, boolean[] stat) {
        //未オープンチェック
        if (DevComFlag == 0) {

            //戻り値設定
            return Response.ERR_NOTOPEN;
        }

        // 64-byte buffers. The input is all zeros and is sent with length 0; the first byte of the
        // output carries the presence bit.
        byte[] infmt = new byte[0x40];
        byte[] outfmt = new byte[0x40];

        int response = DevCom.ioctl(DEVICE_CMD_READ, infmt, 0, outfmt);

        // On an ioctl error, stat[0] is set false and data is left untouched. stat needs at least
        // one element and data at least nine, and neither length is checked.
        if(response != 0 ) {
            stat[0] = false;
            return response;
        }

        //iButton接続されているか？
        if((outfmt[0] & 0x01) == 0) {
            // No iButton present still counts as SUCCESS; data is not written.
            stat[0] = false;
            return Response.SUCCESS;
        }

        //データ設定
        stat[0] = true;

        // Copies outfmt[0] through outfmt[8], so data[0] repeats the status byte tested above.
        for(int i = 0; i < IBUTTON_LEN_DATA; i++) {
            data[i] = outfmt[i];
        }

        //終了処理
        return 0;
    }

}
