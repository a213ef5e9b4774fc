package jp.co.dradania.vx.framework.device;

/**
 * DrawerPortBaseを継承した、RegIOBoardデバイス対応の、ドロワーポートクラス
 */
public class RegIODrawerPort extends DrawerPortBase {
	private int DevComFlag;
	/**
	 * Drawers are numbered 1 to MAX_DRAWER_NUM; index i in drw and UnitResponse holds drawer i +
	 * 1.
	 */
	private int MAX_DRAWER_NUM = 4;

	/** デバイスステータスのオープンコマンド */
	private static final int DEVICE_CMD_OPEN = 0x01;

	/** デバイスステータスのクローズコマンド */
	private static final int DEVICE_CMD_CLOSE = 0x02;

	/** ドロワー設定コマンド */
	private static final int DEVICE_CMD_SET = 0x03;

	/** ドロワー状態取得コマンド */
	private static final int DEVICE_CMD_STATUS = 0x04;

	/** デバイスオープンの共有モード */
	public static final int OPENMODE_COMMON = 0x01;

	/** デバイスオープンの排他モード */
	public static final int OPENMODE_EXCLUSIVE = 0x02;

	/**ホスト名(localhost)*/
	public static final String DEVICE_HOST_LOCALHOST = "localhost";

	/**デバイス番号１*/
	public static final int DEVICE_DRAWER_NO1 = 0x1;
	/**デバイス番号２*/
	public static final int DEVICE_DRAWER_NO2 = 0x2;
	/**デバイス番号３*/
	public static final int DEVICE_DRAWER_NO3 = 0x3;
	/**デバイス番号４*/
	public static final int DEVICE_DRAWER_NO4 = 0x4;

	/**
	 * Both arrays exist only between open and close; UnitResponse[i] keeps the open result of
	 * drw[i] and gates every later call to that drawer.
	 */
	private DrawerUnit[] drw = null;
	private int[] UnitResponse = null;


	/**ドロワー状態#1*/
	public static final int DEVICE_DRAWER_STATUS_NO1 = 0x1;
	/**ドロワー状態#2*/
	public static final int DEVICE_DRAWER_STATUS_NO2 = 0x2;
	/**ドロワー状態#3*/
	public static final int DEVICE_DRAWER_STATUS_NO3 = 0x4;
	/**ドロワー状態#4*/
	public static final int DEVICE_DRAWER_STATUS_NO4 = 0x8;

	private int mMode;
	private String mHost;

	/**
	 *    レスポンスコード群
	 */
    public class Response{
        /** デバイスが正常に処理終了しました。 */
        public static final int SUCCESS = 0;
        /** デバイスパラメータエラーが発生しました。 */
        public static final int ERR_PARAMETER = -1;
        /** デバイスがオープンされていません。 */
        public static final int ERR_NOTOPEN = -2;
        /** オープンが競合しました。 */
        public static final int ERR_OPENCONFLICT = -3;
        /** サービスが起動していません。 */
        public static final int ERR_SERVICE_NOTRUNNING = -4;
        /** サービスとの接続エラーが発生しました。 */
        public static final int ERR_SERVICE_CONNECTION = -5;
        /** ボードが起動していません。 */
        public static final int ERR_BOARD_NOTRUNNING = -6;
        /** ボードとの接続エラーが発生しました。 */
        public static final int ERR_BOARD_CONNECTION = -7;
        /** 電源断が検出されました。*/
        public static final int ERR_POWER_FAILURE = -8;
        /** デバイスの処理がタイムアウトしました。*/
        public static final int ERR_TIMEOUT = -9;
    }

	/**
	 * Mode and host are only stored for the no-argument open(); nothing is opened here.
	 */
	public RegIODrawerPort(int mode, String hostname){
		drinit();
		mMode = mode;
		mHost = hostname;

	}

	private int drinit(){
		DevComFlag = 0;
		return 0;
	}

	/**
	 * ドロワーポートのオープン
	 * @return	 	  正常終了：0、異常終了：0以外
	 */
	@Override
	public int open(){
		return open(mMode, mHost);
	}

	public int open(int mode, String hostname) {
		int response = 0;
		// Unit情報を保持
		UnitResponse = new int[MAX_DRAWER_NUM];
		drw = new DrawerUnit[MAX_DRAWER_NUM];
		// Every drawer is opened even after one fails. Only power failure or open conflict fails
		// the whole port, and then the drawers that did open are closed again; if both occur, the
		// higher-numbered drawer's code wins. Any other unit error returns 0 but leaves that
		// drawer unusable.
		for( int i = 0; i < MAX_DRAWER_NUM; i++ ){
			drw[i] = new DrawerUnit();
			UnitResponse[i] = drw[i].open((i + 1), mode, hostname);
			switch(UnitResponse[i]){
			case Response.ERR_POWER_FAILURE:
				response = Response.ERR_POWER_FAILURE;
				break;
			case Response.ERR_OPENCONFLICT:
				response = Response.ERR_OPENCONFLICT;
                break;
			default:
				break;
			}
		}
		if( response == 0 ){
			DevComFlag = 1;
		}else{
			for( int i = 0; i < MAX_DRAWER_NUM; i++ ){
				if( UnitResponse[i] == Response.SUCCESS ){
					drw[i].close();
				}
			}
		}
		return response;
	}


