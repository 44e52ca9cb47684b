package app.contact;

import androidx.fragment.app.Fragment;

public abstract class FragmentFactory {
    /**
     * A new fragment of the class that key names.
     */
    public static Fragment newInstance(String key) {
        try {
            return (Fragment) Class.forName(key).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(key, e);
        }
    }
}
