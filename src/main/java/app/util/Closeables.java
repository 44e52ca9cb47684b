/*
 * Closes a resource in a way suited to a finally block. With no pending failure, any error from
 * close propagates. With a pending failure, the close error is added to it as suppressed and
 * swallowed. Checked exceptions are rethrown without being declared.
 */
package app.util;

import app.lang.ThrowableUtils;

import java.io.Closeable;

public abstract class Closeables
{
    public static final void closeAndSuppress(Closeable closeable, Throwable th)
    {
        try
        {
            // A null resource is ignored.
            if(closeable != null)
            {
                if(th == null)
                {
                    closeable.close();
                } else
                {
                    try
                    {
                        closeable.close();
                    }
                    catch(Throwable th1)
                    {
                        ThrowableUtils.addSuppressed(th, th1);
                    }
                }
            }
        }
        catch(Throwable thrown)
        {
            // Any throwable from close, checked or not, leaves this method unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked, so at runtime the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
