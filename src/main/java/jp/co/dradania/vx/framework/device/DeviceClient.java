/*
 * Exchanges commands with a device service over TCP port 61582 using a 13-byte header: version
 * byte 2, device type, device number, command, open flag, a big-endian 4-byte status and a
 * big-endian 4-byte data length, followed by the data. open connects a command socket and sends
 * the open command, writeCommand reuses that socket, and close sends the close command and drops
 * the socket. Each of these three runs its socket work on a short-lived thread that the caller
 * joins, and the result comes back through the shared threadresponse field. startEventWatch opens
 * a second socket on a long-running thread that sends one event command, then keeps reading
 * replies and hands each to the registered DeviceClientCallback until stopEventWatch closes that
 * socket. The device type, number and open mode stored by open are reused in the headers of close,
 * writeCommand and startEventWatch, and on an emulator open, close and writeCommand return 0
 * without touching the network.
 */
package jp.co.dradania.vx.framework.device;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;

/**
 *  機器サービスとデータ送受信を行うクラス
 *
 */
public class DeviceClient {
    public static final String TAG = "CasioDeviceClient";
    private static final boolean DEBUG = false;

    /**
     * Read timeout in milliseconds (10 seconds) that Execute applies to the exchanges of open,
     * close and writeCommand; the event watcher reads with no timeout.
     */
    private final int socketTimeout = 10000;
    /**
     * Command socket shared by open, writeCommand and close; null means not connected, which
     * writeCommand reports as ERR_NOTOPEN and close treats as nothing to do.
     */
    Socket mSocket = null;
    /**
     * Socket used only by the watcher thread; stopEventWatch closes it to wake that thread out of
     * a blocking read.
     */
    Socket mWatchingSocket;
    DeviceClientCallback mDCC;
    Thread mServiceWatcher;
    Thread mActivateCallback;
    /**
     * Data length from the last ChkRecvData call: the declared length, clamped to the bytes
     * actually copied when the status was 0.
     */
    private int responseLen;

    /**
     * Written by each worker thread and read by the caller only after join, which makes the write
     * visible to the calling thread.
     */
    private int threadresponse;
    /**
     * Command buffers sized as data length plus the 13-byte header, allocated anew on every open,
     * close and writeCommand.
     */
    private byte[] th_send;
    private byte[] th_recv;
    /**
     * Buffers for the event watcher, set by startEventWatch and used by its thread for as long as
     * it runs.
     */
    private byte[] th_evsend;
    private byte[] th_evrecv;
    Queue<byte[]> mEventQueue;

    /**
     * Header values from the last open, reused by close, writeCommand and startEventWatch; close
     * resets all three to 0.
     */
    private int mDevtype = 0;
    private int mDevno = 0;
    private int mCurrentOpenMode = 0;
    private int fdsave = 0;

    private final static int DEVICE_PORT_DEVSV   = 61582;
    /**
     * The header length equals HDR_POS_DATA: data starts right where the 13-byte header ends.
     */
    private final static int CLIENT_LEN_HDR = 13;
    private final static int CLIENT_LEN_64 = 64;
    private final static int CLIENT_LEN_256 = 256;
    private final static int CLIENT_LEN_1300 = 1300;
    private final static int CLIENT_LEN_1500 = 1500;

    private final static String MODEL_SDK = "sdk";
    private final static String MODEL_X86 = "generic_x86";

    /**
     * Bytes 0 to 4 of the header are single bytes, status fills bytes 5 to 8 and length bytes 9 to
     * 12, both as big-endian ints.
     */
    private final static int HDR_VER_2 = 2;
    private final static int HDR_POS_PROTOCOL_VER = 0;
    private final static int HDR_POS_DEVICETYPE = 1;
    private final static int HDR_POS_DEVICENO = 2;
    private final static int HDR_POS_CMD = 3;
    private final static int HDR_POS_OPENFLAG = 4;
    private final static int HDR_POS_STATUS = 5;
    private final static int HDR_POS_LENGTH = 9;
    private final static int HDR_POS_DATA = 13;

    /**********************************************************
     *
     * エミュレータ判定
     *
     * @return false=実機，true=エミュレータ
     **********************************************************/
    private boolean isAvd(){
        // Treats the device as an emulator when the model or product is "sdk" in any case, or the
        // model is exactly "generic_x86"; open, close and writeCommand then report success without
        // any socket work.
        boolean ret = false;
        if(Build.MODEL.equalsIgnoreCase(MODEL_SDK)
                || Build.PRODUCT.equalsIgnoreCase(MODEL_SDK)
                || Build.MODEL.equals(MODEL_X86)){
            ret = true;
        }
        return ret;
    }

