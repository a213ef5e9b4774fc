/*
 * Converts escape-sequence text into ESC/POS byte commands. escSplit cuts one segment at a time
 * off the input: a line end, a run of plain text, or one escape sequence. escAnalyze breaks a
 * segment into its name, prefix, number and fields. Both rest on parse, which uses parseTail for
 * the trailing fields that TAILS describes. Each output method appends whole commands to the
 * caller's list and returns that same list, so calls can be chained. mLeftMargin and
 * mChangeLogoMargin decide whether text and logos get a GS L margin around them.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the escape sequences that LinePrinter.printNormal(String) reads into ESC/POS bytes.<br>
 * A sequence is ESC '|', an optional '!', an optional signed number #, lowercase letters and an
 * uppercase letter that ends it; E, H, R, Q and dL carry more after that letter.
 */
public class LinePrinterConvertBase {

    /** Segment types: the name of an escape sequence, a line end, a malformed escape, or text. */
    public enum EscType {
        ESC_P, ESC_FP, ESC_SP, ESC_B, ESC_TL, ESC_BL, ESC_SL, ESC_LF, ESC_UF, ESC_RF, ESC_FT,
        ESC_BB, ESC_D, ESC_I, ESC_E, ESC_H, ESC_R, ESC_Q, ESC_DL, ESC_CRLF, ESC_ERROR, ESC_NORMAL
    }

    /** Symbologies, with the m of GS k (format B). */
    public enum BarCodeSymbology {
        BAR_UPCA(65), BAR_UPCE(66), BAR_JAN8(68), BAR_JAN13(67), BAR_ITF(70), BAR_CODABAR(71),
        BAR_CODE39(69), BAR_CODE93(72), BAR_CODE128(73), BAR_QRCODE(0);

        private final int mValue;

        BarCodeSymbology(int value) {
            mValue = value;
        }
    }

    /** Alignments, with the n of ESC a. */
    public enum BarCodeAlignment {
        BAR_LEFT(0), BAR_CENTER(1), BAR_RIGHT(2);

        private final int mValue;

        BarCodeAlignment(int value) {
            mValue = value;
        }
    }

    /** Positions of the human readable text, with the n of GS H. */
    public enum BarCodeTextPosition {
        BAR_NONE(0), BAR_ABOVE(1), BAR_BELOW(2);

        private final int mValue;

        BarCodeTextPosition(int value) {
            mValue = value;
        }
    }

    private static final char ESC_CHAR = '\u001B';
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    /**
     * Group 1 is the '!', group 2 the signed number, group 3 the lowercase letters and group 4 the
     * final uppercase letter. lookingAt anchors the match at the start of the segment, so
     * ESC|100fP gives '', '100', 'f' and 'P'.
     */
    private static final Pattern HEAD = Pattern.compile("\u001B\\|(!?)([+-]?\\d+)?([a-z]*)([A-Z])");
    private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+");

    /** Names that are no escape sequence. */
    private static final EnumSet<EscType> NOT_ESCAPES =
            EnumSet.of(EscType.ESC_CRLF, EscType.ESC_ERROR, EscType.ESC_NORMAL);

    /**
     * What follows the letter that ends a sequence: a letter and a signed number each, '#' the #
     * characters, '*' 'd' and the # characters, 'e' the letter e.
     */
    private static final EnumMap<EscType, String> TAILS = new EnumMap<EscType, String>(EscType.class);

    static {
        TAILS.put(EscType.ESC_E, "#");
        TAILS.put(EscType.ESC_H, "#");
        // For ESC|5Rs101h50w2a1t2dHELLOe, the letters s, h, w, a and t read 101, 50, 2, 1 and 2.
        // Then comes 'd' with the five characters HELLO (the count 5 comes from the head), then
        // the closing e.
        TAILS.put(EscType.ESC_R, "shwat*e");
        TAILS.put(EscType.ESC_Q, "smwhlna*e");
        TAILS.put(EscType.ESC_DL, "pldwsce");
    }

    /** Bitmap numbers of the top logo, the bottom logo and the stamp. */
    private static final int TOP_LOGO = 1;
    private static final int BOTTOM_LOGO = 2;
    private static final int STAMP = 3;

