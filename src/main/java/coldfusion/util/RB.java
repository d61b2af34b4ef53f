package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Resource bundle lookup: the messages of a class stand in the bundle "RB" of its package.
 */
public class RB {

    public static String getString(Class<?> cls, String key) {
        // The bundle is the package name plus ".RB", for example coldfusion.util.RB. A missing key
        // throws MissingResourceException.
        return ResourceBundle.getBundle(cls.getPackage().getName() + ".RB").getString(key);
    }

    public static String getString(Class<?> cls, String key, Object arg) {
        // The argument fills {0}, and single quotes in the pattern act as escapes.
        return MessageFormat.format(getString(cls, key), arg);
    }
}