    /**********************************************************
     *
     * コンストラクタ
     *
     **********************************************************/
    public DeviceClient(){

    }

    /**********************************************************
     *
     * イベント受信用のインタフェース.
     *
     **********************************************************/
    interface DeviceClientCallback{
        void onDeviceEvent(DeviceClient dc, byte[] res);
    }

    /**********************************************************
     *
     * イベント受信用コールバックの設定.
     *
     * @param cb コールバック関数
     *
     **********************************************************/
    public void setEventCallback(DeviceClientCallback cb) {
        // Only one callback is held, so a later call replaces it; null stops delivery while a
        // running watcher thread keeps reading.
        mDCC = cb;
    }

    /**********************************************************
     *
     * イベント監視スレッドの開始.
     *
     * @param cmd : コマンド
     * @param asccmd : 同期コマンド
     * @param cmdLen : コマンド時のデバイス固有データ長
     * @param hostname : IP address
     *
     * @return 結果 ==0: 正常終了
     *
     **********************************************************/
    public int startEventWatch(int cmd, int asccmd, int cmdLen, final String hostname){
        // The method returns as soon as the thread is started, so its result covers only the
        // checks made here; connecting and the first exchange happen afterwards on that thread.
        int response = 0;
        final DeviceClient dcl = this;
        int resLen;
        if ((resLen = ChkCommand(cmd)) == 0)	// コマンドによるデータ長の切り替え
            return DeviceCommon.Response.ERR_PARAMETER;
        // The event command's data is taken from a zeroed 64-byte array, so cmdLen must not exceed
        // 64; the reply buffer uses the length ChkCommand picks, e.g. 64 + 13 = 77 bytes for most
        // commands.
        th_evsend = new byte[cmdLen + CLIENT_LEN_HDR];
        th_evrecv = new byte[resLen + CLIENT_LEN_HDR];

        // Only the low 8 bits of asccmd reach the header's command byte; for example, 0x10A is
        // sent as 0x0A.
        byte evcmd = (byte)(asccmd & 0xff);
        byte[] evcmddat = new byte[CLIENT_LEN_64];

        // Device type, number and open flag come from the last open, and are 0 before any open or
        // after close.
        if (!SetSendData(evcmd, mDevtype, mDevno, mCurrentOpenMode, evcmddat, cmdLen, th_evsend)){
            return DeviceCommon.Response.ERR_PARAMETER;
        }

        if (response == 0){	// socket生成完了
            mServiceWatcher = new Thread (){
                @Override
                public synchronized void run() {
                    // A one-element array, so Execute and WatchAsyncData can hand back the number
                    // of bytes they read.
                    int[] size = new int[1];
                    String th_hostname = hostname;
                    boolean bFirstWatch = true;
                    // The watcher's result stays its own, so it cannot overwrite the result of a
                    // command running on another thread.
                    int watchresponse;

                    try {
                        // The socket is kept in the field so stopEventWatch can close it from
                        // another thread; the local copy is the one closed below when a read
                        // fails.
                        mWatchingSocket =
                                new Socket(th_hostname, DEVICE_PORT_DEVSV);
                                // サービス接続
                        Socket watchingSocket = mWatchingSocket;

                        // Loops until interrupted, but a read blocked on the socket does not see
                        // an interrupt, which is why stopEventWatch also closes the socket.
                        while(!Thread.interrupted()){

                            // The first pass sends th_evsend and reads its reply through Execute
                            // with no read timeout; later passes only read, each read taking one
                            // header plus its declared data.
                            if (bFirstWatch) {
                                // 最初の1回は非同期コマンドを送信すること
                                watchresponse = Execute(th_evsend, th_evrecv, mWatchingSocket,size);
                                bFirstWatch = false;
                            } else {
                                watchresponse = WatchAsyncData(th_evrecv, mWatchingSocket, size);
                            }
                            try {
                                // Any non-zero result, end of stream included, ends this watcher
                                // for good and closes its socket; only another startEventWatch
                                // resumes watching.
                                if (watchresponse != 0){
                                    watchingSocket.close();
                                    return; // サービスから正常な応答が無いときは，監視を終了する
                                }
                                // A fresh array per event, so the callback may keep it while the
                                // next reply overwrites th_evrecv; when the header status is 0 the
                                // data is copied to its start, otherwise it stays all zero, and it
                                // is delivered either way.
                                byte[] recv = new byte[th_evrecv.length];
                                ChkRecvAsyncData(0, th_evrecv, size[0], recv);	// 応答の確認
                                if (mDCC != null) {
                                    mDCC.onDeviceEvent(dcl, recv);
                                }
                            }
                            catch (IllegalMonitorStateException ex) {
                            }
                        }
                    } catch (IOException ex) {		// 応答無し
                        // Reached when connecting fails, or when stopEventWatch closes the socket
                        // during a read; the thread then ends.
                        watchresponse = DeviceCommon.Response.ERR_SERVICE_NOTRUNNING;
                    }
                }
            };
            mServiceWatcher.start();
        }
        return response;
    }

