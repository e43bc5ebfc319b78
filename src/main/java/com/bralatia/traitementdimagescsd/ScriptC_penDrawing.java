/*
 * Turns an edge picture into a pen drawing: each pixel becomes an opaque grey equal to 255 minus
 * its luminance. forEach_penDrawingProcess asks for pass 1 from ain into aout, with no variable to
 * set first.
 */
package com.bralatia.traitementdimagescsd;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java side of the "penDrawing" script: dark strokes on white, the grey 255 minus the brightness
 * of the Sobel edge that comes in.
 */
public class ScriptC_penDrawing extends ScriptC {
    private static final String __rs_resource_name = "pendrawing";
    // Constructor
    public  ScriptC_penDrawing(RenderScript rs) {
        super(rs,
              rs.getApplicationContext().getResources(),
              rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    private final static int mExportForEachIdx_penDrawingProcess = 1;
    public void forEach_penDrawingProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_penDrawingProcess, ain, aout, null, null);
    }

    @Override
    protected int kernel(int slot, int in, int x, int y) {
        // With weights 0.3, 0.59 and 0.11, a black input (no edge) gives 255, white paper, and the
        // stronger the edge the darker the stroke. Alpha is forced to 255 whatever the input's.
        int grey = 255 - (int) (0.3 * Color.red(in) + 0.59 * Color.green(in) + 0.11 * Color.blue(in));
        return Color.argb(255, grey, grey, grey);
    }
}
