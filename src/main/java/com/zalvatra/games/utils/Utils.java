/*
 * Static helpers: converting between alphabet positions and letters, grid distance between tile
 * indices, loading a LetterPath from its JSON asset, capitalising a word, checking which letters
 * or names isFreeLetter accepts, and testing for a UK default locale.
 */
package com.zalvatra.games.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.zalvatra.games.fragment.Letter;

import java.util.Locale;

public class Utils {
	public static String getCharForNumber(int i) {
		// 64 + i is the ASCII code, so 1 gives "A" and 26 gives "Z"; anything outside 1..26 gives
		// null.
		return (i > 0 && i < 27) ? String.valueOf((char) (i + 64)) : null;
	}

	public static int letterToInt(Letter l) {
		int res = 0;
		int ch = l.name().toLowerCase(Locale.ROOT).charAt(0);
		// is latin letter
		if (ch >= 'a' & ch <= 'z'){
			// Alphabet position of the first character of the constant's name: "B" lowercases to
			// 'b' (98) and gives 2. A non-Latin first character leaves 0.
			res = ch - 96;
		}
		return res;
	}

    // distance: horizontal or vertical 2, diagonal 3
    public static int findTilesDistance(int indexA, int indexB, int rowLength) {
        // indexA / rowLength is integer division, so the row is already floored before ceil. With
        // rows of 4, indices 0 and 5 give 1*2+1 = 3, while 0 and 2 give 4.
        int Ax = indexA % rowLength;
        int Ay = (int) Math.ceil(indexA / rowLength);

        int Bx = indexB % rowLength;
        int By = (int) Math.ceil(indexB / rowLength);

        int distanceToJoin = (Ax == Bx || Ay == By) ? 0 : 1;

        return Math.max(Math.abs(Ax - Bx), Math.abs(Ay - By)) * 2 + distanceToJoin;
    }

    public static LetterPath getLetterPath(String name) {
        Json json = new Json();
        // The name is uppercased to build the internal asset path, so "a" loads json/A.json.
        return json.fromJson(LetterPath.class, Gdx.files.internal("json/" + name.toUpperCase() + ".json"));
    }

	public static String toCamelCaseWord(String str) {
		if (str == null) {
			return "";
		}
		int strLen = str.length();
		if (strLen == 0) {
			return "";
		} else if (strLen == 1) {
			return str.toUpperCase(Locale.getDefault());
		} else {
			return Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase(Locale.getDefault());
		}
		
	}
	public static boolean isFreeLetter(Letter letter) {
		return (letter.equals(Letter.A) || letter.equals(Letter.B) || letter.equals(Letter.C));
	}

	public static boolean isFreeLetter(String letter) {
		return letter.equals("apple") || letter.equals("ava") || letter.equals("blueberry") || letter.equals("bug_green") || letter.equals("bug_orange") || letter.equals("bug_violet") || letter.equals("clover") || letter.equals("dave") || letter.equals("flowers") || letter.equals("garnet") || letter.equals("pear");
	}

	public static boolean isBritish() {
		return Locale.getDefault().equals(Locale.UK);
	}
}
