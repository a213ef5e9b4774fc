/*
 * Drawer control front end that holds one DrawerPortBase and forwards every drawer operation to
 * it. open either builds a RegIODrawerPort from the open mode and host name, or takes a port
 * supplied by the caller. In both cases any port already held is closed first. setOpen and
 * getStatus need a held port and return ERR_NOTOPEN without one. close drops the reference only
 * when the port closes successfully. Results are int codes from Response; only SUCCESS,
 * ERR_PARAMETER and ERR_NOTOPEN come from this class, and all other codes are passed through from
 * the port.
 */
package jp.co.dradania.vx.framework.device;

/**
 * リテールI/OポートドライバLIBクラス
 * ・ドロワーを制御しステータス情報を取得するLIBです。
 */
public class Drawer {

    /**
     * Result codes with the same values as DrawerPortBase.Response, so a code the port returns can
     * be compared against either table.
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

    /**
     * A null value means not open; setOpen, getStatus and close check it before they use the port.
     */
    DrawerPortBase mDrawerPort = null;

    public final static int OPENMODE_COMMON = 1;			/**< 共通オープン	*/
    public final static int OPENMODE_EXCLUSIVE = 2;			/**< 排他オープン	*/

    public final static String DEVICE_HOST_LOCALHOST = "localhost";

    public final static int DEVICE_DRAWER_NO1 =	1;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_NO2 =	2;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_NO3 =	3;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_NO4 =	4;			/**< ドロワーNo	*/

    /**
     * Single-bit values (1, 2, 4, 8), one bit per drawer, so they can be ORed together; for
     * example, NO1 | NO3 gives 5.
     */
    public final static int DEVICE_DRAWER_STATUS_NO1 =	1;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_STATUS_NO2 =	2;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_STATUS_NO3 =	4;			/**< ドロワーNo	*/
    public final static int DEVICE_DRAWER_STATUS_NO4 =	8;			/**< ドロワーNo	*/


    public int open(int openMode,	/* open mode(共通：OPENMODE_COMMON) */
             String hostName	/* 接続対象 Host Name (設定値：DEVICE_HOST_LOCALHOST) */
    ) {
        int response = Response.SUCCESS;

        // Reopening closes the previous port first. If that close fails, its code is returned, the
        // old port stays held and no new port is created.
        if( mDrawerPort != null ) {
            response = mDrawerPort.close();
            if( response != Response.SUCCESS ) return response;
        }

        mDrawerPort  = new RegIODrawerPort( openMode, hostName );

        if( mDrawerPort != null ) {
            response = mDrawerPort.open();
        } else {
            response = Response.ERR_PARAMETER;
        }

        return response;
    }

    public int open(DrawerPortBase drawerBase )
    {
        int response = Response.SUCCESS;

        // The argument is checked before the current port is touched, so passing null leaves an
        // already-open port in place.
        if( drawerBase == null ) return Response.ERR_PARAMETER;

        if( mDrawerPort != null ) {
            response = mDrawerPort.close();
            if( response != Response.SUCCESS ) return response;
        }

        // The port is stored before its open runs. If open fails, the port stays held, so a later
        // close() is still forwarded to it.
        mDrawerPort  = drawerBase;

        return mDrawerPort.open();
    }

    public int close(			/* なし */
    )
    {
        int response = Response.SUCCESS;

        if( mDrawerPort == null ) {
            return Response.ERR_NOTOPEN;
        }

        response = mDrawerPort.close();
        // The reference is kept when close fails, so close can be retried on the same port.
        if( response == Response.SUCCESS ) {
            mDrawerPort = null;
        }

        return response;
    }

    public int setOpen(		/* int Response */
                        int drawerNo		   /* Drawer No(DEVICE_DRAWER_NO1または DEVICE_DRAWER_NO2) */
    )
    {
        // drawerNo is passed on unchecked; range checking is left to the port.
        if( mDrawerPort == null ) {
            return Response.ERR_NOTOPEN;
        }

        return mDrawerPort.setOpen(drawerNo);
    }

    public int getStatus(		/* int Response */
                        int drawerNo,		   /* Drawer No(DEVICE_DRAWER_NO1/ DEVICE_DRAWER_NO2/ DEVICE_DRAWER_NO3/ DEVICE_DRAWER_NO4 ) */
                        boolean[] status		   /* Drawer status */
    )
    {
        // The array is checked before the open state, so a null array gives ERR_PARAMETER even
        // while the drawer is not open.
        if( status == null ) {
            return Response.ERR_PARAMETER;
        }

        if( mDrawerPort == null ) {
            return Response.ERR_NOTOPEN;
        }

        // The port writes its result into status; how many elements it needs is decided by the
        // port.
        return mDrawerPort.getStatus( drawerNo, status );
    }

}
