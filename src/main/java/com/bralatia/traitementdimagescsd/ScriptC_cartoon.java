package com.bralatia.traitementdimagescsd;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java side of the "cartoon" script: the contrasted picture that comes in, black where the Sobel
 * edge of the global picture is strong.
 */
public class ScriptC_cartoon extends ScriptC {
    private static final String __rs_resource_name = "cartoon";
    // Constructor
    public  ScriptC_cartoon(RenderScript rs) {
        super(rs,
              rs.getApplicationContext().getResources(),
              rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    /** The brightness above which an edge is drawn black */
    private final static int EDGE_THRESHOLD = 128;

    private final static int mExportVarIdx_picture = 0;
    private Allocation mExportVar_picture;
    public synchronized void set_picture(Allocation v) {
        setVar(mExportVarIdx_picture, v);
        mExportVar_picture = v;
    }

    private final static int mExportForEachIdx_cartoonProcess = 1;
    public void forEach_cartoonProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_cartoonProcess, ain, aout, null, null);
    }

    @Override
    protected int kernel(int slot, int in, int x, int y) {
        int edge = rsGetElementAt_uint(mExportVar_picture, x, y);
        int strength = (int) (0.3 * Color.red(edge) + 0.59 * Color.green(edge) + 0.11 * Color.blue(edge));
        return strength > EDGE_THRESHOLD ? Color.BLACK : in;
    }
}
