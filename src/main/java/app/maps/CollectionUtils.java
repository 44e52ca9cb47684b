package app.maps;

abstract class CollectionUtils {
    /**
     * A builder sized for about eight characters an element.
     */
    static StringBuilder newStringBuilder(int size) {
        return new StringBuilder((int) Math.min(size * 8L, 1 << 30));
    }
}
