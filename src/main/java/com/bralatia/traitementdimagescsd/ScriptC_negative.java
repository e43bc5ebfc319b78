/*
 * Inverts each colour channel of a pixel, keeping alpha. forEach_negativeProcess asks for pass 1
 * from ain into aout; nothing has to be set first.
 */
package com.bralatia.traitementdimagescsd;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java side of the "negative" script: 255 - c in each channel, alpha kept.
 */
public class ScriptC_negative extends ScriptC {
    private static final String __rs_resource_name = "negative";
    // Constructor
    public  ScriptC_negative(RenderScript rs) {
        super(rs,
              rs.getApplicationContext().getResources(),
              rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    private final static int mExportForEachIdx_negativeProcess = 1;
    public void forEach_negativeProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_negativeProcess, ain, aout, null, null);
    }

    @Override
    protected int kernel(int slot, int in, int x, int y) {
        // Example: (10, 200, 255) becomes (245, 55, 0). Applying the kernel twice gives back the
        // input.
        return Color.argb(Color.alpha(in), 255 - Color.red(in), 255 - Color.green(in), 255 - Color.blue(in));
    }
}
