/*
 * Abstract printer device. Subclasses supply opening, closing, initialising, writing, status and
 * image storage, while DeviceUp400 fills in the converter, margins, feed lines and last error for
 * its models. openPrinterSession always returns 0.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.io.IOException;

/**
 * The printer device that LinePrinter drives. Return codes are LinePrinter.Response's.
 */
public abstract class LinePrinterDeviceBase {

    public abstract int open();

    public abstract int close();

    /**
     * Called by LinePrinter after open(); this printer needs nothing more, so it succeeds.
     */
    public int openPrinterSession() {
        return 0;
    }

    public abstract LinePrinterConvertBase getConverter();

    public abstract void init() throws IOException;

    public abstract void write(byte[] data) throws IOException;

    public abstract int getStatus();

    public abstract int getLastError();

    public abstract boolean isChangeLogoMargin();

    public abstract int getLeftMargin();

    public abstract int getFeedLines();

    public abstract int setImage(int bitmapNumber, byte[] data);

    public abstract int setImage(byte[] data);
}
