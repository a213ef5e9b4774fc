/*
 * Drives a printer over a TCP socket. open connects and sends a startup sequence, write sends raw
 * bytes after a status check, getStatus chains real-time status queries into one Response code,
 * and close releases the streams and the socket. open, close, write and getStatus each run their
 * socket work on a new thread and join it at once, so callers still block. Results come back
 * through the *Res fields or mLastError. write and getStatus treat a null mOut as not open, while
 * close checks mSocket.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import jp.co.dradania.vx.framework.device.LinePrinter.Response;

public class LanUp400 extends DeviceUp400 {

	private InetAddress mIp;
	private int mPort = 0;
	/**
	 * Set by open and cleared by close. close reports ERR_NOTOPEN while it is null.
	 */
	private Socket mSocket = null;
	private BufferedOutputStream mOut = null;
	private BufferedInputStream mIn = null;
	private static final int TIMEOUT = 1000;
	/**
	 * 1000 / 5 = 200 polls, 5 ms apart, about one second. A poll is counted only when read returns
	 * 0 or -1. A read that waits past the socket timeout throws instead, which gives ERR_UNDEFINED.
	 */
	private static final int TIMEOUT_MAXCNT = TIMEOUT / 5;
	private static final int TIMEOUT_SLEEPTIME = 5;

	private static final byte ESC = (byte) 0x1B;
	private static final byte GS = (byte) 0x1D;
	private static final byte DLE = (byte) 0x10;
	private static final byte EOT = (byte) 0x04;

	/**
	 * Hold the worker threads' results. Thread.join makes each worker's write visible to the
	 * caller that reads it after the join.
	 */
	private int openRes = 0;
	private int closeRes = 0;
	private int getStatusRes = 0;
	private int writeRes = 0;

	public LanUp400(InetAddress ip, int port) {
		mIp = ip;
		mPort = port;
	}

	@Override
	public int open() {
		int response = 0;
		// Runs the connect on a separate thread, away from the caller's thread; on Android's main
		// thread socket calls raise NetworkOnMainThreadException. The join still makes open block
		// until the attempt ends.
		Thread th = new Thread() {
			public void run() {
				try {
					openRes = 0;
					// The constructor connects. A refused or unreachable host ends in the catch
					// with ERR_PRINTER_CONNECTION.
					mSocket = new Socket(mIp, mPort);
					if (mSocket.isConnected()){
                        mOut = new BufferedOutputStream(mSocket.getOutputStream());
                        mIn = new BufferedInputStream(mSocket.getInputStream());
                        // Set before any status read, so from here on a read that gets no reply
                        // throws after TIMEOUT ms instead of waiting forever.
                        mSocket.setSoTimeout(TIMEOUT);
                        openRes = openInit();
						// A failed startup send closes everything again, so a failed open leaves
						// the fields null. The close result is ignored and openRes is what open
						// returns.
						if (openRes != 0)
							close();
					}else{
                        mSocket = null;
                        openRes = Response.ERR_PRINTER_CONNECTION;
                    }
				} catch (IOException e) {
					openRes = Response.ERR_PRINTER_CONNECTION;
				}
			}
		};
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
		}
		response = this.openRes;
		return response;
	}

	protected int openInit() {
		int response = 0;

		// Both commands go out in one write and flush, five bytes in all. The result is 0 unless
		// the socket is not connected or the send throws.
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		data.write(ESC);
		data.write((byte) '@');

		data.write(GS);
		data.write((byte) 'a');
		data.write((byte) 0);
		
		try {
			if (!mSocket.isConnected())
				return Response.ERR_PRINTER_CONNECTION;

			mOut.write(data.toByteArray());
			mOut.flush();
        } catch (IOException e) {
            return Response.ERR_PRINTER_CONNECTION;
        }
        return response;
	}

	@Override
	public void init() throws IOException {
		// Going through write means a closed device or a nonzero status makes init throw instead
		// of sending initCmd's bytes.
		write(initCmd());
	}

    @Override
	public int close() {
		closeRes = 0;
		Thread th = new Thread() {
			public void run() {

				// Gives ERR_NOTOPEN when the device was never opened or is already closed.
				if (mSocket == null) {
					Log.e(getClass().getSimpleName(), "The device is not open.");
					closeRes = Response.ERR_NOTOPEN;
					return;
				}
				// Flushing first sends any bytes still buffered. Each step catches and logs its
				// own failure, so the later streams and the socket still get closed.
				if (mOut != null) {
					try {
						mOut.flush();
					} catch (IOException e) {
						Log.e(getClass().getSimpleName(),
                                "Stream flush error.");
					}
					try {
						mOut.close();
					} catch (IOException e) {
						Log.e(getClass().getSimpleName(),
                                "Stream close error.");
					}
					mOut = null;
				}
				if (mIn != null) {
					try {
						mIn.close();
					} catch (IOException e) {
						Log.e(getClass().getSimpleName(),
                                "Stream close error.");
					}
					mIn = null;
				}
				try {
					mSocket.close();
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), "Socket close error.");
				}
				// With the fields cleared, a later write or getStatus reports ERR_NOTOPEN, and so
				// does a second close.
				mSocket = null;
			}
		};
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
		}
		return this.closeRes;
	}

    @Override
	public void write(byte[] data) throws IOException {
        // Checks run in this order: a closed device throws with ERR_NOTOPEN, empty data returns
        // without any status query, and a nonzero getStatus result is stored in mLastError and
        // thrown.
        if (mOut == null) {
			mLastError = Response.ERR_NOTOPEN;
			throw new IOException("The device is not open.");
		}
		if (data.length == 0)
			return;
		int status = getStatus();
		if (status != 0) {
			mLastError = status;
			throw new IOException("Device status error.");
		}
        Thread th = new Thread() {
            public void run() {
				if (mSocket.isConnected()) {
					try {
						mOut.write(data);
						mOut.flush();
					} catch (IOException e) {
						e.printStackTrace();
						mLastError = Response.ERR_PRINTER_CONNECTION;
					}
				}
            }
        };
        th.start();
		try {
            th.join();
		} catch (InterruptedException e) {
		}
        // A send failure on the worker thread reaches the caller through mLastError and is
        // rethrown here as an IOException.
        if (mLastError == Response.ERR_PRINTER_CONNECTION)
            throw new IOException("Device connect error.");
    }

    @Override
	public int getStatus() {
        getStatusRes = 0;
		Thread th = new Thread() {
			public void run() {
				if (mOut == null) {
                    Log.e(getClass().getSimpleName(),
                            "The device is not open.");
                    getStatusRes = Response.ERR_NOTOPEN;
					return;
				}
				int response;
				// The finer queries run only when this one gives ERR_OFFLINE. Any other nonzero
				// result, including ERR_PRINTER_CONNECTION and ERR_UNDEFINED, is reported as
				// ERR_OFFLINE.
				response = getPrinterStatus(); 
				if (response == 0){
                    getStatusRes = 0;
					return;
				}
				else if(response == Response.ERR_OFFLINE) { 
					response = getOfflineStatus();
					if (response == Response.ERR_UNDEFINED) { 
						// Runs only when the offline query gives ERR_UNDEFINED. If this also gives
						// ERR_UNDEFINED the result is ERR_OFFLINE; otherwise it is this query's own
						// code, 0 included.
						response = getErrorStatus();
						if (response == Response.ERR_UNDEFINED) { 
                            getStatusRes = Response.ERR_OFFLINE;
							return;
						}else{
                            getStatusRes = response;
						}
					} else if(response == Response.ERR_PAPEREMPTY) { 
						response = getPaperStatus();
                        getStatusRes = Response.ERR_PAPEREMPTY;
						return;
					}else if(response == Response.ERR_BUSY) { 
                        getStatusRes = Response.ERR_BUSY;
						return;
					}else{
                        getStatusRes = Response.ERR_OFFLINE;
					}
				}else{
                    getStatusRes = Response.ERR_OFFLINE;
                }
			}
		};
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
		}
		return this.getStatusRes;
	}

	// ========== Status ========== 
	protected int getPrinterStatus() {
		// Only bit 0x08 of the first reply byte counts: set gives ERR_OFFLINE, clear gives 0.
		// ERR_UNDEFINED comes from a send or read that throws, including a read timeout.
		int response = 0;
		if (mOut == null) {
			mLastError = Response.ERR_NOTOPEN;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Sends DLE EOT 1. The other three status methods differ only in this last byte (2, 3, 4)
		// and in how they read bits from the reply, whose first byte alone is examined.
		data.write(DLE);
		data.write(EOT);
		data.write(1);

		try {
			if (mSocket.isConnected()) {
				mOut.write(data.toByteArray());
				mOut.flush();
				int cnt = 0;
				while (true) {
					byte[] buffer = new byte[10];
					int readLen = mIn.read(buffer);
					if (readLen > 0){
						if ((buffer[0] & 0x08) != 0)
							response = Response.ERR_OFFLINE;
						return response;
					}
					if (++cnt >= TIMEOUT_MAXCNT)
						return Response.ERR_PRINTER_CONNECTION;
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					} catch (InterruptedException e) {
					}
				}
			}else
				return Response.ERR_PRINTER_CONNECTION;

		} catch (IOException e1) {
			response = Response.ERR_UNDEFINED;
		}
		return response;
	}

	protected int getOfflineStatus() {
		// Bits are tested in priority order: 0x2C gives ERR_BUSY and 0x24 gives ERR_OFFLINE. A
		// reply of 0x40 without 0x08, 0x04 or 0x20 gives ERR_UNDEFINED, and a reply with none of
		// these bits gives 0.
		int response = 0;
		if (mOut == null) {
			mLastError = Response.ERR_NOTOPEN;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(DLE);
		data.write(EOT);
		data.write(2);

		try {
			if (mSocket.isConnected()) {
				mOut.write(data.toByteArray());
				mOut.flush();
				int cnt = 0;
				while (true) {
					byte[] buffer = new byte[10];
					int readLen = mIn.read(buffer);
					if (readLen > 0){
						if ((buffer[0] & 0x08) != 0)
							return Response.ERR_BUSY;
						if ((buffer[0] & 0x04) != 0)
							return Response.ERR_OFFLINE;
						if ((buffer[0] & 0x20) != 0)
							return Response.ERR_PAPEREMPTY;
						if ((buffer[0] & 0x40) != 0)
							response = Response.ERR_UNDEFINED;
						return response;
					}
					if (++cnt >= TIMEOUT_MAXCNT)
						return Response.ERR_PRINTER_CONNECTION;
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					} catch (InterruptedException e) {
					}
				}
			}else
				return Response.ERR_PRINTER_CONNECTION;

		} catch (IOException e1) {
			response = Response.ERR_UNDEFINED;
		}
		return response;
	}

	protected int getErrorStatus() {
		// Priority is 0x08 for ERR_PAPERJAM, then 0x20 for ERR_UNRECOVERABLE, then 0x40 for
		// ERR_OVERHEAT, so 0x60 gives ERR_UNRECOVERABLE. A reply with none of these bits gives 0,
		// which getStatus passes on as success.
		int response = 0;
		if (mOut == null) {
			mLastError = Response.ERR_NOTOPEN;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(DLE);
		data.write(EOT);
		data.write(3);

		try {
			if (mSocket.isConnected()) {
				mOut.write(data.toByteArray());
				mOut.flush();
				int cnt = 0;
				while (true) {
					byte[] buffer = new byte[10];
					int readLen = mIn.read(buffer);
					if (readLen > 0){
						if ((buffer[0] & 0x08) != 0)
							return Response.ERR_PAPERJAM;
						if ((buffer[0] & 0x20) != 0)
							return Response.ERR_UNRECOVERABLE;
						if ((buffer[0] & 0x40) != 0)
							response = Response.ERR_OVERHEAT;
						return response;
					}
					if (++cnt >= TIMEOUT_MAXCNT)
						return Response.ERR_PRINTER_CONNECTION;
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					} catch (InterruptedException e) {
					}
				}
			}
			else
				return Response.ERR_PRINTER_CONNECTION;

		} catch (IOException e1) {
			response = Response.ERR_UNDEFINED;
		}
		return response;
	}

	protected int getPaperStatus() {
		// Bits 0x60 are checked before 0x0C, so a reply of 0x44 gives ERR_PAPERJAM and 0x04 gives
		// ERR_OVERHEAT.
		int response = 0;
		if (mOut == null) {
			mLastError = Response.ERR_NOTOPEN;
			Log.e(getClass().getSimpleName(), "The device is not open.");
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(DLE);
		data.write(EOT);
		data.write(4);

		try {
			if (mSocket.isConnected()) {
				mOut.write(data.toByteArray());
				mOut.flush();
				int cnt = 0;
				while (true) {
					byte[] buffer = new byte[10];
					int readLen = mIn.read(buffer);
					if (readLen > 0){
						if ((buffer[0] & 0x60) != 0)
							return Response.ERR_PAPERJAM;
						if ((buffer[0] & 0x0C) != 0)
							response = Response.ERR_OVERHEAT;
						return response;
					}
					if (++cnt >= TIMEOUT_MAXCNT)
						return Response.ERR_PRINTER_CONNECTION;
					try {
						Thread.sleep(TIMEOUT_SLEEPTIME);
					} catch (InterruptedException e) {
					}
				}
			}else
				return Response.ERR_PRINTER_CONNECTION;

		} catch (IOException e1) {
			response = Response.ERR_UNDEFINED;
		}
		return response;
	}

	@Override
	public int setImage(byte[] data) {
		// Empty data returns 0 without any status query. A failed write returns getLastError(),
		// after write has stored its code in mLastError.
		if (data.length == 0)
			return 0;
		int response = 0;
		try{
			write(data);
		}catch (IOException e){
			response = getLastError();
		}
		return response;
	}
}