    /**********************************************************
     *
     * 機器監視スレッドの停止.
     * イベント待ちしているスレッドを停止する.
     *
     **********************************************************/
    public int stopEventWatch(){
        int response = 0;

        // The close runs on its own thread that is joined before the interrupts below; closing is
        // what makes a watcher blocked in a read throw and exit.
        if (mWatchingSocket != null) {
            try {
                Thread th = new Thread (){
                    @Override
                    public void run() {
                        try {
                            mWatchingSocket.close();
                        } catch (IOException e) {
                        }
                    }
                };
                th.start();
                th.join();
            } catch (InterruptedException e) {
            }
        }
        // The interrupt ends the watcher loop at its next check when it was not blocked in a read.
        if (mServiceWatcher != null) mServiceWatcher.interrupt();
        if (mActivateCallback != null) mActivateCallback.interrupt();
        // Always 0, since errors while closing are ignored.
        return response;
    }
    /**********************************************************
     *
     * 指定されたモードでソケット通信開始.
     *
     * @param mode : 通信モード指定(COMMON | EXCLUSIVE)
     * @param cmd : 実行コマンド
     * @param devtype : デバイスタイプ
     * @param devno : デバイス番号
     * @param cmddat : コマンド時のデバイス固有データ(無い時はNULL)
     * @param resdat : レスポンス時のデバイス固有データ(無い時はNULL)
     * @param hostname : IP address
     *
     * @return 結果 ==0: 正常終了
     * @throws IOException
     * @throws InterruptedException
     *
     **********************************************************/
    public int open(final int mode, final int cmd, final int devtype, final int devno, byte[] cmddat, final int cmdLen, byte[] resdat, final String hostname) throws IOException, InterruptedException {
        int response = 0;
        // エミュレータ実行判定
        if (isAvd()) {
            // On an emulator no connection is made, and resdat and the stored header values are
            // left untouched.
            return response;
        }

        int resLen;
        if ((resLen = ChkCommand(cmd)) == 0)	// コマンドによるデータ長の切り替え
            return DeviceCommon.Response.ERR_PARAMETER;

        // cmdLen bytes of cmddat follow the header, so cmddat must hold at least cmdLen bytes;
        // with cmdLen 0 the message is the 13-byte header alone.
        th_send = new byte[cmdLen + CLIENT_LEN_HDR];
        th_recv = new byte[resLen + CLIENT_LEN_HDR];

        if (!SetSendData(cmd, devtype, devno, mode, cmddat, cmdLen, th_send)){
            return DeviceCommon.Response.ERR_PARAMETER;
        }

        // 通信モードを確認し、Execute実行時の引数を設定する
        if (mSocket != null) {
            // With a connection already present, a COMMON open after a COMMON open closes and
            // reopens the socket. COMMON after EXCLUSIVE, or any EXCLUSIVE request, returns
            // ERR_OPENCONFLICT, and any other mode returns ERR_PARAMETER.
            switch (mode) {
                case DeviceCommon.OPENMODE_COMMON:
                    if (mCurrentOpenMode == mode) {
                        // 同一のデバイスタイプが同一プロセスからOpenされているとき、
                        // 再Openのためsocketのcloseを行う
                        mSocket.close();
                        mSocket = null;
                    }
                    else {
                        // 排他とオープン共用の組み合わせはエラー
                        return DeviceCommon.Response.ERR_OPENCONFLICT;
                    }
                    break;
                case DeviceCommon.OPENMODE_EXCLUSIVE:
                    return DeviceCommon.Response.ERR_OPENCONFLICT;
                default:
                    return DeviceCommon.Response.ERR_PARAMETER;
            }
        }
        // Recorded before connecting, so the mode stays set even when the exchange below fails.
        mCurrentOpenMode = mode;
        // The connect and exchange run on a worker thread that is joined at once, so the call
        // still blocks until a reply arrives or a read passes the 10-second timeout; the connect
        // itself is given no timeout here.
        Thread th = new Thread() {
              @Override
              public void run() {
                  try {
                      int[] size = new int[1];
                      // A new socket replaces mSocket on every open that gets this far; an earlier
                      // one was closed and cleared by the COMMON case above.
                      mSocket = new Socket(hostname, DEVICE_PORT_DEVSV);
                                  // サービス接続
                      threadresponse = Execute(th_send, th_recv, mSocket, size, socketTimeout);
                  } catch (IOException e) {      // 通信手段なし
                      // A refused connection, an unknown host and other I/O failures all map to
                      // ERR_SERVICE_NOTRUNNING, which DeviceCommon.open answers by starting the
                      // service and trying once more.
                      threadresponse = DeviceCommon.Response.ERR_SERVICE_NOTRUNNING;
                  }

              }
          };
          th.start();
          th.join();

        // Stored even when the exchange failed, so a later close or writeCommand uses them.
        mDevtype = devtype;
        mDevno = devno;

        // A transport error takes precedence; otherwise the status in the reply header becomes the
        // result, and the data is copied into resdat when that status is 0.
        if (threadresponse != 0){
            return threadresponse;
        }
        else {
            response = ChkRecvData(cmd, th_recv, resLen, resdat);	// 応答の確認
        }

        return response;
    }

