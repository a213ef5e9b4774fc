package jp.co.dradania.vx.framework.device;

import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;

/**
 * VX-UP400用のドロア制御クラス。<br>
 * VX-UP400ではプリンタを通して<br>
 * ドロアを制御する。<br>
 * 本クラスでドロアポートを指定し、<br>
 * 印字処理を行う{@link LinePrinterDeviceBase}の
 * インスタンスを渡すことでドロア制御が可能。
 *
 */
public class Up400DrawerPort extends DrawerPortBase {
    /**
     * Printer device shared with the printing code. When it is null, setOpen and getStatus return
     * ERR_NOTOPEN.
     */
    private LinePrinterDeviceBase mDevice;

    /**
     * Up400DrawerPort の成功/エラー状態。int型で返却される Response.ERR_*** をとる。
     */
    public class Response {
        /** 成功 */
        public static final int SUCCESS = 0;

        /** パラメータエラー */
        public static final int ERR_PARAMETER = -1;
        /** 未オープン状態 */
        public static final int ERR_NOTOPEN = -2;
        /** オープン競合 */
        public static final int ERR_OPENCONFLICT = -3;
        /** DeviceService 未起動 */
        public static final int ERR_SERVICE_NOTRUNNING = -4;
        /** DeviceService 接続失敗 */
        public static final int ERR_SERVICE_CONNECTION = -5;
        /** ボードライブラリ未起動 */
        public static final int ERR_BOARD_NOTRUNNING = -6;
        /** ボード接続失敗 */
        public static final int ERR_BOARD_CONNECTION = -7;
        /** 主電源断 / 瞬電発生 */
        public static final int ERR_POWER_FAILURE = -8;
        /** デバイス待機でタイムアウト. */
        public static final int ERR_TIMEOUT = -9;

        /** 用紙切れ */
        public static final int ERR_PAPEREMPTY = -104;
        /** 紙詰まり */
        public static final int ERR_PAPERJAM = -103;
        /** ヘッドオープン */
        public static final int ERR_HEADOPEN = -105;
        /** ヘッド温度上昇 */
        public static final int ERR_OVERHEAT = -106;
        /** オフライン */
        public static final int ERR_OFFLINE = -108;
        /** プリンタ接続エラー */
        public static final int ERR_PRINTER_CONNECTION = -109;
        /** コマンド送信デバイスビジー */
        public static final int ERR_BUSY = -112;
        /** 印字実行バッファオーバフロー */
        public static final int ERR_BUFFEROVER = -115;
        /** 回復不可能エラー */
        public static final int ERR_UNRECOVERABLE = -116;
        /** 未定義エラー */
        public static final int ERR_UNDEFINED = -117;
        /** 印字キャンセル */
        public static final int CANCELED = -118;
    }

    /**
     * Up400DrawerPortクラスのコンストラクタ。<br>
     * 生成時にLinePrinterDeviceBaseのインスタンスを渡す。<br>
     * ドロアポートの接続状態は、渡したLinePrinterDeviceBaseインスタンスの<br>
     * 状態に依存する。
     * @param device 制御する{@link LinePrinterDeviceBase}のインスタンス
     */
    public Up400DrawerPort(LinePrinterDeviceBase device){
        mDevice = device;
    }


    @Override
    public int open() {
        // DrawerPortのインターフェースとして必要なだけで、何もしない
        return Response.SUCCESS;
    }

    @Override
    public int close() {
        // DrawerPortのインターフェースとして必要なだけで、何もしない
        return Response.SUCCESS;
    }

    @Override
    public int setOpen(int drawerNo) {
        int response = Response.SUCCESS;
        // A new LinePrinter is opened on the shared device for each call and closed before
        // returning, whether or not the drawer opened.
        LinePrinter printer = new LinePrinter();

        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }

        // ドロア開制御
        if ((response = printer.open(mDevice)) != Response.SUCCESS){
            return response;
        }
        // Callers pass a 1-based drawer number and openDrawer takes a 0-based one, so drawer 1
        // becomes 0.
        if ((response = printer.openDrawer(drawerNo - 1)) != Response.SUCCESS) {
            printer.close();
            return response;
        }

        // 終了処理
        return printer.close();
    }


    @Override
    public int getStatus(int drawerNo, boolean[] stat) {
        if (mDevice == null) {
            return Response.ERR_NOTOPEN;
        }

        // DrawerPortのインターフェースとして必要なだけで、何もしない
        if (stat != null) {
            // The drawer is not queried. stat[0] is always false whatever drawerNo is. A null stat
            // returns ERR_PARAMETER.
            stat[0] = false;
            return Response.SUCCESS;
        }
        return Response.ERR_PARAMETER;
    }
}
