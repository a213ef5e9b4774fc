/*
 * Drives a line printer through a device object and its converter, turning marked-up text into
 * device bytes. open binds a device, opens a printer session, and takes the device's converter.
 * printNormal(String) repeatedly splits its input with escSplit: plain text builds up in mText,
 * while each CRLF or escape token first flushes that text, then adds the command's bytes and sends
 * them through write. The first print after open also runs device init. close flushes any
 * remaining text, closes the device and clears the fields, so the order is open, then printing,
 * drawer, bitmap or status calls, then close. cancel can be called while printing runs; it sets a
 * flag guarded by mCancelLock that the print and drawer methods check and clear.
 */
package jp.co.dradania.vx.framework.device;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeAlignment;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeSymbology;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeTextPosition;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.EscType;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.vx.framework.device.lineprintertools.NetworkPrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.PrinterInfo;
import jp.co.dradania.vx.framework.device.lineprintertools.SerialPrinterInfo;

/**
 * ライン型プリンターを操作するclass<br/>
 *
 */
public class LinePrinter {

	/** 
	 * エラーコード通知用の定数
     * @see #open(LinePrinterDeviceBase)
	 * @see LinePrinterDeviceBase#open()
	 * @see #close()
	 * @see LinePrinterDeviceBase#close()
	 * @see #printNormal(String)
	 * @see LinePrinterDeviceBase#getStatus()
	 * @see #openDrawer(int)
	 */
	public class Response {
		/** 成功*/
		public static final int SUCCESS =  0;

		/** パラメータが不正 */
		public static final int ERR_PARAMETER = -1;
		/** まだオープンしていない */
		public static final int ERR_NOTOPEN = -2;
		/** 占有要求が競合 */
		public static final int ERR_OPENCONFLICT = -3;
		/** サービスが起動していない */
		public static final int ERR_SERVICE_NOTRUNNING = -4;
		/** サービスとの接続に失敗 */
		public static final int ERR_SERVICE_CONNECTION = -5;
		/** ボードが起動していない */
		public static final int ERR_BOARD_NOTRUNNING = -6;
		/** ボードとの接続に失敗 */
		public static final int ERR_BOARD_CONNECTION = -7;
		/** 電源失敗 */
		public static final int ERR_POWER_FAILURE = -8;
		/** タイムアウト */
		public static final int ERR_TIMEOUT = -9;
		/** 紙切れ */
		public static final int ERR_PAPEREMPTY = -104;
		/** 紙ジャム */
		public static final int ERR_PAPERJAM = -103;
		/** ヘッドオープン */
		public static final int ERR_HEADOPEN = -105;
		/** 過熱状態 */
		public static final int ERR_OVERHEAT = -106;
		/** オフライン */
		public static final int ERR_OFFLINE = -108;
		/** プリンター通信エラー */
		public static final int ERR_PRINTER_CONNECTION = -109;
		/** ビジー */
		public static final int ERR_BUSY = -112;
		/** バッファーオーバー */
		public static final int ERR_BUFFEROVER = -115;
		/** リカバリ不能 */
		public static final int ERR_UNRECOVERABLE = -116;
		/** 不明なエラー */
		public static final int ERR_UNDEFINED = -117;
		/** キャンセル*/
		public static final int CANCELED = -118;
	}
	/** ローカルホストを示すホスト名 */
	public static final String DEVICE_HOST_LOCALHOST = "localhost";

	/** 占有利用しない場合のモード */
	public static final int OPENMODE_COMMON = 0x00000001;
	/** 占有利用する場合のモード */
	public static final int OPENMODE_EXCLUSIVE = 0x00000002;
	
	/** デバイス */
	private LinePrinterDeviceBase mDevice = null;
	/** 文字列をプリンター用に変換するclass */
	private LinePrinterConvertBase mConvert = null;
	/** 印刷文字の蓄積用StringBuilder */
	private StringBuilder mText = null;
	/** 印刷処理1回目か否かを示すフラグ */
	private boolean mFirst = true;
	/** cancelをしたかどうかを示すフラグ */
	private boolean mIsCancel = false;
	/** cancelをしたかどうかをロックする際に用いるオブジェクト */
	private Object mCancelLock = new Object();
	
