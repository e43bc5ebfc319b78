/*
 * One kernel serves three passes, told apart by the slot that each forEach_* call passes. Slot 3
 * turns a pixel grey unless its kept channel is the largest, slot 1 scales HSV saturation, and any
 * other slot (colorisation's 2) replaces the hue. Each set_* call stores its value both in the
 * script and in the Java copy the kernel reads, so a pass's values must be set before its
 * forEach_* call.
 */
package com.bralatia.traitementdimagescsd;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java side of the "hsvFilters" script: saturation, colorisation (a new hue, 35 for sepia) and
 * grey scale, which keeps the pixels whose colorToKeep channel (1 red, 2 green, 3 blue) is their
 * largest when colorToKeep is not 0.
 */
public class ScriptC_hsvFilters extends ScriptC {
    private static final String __rs_resource_name = "hsvfilters";
    // Constructor
    public  ScriptC_hsvFilters(RenderScript rs) {
        super(rs,
              rs.getApplicationContext().getResources(),
              rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    private final static int mExportVarIdx_saturationPercentage = 0;
    private float mExportVar_saturationPercentage;
    public synchronized void set_saturationPercentage(float v) {
        setVar(mExportVarIdx_saturationPercentage, v);
        mExportVar_saturationPercentage = v;
    }

    private final static int mExportVarIdx_newH = 1;
    private int mExportVar_newH;
    public synchronized void set_newH(int v) {
        setVar(mExportVarIdx_newH, v);
        mExportVar_newH = v;
    }

    private final static int mExportVarIdx_sepia = 2;
    private boolean mExportVar_sepia;
    public synchronized void set_sepia(boolean v) {
        setVar(mExportVarIdx_sepia, v);
        mExportVar_sepia = v;
    }

    private final static int mExportVarIdx_colorToKeep = 3;
    private int mExportVar_colorToKeep;
    public synchronized void set_colorToKeep(int v) {
        setVar(mExportVarIdx_colorToKeep, v);
        mExportVar_colorToKeep = v;
    }

    private final static int mExportForEachIdx_saturationProcess = 1;
    public void forEach_saturationProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_saturationProcess, ain, aout, null, null);
    }

    private final static int mExportForEachIdx_colorisationProcess = 2;
    public void forEach_colorisationProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_colorisationProcess, ain, aout, null, null);
    }

    private final static int mExportForEachIdx_greyScaleProcess = 3;
    public void forEach_greyScaleProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_greyScaleProcess, ain, aout, null, null);
    }

    @Override
    protected int kernel(int slot, int in, int x, int y) {
        int r = Color.red(in);
        int g = Color.green(in);
        int b = Color.blue(in);
        if (slot == mExportForEachIdx_greyScaleProcess) {
            // colorToKeep 1 picks red and 2 picks green; 3 and every other value pick blue. The
            // next line rules out 0, so with 0 every pixel goes grey.
            int kept = mExportVar_colorToKeep == 1 ? r : (mExportVar_colorToKeep == 2 ? g : b);
            // The test is >=, so a tie keeps the pixel. With colorToKeep 1, (200, 100, 50) is
            // returned unchanged; with 2 it gives mono = 60 + 59 + 5.5 = 124.5, truncated to 124.
            if (mExportVar_colorToKeep != 0 && kept >= Math.max(r, Math.max(g, b)))
                return in;
            int mono = (int) (0.3 * r + 0.59 * g + 0.11 * b);
            return Color.argb(Color.alpha(in), mono, mono, mono);
        }
        // Only the saturation and colorisation passes get here. The array holds hue in degrees,
        // then saturation and value in 0..1.
        float[] hsv = new float[3];
        Color.RGBToHSV(r, g, b, hsv);
        // Scaled saturation is clamped to 0..1, so a factor of 0 gives a grey at the largest
        // channel's level. Colorisation keeps saturation and value and sets the hue, using 35
        // whenever sepia is true, whatever newH holds.
        if (slot == mExportForEachIdx_saturationProcess)
            hsv[1] = Math.max(0, Math.min(1, hsv[1] * mExportVar_saturationPercentage));
        else
            hsv[0] = mExportVar_sepia ? 35 : mExportVar_newH;
        return Color.HSVToColor(Color.alpha(in), hsv);
    }
}
