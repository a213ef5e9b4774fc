/*
 * Gives applications open, ioctl and close calls on a device service, built on one DeviceClient
 * that the first open creates and a successful close drops. When the service does not answer, open
 * starts it through Android's am command and tries once more. The parameters of a successful open
 * are kept in openInfo, so setEventCallback can later start the client's event watcher with the
 * same command, event command and host; events the client reports are passed on to the registered
 * DeviceCommonCallback. ioctl and close return ERR_NOTOPEN while no client exists, and the
 * constants at the end give the device types, per-type command codes and open modes that go into
 * message headers.
 */
package jp.co.dradania.vx.framework.device;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 *  機器サービス利用のためのコミュニケーションフレームワーク
 *
 *	1) インスタンスの生成（コンストラクタ）
 *	2) 通信デバイスに対しopen
 *	3) ioctl でコマンド発行
 *	4) 利用終了後は通信デバイスに対しclose
 *
 */
public class DeviceCommon implements DeviceClient.DeviceClientCallback  {
    public static final String TAG = "DeviceCommon";
    private static final boolean DEBUG = false;

    /**
     * Created by the first openDevice and reused by later opens; cominit sets it back to null,
     * which ioctl and close read as not open.
     */
    DeviceClient mDevClient;
    /**
     * Host used by the last open, "localhost" when none was given.
     */
    private String hostname;
    /**
     * Data length of the last ioctl reply, as reported by the client.
     */
    private int responseLen;
    /**
     * Parameters of the last successful open; setEventCallback needs them to start watching, and a
     * successful close clears them.
     */
    openInfo mOpenInfo;
    DeviceCommonCallback mDCCB;

    /**********************************************************
     *
     * 隠蔽するopen情報
     *
     *
     **********************************************************/
    class openInfo {
        /**
         * evcmd stays 0 when the open without an event command was used.
         */
        int cmd;
        int evcmd;
        int type;
        int devno;
        int mode;
        String host;
    }

    /**********************************************************
     *
     * コンストラクタ
     *
     **********************************************************/
    public DeviceCommon(){
        cominit();
    }

    /**********************************************************
     *
     * 各種パラメータの初期化
     *
     **********************************************************/
    private int  cominit(){
        // mOpenInfo and mDCCB are left as they are; close clears mOpenInfo itself.
        hostname = null;
        mDevClient = null;
        responseLen = 0;

        return  0;
    }
    /**********************************************************
     *
     * Response定数集
     *
     ***********************************************************/
    public class Response {
        // open/close/ioctl/watch 共通
        public final static int SUCCESS 		        =	0;			// 正常
        // open/ioctl/watch 共通
        public final static int ERR_PARAMETER			=	-1;			// パラメータエラー
        public final static int ERR_NOTOPEN             =   -2;         // 未Open状態
        public final static int ERR_OPENCONFLICT        =   -3;         // Open競合状態
        /**
         * The one code open reacts to: the service is started and the open tried once more.
         */
        public final static int ERR_SERVICE_NOTRUNNING	=	-4;			// Serviceアプリ未起動
        public final static int ERR_SERVICE_CONNECTION	=	-5;			// Serviceアプリとの接続失敗
        public final static int ERR_BOARD_NOTRUNNING	=	-6;			// 機器サービス未起動
        public final static int ERR_BOARD_CONNECTION	=	-7;			// 機器サービスとの接続失敗
        public final static int ERR_POWER_FAILURE       =   -8;         // 機器の電源断

        /**
         * Returned when a command reply does not arrive within the client's 10-second read
         * timeout.
         */
        public final static int ERR_TIMEOUT             =   -9;         // サービスからの応答タイムアウト
    }

    /**********************************************************
     *
     * Openコマンド実行
     *
     * @param type : 通信デバイス種別
     * @param mode : 通信デバイスの動作モード
     * @param host : 接続デバイス名
     *
     * @return 結果 ==0: 正常終了
     *
     **********************************************************/
    public int open(int cmd, int type, int devno, int mode, String host) {
        int response;
        // Only one retry is made, whatever startService returns; if the second attempt also fails,
        // its result is what the caller gets.
        if((response = openDevice(cmd, type, devno, mode, host)) == DeviceCommon.Response.ERR_SERVICE_NOTRUNNING) {
            startService();
            response = openDevice(cmd, type, devno, mode, host);
        }
        return response;
    }

