/*
 * Wraps the system-information channel of RegIO board 1 or 2: open and close manage a DeviceCommon
 * connection, and getAdminInfo turns a version query into a string. getAdminInfo hands off to
 * getAdminInfoBin, which maps the software ID and information type to a one-byte selector, sends
 * it through ioctl and copies the reply. getAdminInfo then formats those bytes according to the
 * type. DevComFlag, set only by a successful open, gates every call after it.
 */
package jp.co.dradania.vx.framework.device;

/**
 * SystemInfoデバイスのラップクラス
 */
public class RegIOSystemInfo {
	/**
	 * Replaced by each open of board 1 or 2; close uses it, and queries use its ioctl and
	 * getresponseLen.
	 */
	private DeviceCommon DevCom;

	public static final int OPENMODE_COMMON = 0x01;
	public static final int OPENMODE_EXCLUSIVE = 0x02;

	/**ホスト名(localhost)*/
	public static final String DEVICE_HOST_LOCALHOST = "localhost";

    /**デバイス番号１*/
	public static final int DEVICE_REGIO_NO1 = 0x01;

    /**デバイス番号２*/
	public static final int DEVICE_REGIO_NO2 = 0x02;

	/** デバイスステータスのオープンコマンド */
	private static final int DEVICE_CMD_OPEN = 0x01;

	/** デバイスステータスのクローズコマンド */
	private static final int DEVICE_CMD_CLOSE = 0x02;

	/** バージョン取得コマンド */
	private static final int DEVICE_CMD_GETVERSION = 0x03;


	/**
	 * No constructor sets it, so it starts at the Java default of 0, meaning closed.
	 */
	private int DevComFlag;



