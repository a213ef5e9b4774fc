/*
 * Picks the printer's character handling from the default Locale and shares that choice between
 * the initialisation bytes and the text converter used by the concrete devices. charsetName maps
 * the Locale to one of five charset names. initCmd turns that name into ESC @ plus a table-select
 * command, and getConverter turns it into an Encoding flag. Both call charsetName again each time,
 * so they agree only while the default Locale stays the same between the calls. Margin, logo
 * margin and feed lines are fixed constants.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.util.Locale;

/**
 * What SerialUp400 and LanUp400 share: the last error, the initialisation bytes and the
 * converter, whose character table follows the default Locale.
 */
public abstract class DeviceUp400 extends LinePrinterDeviceBase {

    /** Lines between the print head and the cutter. */
    public static final int FEED_LINES = 4;
    /** Left margin in dots. */
    public static final int LEFT_MARGIN = 0;
    /** Whether the left margin also applies to logos. */
    public static final boolean CHANGE_LOGO_MARGIN = false;

    /** ESC t 19: character table PC858. */
    private static final byte[] SELECT_PC858 = {0x1B, 't', 19};
    /** FS C 1, FS &: Shift_JIS kanji mode. */
    private static final byte[] SELECT_SJIS = {0x1C, 'C', 1, 0x1C, '&'};
    /** FS &: kanji (double-byte) mode. */
    private static final byte[] SELECT_KANJI = {0x1C, '&'};

    /**
     * Read by getLastError. Nothing in this class writes it, so it stays 0 until a subclass sets
     * it.
     */
    protected int mLastError = 0;

    @Override
    public int getLastError() {
        return mLastError;
    }

    /**
     * @return ESC @, then the command that selects the character table where it needs one
     */
    protected byte[] initCmd() {
        // Stays empty for TIS-620, so a Thai Locale gets only the 2-byte ESC @. Shift_JIS gives 7
        // bytes: ESC @ followed by the 5 bytes of SELECT_SJIS.
        byte[] table = new byte[0];
        String charset = charsetName();
        if (charset.equals("Shift_JIS")) {
            table = SELECT_SJIS;
        } else if (charset.equals("GB2312") || charset.equals("Big5")) {
            table = SELECT_KANJI;
        } else if (charset.equals("ISO-8859-1")) {
            table = SELECT_PC858;
        }
        byte[] cmd = new byte[2 + table.length];
        cmd[0] = 0x1B;
        cmd[1] = '@';
        System.arraycopy(table, 0, cmd, 2, table.length);
        return cmd;
    }

    @Override
    public LinePrinterConvertBase getConverter() {
        String charset = charsetName();
        Encoding encoding = new Encoding(charset);
        // Every charset not named here, in practice ISO-8859-1, falls through to PC858, which
        // matches the table that initCmd selects.
        if (charset.equals("Shift_JIS")) {
            encoding.setSJIS(true);
        } else if (charset.equals("GB2312")) {
            encoding.setGB2312(true);
        } else if (charset.equals("Big5")) {
            encoding.setBIG5(true);
        } else if (charset.equals("TIS-620")) {
            encoding.setTIS620(true);
        } else {
            encoding.setPC858(true);
        }
        return new LinePrinterConvertBase(encoding);
    }

    /**
     * @return the printer charset for the default Locale
     */
    private static String charsetName() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language.equals("ja")) {
            return "Shift_JIS";
        }
        if (language.equals("zh")) {
            String country = locale.getCountry();
            // A Chinese Locale counts as traditional by its script or by its region. zh-Hant,
            // zh_TW, zh_HK and zh_MO give Big5, while zh_CN or plain zh gives GB2312.
            boolean traditional = locale.getScript().equals("Hant")
                    || country.equals("TW") || country.equals("HK") || country.equals("MO");
            return traditional ? "Big5" : "GB2312";
        }
        if (language.equals("th")) {
            return "TIS-620";
        }
        return "ISO-8859-1";
    }

    @Override
    public boolean isChangeLogoMargin() {
        return CHANGE_LOGO_MARGIN;
    }

    @Override
    public int getLeftMargin() {
        return LEFT_MARGIN;
    }

    @Override
    public int getFeedLines() {
        return FEED_LINES;
    }

    @Override
    public int setImage(int bitmapNumber, byte[] data) {
        // The bitmap number is dropped, and the subclass's setImage(byte[]) receives only the
        // data.
        return setImage(data);
    }
}