    /**********************************************************
     *
     * openの実体
     *
     * @param type : 通信デバイス種別
     * @param mode : 通信デバイスの動作モード
     * @param host : 接続デバイス名
     *
     * @return 結果 ==0: 正常終了
     *
     **********************************************************/
    private int openDevice(int cmd, int type, int devno, int mode, String host){
        int response = 0;

        // The open message carries no data (length 0); the reply data is read into resdat and then
        // not used.
        byte[] cmddat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[] resdat = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        // A null host means the service on this device.
        if (host == null) {
            hostname = DEVICE_HOST_LOCALHOST;
        } else {
            hostname = host;
        }

        try {
            // An existing client is reused, so its mode rules decide whether a further open on
            // this object reconnects or conflicts.
            if (mDevClient == null) mDevClient = new DeviceClient();
            response = mDevClient.open(mode, cmd, type, devno, cmddat, 0, resdat, hostname);
            if (response == 0) {
                // Parameters are recorded only after a successful open, with evcmd 0 in this form.
                mOpenInfo = new openInfo();
                mOpenInfo.cmd = cmd;
                mOpenInfo.evcmd = 0;
                mOpenInfo.type = type;
                mOpenInfo.devno = devno;
                mOpenInfo.mode = mode;
                mOpenInfo.host = hostname;
            }
        } catch (IOException e) {
            // A checked exception from the client also maps to ERR_SERVICE_NOTRUNNING, so it too
            // leads to a service start and a retry in open.
            response = Response.ERR_SERVICE_NOTRUNNING;
        } catch (InterruptedException e) {
            response = Response.ERR_SERVICE_NOTRUNNING;
        }
        return response;
    }

    /**********************************************************
     *
     * 非同期コマンドつきのOpenコマンド実行
     *
     * @param type : 通信デバイス種別
     * @param mode : 通信デバイスの動作モード
     * @param host : 接続デバイス名
     *
     * @return 結果 ==0: 正常終了
     *
     **********************************************************/
    public int open(int cmd, int evcmd, int type, int devno, int mode, String host) {
        int response;
        if((response = openDevice(cmd, evcmd, type, devno, mode, host)) == DeviceCommon.Response.ERR_SERVICE_NOTRUNNING) {
            startService();
            response = openDevice(cmd, evcmd, type, devno, mode, host);
        }
        return response;
    }

    /**********************************************************
     *
     * 非同期コマンドつきopenの実体
     *
     * @param type : 通信デバイス種別
     * @param mode : 通信デバイスの動作モード
     * @param host : 接続デバイス名
     *
     * @return 結果 ==0: 正常終了
     *
     **********************************************************/
    private int openDevice(int cmd, int evcmd, int type, int devno, int mode, String host){
        int response = 0;

        byte[] cmddat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[] resdat = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        if (host == null) {
            hostname = DEVICE_HOST_LOCALHOST;
        } else {
            hostname = host;
        }

        try {
            if (mDevClient == null) mDevClient = new DeviceClient();
            // evcmd is not sent with the open; it is only kept for setEventCallback, which sends
            // it as the watcher's first command.
            response = mDevClient.open(mode, cmd, type, devno, cmddat, 0, resdat, hostname);
            if (response == 0) {
                mOpenInfo = new openInfo();
                mOpenInfo.cmd = cmd;
                mOpenInfo.evcmd = evcmd;
                mOpenInfo.type = type;
                mOpenInfo.devno = devno;
                mOpenInfo.mode = mode;
                mOpenInfo.host = hostname;
            }
        }  catch (IOException e) {
            response = Response.ERR_SERVICE_NOTRUNNING;
        } catch (InterruptedException e) {
            response = Response.ERR_SERVICE_NOTRUNNING;
        }
        return response;
    }

    /**********************************************************
     *
	 * Close Commandを実行.
	 *
	 * @return 結果 ==0: 正常終了
     *
	 **********************************************************/
    public int close(int cmd){
		byte[] cmddat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
		byte[] resdat = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        int response;

		// 未Open状態の時はエラーを返す
		if (mDevClient == null) {
			cominit();
            return Response.ERR_NOTOPEN;
		}

        try {
            // cmdLen 0, so close sends only a header.
            response = mDevClient.close(cmd, cmddat, 0, resdat);
        }
        catch (IOException e) {
            response = Response.ERR_SERVICE_CONNECTION;
        }
        catch (InterruptedException e) {
            response = Response.ERR_SERVICE_CONNECTION;
        }

        // The watcher is stopped whatever close returned, but state is reset only on success, so
        // after a failed close the client remains and close can be called again.
        mDevClient.stopEventWatch();
        if (response == 0) {
            cominit();
            mOpenInfo = null;
        }
        return response;
    }

