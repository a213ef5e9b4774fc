/*
 * Turns text into printer bytes in a chosen charset, optionally after swapping single characters
 * through a per-mode lookup table. An instance holds the charset name given at construction and
 * one active mode. The set methods pick the mode, and getBytes reads it to choose which static
 * UTF8to method runs before String.getBytes. The static conversion methods share one pattern and
 * need no instance, so they can also be called on their own.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class Encoding {

	/**
	 * The only constructor assigns this field, so this initial value never survives construction.
	 */
	private String mCharsetName = "ISO-8859-1";
	/**
	 * Starts at NON, so getBytes encodes the text unchanged until a set method turns a mode on.
	 */
	private ChangeCode mChangeCode = ChangeCode.NON;

	/**
	 * One value per lookup table plus NON. Only one mode is active at a time because a single
	 * field holds it.
	 */
	private enum ChangeCode {
		NON, PC858, GB2312, BIG5, TIS620, SJIS
	};

	/**
	 * The name is not checked here. An unsupported name shows up only later, when getBytes logs
	 * the exception and returns an empty array.
	 */
	public Encoding(String charsetName) {
		mCharsetName = charsetName;
	}

	// PC858
	@SuppressWarnings("serial")
	private static final HashMap<Character, Character> PC858TBL = new HashMap<Character, Character>() {
		{
			// Each entry maps a character to one whose code is below 0x100, and an ISO-8859-1
			// charset writes that code out as the byte itself. For example, é (U+00E9) becomes
			// U+0082 and then byte 0x82. Characters without an entry reach the charset unchanged,
			// and ISO-8859-1 encodes any it cannot map as '?'.
			put('\u00A0', '\u0020');
			put('\u2212', '\u002D');
			put('\u00C7', '\u0080');
			put('\u00FC', '\u0081');
			put('\u00E9', '\u0082');
			put('\u00E2', '\u0083');
			put('\u00E4', '\u0084');
			put('\u00E0', '\u0085');
			put('\u00E5', '\u0086');
			put('\u00E7', '\u0087');
			put('\u00EA', '\u0088');
			put('\u00EB', '\u0089');
			put('\u00E8', '\u008A');
			put('\u00EF', '\u008B');
			put('\u00EE', '\u008C');
			put('\u00EC', '\u008D');
			put('\u00C4', '\u008E');
			put('\u00C5', '\u008F');
			put('\u00C9', '\u0090');
			put('\u00E6', '\u0091');
			put('\u00C6', '\u0092');
			put('\u00F4', '\u0093');
			put('\u00F6', '\u0094');
			put('\u00F2', '\u0095');
			put('\u00FB', '\u0096');
			put('\u00F9', '\u0097');
			put('\u00FF', '\u0098');
			put('\u00D6', '\u0099');
			put('\u00DC', '\u009A');
			put('\u00F8', '\u009B');
			put('\u00A3', '\u009C');
			put('\u00D8', '\u009D');
			put('\u00D7', '\u009E');
			put('\u0192', '\u009F');
			put('\u00E1', '\u00A0');
			put('\u00ED', '\u00A1');
			put('\u00F3', '\u00A2');
			put('\u00FA', '\u00A3');
			put('\u00F1', '\u00A4');
			put('\u00D1', '\u00A5');
			put('\u00AA', '\u00A6');
			put('\u00BA', '\u00A7');
			put('\u00BF', '\u00A8');
			put('\u00AE', '\u00A9');
			put('\u00AC', '\u00AA');
			put('\u00BD', '\u00AB');
			put('\u00BC', '\u00AC');
			put('\u00A1', '\u00AD');
			put('\u00AB', '\u00AE');
			put('\u00BB', '\u00AF');
			put('\u00C1', '\u00B5');
			put('\u00C2', '\u00B6');
			put('\u00C0', '\u00B7');
			put('\u00A9', '\u00B8');
			put('\u00A2', '\u00BD');
			put('\u00A5', '\u00BE');
			put('\u00E3', '\u00C6');
			put('\u00C3', '\u00C7');
			put('\u00A4', '\u00CF');
			put('\u00F0', '\u00D0');
			put('\u00D0', '\u00D1');
			put('\u00CA', '\u00D2');
			put('\u00CB', '\u00D3');
			put('\u00C8', '\u00D4');
			put('\u20AC', '\u00D5');
			put('\u00CD', '\u00D6');
			put('\u00CE', '\u00D7');
			put('\u00CF', '\u00D8');
			put('\u00A6', '\u00DD');
			put('\u00CC', '\u00DE');
			put('\u00D3', '\u00E0');
			put('\u00DF', '\u00E1');
			put('\u00D4', '\u00E2');
			put('\u00D2', '\u00E3');
			put('\u00F5', '\u00E4');
			put('\u00D5', '\u00E5');
			put('\u00B5', '\u00E6');
			put('\u00DE', '\u00E8');
			put('\u00FE', '\u00E7');
			put('\u00DA', '\u00E9');
			put('\u00DB', '\u00EA');
			put('\u00D9', '\u00EB');
			put('\u00FD', '\u00EC');
			put('\u00DD', '\u00ED');
			put('\u00AF', '\u00EE');
			put('\u00B4', '\u00EF');
			put('\u00B1', '\u00F1');
			put('\u00BE', '\u00F3');
			put('\u00B6', '\u00F4');
			put('\u00A7', '\u00F5');
			put('\u00F7', '\u00F6');
			put('\u00B8', '\u00F7');
			put('\u00B0', '\u00F8');
			put('\u00A8', '\u00F9');
			put('\u00B7', '\u00FA');
			put('\u00B9', '\u00FB');
			put('\u00B2', '\u00FD');
			put('\u00B3', '\u00FC');
			put('\u2502', '\u00B3');
			put('\u2524', '\u00B4');
			put('\u2510', '\u00BF');
			put('\u2514', '\u00C0');
			put('\u2534', '\u00C1');
			put('\u252C', '\u00C2');
			put('\u251C', '\u00C3');
			put('\u2500', '\u00C4');
			put('\u253C', '\u00C5');
			put('\u2518', '\u00D9');
			put('\u250C', '\u00DA');
			put('\u2551', '\u00BA');
			put('\u2563', '\u00B9');
			put('\u2557', '\u00BB');
			put('\u255A', '\u00C8');
			put('\u2569', '\u00CA');
			put('\u2566', '\u00CB');
			put('\u2560', '\u00CC');
			put('\u2550', '\u00CD');
			put('\u256C', '\u00CE');
			put('\u255D', '\u00BC');
			put('\u2554', '\u00C9');
		}
	};

	// GB2312（中国簡体）
	@SuppressWarnings("serial")
	private static final HashMap<Character, Character> GB2312TBL = new HashMap<Character, Character>() {
		{
			// Holds only the no-break space and minus sign substitutions, so every other character
			// reaches the encoder unchanged. The BIG5 and TIS620 tables hold the same two entries.
			put('\u00A0', '\u0020');
			put('\u2212', '\u002D');
		}
	};

	// BIG5（繁体中国）
	@SuppressWarnings("serial")
	private static final HashMap<Character, Character> BIG5TBL = new HashMap<Character, Character>() {
		{
			put('\u00A0', '\u0020');
			put('\u2212', '\u002D');
		}
	};

	// TIS620（タイ）
	@SuppressWarnings("serial")
	private static final HashMap<Character, Character> TIS620TBL = new HashMap<Character, Character>() {
		{
			put('\u00A0', '\u0020');
			put('\u2212', '\u002D');
		}
	};

	// SJIS（日本）
	@SuppressWarnings("serial")
	private static final HashMap<Character, Character> SJISTBL = new HashMap<Character, Character>() {
		{
			put('\u00A0', '\u0020'); // NBSP
			put('\u2212', '\u002D'); // マイナス記号
			put('\u00A5', '\\'); // ￥記号
		}
	};

	// UTF8→PC858
	public static String UTF8toPC858(String in) {
		// Every replacement swaps one char for one char, so the copy keeps its length and index i
		// points to the same position in in and out. A null input throws NullPointerException
		// here.
		StringBuilder out = new StringBuilder(in);
		Character c;
		// Each char is looked up on its own, so both halves of a surrogate pair miss the table and
		// pass through.
		for (int i = 0; i < in.length(); i++) {
			c = out.charAt(i);
			Character cTO = PC858TBL.get(c);
			if (cTO != null)
				out.setCharAt(i, cTO);
		}
		return out.toString();
	}

	// UTF8→GB2312
	public static String UTF8toGB2312(String in) {
		StringBuilder out = new StringBuilder(in);
		Character c;
		for (int i = 0; i < in.length(); i++) {
			c = out.charAt(i);
			Character cTO = GB2312TBL.get(c);
			if (cTO != null)
				out.setCharAt(i, cTO);
		}
		return out.toString();
	}

	// UTF8→BIG5
	public static String UTF8toBIG5(String in) {
		StringBuilder out = new StringBuilder(in);
		Character c;
		for (int i = 0; i < in.length(); i++) {
			c = out.charAt(i);
			Character cTO = BIG5TBL.get(c);
			if (cTO != null)
				out.setCharAt(i, cTO);
		}
		return out.toString();
	}

	// UTF8→TIS620
	public static String UTF8toTIS620(String in) {
		StringBuilder out = new StringBuilder(in);
		Character c;
		for (int i = 0; i < in.length(); i++) {
			c = out.charAt(i);
			Character cTO = TIS620TBL.get(c);
			if (cTO != null)
				out.setCharAt(i, cTO);
		}
		return out.toString();
	}

	// UTF8→SJIS
	public static String UTF8toSJIS(String in) {
		// Example: "¥100−5" becomes "\100-5". U+00A5 maps to a backslash and U+2212 to '-', and
		// the digits have no entry.
		StringBuilder out = new StringBuilder(in);
		Character c;
		for (int i = 0; i < in.length(); i++) {
			c = out.charAt(i);
			Character cTO = SJISTBL.get(c);
			if (cTO != null)
				out.setCharAt(i, cTO);
		}
		return out.toString();
	}

	// PC858フラグ設定
	public void setPC858(boolean bFlg) {
		// Passing false resets whatever mode is active, not only this one. For example,
		// setPC858(true) followed by setSJIS(false) leaves no substitution at all.
		if (bFlg)
			mChangeCode = ChangeCode.PC858;
		else
			mChangeCode = ChangeCode.NON;
	}

	// GB2312フラグ設定
	public void setGB2312(boolean bFlg) {
		if (bFlg)
			mChangeCode = ChangeCode.GB2312;
		else
			mChangeCode = ChangeCode.NON;
	}

	// BIG5フラグ設定
	public void setBIG5(boolean bFlg) {
		if (bFlg)
			mChangeCode = ChangeCode.BIG5;
		else
			mChangeCode = ChangeCode.NON;
	}

	// SJISフラグ設定
	public void setSJIS(boolean bFlg) {
		if (bFlg)
			mChangeCode = ChangeCode.SJIS;
		else
			mChangeCode = ChangeCode.NON;
	}

	// TIS620フラグ設定
	public void setTIS620(boolean bFlg) {
		if (bFlg)
			mChangeCode = ChangeCode.TIS620;
		else
			mChangeCode = ChangeCode.NON;
	}

	/**
	 * Only the active mode's table is applied, and then the whole string is encoded with
	 * mCharsetName in a single call.
	 */
	public byte[] getBytes(String in) {
		// Stays empty when the charset name is unsupported, so callers get zero bytes rather than
		// an exception. A null mCharsetName instead throws NullPointerException from getBytes.
		byte[] response = {};
		try {
			if (mChangeCode == ChangeCode.PC858)
				response = UTF8toPC858(in).getBytes(mCharsetName);
			else if (mChangeCode == ChangeCode.GB2312)
				response = UTF8toGB2312(in).getBytes(mCharsetName);
			else if (mChangeCode == ChangeCode.BIG5)
				response = UTF8toBIG5(in).getBytes(mCharsetName);
			else if (mChangeCode == ChangeCode.TIS620)
				response = UTF8toTIS620(in).getBytes(mCharsetName);
			else if (mChangeCode == ChangeCode.SJIS)
				response = UTF8toSJIS(in).getBytes(mCharsetName);
			else
				response = in.getBytes(mCharsetName);
		} catch (UnsupportedEncodingException e) {
			Log.e(getClass().getSimpleName(), "UnsupportedEncodingException");
		}
		return response;
	}

	public String getCharsetName() {
		return mCharsetName;
	}
}
