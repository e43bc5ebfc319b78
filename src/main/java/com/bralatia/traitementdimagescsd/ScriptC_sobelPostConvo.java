/*
 * Merges two Sobel direction results into one edge strength per channel. The input pixel comes
 * through ain, and the matching pixel of the other pass is read from otherResult at the same x and
 * y. Each channel becomes the length of the two-value vector, capped at 255, with alpha forced
 * opaque. set_otherResult must be called before forEach_sobelProcess, since the kernel reads the
 * Java copy it stores.
 */
package com.bralatia.traitementdimagescsd;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java side of the "sobelPostConvo" script: joins the two Sobel passes, sqrt(a * a + b * b) in
 * each channel, capped at 255. The first pass is the input, the second the global otherResult.
 */
public class ScriptC_sobelPostConvo extends ScriptC {
    private static final String __rs_resource_name = "sobelpostconvo";
    // Constructor
    public  ScriptC_sobelPostConvo(RenderScript rs) {
        super(rs,
              rs.getApplicationContext().getResources(),
              rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    private final static int mExportVarIdx_otherResult = 0;
    private Allocation mExportVar_otherResult;
    public synchronized void set_otherResult(Allocation v) {
        setVar(mExportVarIdx_otherResult, v);
        mExportVar_otherResult = v;
    }

    private final static int mExportForEachIdx_sobelProcess = 1;
    public void forEach_sobelProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_sobelProcess, ain, aout, null, null);
    }

    @Override
    protected int kernel(int slot, int in, int x, int y) {
        // otherResult is read at the input's own coordinates, so it has to cover every x and y of
        // ain.
        int other = rsGetElementAt_uint(mExportVar_otherResult, x, y);
        return Color.argb(255, norm(Color.red(in), Color.red(other)), norm(Color.green(in), Color.green(other)),
                norm(Color.blue(in), Color.blue(other)));
    }

    private static int norm(int a, int b) {
        // Example: 3 and 4 give 5, while 200 and 200 give about 282.8, capped to 255. Channels are
        // at most 255, so a * a + b * b stays far below int overflow.
        return Math.min(255, (int) Math.sqrt(a * a + b * b));
    }
}