    /**********************************************************
     *
     * 実行中のソケット通信終了.
     *
     * @param cmd : 実行コマンド
     * @param cmddat : コマンド時のデバイス固有データ(無い時はNULL)
     * @param resdat : レスポンス時のデバイス固有データ(無い時はNULL)
     *
     * @return 結果 ==0: 正常終了
     * @throws IOException
     * @throws InterruptedException
     *
     **********************************************************/
    public int close(final int cmd, byte[] cmddat, final int cmdLen, byte[] resdat) throws IOException, InterruptedException {
        int response = 0;
        int resLen;

        // エミュレータ実行判定
        if (isAvd()) {
            return response;
        }

        // With no socket there is nothing to close; 0 is returned and the stored header values are
        // kept.
        if (mSocket == null) {
            return response;
        }
        if ((resLen = ChkCommand(cmd)) == 0)	// コマンドによるデータ長の切り替え
            return DeviceCommon.Response.ERR_PARAMETER;

        th_send = new byte[cmdLen + CLIENT_LEN_HDR];
        th_recv = new byte[resLen + CLIENT_LEN_HDR];

        // The close message carries the type, number and mode stored by open.
        if (!SetSendData(cmd, mDevtype, mDevno, mCurrentOpenMode, cmddat, cmdLen, th_send)){
            return DeviceCommon.Response.ERR_PARAMETER;
        }
        Thread th = new Thread (){
            @Override
            public void run() {
                try {
                    int[] size = new int[1];
                    // The socket is closed after Execute whatever status Execute returns, and also
                    // when sending or reading fails.
                    threadresponse = Execute(th_send, th_recv, mSocket, size, socketTimeout);
                    mSocket.close();
                    mSocket = null;
                }


                catch (IOException e) {      // 通信手段なし
                    // An I/O failure here is ERR_SERVICE_CONNECTION, not ERR_SERVICE_NOTRUNNING,
                    // and the socket is still closed and cleared.
                    threadresponse = DeviceCommon.Response.ERR_SERVICE_CONNECTION;
                    try {
                        mSocket.close();
                    } catch (IOException ex) {
                    }
                    mSocket = null;
                }
            }
        };
        th.start();
        th.join();

        // Cleared even when the exchange failed, so a later message would carry type, number and
        // mode 0.
        mDevtype = 0;
        mDevno = 0;
        mCurrentOpenMode = 0;

        if (threadresponse != 0){
            return threadresponse;
        }
        else {
            response = ChkRecvData(cmd, th_recv, resLen, resdat);	// 応答の確認
        }

        return response;
    }

