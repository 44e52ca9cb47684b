/*
 * Static Map helpers. They provide equality by entry set, "{k=v, ...}" text and transformers that
 * pick an entry's key or value. Each transformer is one shared enum constant, cast unchecked to
 * the requested generic type.
 */
package app.maps;

import app.common.Transformer;

import java.util.Map;
import java.util.Map.Entry;

public abstract class MapUtils {
    /**
     * The same reference gives true. Otherwise the result is true only for any Map with an equal
     * entry set, so {a=1} in a hash map equals {a=1} in a tree map. null and non-maps give false.
     */
    static boolean mapEquals(Map<?, ?> left, Object right) {
        if (left == right)
            return true;
        if (right instanceof Map) {
            Map<?, ?> other = (Map<?, ?>) right;
            return left.entrySet().equals(other.entrySet());
        }
        return false;
    }

    static <K> Transformer<Entry<K, ?>, K> keyFunction() {
        return (Transformer) EntrySelector.KEY;
    }

    static String mapToString(Map<?, ?> map) {
        // The builder is sized from the entry count. {a=1, b=2} gives "{a=1, b=2}", and an empty
        // map gives "{}".
        StringBuilder builder = CollectionUtils.newStringBuilder(map.size()).append('{');
        boolean first = true;
        for (Entry<?, ?> entry : map.entrySet()) {
            if (!first)
                builder.append(", ");
            builder.append(entry.getKey())
                   .append('=')
                   .append(entry.getValue());
            first = false;
        }
        return builder.append('}').toString();
    }

    static <V> Transformer<Entry<?, V>, V> valueFunction() {
        return (Transformer) EntrySelector.VALUE;
    }

    private enum EntrySelector implements Transformer<Entry<?, ?>, Object> {
        KEY {
            @Override
            public Object apply(Entry<?, ?> entry) {
                return entry.getKey();
            }
        },
        VALUE {
            @Override
            public Object apply(Entry<?, ?> entry) {
                return entry.getValue();
            }
        }
    }
}