	/**
	 * RegIOボードのオープン
	 * @param no		open時のRegIOボード番号
	 * @param mode		open時のオープンモード
	 * @param hostname	ホスト名(このメソッドでは使用されません)
	 * @return	 	  正常終了：0、異常終了：0以外 RegIOSystemInfo.Responseクラスのフィールドを参照ください。
	 */
	public int open(int no, int mode, String hostname) {
		// Only boards 1 and 2 pass; hostname is not used, and null is sent instead.
		switch (no){
			case DEVICE_REGIO_NO1:
			case DEVICE_REGIO_NO2:

				DevCom = new DeviceCommon();
				// 第2引数はデバイス種別(システム情報:-16)
				int response = DevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_TYPE_SYSINFO,
						no, mode, null);

				if(response == 0){
	            	DevComFlag = 1;
	            }
	            return response;

			default:
				return Response.ERR_PARAMETER;
		}
	}

	private int init(){
	    DevComFlag = 0;
	    return 0;
	}


	/**
	 * システム情報機能をクローズします
	 */
	public int close() {

        if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }

        int response =  DevCom.close(DEVICE_CMD_CLOSE);

        // A failed close keeps the flag set, so close can be retried.
        if(response == 0){
        	init();
        }
        return response;
	}




	/**
	* システムの情報を取得します。
	*
	* @param softId            プログラム識別コード
	*                          AdminInfo.SOFTID_BOOTER:ブートローダー
	*                          AdminInfo.SOFTID_MAIN:メインプログラム
	*
	* @param verType           取得するシステム情報の種類
	*                          AdminInfo.VERTYPE_ROMNO:ROM番号
	*                          AdminInfo.VERTYPE_SOFTVER:ソフトウェアバージョン
	*                          AdminInfo.VERTYPE_USB_GETSERIAL:USBシリアル番号
	*
	* @param recvStr           取得したシステム情報の格納先(recvStr[0])
	*
	* @return                  正常終了：0、異常終了：0以外
	*/
	public int getAdminInfo(int softId, int verType, String[] recvStr){

        if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }

		// Buffer that getAdminInfoBin fills; bytes past the reply length stay zero.
		byte[] recvData = new byte[128];

		int res = this.getAdminInfoBin(softId, verType, recvData);
		// recvStr needs at least one element, and recvStr[0] is written only when the query
		// succeeds.
		if( res == 0 ){
			// Reply length as DevCom reports it; only the software-version branch uses it.
			int len = DevCom.getresponseLen();
			String tmp = "";
			switch(verType){
			case AdminInfo.VERTYPE_ROMNO:
				// The first 0xFF is looked for in the received bytes, and the ROM number before it
				// is kept; with none, all 128 bytes, trailing zeros included, are kept.
				int cnt = 0;
				for( int j = 0; j < recvData.length; j++ ){
					if( recvData[j] == (byte)0xFF ){
						break;
					}
					cnt++;
			    }
				recvStr[0] = new String(recvData, 0, cnt);
				break;
			case AdminInfo.VERTYPE_SOFTVER:
			    // Each byte becomes lowercase hex with no zero padding, stopping at len, at 128 or
			    // at the first 0xFF; for example, bytes 01 0A 03 give "1a3".
			    for( int j = 0; j < len; j++ ){
			        if( j >= recvData.length ){
			        	break;
			        }
			        if( recvData[j] == (byte)0xFF ){	// -1
			        	break;
			        }
			        tmp += String.format("%x", recvData[j]);
			    }
				recvStr[0] = tmp;
				break;
			case AdminInfo.VERTYPE_USB_GETSERIAL:
				// All 128 bytes are decoded with the platform default charset, so any trailing
				// zero bytes stay in the string.
				recvStr[0] = new String(recvData);
				break;
			// Not reached on success, because getAdminInfoBin rejects any other type with
			// ERR_PARAMETER.
			default:
				break;
			}
		}

        return res;
	}

	/**
	*
	* @param softId: ファームID(SOFTID_BOOTER:ブートローダー SOFTID_MAIN:メインプログラム)
	* @param verType: 取得する情報(バージョンの型)(VERTYPE_ROMNO:ROM 番号 VERTYPE_SOFTVER:ソフトウェアバージョン VERTYPE_USB_GETSERIAL:USBシリアル番号)
	* @param recvData:バージョン取得用変数 (返り値)
	*
	* @return	正常終了：0、異常終了：0以外
	*/
	private int getAdminInfoBin(int softId, int verType, byte[] recvData){

        if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }

		if(recvData == null){
			return Response.ERR_PARAMETER;
		}

		// One-byte selector chosen from verType and softId; the USB serial type ignores softId.
		byte[] cmdData = new byte[1];
		boolean bSet = false;

		switch(verType){
		case AdminInfo.VERTYPE_ROMNO:	// ROM No
			if(softId == AdminInfo.SOFTID_BOOTER){
		        // Boot
				cmdData[0] = 1;
				bSet = true;
			}else if(softId == AdminInfo.SOFTID_MAIN){
				// Main
				cmdData[0] = (byte)0x11;
				bSet = true;
			}
			break;
		case AdminInfo.VERTYPE_SOFTVER:
			if(softId == AdminInfo.SOFTID_BOOTER){
		        // Boot
				cmdData[0] = 2;
				bSet = true;
			}else if(softId == AdminInfo.SOFTID_MAIN){
				// Main
				cmdData[0] = (byte)0x12;
				bSet = true;
			}
			break;
		case AdminInfo.VERTYPE_USB_GETSERIAL:
			cmdData[0] = 0x21;
			bSet = true;
			break;
		default:
			break;
		}
		// An unknown verType, or a softId other than BOOTER or MAIN for the ROM number or software
		// version, returns ERR_PARAMETER without any ioctl.
		if(!bSet){
			return Response.ERR_PARAMETER;
		}
		byte[] res = new byte[128];
		// Sends the 1-byte selector; the reply goes to res.
		int response = DevCom.ioctl(DEVICE_CMD_GETVERSION, cmdData, 1, res);
		if (response == 0) {
			int len = DevCom.getresponseLen();
            // Copies the first len reply bytes, capped at recvData.length; on failure recvData is
            // left as it was.
            for( int i = 0; i < len; i++ ){
                if( i >= recvData.length ){
                    break;
                }
                recvData[i] = res[i];
            }
		}

		return response;
	}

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
	 *    管理情報・システム情報取得に渡すパラメータ
	 */
	public class AdminInfo
	{
		/** ファームID(Boot) */
		public static final int SOFTID_BOOTER = 0;

		/** ファームID(MAIN) */
		public static final int SOFTID_MAIN   = 1;

		/** ROM Noの取得 */
		public static final int VERTYPE_ROMNO = 0;

		/** ソフトウェアのバージョンの取得 */
		public static final int VERTYPE_SOFTVER = 1;

		/** USBシリアル番号の取得 */
		public static final int VERTYPE_USB_GETSERIAL = 2;
	}
}
