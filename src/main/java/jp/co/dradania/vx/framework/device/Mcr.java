/*
 * Card reader with three track buffers, built on DeviceCommon. open asks DeviceCommon to open the
 * MCR device type with the asynchronous notify-data command, and it sets DevComFlag only on
 * success. readData and close need that flag. Events reach onDeviceCommonEvent once setCallback
 * has registered this object. An event whose first byte is exactly 0x01 calls
 * StatCallback.onNotifyData, which carries no data, so track data is fetched separately through
 * readData. readData gets one 256-byte buffer by ioctl and splits it into tracks 1, 2 and 3 back
 * to back.
 */
package jp.co.dradania.vx.framework.device;

/**
 * MCRライブラリ
 */
public class Mcr implements DeviceCommon.DeviceCommonCallback {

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

    /**
     * MCRカード検出状態通知コールバック
     */
    public interface StatCallback {
        /**
         * MCRカード検出状態通知
         */
        void onNotifyData();
    }


    /* 内部変数 */
    StatCallback mStCB;

    /**
     * Tracks lie back to back in the read buffer: track 1 at bytes 0–77, track 2 at 78–116, track
     * 3 at 117–187, all within the 256 bytes read.
     */
    public final static int MCR_LEN_TRACK1	= 78;			/**< トラック1長	*/
    public final static int MCR_LEN_TRACK2	= 39;			/**< トラック2長	*/
    public final static int MCR_LEN_TRACK3	= 71;			/**< トラック3長	*/

    /**
     * コンストラクタ
     */
    public Mcr()
    {
        //変数クリア
        mcrinit();

        //インスタンス生成
        DevCom = new DeviceCommon();
    }

    /**
     * MCRライブラリ変数初期化
     */
    private int mcrinit() {

        //初期化
        DevComFlag = 0;

        return 0;
    }

    /**
     * MCR用オープン関数
     * @param openMode		共通でOPENMODE_COMMON、排他でOPENMODE_EXCLUSIVE
     * @param hostName		"localhost"固定
     */
    public int open( int openMode, String hostName) {

        //MCRオープン
        int response = DevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_CMD_MCR_NOTIFYDATA_ASYNC,
                DeviceCommon.DEVICE_TYPE_MCR, 1, openMode, null);

        // The flag is set only on success, so a failed open leaves readData and close returning
        // ERR_NOTOPEN.
        if(response == Response.SUCCESS) {
            //正常終了
            DevComFlag = 1;
        }

        return response;
    }

    /**
     * MCR用クローズ関数
     */
    public int close() {

        int response = Response.SUCCESS;

        if(DevComFlag == 0) {
            //戻り値設定
            return Response.ERR_NOTOPEN;
        }

        // The flag is cleared only on a successful close. mcrinit resets only the flag, so the
        // stored callback stays in place after close.
        response = DevCom.close(DEVICE_CMD_CLOSE);
        if(response == Response.SUCCESS) {
            mcrinit();
        }

        return response;
    }

    /**
     * MCRデータ読み取り
     * @param track1 		out		トラック1データ
     * @param track2		out		トラック2データ
     * @param track3		out		トラック3データ
     * @return 0			正常終了
     * @return その他		エラー
     */
    public int readData(byte[] track1, byte[] track2, byte[] track3) {

        int response = Response.SUCCESS;

        if (DevComFlag == 0) {
            //戻り値設定
            return Response.ERR_NOTOPEN;
        }


        //データ出力

        int len = 0x100;
        // The input is 64 zero bytes sent with length 0; the output buffer is 256 bytes.
        byte[] infmt = new byte[0x40];
        byte[] outfmt = new byte[len];
        response = DevCom.ioctl(DEVICE_CMD_READ, infmt, 0, outfmt);
        // On error, the three track arrays are left untouched.
        if(response != Response.SUCCESS) {
            return response;
        }

        // Callers must pass arrays of at least 78, 39 and 71 bytes; the lengths are not checked
        // before copying.
        for(int i = 0; i < MCR_LEN_TRACK1; i++) {
            track1[i] = outfmt[i];
        }

        for(int i = 0; i < MCR_LEN_TRACK2; i++) {
            track2[i] = outfmt[i + MCR_LEN_TRACK1];
        }

        // Track 3 starts at offset 78 + 39 = 117.
        len = MCR_LEN_TRACK1 + MCR_LEN_TRACK2;
        for(int i = 0; i < MCR_LEN_TRACK3; i++) {
            track3[i] = outfmt[i + len];
        }

        //終了処理
        return response;
    }

    /**
     * コールバック設定
     *
     * @param cb    コールバック
     *
     * @return 正常 0/その他 エラー
     */
    public int setCallback( StatCallback cb ) {

        int res = 0;

        // Stored before DeviceCommon is told. The returned value is DeviceCommon's registration
        // result, or 0 when nothing was registered.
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
     * Compared with the whole first event byte, not a single bit, so 0x03 does not trigger a
     * notification.
     */
    private byte notifyDataFlag = 0x01;
    /**
     * DeviceCommonからのコールバック
     *
     * コールバックに通知する情報を判定する。
     *
     * @param dc    DeviceCommonオブジェクト
     * @param res   DeviceCommonからの通知情報
     */
    public void onDeviceCommonEvent(DeviceCommon dc, byte[] res) {
        if( mStCB != null ) {
            // Only an event whose first byte is exactly 0x01 is forwarded; every other event is
            // dropped.
            if( res[0] == notifyDataFlag ) {
                mStCB.onNotifyData();
            }
        }
    }
}
