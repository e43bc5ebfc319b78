/*
 * Spreads each colour channel away from or toward the middle value 128 by cFactor and clamps it to
 * 0..255, keeping alpha. set_cFactor sends the factor to the script and keeps the Java copy that
 * contrast reads. forEach_contrastProcess then asks for pass 1 from ain into aout.
 */
package com.bralatia.traitementdimagescsd;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java side of the "contrast" script: each channel becomes cFactor * (c - 128) + 128, clamped to
 * 0..255, alpha kept.
 */
public class ScriptC_contrast extends ScriptC {
    private static final String __rs_resource_name = "contrast";
    // Constructor
    public  ScriptC_contrast(RenderScript rs) {
        super(rs,
              rs.getApplicationContext().getResources(),
              rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    private final static int mExportVarIdx_cFactor = 0;
    private float mExportVar_cFactor;
    public synchronized void set_cFactor(float v) {
        setVar(mExportVarIdx_cFactor, v);
        mExportVar_cFactor = v;
    }

    private final static int mExportForEachIdx_contrastProcess = 1;
    public void forEach_contrastProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_contrastProcess, ain, aout, null, null);
    }

    @Override
    protected int kernel(int slot, int in, int x, int y) {
        return Color.argb(Color.alpha(in), contrast(Color.red(in)), contrast(Color.green(in)), contrast(Color.blue(in)));
    }

    private int contrast(int c) {
        // The cast truncates before the clamp. With cFactor 2, c = 200 gives 2 * 72 + 128 = 272,
        // clamped to 255, and c = 50 gives -156 + 128 = -28, clamped to 0. c = 128 stays 128 for
        // any factor.
        return Math.max(0, Math.min(255, (int) ((mExportVar_cFactor * (c - 128)) + 128)));
    }
}
