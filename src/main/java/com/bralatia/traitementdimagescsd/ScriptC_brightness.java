/*
 * Scales a pixel's red, green and blue by one brightness factor, capping each at 255 and keeping
 * alpha. set_brightness sends the factor to the script and keeps the Java copy that kernel reads.
 * forEach_brightnessProcess then asks for pass 1 from ain into aout, so the factor has to be set
 * before that call.
 */
package com.bralatia.traitementdimagescsd;

import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java side of the "brightness" script: each channel times brightness, capped at 255, alpha kept.
 */
public class ScriptC_brightness extends ScriptC {
    private static final String __rs_resource_name = "brightness";
    // Constructor
    public  ScriptC_brightness(RenderScript rs) {
        super(rs,
              rs.getApplicationContext().getResources(),
              rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    private final static int mExportVarIdx_brightness = 0;
    private float mExportVar_brightness;
    public synchronized void set_brightness(float v) {
        setVar(mExportVarIdx_brightness, v);
        mExportVar_brightness = v;
    }

    private final static int mExportForEachIdx_brightnessProcess = 1;
    public void forEach_brightnessProcess(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_brightnessProcess, ain, aout, null, null);
    }

    @Override
    protected int kernel(int slot, int in, int x, int y) {
        // Each product is cast to int before the cap, so fractions are dropped. With factor 1.5,
        // red 200 gives 300 and is capped to 255, and red 101 gives 151.5, which becomes 151.
        return Color.argb(Color.alpha(in),
                Math.min((int) (Color.red(in) * mExportVar_brightness), 255),
                Math.min((int) (Color.green(in) * mExportVar_brightness), 255),
                Math.min((int) (Color.blue(in) * mExportVar_brightness), 255));
    }
}
