/*
 * Wraps a RegIO board reached through a DeviceCommon channel. open picks board 1 or 2 and opens
 * the channel, and close releases it. The three serial-configuration calls exchange 28-byte
 * little-endian buffers through ioctl. DevComFlag is the gate they share: it becomes 1 only after
 * DevCom.open returns 0, and every other public method returns ERR_NOTOPEN while it is 0, so a
 * successful open must come first. The 28-byte layout is a 4-byte head followed by a send size and
 * a receive size for each of ports 1 to 3; getSerialConfiguration reads it and
 * setSerialConfiguration writes it.
 */
package jp.co.dradania.vx.framework.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * RegIOBoardデバイスのラップクラス
 */
public class RegIOBoard {
    /**
     * Set to 1 by a successful open and back to 0 by a successful close; every public method
     * after open tests it.
     */
    private int DevComFlag;
    /**
     * Channel to the device, replaced with a new instance on every open of board 1 or 2 and used
     * by all later calls.
     */
    private DeviceCommon DevCom;

	/** デバイスステータスのオープンコマンド */
	private static final int DEVICE_CMD_OPEN = 0x01;

	/** デバイスステータスのクローズコマンド */
	private static final int DEVICE_CMD_CLOSE = 0x02;

	/** シリアルポートサイズ設定取得コマンド */
	private static final int DEVICE_CMD_GET_CONFIGCOM = 0x03;

	/** シリアルポートサイズ設定設定コマンド */
	private static final int DEVICE_CMD_SET_CONFIGCOM = 0x04;

	/** デバイスオープンの共有モード */
	public static final int OPENMODE_COMMON = 0x01;

	/** デバイスオープンの排他モード */
	public static final int  OPENMODE_EXCLUSIVE = 0x02;

	/**ホスト名(localhost)*/
	public static final String DEVICE_HOST_LOCALHOST = "localhost";


    /**デバイス番号１*/
	public static final int DEVICE_REGIO_NO1 = 0x01;

    /**デバイス番号２*/
	public static final int DEVICE_REGIO_NO2 = 0x02;


	/**
	 * The board starts closed, so every call before a successful open returns ERR_NOTOPEN.
	 */
	public RegIOBoard(){
	    init();
	}

	/**
	 * Marks the board as closed; the constructor and a successful close both use it, and it always
	 * returns 0.
	 */
	private int init(){
	    DevComFlag = 0;
	    return 0;
	}

	/**
	 * RegIOボードのオープン
	 * @param no			open時のRegIOボード番号
	 * @param mode			open時のオープンモード
	 * @param hostname		ホスト名(このメソッドでは使用されません)
	 * @return	 	  正常終了：0、異常終了：0以外 RegIOBoard.Responseクラスのフィールドを参照ください。
	 */
	public int open(int no, int mode, String hostname) {
		// Only board numbers 1 and 2 are accepted; any other value returns ERR_PARAMETER without
		// touching DevCom. The hostname argument is not passed on, and null goes to DevCom.open
		// instead.
		switch (no){
			case DEVICE_REGIO_NO1:
			case DEVICE_REGIO_NO2:

				// DevCom is assigned before the device answers; DevComFlag, which every other
				// method checks, is set only when this open succeeds.
				DevCom = new DeviceCommon();
				// 第2引数はデバイス種別(RegIOボード:0x01)
				int response = DevCom.open(DEVICE_CMD_OPEN, DeviceCommon.DEVICE_TYPE_REGIO,
						no, mode, null);

				if(response == 0){
	            	DevComFlag = 1;
	            }
	            // The DevCom.open result is handed back unchanged; callers compare it with the
	            // Response codes.
	            return response;

			default:
				return Response.ERR_PARAMETER;
		}
	}

	/**
	 * RegIOボードのクローズ
	 * @return	 	  正常終了：0、異常終了：0以外 RegIOBoard.Responseクラスのフィールドを参照ください。
	 */
	public int close() {

	    // Closing a board that was never opened, or closing it twice, returns ERR_NOTOPEN.
	    if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
	    }

        // A successful close resets DevComFlag; DevCom keeps its instance.
        int response =  DevCom.close(DEVICE_CMD_CLOSE);