    /**********************************************************
     *
	 * コマンド実行.
	 *
	 * @param cmd : ioctlコマンド
	 * @param cmddat : 送信バイナリ
    *  @param cmdLen : 送信バイナリ長
	 * @param resdat : 応答バイナリ
	 *
	 * @return 結果 ==0: 正常終了
     *
	 **********************************************************/
	public int ioctl(int cmd, byte[] cmddat,int cmdLen, byte[] resdat){
        int response;
		// 未Open状態の時はエラーを返す
		if (mDevClient == null) {
			cominit();
			return (Response.ERR_NOTOPEN);
		}

        try {
			 // The caller's resdat sets the largest reply data size, and responseLen is then the
			 // number of bytes copied into it when the status is 0.
			 response = mDevClient.writeCommand(cmd, cmddat, cmdLen, resdat);
			 responseLen = mDevClient.getresponseLen();
		}
        catch (Exception e) {
            response = Response.ERR_SERVICE_CONNECTION;
        }
		return response;

    }

    /**********************************************************
     *
     * イベント受信用のインタフェース.
     *
     **********************************************************/
    interface DeviceCommonCallback{
        void onDeviceCommonEvent(DeviceCommon dc, byte[] res);
    }

    /**********************************************************
     *
     * イベント受信用のコールバック.
     *
     * @param cb : 登録コールバック
     *
     **********************************************************/
    public int setEventCallback(DeviceCommonCallback cb) {
        int response = 0;

        // The callback is stored even when nothing is open, but watching starts only if a client
        // and open parameters exist; a callback set before open starts no watcher.
        mDCCB = cb;
        if (mDevClient != null) {
            if (cb != null) {
                mDevClient.setEventCallback(this);
                if (mOpenInfo != null) {
                    // Each non-null call starts a new watcher thread with cmdLen 0; the event
                    // command comes from the open that took evcmd, or is 0 otherwise.
                    response = mDevClient.startEventWatch(mOpenInfo.cmd, mOpenInfo.evcmd, 0, mOpenInfo.host);
                } else {
                    response = Response.ERR_NOTOPEN;
                }
            } else {
                // Detaching only stops delivery; the running watcher keeps its socket until close
                // calls stopEventWatch.
                mDevClient.setEventCallback(null);
            }
        }
        return response;
    }

    /**********************************************************
     *
     * イベント実装.
     *
     **********************************************************/
    public void onDeviceEvent(DeviceClient dc, byte[] res) {
        // Called on the client's watcher thread, so the application callback also runs there, not
        // on the thread that opened the device.
        if (mDCCB != null) {
            mDCCB.onDeviceCommonEvent(this, res);
        }
    }

	/**********************************************************
        *
	 * レスポンス受信時のレスポンスLengthを取得する.
	 *
	 * @return 受取レスポンスのLength
        *
	 **********************************************************/
	public int getresponseLen() {
		// Updated only by ioctl.
		return responseLen;
	}

    /**
     * Runs Android's am startservice command for the service component and waits for it to exit; a
     * nonzero exit code or an exception gives false, otherwise it pauses 100 ms and returns true.
     */
    private boolean startService() {
        Process process = null;

        ArrayList<String> commandLine = new ArrayList<String>();
        commandLine.add("am");
        commandLine.add("startservice");
        commandLine.add("-n");
        commandLine.add("jp.co.dradania.vx.regdevice.comm/.MainService");
        Log.i(TAG, commandLine.toString());

        try {
            process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            // waitFor blocks until the command finishes, which is what lets its exit code be
            // checked.
            int exit_code = process.waitFor();
            if (exit_code != 0) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Releases the child process and its streams.
            if (process != null) {
                process.destroy();
            }
        }

        try {
            // The pause comes between a successful service start and the retried open; an
            // interrupted sleep still returns true.
            Thread.sleep(100);
        } catch (Exception e) {

        }
        return true;
    }

    // Maxバッファ長.
    public static final int DEVICE_BUFLEN_64 = 64;
    public static final int DEVICE_BUFLEN_256 = 256;