    private final Encoding mEncoding;
    private int mLeftMargin = 0;
    private boolean mChangeLogoMargin = false;

    public LinePrinterConvertBase(Encoding encoding) {
        mEncoding = encoding;
    }

    public void setLeftMargin(int dots) {
        mLeftMargin = dots;
    }

    public void setChangeLogoMargin(boolean change) {
        mChangeLogoMargin = change;
    }

    /**
     * @return the EscType name of the first segment, that segment, and the rest of the input
     */
    public List<String> escSplit(String data) {
        // parse writes the segment's end index into end[0]. The first segment is data[0, end), and
        // the rest is returned for the next call. For example, AB followed by ESC|P gives
        // ESC_NORMAL, AB and ESC|P.
        int[] end = new int[1];
        List<String> response = new ArrayList<String>();
        response.add(parse(data, end).get(0));
        response.add(data.substring(0, end[0]));
        response.add(data.substring(end[0]));
        return response;
    }

    /**
     * @return the EscType name, ESC, "|" or "|!", the number (empty when absent), then the fields
     */
    public List<String> escAnalyze(String segment) {
        // The end index is not needed here, so a throwaway array takes it.
        return parse(segment, new int[1]);
    }

    private static List<String> parse(String in, int[] end) {
        List<String> response = new ArrayList<String>();
        // A line end runs up to and including the first '\n', so \r\n consumes 2 characters and \n
        // consumes 1.
        if (in.startsWith("\r\n") || in.startsWith("\n")) {
            end[0] = in.indexOf('\n') + 1;
            response.add(EscType.ESC_CRLF.name());
            return response;
        }
        if (!in.startsWith(ESC_CHAR + "|")) {
            // Starting at 1 always consumes at least one character, so a lone ESC not followed by
            // '|', or a lone '\r', travels with the text. An empty input makes substring(0, 1)
            // throw, so callers must pass a non-empty string.
            int stop = 1;
            while (stop < in.length() && in.charAt(stop) != ESC_CHAR && in.charAt(stop) != '\n') {
                stop++;
            }
            // Backs off a '\r' that sits before the stopping '\n', so the pair becomes its own
            // ESC_CRLF segment. In AB\r\nC the scan stops at index 3 and the text segment is AB.
            if (stop < in.length() && in.charAt(stop) == '\n' && in.charAt(stop - 1) == '\r') {
                stop--;
            }
            end[0] = stop;
            response.add(EscType.ESC_NORMAL.name());
            response.add(in.substring(0, stop));
            return response;
        }
        // From here on, any failure returns ESC_ERROR alone. When even the head does not match,
        // the segment is just ESC and '|', so the caller steps past them and the rest reads as
        // text.
        end[0] = 2;
        response.add(EscType.ESC_ERROR.name());
        Matcher head = HEAD.matcher(in);
        if (!head.lookingAt()) {
            return response;
        }
        // Once the head matches, a later failure still consumes the whole head.
        end[0] = head.end();
        EscType type;
        try {
            // The name joins the lowercase letters and the final letter: f plus P gives ESC_FP, d
            // plus L gives ESC_DL. Letters that name no constant make valueOf throw, and the
            // segment ends as ESC_ERROR.
            type = EscType.valueOf("ESC_" + (head.group(3) + head.group(4)).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return response;
        }
        String number = head.group(2) == null ? "" : head.group(2);
        List<String> fields = new ArrayList<String>();
        int pos = head.end();
        if (TAILS.containsKey(type)) {
            pos = parseTail(in, pos, TAILS.get(type), number, fields);
        }
        // Letters such as crl plus F do name ESC_CRLF, but that is a segment type rather than a
        // sequence, so they are rejected like unknown names.
        if (NOT_ESCAPES.contains(type) || pos < 0) {
            return response;
        }
        end[0] = pos;
        response.set(0, type.name());
        response.add(String.valueOf(ESC_CHAR));
        response.add(head.group(1).length() > 0 ? "|!" : "|");
        response.add(number);
        response.addAll(fields);
        return response;
    }

    /**
     * @return the end of the fields, or -1 where they do not follow the spec
     */
    private static int parseTail(String in, int pos, String spec, String number, List<String> fields) {
        // One matcher serves every numeric field. region restarts it at pos each time, and end()
        // gives an absolute index into in.
        Matcher value = NUMBER.matcher(in);
        for (char c : spec.toCharArray()) {
            if (c == '#' || c == '*') {
                if (c == '*' && !in.startsWith("d", pos++)) {
                    return -1;
                }
                // The count comes from the sequence's own number, or 0 when it is absent. The
                // characters are taken verbatim, even ESC or line ends. A negative count, or one
                // that runs past the input, fails the tail.
                int count = number.length() > 0 ? Integer.parseInt(number) : 0;
                if (count < 0 || pos + count > in.length()) {
                    return -1;
                }
                fields.add(in.substring(pos, pos + count));
                pos += count;
                continue;
            }
            if (!in.startsWith(String.valueOf(c), pos++)) {
                return -1;
            }
            // The closing 'e' carries no value. Every other letter must be followed by a signed
            // number, or the tail fails.
            if (c != 'e') {
                value.region(pos, in.length());
                if (!value.lookingAt()) {
                    return -1;
                }
                fields.add(value.group());
                pos = value.end();
            }
        }
        return pos;
    }

    public List<byte[]> printNormal(List<byte[]> out, String text) {
        // The margin command is sent before every text run, not once per line.
        if (mLeftMargin > 0) {
            out.add(leftMargin(mLeftMargin));
        }
        out.add(mEncoding.getBytes(text));
        return out;
    }

    public List<byte[]> printCrLf(List<byte[]> out) {
        out.add(new byte[]{LF});
        return out;
    }

    /**
     * Ends the buffered line before the command escType.
     */
    public List<byte[]> printCrLf(List<byte[]> out, String escType) {
        // Every command gets the same single LF, whatever escType is.
        return printCrLf(out);
    }

    /**
     * @param percentage 100 for a full cut, less for a partial one
     */
    public List<byte[]> cutPaper(List<byte[]> out, int percentage) {
        // Any percentage of 100 or more gives a full cut (0), and anything lower gives a partial
        // cut (1), so 50 gives 1.
        out.add(new byte[]{GS, 'V', (byte) (percentage >= 100 ? 0 : 1)});
        return out;
    }

    public List<byte[]> feedLines(List<byte[]> out, int lines) {
        // The count is cast to one byte, so only its low 8 bits reach the printer: 300 is sent as
        // 44. The same holds for the feed and font commands below.
        out.add(new byte[]{ESC, 'd', (byte) lines});
        return out;
    }

    public List<byte[]> feedUnits(List<byte[]> out, int units) {
        out.add(new byte[]{ESC, 'J', (byte) units});
        return out;
    }

    public List<byte[]> feedReverse(List<byte[]> out, int lines) {
        out.add(new byte[]{ESC, 'e', (byte) lines});
        return out;
    }

    public List<byte[]> fontSelect(List<byte[]> out, int number) {
        out.add(new byte[]{ESC, 'M', (byte) number});
        return out;
    }

    /**
     * White on black printing on or off.
     */
    public List<byte[]> background(List<byte[]> out, boolean on, int number) {
        out.add(new byte[]{GS, 'B', (byte) (on ? 1 : 0)});
        return out;
    }

    public List<byte[]> deviceSelect(List<byte[]> out, boolean dev1, boolean dev2, boolean dev3) {
        // Each device is one bit of n, so dev1 and dev3 give 1 | 4 = 5.
        out.add(new byte[]{ESC, '=', (byte) ((dev1 ? 1 : 0) | (dev2 ? 2 : 0) | (dev3 ? 4 : 0))});
        return out;
    }

    /**
     * Receipt text, printed as a line of its own.
     */
    public List<byte[]> receipt(List<byte[]> out, String text) {
        return printCrLf(printNormal(out, text));
    }

    public List<byte[]> barCode(List<byte[]> out, BarCodeSymbology symbology, int width, int height,
                                BarCodeAlignment alignment, BarCodeTextPosition textPosition, String data) {
        // CODE128 data starts with the code set to use.
        if (symbology == BarCodeSymbology.BAR_CODE128 && !data.startsWith("{")) {
            // Data without a code set gets {B in front, so 123 is sent as {B123 with a length byte
            // of 5. Data that starts with { is taken to carry its own code set.
            data = "{B" + data;
        }
        // Characters outside ISO-8859-1 become that charset's replacement byte. The length byte
        // keeps only the low 8 bits of the byte count.
        byte[] code = data.getBytes(StandardCharsets.ISO_8859_1);
        out.add(new byte[]{ESC, 'a', (byte) alignment.mValue});
        out.add(new byte[]{GS, 'H', (byte) textPosition.mValue});
        out.add(new byte[]{GS, 'h', (byte) height});
        out.add(new byte[]{GS, 'w', (byte) width});
        out.add(command(new byte[]{GS, 'k', (byte) symbology.mValue, (byte) code.length}, code));
        // Alignment goes back to left after the symbol, so text that follows is not aligned by it.
        out.add(new byte[]{ESC, 'a', 0});
        return out;
    }

    /**
     * QR code (GS ( k): model 1 or 2, cell width in dots, error level 0 to 3 (L, M, Q, H).
     */
    public List<byte[]> twoDimensionCode(List<byte[]> out, BarCodeSymbology symbology, int model,
                                         int cellWidth, int cellHeight, int errorLevel, int dataLength,
                                         BarCodeAlignment alignment, String data) {
        byte[] code = mEncoding.getBytes(data);
        // The 3 extra bytes are the 49 80 48 that come before the data in the store command. pL
        // and pH carry this total little-endian, so 300 data bytes give 303, sent as pL 47 and pH
        // 1.
        int length = code.length + 3;
        out.add(new byte[]{ESC, 'a', (byte) alignment.mValue});
        // Model 1 or 2 is sent as the digit character '1' or '2' (49 or 50), and the error level
        // likewise as 48 to 51.
        out.add(new byte[]{GS, '(', 'k', 4, 0, 49, 65, (byte) (48 + model), 0});
        out.add(new byte[]{GS, '(', 'k', 3, 0, 49, 67, (byte) cellWidth});
        out.add(new byte[]{GS, '(', 'k', 3, 0, 49, 69, (byte) (48 + errorLevel)});
        // The data is stored (function 80) only after model, cell size and error level are set,
        // and is printed (function 81) after that.
        out.add(command(new byte[]{GS, '(', 'k', (byte) length, (byte) (length >> 8), 49, 80, 48}, code));
        out.add(new byte[]{GS, '(', 'k', 3, 0, 49, 81, 48});
        out.add(new byte[]{ESC, 'a', 0});
        return out;
    }

    /**
     * A black bar as a raster image (GS v 0), start dots from the left: along the line for
     * direction 1, across it for 2.
     */
    public List<byte[]> ruledLine(List<byte[]> out, int start, int length, int direction, int width,
                                  int style, int color) {
        // A bad direction, a negative start, or a length or width of zero or less appends nothing
        // and reports nothing.
        if ((direction != 1 && direction != 2) || start < 0 || length <= 0 || width <= 0) {
            return out;
        }
        int dots = direction == 1 ? length : width;
        int rows = direction == 1 ? width : length;
        // Each raster row is wide enough to hold start plus the bar, so the offset becomes leading
        // white dots. For start 4, length 10, direction 1 and width 2: dots is 10, rows is 2,
        // xBytes is (4 + 10 + 7) / 8 = 2, and each row is 0x0F 0xFC.
        int xBytes = (start + dots + 7) / 8;
        byte[] image = new byte[xBytes * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = start; x < start + dots; x++) {
                // Bits run most significant first, so dot x is bit 7 - x % 8 of byte x / 8.
                image[y * xBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        // Mode 0, then xL xH and yL yH: the width in bytes and the height in dots, both
        // little-endian.
        out.add(command(new byte[]{GS, 'v', '0', 0, (byte) xBytes, (byte) (xBytes >> 8),
                (byte) rows, (byte) (rows >> 8)}, image));
        return out;
    }

    /**
     * Prints the NV graphics registered as number.
     */
    public List<byte[]> printBitmap(List<byte[]> out, int number) {
        // The key is two ASCII characters from keyCode1 and keyCode2, so 3 gives '0' '3'. The last
        // two bytes scale the image 1 by 1.
        out.add(new byte[]{GS, '(', 'L', 6, 0, 48, 69, keyCode1(number), keyCode2(number), 1, 1});
        return out;
    }

    public List<byte[]> printTopLogo(List<byte[]> out) {
        return printLogo(out, TOP_LOGO);
    }

    public List<byte[]> printBottomLogo(List<byte[]> out) {
        return printLogo(out, BOTTOM_LOGO);
    }

    public List<byte[]> printStamp(List<byte[]> out) {
        return printLogo(out, STAMP);
    }

    /**
     * The left margin applies to logos only when the logo-margin flag is set.
     */
    private List<byte[]> printLogo(List<byte[]> out, int number) {
        // With no margin, or with logos meant to follow the margin, the bitmap prints as is.
        // Otherwise the margin is set to 0 around the bitmap and restored afterwards.
        if (mLeftMargin == 0 || mChangeLogoMargin) {
            return printBitmap(out, number);
        }
        out.add(leftMargin(0));
        printBitmap(out, number);
        out.add(leftMargin(mLeftMargin));
        return out;
    }

    /**
     * ESC p: drawer 0 on pin 2, drawer 1 on pin 5; nothing for others.
     */
    public List<byte[]> openDrawer(List<byte[]> out, int drawerNo) {
        if (drawerNo == 0 || drawerNo == 1) {
            out.add(new byte[]{ESC, 'p', (byte) drawerNo, 25, (byte) 250});
        }
        return out;
    }

    /**
     * @return the bytes that register bitmap as NV graphics under number, dark pixels black
     */
    public byte[] setBitmap(int number, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int xBytes = (width + 7) / 8;
        byte[] image = new byte[xBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                // Luminance uses the 299/587/114 weights. Grey (100, 100, 100) gives 100 and
                // prints black, while (200, 200, 200) gives 200 and stays white. Pixels with alpha
                // below 128 stay white whatever their colour.
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && luminance < 128) {
                    image[y * xBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        // Definition bytes: function 67 with a = 48, the two key characters, one colour, the width
        // and height in dots little-endian, and colour 49.
        byte[] define = {48, 67, 48, keyCode1(number), keyCode2(number), 1,
                (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), 49};
        // p counts the 11 definition bytes plus the image. Above 65535, the GS 8 L form with a
        // 4-byte length is used instead. A 384 by 200 bitmap gives 48 * 200 = 9600 image bytes and
        // p = 9611, so it takes the short GS ( L form.
        int p = define.length + image.length;
        byte[] head = p <= 0xFFFF ? new byte[]{GS, '(', 'L', (byte) p, (byte) (p >> 8)}
                : new byte[]{GS, '8', 'L', (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)};
        return command(command(head, define), image);
    }

    /**
     * @return the bytes that register the bitmaps as NV graphics 1, 2, ...
     */
    public byte[] setBitmap(Bitmap[] bitmaps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bitmaps.length; i++) {
            // Index i is registered as number i + 1, so bitmaps[0], [1] and [2] become the
            // TOP_LOGO, BOTTOM_LOGO and STAMP that printLogo prints.
            byte[] one = setBitmap(i + 1, bitmaps[i]);
            out.write(one, 0, one.length);
        }
        return out.toByteArray();
    }

    private static byte keyCode1(int number) {
        // The tens digit as an ASCII character; keyCode2 gives the units digit.
        return (byte) ('0' + number / 10);
    }

    private static byte keyCode2(int number) {
        return (byte) ('0' + number % 10);
    }

    /** GS L: left margin in dots. */
    private static byte[] leftMargin(int dots) {
        // Dots are sent as nL nH little-endian, so 300 gives 44, 1.
        return new byte[]{GS, 'L', (byte) dots, (byte) (dots >> 8)};
    }

    /**
     * Returns a new array holding head followed by data, and changes neither input.
     */
    private static byte[] command(byte[] head, byte[] data) {
        byte[] out = new byte[head.length + data.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(data, 0, out, head.length, data.length);
        return out;
    }
}