	/**
	 * Sets no state: mDevice stays null, so every instance method except cancel returns
	 * ERR_NOTOPEN until open succeeds.
	 */
	public LinePrinter() {
	}
	/**
	 * 印刷領域を確保します。<br/>
	 * 
	 * @param device 接続したデバイス情報の保持クラス
	 * @return SUCCESS:成功, それ以外:失敗
	 */
	public int open(LinePrinterDeviceBase device) {
		// 既にオープンしている場合
		if (mDevice != null) {
			// A second open without a close is rejected with ERR_PARAMETER, not ERR_OPENCONFLICT,
			// and the passed device is not touched.
			return Response.ERR_PARAMETER;
		}
		// デバイスをオープン
		int response = resultConvert( device.open() );

		if (response == Response.SUCCESS) {
			// The printer session is tried only after device.open reports SUCCESS, and its result
			// code replaces the open result.
			response = resultConvert( device.openPrinterSession() );
			if (response != Response.SUCCESS) {
				// The result of this close is ignored, so the caller sees the session's error code
				// rather than any close error.
				device.close();
			}
		}
		// Fields are set only when both device.open and openPrinterSession succeed, so after any
		// failure mDevice stays null and every other method returns ERR_NOTOPEN; a device opened
		// for a session that failed is closed again.
		if (response == Response.SUCCESS) {
			// 印刷制御クラス
			mText = new StringBuilder(128);
			mDevice = device;
			// コンバータクラス
			mConvert = mDevice.getConverter();
			// 初回出力フラグ初期化
			mFirst = true;
			// Clearing the flag here means a cancel issued while no session was open cannot abort
			// the first print of the new session.
			synchronized(mCancelLock) {
				mIsCancel = false;
			}
		}
		return response;
	}
 
	/**
	 * 印刷領域を解放します。<br/>
	 * @return SUCCESS:成功, それ以外:失敗
	 */
	public int close() {
		// Holds the first failure found; a flush error takes priority over a later close error.
		int response = Response.SUCCESS;
		if( mDevice == null )
			return Response.ERR_NOTOPEN;
		// Text that never reached a CRLF or an escape token is still in mText; it is printed with
		// a trailing line break so that it reaches the device before it closes.
		if( mText.length() > 0 ) {
			try	{
				List<byte[]> out = new ArrayList<byte[]>();
				// 蓄積した文字列をプリントする
				out = mConvert.printNormal( out, mText.toString() );
				// 改行する
				out = mConvert.printCrLf( out );
				out = write( out );
			} catch (IOException ex) {
				// Starts from ERR_UNDEFINED and uses the device's last error instead when
				// resultConvert maps it to a known nonzero code.
				response = Response.ERR_UNDEFINED;
				int additional = resultConvert( mDevice.getLastError() );
				if (additional != Response.SUCCESS) {
					response = additional;
				}
			}
		}
		// デバイスクローズ
		int ret = resultConvert( mDevice.close() );
		// Example: if the flush failed with ERR_PAPEREMPTY (-104) and the close returned
		// ERR_TIMEOUT (-9), the method still returns -104.
		if( ret != Response.SUCCESS && response == Response.SUCCESS)
			response = ret;
		// プロパティ初期化
		mDevice = null;
		// The fields are cleared even when the flush or the close failed, so the object can be
		// opened again with any device.
		mConvert = null;
		mText = null;
		return response;
	}

