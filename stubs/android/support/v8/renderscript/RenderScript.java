/*
 * Stand-in for the RenderScript support library, which has no build on a registry and no runtime
 * on the JVM: a context with no native code behind it.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context applicationContext;

    private RenderScript(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript(ctx.getApplicationContext());
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    /** Ends the context; the stand-in has no native context, threads or memory to release. */
    public void destroy() {
    }
}
