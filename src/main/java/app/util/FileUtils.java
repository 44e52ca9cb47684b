/*
 * Returns a file's name without its extension, after checking that the file and its name are
 * non-null and delegating the cut at the last '.' to StringUtils.
 */
package app.util;

import app.checks.NullChecks;
import app.text.StringUtils;

import java.io.File;

abstract class FileUtils extends FileUtilsBase
{
    public static String stripExtension(File file)
    {
        NullChecks.checkParameterNotNull(file, "<this>");
        String name = file.getName();
        NullChecks.checkExpressionNotNull(name, "name");
        return StringUtils.substringBeforeLast(name, '.', "");
    }
}
