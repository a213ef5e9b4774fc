/*
 * Base drawer port that Drawer drives through its mDrawerPort reference. Each of its four
 * operations (open, close, setOpen, getStatus) only returns SUCCESS, touching no device and no
 * argument. Subclasses such as the one Drawer builds replace them with real device access. The
 * constants repeat those of Drawer with identical values, so callers may use either class's names.
 */
package jp.co.dradania.vx.framework.device;

/**
 * リテールI/OポートドライバLIBクラス
 * ・ドロワーポートの基底クラスです。
 */
public class DrawerPortBase {

    /**
     * Codes match Drawer.Response value for value; Drawer returns whatever these methods return
     * unchanged.
     */
    public class Response {
        public final static int SUCCESS                   =    0; //成功
        public final static int ERR_PARAMETER             =   -1; //パラメータエラー(引数指定の不正)
        public final static int ERR_NOTOPEN               =   -2; //openされていない
        public final static int ERR_OPENCONFLICT          =   -3; //openの多重呼び出し。既にopenされている
        public final static int ERR_SERVICE_NOTRUNNING    =   -4; //サービスが起動していないエラー
        public final static int ERR_SERVICE_CONNECTION    =   -5; //サービスと未接続
        public final static int ERR_BOARD_NOTRUNNING      =   -6; //ハードが応答しないエラー
        public final static int ERR_BOARD_CONNECTION      =   -7; //ハードと接続していない
        public final static int ERR_POWER_FAILURE         =  -8; //電源断が検知された
        public final static int ERR_TIMEOUT               =  -9; //タイムアウトエラー
        public final static int ERR_PAPEREMPTY            = -104; //用紙切れ
        public final static int ERR_PAPERJAM              = -103; //ペーパージャム
        public final static int ERR_HEADOPEN              = -105; //印字ヘッドが開いた状態
        public final static int ERR_OVERHEAT              = -106; //プリンタヘッド温度上昇で印刷不可
        public final static int ERR_OFFLINE               = -108; //オフライン状態
        public final static int ERR_PRINTER_CONNECTION    = -109; //プリンタが未接続状態
        public final static int ERR_BUSY                  = -112; //ビジー状態
        public final static int ERR_BUFFEROVER            = -115; //印刷バッファオーバー
        public final static int ERR_UNRECOVERABLE         = -116; //回復不可能エラー
        public final static int ERR_UNDEFINED             = -117; //未定義エラー
        public final static int CANCELED                  = -118; //キャンセル検出
    }

    public final static int OPENMODE_COMMON = 1;			/**< 共通オープン	*/
    public final static int OPENMODE_EXCLUSIVE = 2;			/**< 排他オープン	*/

    public final static String DEVICE_HOST_LOCALHOST = "localhost";

    public final static int DEVICE_DRAWER_NO1 =	1;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_NO2 =	2;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_NO3 =	3;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_NO4 =	4;			/**< ドロワーNo	*/

    /**
     * Single-bit drawer values 1, 2, 4 and 8, so several drawers can be combined into one mask.
     */
    public final static int DEVICE_DRAWER_STATUS_NO1 =	1;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_STATUS_NO2 =	2;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_STATUS_NO3 =	4;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_STATUS_NO4 =	8;			/**< ドロワーNo	*/


    /**
     * Reports success without any device work, so a Drawer opened with a plain DrawerPortBase
     * always opens.
     */
    public int open()
    {
        int response = Response.SUCCESS;

        return response;
    }

    public int close()
    {
        int response = Response.SUCCESS;

        return response;
    }

    /**
     * drawerNo is ignored here; the call always reports SUCCESS.
     */
    public int setOpen(		/* int Response */
                        int drawerNo		   /* Drawer No(DEVICE_DRAWER_NO1または DEVICE_DRAWER_NO2) */
    )
    {
        int response = Response.SUCCESS;

        return response;
    }

    /**
     * status is left untouched, so the caller's array keeps whatever values it held before the
     * call.
     */
    public int getStatus(
                int drawerNo		   /* Drawer No(DEVICE_DRAWER_NO1または DEVICE_DRAWER_NO2) */
                ,boolean[] status		   /* Drawer status */
    )
    {
        int response = Response.SUCCESS;

        return response;
    }

}