    /**********************************************************
     *
     * 指定Socketへのコマンド送信と応答の読み込み.
     *
     * @param cmd : 実行コマンド
     * @param cmddat : コマンド時のデバイス固有データ(無い時はNULL)
     * @param resdat : レスポンス時のデバイス固有データ(無い時はNULL)
     *
     * @return 結果 ==0: 正常終了
     * @throws IOException
     * @throws InterruptedException
     *
     **********************************************************/
    public int writeCommand(final int cmd, byte[] cmddat, final int cmdLen, byte[] resdat) throws IOException, InterruptedException {
        int response = 0;

        // エミュレータ実行判定
        if (isAvd()) {
            return response;
        }

        // The receive buffer is sized from resdat, not from ChkCommand, so resdat must be non-null
        // and large enough for the longest data expected; a longer declared length is cut to fit.
        int resLen = resdat.length;
        th_send = new byte[cmdLen + CLIENT_LEN_HDR];
        th_recv = new byte[resLen + CLIENT_LEN_HDR];

        if (!SetSendData(cmd, mDevtype, mDevno, mCurrentOpenMode, cmddat, cmdLen, th_send)){
            return DeviceCommon.Response.ERR_PARAMETER;
        }

        // isClosed reflects only a local close; a service that has gone away shows up later as
        // ERR_NOTOPEN or an I/O error from Execute.
        if (mSocket == null || mSocket.isClosed()) {
            return DeviceCommon.Response.ERR_NOTOPEN;     // 未OPEN
        }

        Thread th = new Thread (){
            @Override
            public void run() {
                int[] size = new int[1];
                try {
                    threadresponse = Execute( th_send, th_recv, mSocket, size, socketTimeout);
                } catch (IOException e) {
                    // Write or read failures other than a read timeout, which Execute turns into
                    // ERR_TIMEOUT, become ERR_SERVICE_CONNECTION; the socket is left open.
                    threadresponse = DeviceCommon.Response.ERR_SERVICE_CONNECTION;
                }
            }


        };
        th.start();
        th.join();

        if (threadresponse != 0){
            return threadresponse;
        }
        else {
            response = ChkRecvData(cmd, th_recv, resLen, resdat);	// 応答の確認
        }
        return response;
    }

    /**********************************************************
     *
     * サービスのファイルディスクリプタを返す.
     *
     **********************************************************/
    public int getfdsave() {
        return fdsave;
    }

    /**********************************************************
     *
     * 受信データ長を返す.
     *
     **********************************************************/
    public int getresponseLen() {
        // The length stored by the last ChkRecvData, run by open, close or writeCommand.
        return responseLen;
    }

    /**********************************************************
     *
     * コマンドによるデータ長の切り替え
     *
     * @param cmd : コマンド
     *
     * @return 結果 0=エラー
     *
     **********************************************************/
    private int ChkCommand(int cmd) {
        // Only the command code is checked, not the device type: command 3 of any type gets 256
        // data bytes, DEVICE_CMD_COM_DATAREAD (6) gets 1500, and every other command gets 64.
        int resLen;
        switch(cmd) {
        case 3:
            resLen = CLIENT_LEN_256;
            break;
        case DeviceCommon.DEVICE_CMD_COM_DATAREAD:
            resLen = CLIENT_LEN_1500;
            break;
        default:
            resLen = CLIENT_LEN_64;
            break;
        }
        return resLen;
    }

    /**********************************************************
     *
     * 送信データセット
     *
     * @param cmd : コマンド
     * @param devtype : デバイスタイプ
     * @param devno : デバイス番号
     * @param openflag : オープンモード指定
     * @param cmddat : コマンド時のデバイス固有データ
     * @param send   : diliming済みの送信データ
     *
     * @return 結果 false=エラー
     *
     **********************************************************/
    private boolean SetSendData(int cmd, int devtype, int devno, int openflag, byte[] cmddat, int cmdLen,
            byte[] send){

        // Each field is narrowed to one byte, so only the low 8 bits are sent; DEVICE_TYPE_SYSINFO
        // (-16) goes out as 0xF0.
        send[HDR_POS_PROTOCOL_VER] = (byte) HDR_VER_2;
        send[HDR_POS_DEVICETYPE] = (byte) devtype;
        send[HDR_POS_DEVICENO] = (byte) devno;
        send[HDR_POS_CMD] = (byte) cmd;
        send[HDR_POS_OPENFLAG]  = (byte) openflag;
        // Requests always carry status 0; the length field tells the service how many data bytes
        // follow.
        setInteger(send, HDR_POS_STATUS, 0);
        setInteger(send, HDR_POS_LENGTH, cmdLen);

        // send must have room for cmdLen + 13 bytes and cmddat must hold cmdLen bytes, otherwise
        // an ArrayIndexOutOfBoundsException is thrown.
        for(int i = 0; i < cmdLen; i++){
            send[i + HDR_POS_DATA] = cmddat[i];
        }
        return true;
    }


