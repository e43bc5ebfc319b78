/*
 * Stand-in for the RenderScript support library: the base of the scripts, whose kernels are Java.
 */
package android.support.v8.renderscript;

import android.content.res.Resources;

public abstract class ScriptC extends Script {
    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
    }
}