	/**
	 * 文字列を印字します。<br/>
	 * @param data 印刷データ
	 * @return SUCCESS:成功, それ以外:失敗
	 */
	public int printNormal(String data) {
		// デバイスオープン前
		if( mDevice == null ) {
			// Checked before the data, so a null string on a closed printer returns ERR_NOTOPEN,
			// not ERR_PARAMETER.
			return Response.ERR_NOTOPEN;
		}
		if( data == null ) {
			return Response.ERR_PARAMETER;
		}
		if( data.length() == 0 ) {
			// An empty string returns before the cancel check, so a pending cancel stays set for
			// the next call.
			return Response.SUCCESS;
		}
		synchronized(mCancelLock) {
			// A cancel made between calls is consumed here: this call returns CANCELED without
			// printing, and the next call runs normally.
			if (mIsCancel) {
				mIsCancel = false;
				return Response.CANCELED;
			}
		}
		int response = Response.SUCCESS;
		// mFirst is set false only after init and both converter settings succeed, so a failed
		// init is tried again on the next print.
		if (mFirst) {
			try {
				// 最初は初期化を実施
				mDevice.init();
				// コンバート用にフラグを通知
				mConvert.setChangeLogoMargin(mDevice.isChangeLogoMargin());
				// コンバート用に値を通知
				mConvert.setLeftMargin(mDevice.getLeftMargin());
				mFirst = false;
			} catch (IOException ex) {
				response = Response.ERR_UNDEFINED;
				// 追加原因を確認する
				int additional = resultConvert( mDevice.getLastError() );
				if (additional != Response.SUCCESS) {
					response = additional;
				}
				// Returns before anything is converted or written, and the input data is dropped.
				return response;
			}
		}
		// One list is reused for the whole call; write sends its chunks and empties it after each
		// command.
		List<byte[]> out = new ArrayList<byte[]>();
		try	{
			// 印刷制御文字文を先頭とする文字列群
			List<String> outListS;
			// 文字列解析後
			List<String> outListA;
			// 文字列を検査してESC･CRLFを検出する
			while( data.length() > 0 ) {
				// escSplit returns the token type at index 0 and the token text at index 1; index
				// 2 is the remaining input that becomes data for the next pass.
				outListS = mConvert.escSplit( data );
				// 行単位でSplitされない場合および不正データ
				if( outListS.size() < 3 ) {
					// Breaking here leaves data unparsed, which the check at the end turns into
					// CANCELED unless an I/O error was recorded.
					break;
				}
				String escType = outListS.get(0);
				// Each escape branch follows the same steps: flush pending text with the CRLF
				// variant that takes escType, add the command's bytes, write them, move data to
				// the remainder, then check for cancel.
				if( escType.equals( EscType.ESC_P.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜P(カット)
					int percentage = 100;
					outListA = mConvert.escAnalyze( outListS.get(1) );
					// Index 3 of the escAnalyze result holds the numeric argument; an empty one
					// keeps 100, while "50" passes 50 to cutPaper.
					String strPercentage = outListA.get(3);
					if (strPercentage.length() > 0) {
						percentage =Integer.valueOf( strPercentage );
					}
					out = mConvert.cutPaper( out, percentage );
					out = write( out );
					// data advances only after the command has been written, so the remainder
					// still holds everything that has not been sent.
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						// A cancel seen here stops the loop after the current command has already
						// been sent. If that command was the last token, data is empty and SUCCESS
						// is returned, although the flag has been cleared.
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_FP.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜FP(フィードしてカット)
					int cnt = mDevice.getFeedLines();
					if( cnt > 0 ) {
						out = mConvert.feedLines( out, cnt );
					}
					int percentage = 100;
					outListA = mConvert.escAnalyze( outListS.get(1) );
					String strPercentage = outListA.get(3);
					if (strPercentage.length() > 0) {
						percentage =Integer.valueOf( strPercentage );
					}
					out = mConvert.cutPaper( out, percentage );
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_SP.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜SP(フィードしてカット+スタンプ)
					int cnt = mDevice.getFeedLines();
					if( cnt > 0 ) {
						out = mConvert.feedLines( out, cnt );
					}
					int percentage = 100;
					outListA = mConvert.escAnalyze( outListS.get(1) );
					String strPercentage = outListA.get(3);
					if (strPercentage.length() > 0) {
						percentage =Integer.valueOf( strPercentage );
					}
					out = mConvert.cutPaper( out, percentage );
					// The stamp bytes are added after the cut bytes and go out in the same write.
					out = mConvert.printStamp( out );
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_B.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜B(ロゴ)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					// The token is used only if element 0 of the analysis repeats the escape type;
					// otherwise no command bytes are added, but the write and the advance still
					// happen.
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// The logo number comes from index 3 and selects an image registered
						// earlier through setBitmap.
						int bitmapNumber = Integer.valueOf( outListA.get(3) );
						out = mConvert.printBitmap( out, bitmapNumber );
						mText.setLength(0);
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_TL.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜TL(先頭ロゴ)
					out = mConvert.printTopLogo( out );
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_BL.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜BL(後尾ロゴ)
					out = mConvert.printBottomLogo( out );
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_SL.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜SL(スタンプ)
					out = mConvert.printStamp( out );
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_LF.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜LF(ラインフィード)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// An empty argument feeds one line; "3" feeds three.
						int lines = 1;
						String strLines = outListA.get(3);
						if (strLines.length() > 0) {
							lines =Integer.valueOf( strLines );
						}
						out = mConvert.feedLines( out, lines );
						mText.setLength(0);
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_UF.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜UF(ユニットフィード)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// As with line feed, an empty argument means one unit.
						int cnt = 1;
						String strlines = outListA.get(3);
						if (strlines.length() > 0) {
							cnt =Integer.valueOf( strlines );
						}
						out = mConvert.feedUnits( out, cnt );
						mText.setLength(0);
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_RF.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜RF(リバースフィード)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						int lines = 1;
						String strLines = outListA.get(3);
						if (strLines.length() > 0) {
							lines =Integer.valueOf( strLines );
						}
						// Uses the same default of one as the forward feed, but calls feedReverse.
						out = mConvert.feedReverse( out, lines );
						mText.setLength(0);
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_E.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜E(エスケープ)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// ISO-8859-1でByte化して出力対象に追加する
						out.add( outListA.get( 4 ).getBytes("ISO-8859-1") );
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_R.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜R(バーコード)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// ESC｜Rの分割結果より各パラメータを抽出
						BarCodeSymbology symbology = null;
						// Index 4 holds the symbology code; only the codes listed map to a type.
						// Any other code, 105 included, leaves symbology null, so the check
						// further down skips the barcode, but the token is still consumed.
						switch( Integer.valueOf( outListA.get(4) ) ) {
						case 101 :
							symbology = BarCodeSymbology.BAR_UPCA;
							break;
						case 102 :
							symbology = BarCodeSymbology.BAR_UPCE;
							break;
						case 103 :
							symbology = BarCodeSymbology.BAR_JAN8;
							break;
						case 104 :
							symbology = BarCodeSymbology.BAR_JAN13;
							break;
						case 106 :
							symbology = BarCodeSymbology.BAR_ITF;
							break;
						case 107 :
							symbology = BarCodeSymbology.BAR_CODABAR;
							break;
						case 108 :
							symbology = BarCodeSymbology.BAR_CODE39;
							break;
						case 109 :
							symbology = BarCodeSymbology.BAR_CODE93;
							break;
						case 110 :
							symbology = BarCodeSymbology.BAR_CODE128;
							break;
						}
						// Height is read from index 5 and width from index 6, while barCode takes
						// width before height.
						int height = Integer.valueOf( outListA.get(5) );
						int width = Integer.valueOf( outListA.get(6) );
						BarCodeAlignment alignment = null;
						// Alignment codes: -1 left, -2 center, -3 right; any other value leaves it
						// null and suppresses the barcode.
						switch( Integer.valueOf( outListA.get(7) ) ) {
						case -1 :
							alignment = BarCodeAlignment.BAR_LEFT;
							break;
						case -3 :
							alignment = BarCodeAlignment.BAR_RIGHT;
							break;
						case -2 :
							alignment = BarCodeAlignment.BAR_CENTER;
							break;
						}
						BarCodeTextPosition textPosition = null;
						// Text position codes: -11 none, -12 above, -13 below; any other value
						// suppresses the barcode.
						switch( Integer.valueOf( outListA.get(8) ) ) {
						case -11 :
							textPosition = BarCodeTextPosition.BAR_NONE;
							break;
						case -12 :
							textPosition = BarCodeTextPosition.BAR_ABOVE;
							break;
						case -13 :
							textPosition = BarCodeTextPosition.BAR_BELOW;
							break;
						}
						// Index 9 holds the data to encode; it goes to the converter unchanged.
						String barCode = outListA.get(9);
						if( symbology != null && alignment != null && textPosition != null ) {
							out = mConvert.barCode( out, symbology, width, height,
									alignment, textPosition, barCode );
						}
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_Q.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜Q(QRコード)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// ESC｜Qの分割結果より各パラメータを抽出
						BarCodeSymbology symbology = null;
						// Only code 201 maps to a symbology here; any other code skips the
						// two-dimensional code.
						switch( Integer.valueOf( outListA.get(4) ) ) {
						case 201 :
							symbology = BarCodeSymbology.BAR_QRCODE;
							break;
						}
						// Indices 5 to 9 hold model number, cell width, cell height, error level
						// and data length, and they are passed on in that order.
						int modelNo = Integer.valueOf( outListA.get(5) );
						int cellWidth = Integer.valueOf( outListA.get(6) );
						int cellHeight = Integer.valueOf( outListA.get(7) );
						int errorLevel = Integer.valueOf( outListA.get(8) );
						int dataLength = Integer.valueOf( outListA.get(9) );
						BarCodeAlignment alignment = null;
						// Unlike the barcode branch, an unknown alignment falls back to center, so
						// alignment is never null here.
						switch( Integer.valueOf( outListA.get(10) ) ) {
						case -1 :
							alignment = BarCodeAlignment.BAR_LEFT;
							break;
						case -3 :
							alignment = BarCodeAlignment.BAR_RIGHT;
							break;
						default :
							alignment = BarCodeAlignment.BAR_CENTER;
							break;
						}
						String strCode = outListA.get(11);
						// An empty code string skips the output, but the token is still written
						// (nothing) and consumed.
						if( symbology != null && alignment != null && (strCode.length() > 0) ) {
							out = mConvert.twoDimensionCode( out, symbology, modelNo, cellWidth, cellHeight,
							errorLevel, dataLength, alignment, strCode );
						}
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_DL.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// ESC｜DLの分割結果より各パラメータを抽出
						int positionS = Integer.valueOf( outListA.get(4) );
						int positionL = Integer.valueOf( outListA.get(5) );
						int direction = Integer.valueOf( outListA.get(6) );
						int width = Integer.valueOf( outListA.get(7) );
						int style = Integer.valueOf( outListA.get(8) );
						int color = Integer.valueOf( outListA.get(9) );
						// 罫線コードを連結する
						out = mConvert.ruledLine( out, positionS, positionL ,
						direction, width, style, color );
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_FT.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜FT(フォント選択)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// The font number at index 3 must be present; the converter emits the
						// selection bytes for it.
						int number = Integer.valueOf( outListA.get(3) );
						out = mConvert.fontSelect( out, number );
						mText.setLength(0);
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_BB.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜BB(印字背景設定)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						boolean on = true;
						// An index 2 value of "|!" turns the background off; anything else turns
						// it on.
						if (outListA.get(2).equals("|!")) {
							on = false;
						}
						// With no argument the number stays 0 and is still passed to background.
						int number = 0;
						String strNumber = outListA.get(3);
						if (strNumber.length() > 0) {
							number = Integer.valueOf( strNumber );
						}
						out = mConvert.background( out, on, number );
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_H.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜H(受領)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						// Index 4 carries the receipt text given to the converter.
						String str = outListA.get(4);
						out = mConvert.receipt( out, str );
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_I.toString() ) ) {
					// ESC｜Iは読み飛ばす
					data = outListS.get(2);
				} else if( escType.equals( EscType.ESC_D.toString() ) ) {
					// 改行(保留分)
					if( mText.length() > 0 ) {
						// 蓄積した文字列をプリントする
						out = mConvert.printNormal( out, mText.toString() );
						mText.setLength(0);
						out = mConvert.printCrLf( out, escType );
					}
					// ESC｜D(デバイス)
					outListA = mConvert.escAnalyze( outListS.get(1) );
					if( outListA.size() > 0 && escType.equals(outListA.get( 0 ) ) ) {
						boolean enableDev1 = false;
						boolean enableDev2 = false;
						boolean enableDev3 = false;
						int number = 0;
						String strNumber = outListA.get(3);
						if (strNumber.length() > 0) {
							number = Integer.valueOf( strNumber );
						}
						// The number is read as three flags of weight 4, 2 and 1. Example: 5 gives
						// dev3 on, dev2 off, dev1 on. Values above 7 keep passing each test, so 9
						// turns all three on.
						if( number >= 4 ) {
							enableDev3 = true;
							number -= 4;
						}
						if( number >= 2 ) {
							enableDev2 = true;
							number -= 2;
						}
						if( number >= 1 ) {
							enableDev1 = true;
						}
						out = mConvert.deviceSelect( out, enableDev1, enableDev2, enableDev3 );
					}
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_CRLF.toString() ) ) {
					// This branch uses the plain printCrLf without escType, and it emits the break
					// even when mText is empty, so every line break in the input reaches the
					// device.
					out = mConvert.printNormal( out, mText.toString() );
					mText.setLength(0);
					// 行末CRLFを挿入
					out = mConvert.printCrLf( out );
					// 出力
					out = write( out );
					data = outListS.get(2);

					// キャンセルをした場合は、処理を打ち切り
					synchronized(mCancelLock) {
						if (mIsCancel) {
							mIsCancel = false;
							break;
						}
					}
				} else if( escType.equals( EscType.ESC_ERROR.toString() ) ) {
					// Tokens that escSplit reports as errors are dropped with no output and no
					// cancel check.
					data = outListS.get(2);
				} else {
					// 通常の文字列はそのまま蓄積していく
					mText.append( outListS.get(1) );
					// 文字列補充
					data = outListS.get(2);
				}
			}
		} catch (IOException ex) {
			// Commands written before the failure stay sent; the failing command's bytes are not
			// sent again, and the remaining data is dropped.
			response = Response.ERR_UNDEFINED;
			int additional = resultConvert( mDevice.getLastError() );
			if (additional != Response.SUCCESS) {
				response = additional;
			}
		}
		// 未処理のデータが残り、その上で返すべきエラーがない場合
		if (response == Response.SUCCESS) {
			// Example: if a cancel stops the loop after the first of two lines, data still holds
			// the second line and the result is CANCELED.
			if (data.length() > 0) {
				response = Response.CANCELED;
			}
		}
		return response;
	}
	
	/**
	 * 加工済みのデータを印字します。<br/>
	 * @param data 印刷データ
	 * @return SUCCESS:成功, それ以外:失敗
	 */
	protected int printNormal(byte[] data) {
		// デバイスオープン前
		if( mDevice == null ) {
			// Raw bytes skip all escape parsing; the same open, null, empty and cancel checks run
			// in the same order as in the String overload.
			return Response.ERR_NOTOPEN;
		}
		if( data == null ) {
			return Response.ERR_PARAMETER;
		}
		if( data.length == 0 ) {
			return Response.SUCCESS;
		}
		synchronized(mCancelLock) {
			if (mIsCancel) {
				mIsCancel = false;
				return Response.CANCELED;
			}
		}
		int response = Response.SUCCESS;
		// Only init runs here; the margin settings reach the converter only through the String
		// overload's first call.
		if (mFirst) {
			try {
				// 最初は初期化を実施
				mDevice.init();
				mFirst = false;
			} catch (IOException ex) {
				response = Response.ERR_UNDEFINED;
				// 追加原因を確認する
				int additional = resultConvert( mDevice.getLastError() );
				if (additional != Response.SUCCESS) {
					response = additional;
				}
				return response;
			}
		}
		List<byte[]> out = new ArrayList<byte[]>();
		// 今までの文字列を一度印刷
		if (mText.length() > 0) {
			// Pending text goes out without a line break before the raw bytes, and both are sent
			// in one write.
			out = mConvert.printNormal( out, mText.toString() );
			mText.setLength(0);
		}
		// 出力対象に連結
		out.add( data );
		try {
			// The returned list is not needed, because out is local and write has already emptied
			// it.
			write( out );
		} catch (IOException ex) {
			response = Response.ERR_UNDEFINED;
			// 追加原因を確認する
			int additional = resultConvert( mDevice.getLastError() );
			if (additional != Response.SUCCESS) {
				response = additional;
			}
		}
		return response;
	}

	/**
	 * ドロアーを開けます。<br/>
	 * <br/>
	 * @param drawerNo ドロアー番号
	 * @return SUCCESS:成功, それ以外:失敗
	 */
	public int openDrawer(int drawerNo) {

		// デバイスオープン前
		if( mDevice == null ) {
			return Response.ERR_NOTOPEN;
		}
		// Like printNormal, this consumes a pending cancel and returns CANCELED without touching
		// the drawer.
		synchronized(mCancelLock) {
			if (mIsCancel) {
				mIsCancel = false;
				return Response.CANCELED;
			}
		}
		int response = Response.SUCCESS;
		List<byte[]> out = new ArrayList<byte[]>();
		try {
			out = mConvert.openDrawer( out, drawerNo );
			// If the converter adds no bytes for this drawer number, nothing is written and
			// SUCCESS is still returned.
			if (out.size() > 0) {
				out = write( out );
			}
		} catch (IOException ex) {
			response = Response.ERR_UNDEFINED;
			int additional = resultConvert( mDevice.getLastError() );
			if (additional != Response.SUCCESS) {
				response = additional;
			}
		}
		return response;
	}
	
	/**
	 * 出力データをデバイスに引き渡します。<br/>
	 * @return クリアした入力リスト
	 */
	protected List<byte[]> write(List<byte[]> in) throws IOException {
		// Chunks are sent in list order. An IOException stops at the failing chunk and skips the
		// clear, leaving the list as it was.
		for( byte[] out : in ) {
			mDevice.write(out);
		}
		// Clearing and returning the same list lets callers reassign out and reuse it for the next
		// command.
		in.clear();
		return in;
	}

	/**
	 * デバイスのステータスを取得します。
	 * @return プリンターのステータスコード。
	 */
	public int getStatus() {
		// デバイスオープン前
		if( mDevice == null ) {
			return Response.ERR_NOTOPEN;
		}
		int response = Response.SUCCESS;
		try {
			// The device status passes through resultConvert, so unknown device codes show up as
			// ERR_UNDEFINED.
			response = resultConvert( mDevice.getStatus() );
		} catch (Exception ex) {
			// 例外時はパラメータ不正とする
			response = Response.ERR_PARAMETER;
		}
		return response;
	}

	/**
	 * 印字をキャンセルします。<br/>
	 */
	public void cancel() {
		// mIsCancelをセットする
		synchronized(mCancelLock) {
			// Only sets the flag. It takes effect at the next check: the start of a printNormal or
			// openDrawer call, or after the current command's bytes in printNormal(String) are
			// written.
			mIsCancel = true;
		}
	}
	
	/**
	 * ロゴイメージを登録します。<br/>
	 * <br/>
	 * @param bitmapNumber 登録番号
	 * @param data Bitmapデータ
	 * @return SUCCESS:成功, それ以外:失敗
	 */
	public int setBitmap(int bitmapNumber, Bitmap data) {
		if( mDevice == null ) {
			return Response.ERR_NOTOPEN;
		}
		int response = Response.SUCCESS;
		try {
			// The converter builds the image bytes for this slot. Any exception, whether from
			// converting or from sending, is reported as ERR_PARAMETER and logged.
			byte[] out = mConvert.setBitmap(bitmapNumber, data);
			response = resultConvert( mDevice.setImage(bitmapNumber, out) );

		} catch (Exception ex) {
			response = Response.ERR_PARAMETER;
			Log.e(this.getClass().getSimpleName(), "setBitmap(int bitmapNumber, Bitmap data) occured an error. Please check the 'data' param." );
		}
		return response;
	}
	
	/**
	 * ロゴイメージを登録します。<br/>
	 * <br/>
	 * @param data Bitmapデータの配列
	 * @return SUCCESS:成功, それ以外:失敗
	 */
	public int setBitmap(Bitmap[] data) {
		if( mDevice == null ) {
			return Response.ERR_NOTOPEN;
		}
		int response = Response.SUCCESS;
		try {
			// All bitmaps in the array are converted into one byte block and registered with a
			// single setImage call.
			byte[] out = mConvert.setBitmap(data);
			response = resultConvert( mDevice.setImage(out) );
		} catch (Exception ex) {
			response = Response.ERR_PARAMETER;
			Log.e(this.getClass().getSimpleName(), "setBitmap(Bitmap[] data) occured an error. Please check the 'data' param." );
		}
		return response;
	}
	
	/**
	 * 接続可能なデバイス情報のリストを取得します。<br/>
	 * <br/>
	 * @return 接続情報リスト
	 */
	public static List<PrinterInfo> getPrinterInfo() {
		// Static and independent of open. Serial printers are searched first, so if the network
		// search throws, the serial results are still returned.
		List<PrinterInfo> response = new ArrayList<PrinterInfo>();
		try {
			SerialPrinterInfo serialPrinter = new SerialPrinterInfo();
			List<PrinterInfo> info = serialPrinter.search();
			response.addAll(info);
			NetworkPrinterInfo networkPrinter = new NetworkPrinterInfo();
			info = networkPrinter.search();
			response.addAll(info);
		} catch (Exception ex) {
			// 検索に失敗した場合は取得済みの分を返す
		}
		return response;
	}

	/**
	 * デバイスの出力結果を本クラスの結果コードに変換します。<br/>
	 * <br/>
	 * @param in
	 * @return int
	 */
	protected int resultConvert( int in ) {
		// Known device codes pass through unchanged and 0 stays SUCCESS; every other value,
		// positive ones and CANCELED included, becomes ERR_UNDEFINED, so CANCELED only ever comes
		// from this class.
		int out = Response.SUCCESS;
		switch( in ) {
			case Response.ERR_PARAMETER: out = Response.ERR_PARAMETER; break;
			case Response.ERR_NOTOPEN: out = Response.ERR_NOTOPEN; break;
			case Response.ERR_OPENCONFLICT: out = Response.ERR_OPENCONFLICT; break;
			case Response.ERR_SERVICE_NOTRUNNING: out = Response.ERR_SERVICE_NOTRUNNING; break;
			case Response.ERR_SERVICE_CONNECTION: out = Response.ERR_SERVICE_CONNECTION; break;
			case Response.ERR_BOARD_NOTRUNNING: out = Response.ERR_BOARD_NOTRUNNING; break;
			case Response.ERR_BOARD_CONNECTION: out = Response.ERR_BOARD_CONNECTION; break;
			case Response.ERR_POWER_FAILURE: out = Response.ERR_POWER_FAILURE; break;
			case Response.ERR_TIMEOUT: out = Response.ERR_TIMEOUT; break;
			case Response.ERR_PAPEREMPTY: out = Response.ERR_PAPEREMPTY; break;
			case Response.ERR_PAPERJAM: out = Response.ERR_PAPERJAM; break;
			case Response.ERR_HEADOPEN: out = Response.ERR_HEADOPEN; break;
			case Response.ERR_OVERHEAT: out = Response.ERR_OVERHEAT; break;
			case Response.ERR_OFFLINE: out = Response.ERR_OFFLINE; break;
			case Response.ERR_PRINTER_CONNECTION: out = Response.ERR_PRINTER_CONNECTION; break;
			case Response.ERR_BUSY: out = Response.ERR_BUSY; break;
			case Response.ERR_BUFFEROVER: out = Response.ERR_BUFFEROVER; break;
			case Response.ERR_UNRECOVERABLE: out = Response.ERR_UNRECOVERABLE; break;
			case Response.SUCCESS: out = Response.SUCCESS; break;
			// Example: a device code of -110, which has no constant here, comes back as
			// ERR_UNDEFINED (-117).
			default: out = Response.ERR_UNDEFINED; break;
		}
		return out;
	}
}