        // After a failed close the flag stays 1, so close can be called again.
        if(response == 0){
        	init();
        }
        return response;
	}

    /**
     * RegIOボードの現在のシリアルポートサイズを取得
     *
	 * @param configs		RegIOボードの現在のシリアルポートサイズを格納したRegIOBoard.SerialConfig型の配列(要素数3以上)<br>
	 * 						配列の0〜2の要素にそれぞれポート１〜３のシリアルポートサイズ設定が格納されます。
	 * @return		 	  正常終了：0、異常終了：0以外 RegIOBoard.Responseクラスのフィールドを参照ください。
	 */
	public int getSerialConfiguration(SerialConfig[] configs){


        if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }

        //配列のサイズチェック(要素数3以上)
        if(configs.length < 3){
            // Only elements 0 to 2 are written below, so the extra elements of a longer array keep
            // their contents.
            return Response.ERR_PARAMETER;
        }

        //リターンデータは先頭4バイト + 4 * 6 = 28byte
        final int responseSize = 28;

        // Holds the reply: bytes 0 to 3 are skipped, then six little-endian ints are read at
        // offsets 4, 8, 12, 16, 20 and 24.
        byte[] resData = new byte[responseSize];


        // No command data is sent (null with length 0); the reply lands in resData.
        int response =  DevCom.ioctl(DEVICE_CMD_GET_CONFIGCOM, null, 0, resData);


        // On a non-zero result configs is left untouched.
        if(response == 0){
            //リターンデータが存在すれば、返り値として振り分ける。
            ByteBuffer intManageBuffer =  ByteBuffer.allocate(resData.length);

            // Must be set before the getInt calls; in the default big-endian order, bytes 00 01 00
            // 00 would read as 65536 instead of 256.
            intManageBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // put leaves the position at the end, but the getInt calls below use absolute indexes,
            // so the position has no effect.
            intManageBuffer.put(resData);

            // Each element is replaced by a new SerialConfig whose portNo is fixed by its index,
            // so element 0 always holds port 1, element 1 port 2 and element 2 port 3.
            configs[0] = new SerialConfig();
            configs[0].portNo = 1;
            configs[0].sendBufferSize = intManageBuffer.getInt(4);
            configs[0].recvBufferSize = intManageBuffer.getInt(8);

            configs[1] = new SerialConfig();
            configs[1].portNo = 2;
            configs[1].sendBufferSize = intManageBuffer.getInt(12);
            configs[1].recvBufferSize = intManageBuffer.getInt(16);

            configs[2] = new SerialConfig();
            configs[2].portNo = 3;
            configs[2].sendBufferSize = intManageBuffer.getInt(20);
            configs[2].recvBufferSize = intManageBuffer.getInt(24);

        }

        return response;
	}

    /**
     * RegIOボードのシリアルポートサイズを設定
     *
	 * @param configs		RegIOボードに設定したいポートNOとそのサイズを指定したRegIOBoard.SerialConfig型の配列<br>
	 * 						ポート1〜3がそれぞれ1つずつ要素に存在するように設定します。<br>
	 *                      configsで渡されたRegIOBoard.SerialConfig型配列のportNoで指定されたRegIOボードのポート番号のBufferサイズを<br>
	 *                      それぞれのsendBufferSize,recvBufferSizeの値に設定します。
	 * @return		 	  正常終了：0、異常終了：0以外 RegIOBoard.Responseクラスのフィールドを参照ください。
	 */
    public int setSerialConfiguration(SerialConfig[] configs){

        if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }

        //配列のサイズチェック(要素数3固定)。
        if(configs.length != 3){
            // Exactly three elements are accepted; with the duplicate and completeness checks
            // below, this means each of ports 1 to 3 appears once.
            return Response.ERR_PARAMETER;
        }

        byte[] cmdData = null;

        //送信データは先頭4バイト + 4 * 6 = 28byte
        final int responseSize = 28;

        //intByteBuffer
        ByteBuffer IntManageBuffer = ByteBuffer.allocate(4);

        // Little-endian, matching the layout getSerialConfiguration reads: a size of 256 becomes
        // bytes 00 01 00 00.
        IntManageBuffer.order(ByteOrder.LITTLE_ENDIAN);

        //送信データのポート別の取得フラグ。ポート番号をもとにセットする
        boolean existConfigPort1 = false;
        boolean existConfigPort2 = false;
        boolean existConfigPort3 = false;

        // Bytes 0 to 3 stay zero; the ports fill offsets 4 to 27, each with its send size then its
        // receive size, 8 bytes per port.
        cmdData = new byte[responseSize];

        //ユーザー側から渡された引数(configs)を分析
        for(int i=0; i < configs.length;i++)
        {
            //指定されているポートNoごとの値を分別し、送信用バッファにセット
            switch(configs[i].portNo){
            //（ポート1の処理）
            case 1:
                //ポート1を現時点で取得していなければ
                if(!existConfigPort1)
                {
                    // A second entry for port 1 returns ERR_PARAMETER before anything is sent.
                    existConfigPort1 = true;
                    //送信用バッファのポート1の送信バッファサイズを設定
                    IntManageBuffer.putInt(configs[i].sendBufferSize);
                    //引数を分析し、送信用バッファに設定

                    int offset = 0 + 4;
                    int pos = 0;
                    // Copies the 4 encoded bytes to cmdData[4..7]; array() gives the whole backing
                    // array, which is exactly 4 bytes long.
                    for (byte b : IntManageBuffer.array()) {
                        cmdData[offset + pos] = b;
                        pos++;
                    }

                    // Rewinds so the next putInt overwrites the same 4 bytes instead of
                    // overflowing the 4-byte buffer.
                    IntManageBuffer.position(0);
                    //送信用バッファのポート１の受信バッファサイズを設定
                    IntManageBuffer.putInt(configs[i].recvBufferSize);
                    //インクリメントして、所持しているバッファサイズ領域に書き込み
                    offset = 4 + 4;
                    pos = 0;
                    // The receive size goes to cmdData[8..11].
                    for (byte b : IntManageBuffer.array()) {
                        cmdData[offset + pos] = b;
                        pos++;
                    }

                    //ByteBufferのバッファクリア
                    IntManageBuffer.clear();

                }else{
                    //ポート1のBufferSizeが既に設定されている場合エラーを返す。
                    return Response.ERR_PARAMETER;
                }
                break;
                //（ポート2の処理）
            case 2:
                //ポート2を現時点で取得していなければ
                if(!existConfigPort2)
                {
                    existConfigPort2 = true;
                    //送信用バッファのポート2の送信バッファサイズを設定
                    IntManageBuffer.putInt(configs[i].sendBufferSize);
                    //引数を分析し、送信用バッファに設定

                    int offset = 8 + 4;
                    int pos = 0;
                    // Port 2 uses offsets 12 to 15 for the send size and 16 to 19 for the receive
                    // size.
                    for (byte b : IntManageBuffer.array()) {
                        cmdData[offset + pos] = b;
                        pos++;
                    }

                    IntManageBuffer.position(0);
                    //送信用バッファのポート2の受信バッファサイズを設定
                    IntManageBuffer.putInt(configs[i].recvBufferSize);

                    offset = 12 + 4;
                    pos = 0;
                    for (byte b : IntManageBuffer.array()) {
                        cmdData[offset + pos] = b;
                        pos++;
                    }
                    //ByteBufferのバッファクリア
                    IntManageBuffer.clear();

                }
                else{
                    //ポート2のBufferSizeが既に設定されている場合エラーを返す。
                    return Response.ERR_PARAMETER;
                }
                break;

                //（ポート3の処理）
            case 3:
                //ポート3を現時点で取得していなければ
                if(!existConfigPort3)
                {
                    existConfigPort3 = true;
                    //送信用バッファにポート3の送信バッファサイズを設定
                    IntManageBuffer.putInt(configs[i].sendBufferSize);
                    //引数を分析し、送信用バッファに設定

                    int offset = 16 + 4;
                    int pos = 0;
                    // Port 3 uses offsets 20 to 23 for the send size and 24 to 27 for the receive
                    // size.
                    for (byte b : IntManageBuffer.array()) {
                        cmdData[offset + pos] = b;
                        pos++;
                    }

                    IntManageBuffer.position(0);
                    //送信用バッファのポート3の受信バッファサイズを設定
                    IntManageBuffer.putInt(configs[i].recvBufferSize);
                    //インクリメントして、所持しているバッファサイズ領域に書き込み

                    offset = 20 + 4;
                    pos = 0;
                    for (byte b : IntManageBuffer.array()) {
                        cmdData[offset + pos] = b;
                        pos++;
                    }

                    //ByteBufferのバッファクリア
                    IntManageBuffer.clear();

                }
                else{
                    //ポート3のBufferSizeが既に設定されている場合エラーを返す。
                    return Response.ERR_PARAMETER;
                }
                break;
             // Port numbers outside 1 to 3 are skipped here. Because the array holds only three
             // entries, one port is then missing and the check below returns ERR_PARAMETER; for
             // example, portNo values 1, 2 and 4 fail for lack of port 3.
             default:
            	 //Noでも1~3以外の設定をされた場合には、変更なし
            	 break;
            }
        }

        //ポートのBufferサイズが3Port分取得できていなければエラーを返す。
        if(!existConfigPort1 || !existConfigPort2 || !existConfigPort3){
            return Response.ERR_PARAMETER;
        }else{
            //SetEquipmentBufferコマンド
            byte[] resData = new byte[16];
            //cmdに送信データ、retに受信データが格納される。
            int response = DevCom.ioctl(DEVICE_CMD_SET_CONFIGCOM, cmdData, 28, resData);

            // The ioctl result is returned as is; the 16-byte reply buffer is not inspected.
            return response;
        }
	}


    /**
     * RegIOボードのシリアルポートサイズをデフォルトにリセット
     *
     * @return		 	  正常終了：0、異常終了：0以外 RegIOBoard.Responseクラスのフィールドを参照ください。
	 */
    public int resetSerialConfiguration()
    {
        if(DevComFlag == 0 ){
            return Response.ERR_NOTOPEN;
        }

        //SetEquipmentBufferコマンド
        byte[] data = 
        {
    		(byte)0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    		0x00, 0x00, 0x00, 0x00
        };

        byte[] res = new byte[0x10];
        // Sends a fixed 28-byte buffer, the same length setSerialConfiguration builds, with the
        // same command; the 16-byte reply is not inspected.
        int response = DevCom.ioctl(DEVICE_CMD_SET_CONFIGCOM, data, 28, res);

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
	 *    RegIOBoard のシリアルポートサイズを格納するクラス
	 */
	public class SerialConfig {
		/** ポート番号(1 or 2 or 3) */
		public int portNo	= 0;

		/** Sendバッファサイズ */
		public int sendBufferSize = 0;

		/** Recvバッファサイズ */
		public int recvBufferSize = 0;
	}
}