    /**********************************************************
     *
     * 指定ソケットへのコマンド送信と応答取得
     *
     * @param send : 送信データ
     * @param recv : 受信データ
     * @param socket : 使用ソケット
     * @param recvSize : 受信データlen
     *
     * @return 結果 ==0: 正常終了
     * @throws IOException
     *
     **********************************************************/
    private int Execute(byte[] send, byte[] recv, Socket socket, int[] recvSize) throws IOException{
        // A timeout of 0 lets reads wait without limit; the event watcher uses this form.
        return Execute(send, recv, socket, recvSize, 0);
    }

    private int Execute(byte[] send, byte[] recv, Socket socket, int[] recvSize, int sockTimeout) throws IOException{
        int response = DeviceCommon.Response.ERR_SERVICE_CONNECTION;
        if(socket == null) {
            return response;
        }
        // The timeout applies to each read call, not to the whole reply, so a reply that arrives
        // in slow pieces can take longer than sockTimeout in total.
        socket.setSoTimeout(sockTimeout);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();

        try {
            // isConnected stays true once the socket has connected, even after the peer closes, so
            // an ended connection shows up as ReadResponse returning -1.
            if (socket != null && socket.isConnected()){
                out.write(send);
            }

            if (socket != null && socket.isConnected()){
                // The header and the data length it declares are read whole, however the reply
                // is split on the way. An end of stream before that is reported as ERR_NOTOPEN.
                int size = ReadResponse(in, recv);
                if (size <= 0){
                    return  DeviceCommon.Response.ERR_NOTOPEN;	// 受信サービスなし
                }
                else {
                    // recvSize gets the header plus data bytes read, e.g. 33 for a reply declaring
                    // 20 data bytes.
                    response = 0;
                    recvSize[0] = size;
                }
            }
        } catch (SocketTimeoutException e) {
            // Only a read timeout becomes a result code; other IOExceptions pass to the caller's
            // catch.
            return DeviceCommon.Response.ERR_TIMEOUT;
        } finally {
            // Setting 0 makes reads block without limit until the next Execute sets a timeout
            // again; WatchAsyncData relies on this.
            if (socket != null)
                socket.setSoTimeout(0);
        }
        return response;
    }
    /**********************************************************
     *
     * 指定ソケットからの非同期コマンド応答取得
     *
     * @param recv : 受信データ
     * @param socket : 使用ソケット
     * @param recvSize : 受信データlen
     *
     * @return 結果 ==0: 正常終了
     * @throws IOException
     *
     **********************************************************/
    private int WatchAsyncData(byte[] recv, Socket socket, int[] recvSize) throws IOException{
        // The read half of Execute only: nothing is sent and no timeout is set, so after Execute's
        // reset to 0 the call blocks until a whole reply arrives or the stream ends.
        int response = DeviceCommon.Response.ERR_SERVICE_CONNECTION;

        InputStream in = socket.getInputStream();

        if (socket != null && socket.isConnected()){
            int size = ReadResponse(in, recv);
            if (size <= 0){
                return  DeviceCommon.Response.ERR_NOTOPEN;
            }
            else {
                response = DeviceCommon.Response.SUCCESS;
                recvSize[0] = size;
            }
        }

        return response;
    }
    /**********************************************************
     *
     * 応答1件の読み込み: ヘッダと、その示すデータ長分(recvに収まる分)を読む
     *
     * @param in : 受信ストリーム
     * @param recv : 受信データ
     *
     * @return 読み込んだバイト数, 途中でストリームが終われば-1
     * @throws IOException
     *
     **********************************************************/
    private int ReadResponse(InputStream in, byte[] recv) throws IOException{
        // Asks for no more than the header's remaining bytes, so size reaches exactly 13 once, and
        // then extends want by the declared length clamped to the room left in recv. With a
        // 77-byte recv, a declared 20 gives want 33, a declared 500 gives 77, and a negative value
        // gives 13 with no data read.
        int size = 0;
        int want = HDR_POS_DATA;
        while (size < want) {
            int n = in.read(recv, size, want - size);
            // End of stream before want bytes returns -1 even if part of the reply was read; both
            // callers turn this into ERR_NOTOPEN.
            if (n < 0) {
                return -1;
            }
            size += n;
            if (size == HDR_POS_DATA) {
                want += Math.max(0, Math.min(getInteger(recv, HDR_POS_LENGTH), recv.length - HDR_POS_DATA));
            }
        }
        // Any declared bytes beyond what fits in recv are not read from the stream here.
        return size;
    }
    /**********************************************************
     *
     * 非同期コマンド応答からのデータ抽出
     *
     * @param cmd : 実行コマンド
     * @param recv : 受信データ
     * @param resLen : レスポンス時のlen
     * @param resdat : レスポンス時のデバイス固有データ(無い時はNULL)
     *
     * @return 結果
     *
     **********************************************************/
    private int ChkRecvAsyncData(int cmd, byte[] recv, int resLen, byte[] resData){
        int response;
        // response集約
        response = getInteger(recv, HDR_POS_STATUS);
        int asyncResponseLen =getInteger(recv, HDR_POS_LENGTH);
        if (response == 0) {
            // Copies the smallest of the declared length, the data room in recv and resData's
            // size; with a 77-byte recv and resData, a declared 100 copies 64.
            asyncResponseLen = Math.min(asyncResponseLen,
                    Math.min(recv.length - HDR_POS_DATA, resData.length));
            for(int i = 0; i < asyncResponseLen; i++){
                resData[i] = recv[i + HDR_POS_DATA];
            }
        }
        return response;
    }