	/**
	 * ドロワーポートのクローズ
	 *
	 *    ドロワー機能を終了します。<br>
	 *   				既に Close 済みの場合も異常として返します。<br>
	 *
	 * @return	 	  正常終了：0、異常終了：0以外
	 */
	@Override
	public int close() {

		int response = 0;
		int responsew = 0;
		if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
		}
		// Unitすべてクローズ
		for( int i = 0; i < MAX_DRAWER_NUM; i++ ){
			if( drw[i] != null){
				responsew = drw[i].close();
				// Close errors count only for drawers whose open succeeded.
				if( responsew != 0 ){
					if(UnitResponse[i] == Response.SUCCESS ){
			            response = responsew;
					}
				}
			}
		}
		// The port counts as closed and the arrays are dropped whatever the close result, so the
		// next open builds fresh units.
		drinit();
		UnitResponse = null;
		drw = null;
        return response;
	}

	/**
	 * 指定したドロワーをオープンします。
	 *
	 * @param 	drawerNo 		    ドロワデバイスの番号 <br>
	 * @return	 	  		正常終了：0、異常終了：0以外
	 */
	@Override
	public int setOpen(int drawerNo){
		int response = 0;
		if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }
		// IoCtl
		if( (drawerNo >= 1) && (drawerNo <= MAX_DRAWER_NUM) ){
			if( drw[drawerNo-1] != null ){
	    		// A drawer whose open failed is skipped and the call still returns 0.
	    		if(UnitResponse[drawerNo-1] == Response.SUCCESS){
	    			// unitのストローブを指定：send
					response = drw[drawerNo-1].setOpen();
	    		}
			}
		}else{
            return Response.ERR_PARAMETER;
		}
		return response;
	}


	/**
	 * ドロワーの状態を取得します。
	 *
	 * 指定したドロワーの状態を取得します。<br>
	 * 　　　　　　引数のデバイス番号に対応するデバイスが Open されていない時は状態を更新せずに 0 を返します。<br>
	 *
	 * @param   drawerNo 			    ドロワデバイスの番号 <br>
	 * @param   stat		ドロワーの状態格納フラグ(状態ビットが立っていれば真) <br>
	 * @return	 	  正常終了：0、異常終了：0以外
	 */
	@Override
	public int getStatus(int drawerNo, boolean[] stat){
		int response = 0;
		if( stat == null ){
            return Response.ERR_PARAMETER;
		}
		if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }
		// IoCtl
		if( (drawerNo >= 1) && (drawerNo <= MAX_DRAWER_NUM) ){
			if( drw[drawerNo-1] != null ){
	    		if(UnitResponse[drawerNo-1] == Response.SUCCESS){
					// stat must have at least one element; the unit writes only stat[0].
					response = drw[drawerNo-1].getStatus(stat);
	    		}
			}
		}else{
            return Response.ERR_PARAMETER;
		}
		return response;
	}


	private class DrawerUnit{

		private int UnitDevComFlag;
		private int mDrawerNo;
		private DeviceCommon mDevCom;

		//コンストラクタ
		public DrawerUnit(){
			resetFlg();
			mDevCom = new DeviceCommon();
		}
		private int resetFlg(){
			UnitDevComFlag = 0;
			mDrawerNo = 0;
			return 0;
		}
		public int open(int drawerNo, int mode, String hostname){
			// open(第2引数はデバイス種別 ドロワー:0x03)
			int response = mDevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_TYPE_DRAWER,
					drawerNo, mode, hostname);
			if( response != 0 ){
				resetFlg();
			}
			// UnitDevComFlag ends as 1 whatever the open result; the outer class relies on
			// UnitResponse to skip failed drawers.
			UnitDevComFlag = 1;
			mDrawerNo = drawerNo;

            return response;
		}
		public int close(){
			if(UnitDevComFlag == 0 ){
				return Response.ERR_NOTOPEN;
			}
			// close
			int response =  mDevCom.close(DEVICE_CMD_CLOSE);
			resetFlg();
			return response;
		}
		public int setOpen(){
			int response = 0;
			if(UnitDevComFlag == 0 ){
				return Response.ERR_NOTOPEN;
			}
			// Fixed 64-byte buffers; a data length of 0 is passed, so no command bytes are sent.
			byte[] cmd = new byte[0x40];
			byte[] res = new byte[0x40];
			// IoCtl
			response =  mDevCom.ioctl(DEVICE_CMD_SET, cmd, 0, res);
			return response;
		}
		public int getStatus(boolean[] stat){
			int response = 0;
			if( stat == null ){
	            return Response.ERR_PARAMETER;
			}
			if(UnitDevComFlag == 0 ){
				return Response.ERR_NOTOPEN;
			}
			byte[] cmd = new byte[0x40];
			byte[] res = new byte[0x40];
			// IoCtl
			response =  mDevCom.ioctl(DEVICE_CMD_STATUS, cmd, 0, res);
			if(response != 0){
				return response;
			}
            // Only bit 0 of the first reply byte is used.
            if( (res[0] & 0x01) == 0x01){
                stat[0] = true;
            }else{
                stat[0] = false;
            }
			return response;
		}
	}
}
