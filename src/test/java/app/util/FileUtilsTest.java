/*
 * Checks that stripExtension drops only the last dot-suffix of the file name and ignores dots in
 * directory names.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FileUtilsTest {
    @Test
    public void stripExtensionDropsTheLastExtensionOfTheNameOnly() {
        assertEquals("a.b", FileUtils.stripExtension(new File("dir/a.b.txt")));
        assertEquals("", FileUtils.stripExtension(new File("my.dir/readme")));
    }
}
