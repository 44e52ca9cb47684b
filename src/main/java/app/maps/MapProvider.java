package app.maps;

import java.util.Map;

/**
 * Gives a Map view of the implementing object, with keys K and values V.
 */
public interface MapProvider<K, V> {
    Map<K, V> asMap();
}
