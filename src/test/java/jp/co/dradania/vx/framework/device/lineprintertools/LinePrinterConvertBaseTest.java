/*
 * Checks LinePrinterConvertBase. escSplit returns a kind, the first piece and the rest. escAnalyze
 * breaks one sequence into its kind, ESC, the bar and its fields. Each builder appends byte chunks
 * to the list it is given and returns it, and bytes(List) joins those chunks so the whole stream
 * is compared in one array.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeAlignment;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeSymbology;
import jp.co.dradania.vx.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeTextPosition;

/**
 * The splitting and analysing rules, and the ESC/POS bytes of each sequence.
 */
@RunWith(RobolectricTestRunner.class)
public class LinePrinterConvertBaseTest {
    private static final String ESC = "\u001B";

    /**
     * One converter per test instance, built on the PC858 encoding, so é comes out as 0x82 in the
     * text tests.
     */
    private final LinePrinterConvertBase convert = new LinePrinterConvertBase(pc858());

    private static Encoding pc858() {
        Encoding encoding = new Encoding("ISO-8859-1");
        encoding.setPC858(true);
        return encoding;
    }

    private static byte[] bytes(List<byte[]> out) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : out) {
            all.write(b, 0, b.length);
        }
        return all.toByteArray();
    }

    /**
     * Casting each value to byte keeps its low eight bits, so 0x82 or 0xFA match what the encoder
     * writes.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static List<byte[]> out() {
        return new ArrayList<byte[]>();
    }

    @Test
    public void textLineSplitsBeforeItsLineEnd() {
        // A line end is never part of the text piece; it splits off as an ESC_CRLF piece whether
        // it is "\r\n" or "\n". A lone "\n" leaves an empty rest, and printCrLf ends the text with
        // a single 0x0A.
        assertEquals(Arrays.asList("ESC_NORMAL", "Caf\u00E9 250", "\r\nTea"), convert.escSplit("Caf\u00E9 250\r\nTea"));
        assertEquals(Arrays.asList("ESC_CRLF", "\r\n", "Tea"), convert.escSplit("\r\nTea"));
        assertEquals(Arrays.asList("ESC_CRLF", "\n", ""), convert.escSplit("\n"));
        assertEquals(Arrays.asList("ESC_NORMAL", "Tea", ESC + "|P"), convert.escSplit("Tea" + ESC + "|P"));
        assertArrayEquals(bytes('C', 'a', 'f', 0x82, ' ', '2', '5', '0', 0x0A),
                bytes(convert.printCrLf(convert.printNormal(out(), "Caf\u00E9 250"))));
    }

    @Test
    public void cutTakesAnOptionalPercentage() {
        // A bare cut analyzes with an empty percentage, while "|50fP" is ESC_FP with "50".
        // cutPaper turns 100 into GS V 0 and 50 into GS V 1.
        assertEquals(Arrays.asList("ESC_P", ESC + "|P", "rest"), convert.escSplit(ESC + "|Prest"));
        assertEquals(Arrays.asList("ESC_P", ESC, "|", ""), convert.escAnalyze(ESC + "|P"));
        assertEquals(Arrays.asList("ESC_FP", ESC, "|", "50"), convert.escAnalyze(ESC + "|50fP"));
        assertArrayEquals(bytes(0x1D, 'V', 0), bytes(convert.cutPaper(out(), 100)));
        assertArrayEquals(bytes(0x1D, 'V', 1), bytes(convert.cutPaper(out(), 50)));
    }

    @Test
    public void barcodeFieldsAndBytes() {
        String seq = ESC + "|13Rs104h80w2a-2t-13d4901234567894e";
        assertEquals(Arrays.asList("ESC_R", seq, "x"), convert.escSplit(seq + "x"));
        // After ESC and the bar come the leading 13, then the s, h, w, a and t values, then the
        // data between d and e.
        assertEquals(Arrays.asList("ESC_R", ESC, "|", "13", "104", "80", "2", "-2", "-13", "4901234567894"),
                convert.escAnalyze(seq));
        // The stream centres with ESC a 1, sets text below, height 80 and module width 2, then
        // sends GS k 67 with a length of 13 before the digits. It returns to ESC a 0.
        byte[] expected = bytes(0x1B, 'a', 1, 0x1D, 'H', 2, 0x1D, 'h', 80, 0x1D, 'w', 2, 0x1D, 'k', 67, 13,
                '4', '9', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '4', 0x1B, 'a', 0);
        assertArrayEquals(expected, bytes(convert.barCode(out(), BarCodeSymbology.BAR_JAN13, 2, 80,
                BarCodeAlignment.BAR_CENTER, BarCodeTextPosition.BAR_BELOW, "4901234567894")));
        // The chunk at index 4 holds GS k 73 with length 4, which covers the "{B" prefix plus the
        // two data characters.
        assertArrayEquals(bytes(0x1D, 'k', 73, 4, '{', 'B', 'A', '1'), convert.barCode(out(), BarCodeSymbology.BAR_CODE128,
                2, 80, BarCodeAlignment.BAR_LEFT, BarCodeTextPosition.BAR_NONE, "A1").get(4));
    }

    @Test
    public void qrCodeFieldsAndBytes() {
        String seq = ESC + "|5Qs201m2w4h4l1n5a-1dHELLOe";
        assertEquals(Arrays.asList("ESC_Q", ESC, "|", "5", "201", "2", "4", "4", "1", "5", "-1", "HELLO"),
                convert.escAnalyze(seq));
        // Each GS ( k block carries a two-byte length counting 49, the function byte and its
        // parameters. For example, the data block gives 8, 0: three bytes (49, 80, 48) plus five
        // letters. Left alignment brackets the blocks with ESC a 0.
        byte[] expected = bytes(0x1B, 'a', 0,
                0x1D, '(', 'k', 4, 0, 49, 65, 50, 0,
                0x1D, '(', 'k', 3, 0, 49, 67, 4,
                0x1D, '(', 'k', 3, 0, 49, 69, 49,
                0x1D, '(', 'k', 8, 0, 49, 80, 48, 'H', 'E', 'L', 'L', 'O',
                0x1D, '(', 'k', 3, 0, 49, 81, 48,
                0x1B, 'a', 0);
        assertArrayEquals(expected, bytes(convert.twoDimensionCode(out(), BarCodeSymbology.BAR_QRCODE, 2, 4, 4, 1, 5,
                BarCodeAlignment.BAR_LEFT, "HELLO")));
    }

    @Test
    public void ruledLineIsABarAlongOrAcrossTheLine() {
        // The empty field is the absent number before dL. In the along case the width is ceil((4 +
        // 10) / 8) = 2 bytes, and 0x0F 0xFC sets dots 4 to 13. Across, the length 3 becomes rows
        // and the width 2 becomes dots 4 and 5, which is 0x0C in one byte.
        assertEquals(Arrays.asList("ESC_DL", ESC, "|", "", "4", "10", "1", "2", "1", "1"),
                convert.escAnalyze(ESC + "|dLp4l10d1w2s1c1e"));
        // Along: 2 rows of dots 4 to 13.
        assertArrayEquals(bytes(0x1D, 'v', '0', 0, 2, 0, 2, 0, 0x0F, 0xFC, 0x0F, 0xFC),
                bytes(convert.ruledLine(out(), 4, 10, 1, 2, 1, 1)));
        // Across: 3 rows of dots 4 and 5.
        assertArrayEquals(bytes(0x1D, 'v', '0', 0, 1, 0, 3, 0, 0x0C, 0x0C, 0x0C),
                bytes(convert.ruledLine(out(), 4, 3, 2, 2, 1, 1)));
    }

    @Test
    public void embeddedRunsAndAttributesCarryTheirFields() {
        // The count before E or H takes exactly that many characters as data, so "def" stays in
        // the rest. deviceSelect(true, false, true) sets bits 0 and 2, giving 5. openDrawer(1)
        // yields ESC p 1 25 250, while 2 adds no chunk.
        assertEquals(Arrays.asList("ESC_E", ESC + "|3Eabc", "def"), convert.escSplit(ESC + "|3Eabcdef"));
        assertEquals(Arrays.asList("ESC_E", ESC, "|", "3", "abc"), convert.escAnalyze(ESC + "|3Eabc"));
        assertEquals(Arrays.asList("ESC_H", ESC, "|", "2", "OK"), convert.escAnalyze(ESC + "|2HOK"));
        assertArrayEquals(bytes('O', 'K', 0x0A), bytes(convert.receipt(out(), "OK")));
        assertEquals(Arrays.asList("ESC_BB", ESC, "|!", ""), convert.escAnalyze(ESC + "|!bB"));
        assertArrayEquals(bytes(0x1B, '=', 5), bytes(convert.deviceSelect(out(), true, false, true)));
        assertArrayEquals(bytes(0x1B, 'p', 1, 25, 250), bytes(convert.openDrawer(out(), 1)));
        assertEquals(0, convert.openDrawer(out(), 2).size());
    }

    @Test
    public void malformedSequencesAreErrors() {
        // The ESC_ERROR piece holds only what was consumed before the failure, and the remainder
        // stays as the rest: just ESC and the bar for an unknown "x", "|5R" before its fields, and
        // "|9E" when nine characters are not there.
        assertEquals(Arrays.asList("ESC_ERROR", ESC + "|", "xyz"), convert.escSplit(ESC + "|xyz"));
        assertEquals(Arrays.asList("ESC_ERROR", ESC + "|Z", "a"), convert.escSplit(ESC + "|Za"));
        assertEquals(Arrays.asList("ESC_ERROR", ESC + "|5R", "s1e"), convert.escSplit(ESC + "|5Rs1e"));
        assertEquals(Arrays.asList("ESC_ERROR", ESC + "|9E", "abc"), convert.escSplit(ESC + "|9Eabc"));
        assertEquals(Arrays.asList("ESC_ERROR", ESC + "|crlF", ""), convert.escSplit(ESC + "|crlF"));
    }

    @Test
    public void encodingSubstitutesItsTable() {
        // PC858 turns é into 0x82, a no-break space into a space and the euro sign into 0xD5. With
        // SJIS set, a no-break space becomes a space and U+2212 becomes "-".
        assertArrayEquals(bytes('C', 'a', 'f', 0x82, ' ', 0xD5), pc858().getBytes("Caf\u00E9\u00A0\u20AC"));
        Encoding sjis = new Encoding("Shift_JIS");
        sjis.setSJIS(true);
        assertArrayEquals(bytes(' ', '1', '0', '0', '-'), sjis.getBytes("\u00A0100\u2212"));
    }
}