    /**********************************************************
     *
     * 応答からのデータ抽出
     *
     * @param cmd : 実行コマンド
     * @param recv : 受信データ
     * @param resLen : レスポンス時のlen
     * @param resdat : レスポンス時のデバイス固有データ(無い時はNULL)
     *
     * @return 結果
     *
     **********************************************************/
    private int ChkRecvData(int cmd, byte[] recv, int resLen, byte[] resData){
        int response;
        // response集約
        response = getInteger(recv, HDR_POS_STATUS);
        // Unlike ChkRecvAsyncData, the length is stored in responseLen; with a nonzero status it
        // keeps the declared length unclamped, and resData is left as it was.
        responseLen =getInteger(recv, HDR_POS_LENGTH);
        if (response == 0) {
            // With a 77-byte recv and a 64-byte resData, a declared 20 copies 20 bytes and a
            // declared 100 copies 64.
            responseLen = Math.min(responseLen,
                    Math.min(recv.length - HDR_POS_DATA, resData.length));
            for(int i = 0; i < responseLen; i++){
                resData[i] = recv[i + HDR_POS_DATA];
            }
        }
        return response;

    }
    /**********************************************************
     *
     * 整数プロパティの値を書き込み（Big_Endian準拠)
     *
     * @param data : データ格納先
     * @param position : data buffer内の格納開始位置(position～position+4)
     * @param value : 書き込む整数値
     *
     **********************************************************/
    private boolean setInteger(byte[] data, int position, int value){

        // A new ByteBuffer is big-endian, so the int read back at index 0 equals value, and the
        // shifts below write it most significant byte first: 64 becomes 00 00 00 40.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(value);
        bb.order(ByteOrder.BIG_ENDIAN);	// データバイトオーダー変更
        int rev = bb.getInt(0);
        data[position] = (byte) ((rev >> 24) & 0xFF);
        data[position+1] = (byte) ((rev >> 16) & 0xFF);
        data[position+2] = (byte) ((rev >> 8) & 0xFF);
        data[position+3] = (byte) ((rev >> 0) & 0xFF);

        return true;
    }

    /**********************************************************
     *
     * 整数プロパティの値を読み出し（Big_Endian準拠)
     *
     * @param data : データ格納先
     * @param position : data buffer内の格納開始位置(position～position+4)
     *
     * @return 読み出し値
     *
     **********************************************************/
    private int getInteger(byte[] data, int position) {

        // Needs position + 4 <= data.length; the four bytes are read big-endian, so 00 00 01 00
        // gives 256.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.put(data, position, 4);
        bb.order(ByteOrder.BIG_ENDIAN);	// データバイトオーダー変更
        int value = bb.getInt(0);

        return value;
    }
}