    // デバイス種別コード
    public static final int DEVICE_TYPE_REGIO = 0x01;
    public static final int DEVICE_TYPE_MCR = 0x02;
    public static final int DEVICE_TYPE_DRAWER = 0x03;
    public static final int DEVICE_TYPE_IBUTTON = 0x04;
    public static final int DEVICE_TYPE_SERIAL = 0x05;
    /**
     * Sent in a single header byte, so -16 goes out as 0xF0.
     */
    public static final int DEVICE_TYPE_SYSINFO = -16;

    // マグネティックリーダーコマンドコード
    public static final int DEVICE_CMD_MCR_OPEN = 0x01;
    public static final int DEVICE_CMD_MCR_CLOSE = 0x02;
    /**
     * Codes repeat across device types (3 is also drawer set, iButton read and COM connect), and
     * only the header's device type byte tells them apart; DeviceClient sizes every command 3
     * reply at 256 data bytes.
     */
    public static final int DEVICE_CMD_MCR_DATAREAD = 0x03;
    public static final int DEVICE_CMD_MCR_NOTIFYDATA_ASYNC = 0x04;

    // ドロワーコマンドコード
    public static final int DEVICE_CMD_DRAWER_OPEN = 0x01;
    public static final int DEVICE_CMD_DRAWER_CLOSE = 0x02;
    public static final int DEVICE_CMD_DRAWER_SET = 0x03;
    public static final int DEVICE_CMD_DRAWER_STATUS = 0x04;

    // iBuottonコマンドコード
    public static final int DEVICE_CMD_IBUTTON_OPEN = 0x01;
    public static final int DEVICE_CMD_IBUTTON_CLOSE = 0x02;
    public static final int DEVICE_CMD_IBUTTON_DATAREAD = 0x03;
    public static final int DEVICE_CMD_IBUTTON_DATAREAD_ASYNC = 0x04;

    // ポートコントロールコマンドコード
    public static final int DEVICE_CMD_COM_OPEN = 0x01;
    public static final int DEVICE_CMD_COM_CLOSE = 0x02;
    public static final int DEVICE_CMD_COM_CONNECT = 0x03;
    public static final int DEVICE_CMD_COM_DISCONNECT = 0x04;
    public static final int DEVICE_CMD_COM_DATAWRITE = 0x05;
    /**
     * DeviceClient gives replies to code 6 room for 1500 data bytes, for any device type.
     */
    public static final int DEVICE_CMD_COM_DATAREAD = 0x06;
    public static final int DEVICE_CMD_COM_STATUS = 0x07;
    public static final int DEVICE_CMD_COM_ENDSTATUS = 0x08;
    public static final int DEVICE_CMD_COM_SETCONTROL = 0x09;
    public static final int DEVICE_CMD_COM_GETCONTROL_ASYNC = 0x0A;
    public static final int DEVICE_CMD_COM_SETEVENTCONTROL = 0x0B;
    public static final int DEVICE_CMD_COM_GETRECVBUFFSIZE = 0x0C;
    public static final int DEVICE_CMD_COM_SETSENDBUFFSIZE = 0x0D;

    // REGIOコントロールコマンドコード
    public static final int DEVICE_CMD_REGIO_OPEN = 0x01;
    public static final int DEVICE_CMD_REGIO_CLOSE = 0x02;
    public static final int DEVICE_CMD_REGIO_GET_CONFIGCOM = 0x03;
    public static final int DEVICE_CMD_REGIO_SET_CONFIGCOM = 0x04;

    // sysinfoコントロールコマンドコード
    public static final int DEVICE_CMD_SYSINFO_OPEN = 0x01;
    public static final int DEVICE_CMD_SYSINFO_CLOSE = 0x02;
    public static final int DEVICE_CMD_SYSINFO_GET_REGIOINFO = 0x03;

    // Open/Close time パラメータ
    public static final int OPENMODE_COMMON = 1;
    /**
     * These values are what DeviceClient.open compares with the mode of an existing connection.
     */
    public static final int OPENMODE_EXCLUSIVE = 2;

    public static final int DEVICE_MODE_COMMON = 1;
    public static final int DEVICE_MODE_EXCLUSIVE = 2;

    /**
     * Host used when open is given null.
     */
    public static final String DEVICE_HOST_LOCALHOST = "localhost";

}
