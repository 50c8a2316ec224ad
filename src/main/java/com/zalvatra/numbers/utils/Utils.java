/*
 * Static helpers that map letters to alphabet positions, measure distance between grid tiles, load
 * a LetterPath from an internal JSON asset, fix word casing and check the default locale.
 */
package com.zalvatra.numbers.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;

import java.util.Locale;

public class Utils {

    public static String getCharForNumber(int i) {
        // Adding 64 maps 1 to 'A' and 26 to 'Z'; any value outside 1 to 26 returns null.
        return i > 0 && i < 27 ? String.valueOf((char) (i + 64 )) : null;
    }


    public static int letterToInt(com.zalvatra.numbers.ui.Number number) {
        int sum = 0;
        // Only the first letter of the constant name counts, so ONE gives 'o', which is 15. A
        // first character that is not a letter leaves the sum at 0.
        char l = number.name().toLowerCase().charAt(0);
        if ((l >= 'a') & (l <= 'z')) {
            int i = l - 'a' + 1;
            sum += i;
        }
        return sum;
    }

    public static int findTilesDistance(int tile1, int tile2, int columns) {
        // Integer division already truncates, so ceil has no effect. A columns value of 0 throws
        // ArithmeticException.
        int x1 = tile1 % columns;
        int y1 = (int) Math.ceil(tile1 / columns);
        int x2 = tile2 % columns;
        int y2 = (int) Math.ceil(tile2 / columns);

        int distance = 0;

        // A move that changes both row and column costs one extra. On a single row or column each
        // step costs 2, so tiles 0 and 3 with 5 columns give 6.
        if (x1 != x2 && y1 != y2) {
            distance += 1;
        }
        // For 5 columns, tiles 0 and 7 are (0,0) and (2,1). They differ on both axes, so the
        // result is 1 + 2*2 = 5.
        distance += Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) * 2;

        return distance;
    }

    public static LetterPath getLetterPath(String name) {
        // The name is uppercased to pick the asset, so "a" reads json/A.json.
        return new Json().fromJson(LetterPath.class, Gdx.files.internal("json/" + name.toUpperCase()+".json"));
    }

    public static boolean isFreeLetter(String letter) {
        // Returns true whatever letter is passed.
        return true;
    }

    public static boolean isFreeLetter(com.zalvatra.numbers.ui.Number number) {
        // Only ONE, TWO and THREE count as free.
        return number.equals(com.zalvatra.numbers.ui.Number.ONE) || number.equals(com.zalvatra.numbers.ui.Number.TWO) || number.equals(com.zalvatra.numbers.ui.Number.THREE);
    }

    public static String toCamelCaseWord(String s) {
        if (s == null) return "";
        int strLen = s.length();
        switch(strLen) {
            case 0:
                return "";
            case 1:
                return s.toUpperCase(Locale.getDefault());
            default:
                // The first character is uppercased and the rest lowercased in the default locale,
                // so "hELLO" becomes "Hello".
                return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.getDefault());
        }
    }

    public static boolean isBritish() {
        // True only for an exact en_GB default locale; en_US or a bare en gives false.
        return Locale.getDefault().equals(Locale.UK);
    }

}
