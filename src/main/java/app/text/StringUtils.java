package app.text;

public abstract class StringUtils {
    /**
     * The text before the last delimiter, or missingDelimiterValue when there is none.
     */
    public static String substringBeforeLast(String value, char delimiter, String missingDelimiterValue) {
        int index = value.lastIndexOf(delimiter);
        return index == -1 ? missingDelimiterValue : value.substring(0, index);
    }
}
