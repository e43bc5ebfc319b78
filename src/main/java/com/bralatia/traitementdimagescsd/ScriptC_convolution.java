/*
 * Applies a square mask to a picture of packed ARGB pixels through the compiled "convolution"
 * script: setters push each exported global into the script and keep a Java copy,
 * forEach_convolutionProcess validates its allocations and launches kernel slot 1, and kernel
 * computes each output cell with the static convolve, which ScriptC_bruteConvolution also calls.
 * The output allocation need not match the picture: left and top place its cell (0, 0) on the
 * picture, so a region can be filtered on its own. Every exported value, left and top included,
 * must be set before a launch, since kernel reads only the cached fields.
 */
package com.bralatia.traitementdimagescsd;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;
import android.support.v8.renderscript.Type;

public class ScriptC_convolution extends ScriptC {
    /**
     * The one-argument constructor looks the compiled script up as a raw resource under this name.
     */
    private static final String __rs_resource_name = "convolution";
    // Constructor
    public  ScriptC_convolution(RenderScript rs) {
        // Resolves the raw resource id in the application's own package, so the script comes from
        // the app that owns the RenderScript context.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_convolution(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __I32 = Element.I32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U32 = Element.U32(rs);
    }

    private Element __I32;
    private Element __ALLOCATION;
    private Element __U32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;
    /**
     * Each mExportVarIdx_ constant is the slot setVar or bindAllocation addresses, so it has to
     * match the order of the script's exported globals.
     */
    private final static int mExportVarIdx_filter = 0;
    private Allocation mExportVar_filter;
    /**
     * The filter is bound with bindAllocation instead of setVar; get_filter returns the last
     * allocation passed here, null included.
     */
    public void bind_filter(Allocation v) {
        mExportVar_filter = v;
        if (v == null) bindAllocation(null, mExportVarIdx_filter);
        else bindAllocation(v, mExportVarIdx_filter);
    }

    public Allocation get_filter() {
        return mExportVar_filter;
    }

    private final static int mExportVarIdx_filterSize = 1;
    private int mExportVar_filterSize;
    /**
     * Setters are synchronized and write the script slot before the Java copy; getters return only
     * the copy.
     */
    public synchronized void set_filterSize(int v) {
        setVar(mExportVarIdx_filterSize, v);
        mExportVar_filterSize = v;
    }

    public int get_filterSize() {
        return mExportVar_filterSize;
    }

    public FieldID getFieldID_filterSize() {
        return createFieldID(mExportVarIdx_filterSize, null);
    }

    private final static int mExportVarIdx_maskDim = 2;
    private int mExportVar_maskDim;
    public synchronized void set_maskDim(int v) {
        setVar(mExportVarIdx_maskDim, v);
        mExportVar_maskDim = v;
    }

    public int get_maskDim() {
        return mExportVar_maskDim;
    }

    public FieldID getFieldID_maskDim() {
        return createFieldID(mExportVarIdx_maskDim, null);
    }

    private final static int mExportVarIdx_maskOffset = 3;
    private int mExportVar_maskOffset;
    public synchronized void set_maskOffset(int v) {
        setVar(mExportVarIdx_maskOffset, v);
        mExportVar_maskOffset = v;
    }

    public int get_maskOffset() {
        return mExportVar_maskOffset;
    }

    public FieldID getFieldID_maskOffset() {
        return createFieldID(mExportVarIdx_maskOffset, null);
    }

    private final static int mExportVarIdx_coef = 4;
    private int mExportVar_coef;
    /**
     * coef divides each channel sum in kernel and must be non-zero, since integer division by zero
     * throws ArithmeticException.
     */
    public synchronized void set_coef(int v) {
        setVar(mExportVarIdx_coef, v);
        mExportVar_coef = v;
    }

    public int get_coef() {
        return mExportVar_coef;
    }

    public FieldID getFieldID_coef() {
        return createFieldID(mExportVarIdx_coef, null);
    }

    private final static int mExportVarIdx_picture = 5;
    private Allocation mExportVar_picture;
    public synchronized void set_picture(Allocation v) {
        setVar(mExportVarIdx_picture, v);
        mExportVar_picture = v;
    }

    public Allocation get_picture() {
        return mExportVar_picture;
    }

    public FieldID getFieldID_picture() {
        return createFieldID(mExportVarIdx_picture, null);
    }

    private final static int mExportVarIdx_w = 6;
    private int mExportVar_w;
    public synchronized void set_w(int v) {
        setVar(mExportVarIdx_w, v);
        mExportVar_w = v;
    }

    public int get_w() {
        return mExportVar_w;
    }

    public FieldID getFieldID_w() {
        return createFieldID(mExportVarIdx_w, null);
    }

    private final static int mExportVarIdx_h = 7;
    private int mExportVar_h;
    public synchronized void set_h(int v) {
        setVar(mExportVarIdx_h, v);
        mExportVar_h = v;
    }

    public int get_h() {
        return mExportVar_h;
    }

    public FieldID getFieldID_h() {
        return createFieldID(mExportVarIdx_h, null);
    }

    /**
     * Slots 8 and 9 exist only in this script; kernel adds left and top to every cell coordinate
     * before convolving.
     */
    private final static int mExportVarIdx_left = 8;
    private int mExportVar_left;
    public synchronized void set_left(int v) {
        setVar(mExportVarIdx_left, v);
        mExportVar_left = v;
    }

    public int get_left() {
        return mExportVar_left;
    }

    public FieldID getFieldID_left() {
        return createFieldID(mExportVarIdx_left, null);
    }

    private final static int mExportVarIdx_top = 9;
    private int mExportVar_top;
    public synchronized void set_top(int v) {
        setVar(mExportVarIdx_top, v);
        mExportVar_top = v;
    }

    public int get_top() {
        return mExportVar_top;
    }

    public FieldID getFieldID_top() {
        return createFieldID(mExportVarIdx_top, null);
    }

    private final static int mExportForEachIdx_convolutionProcess = 1;
    public Script.KernelID getKernelID_convolutionProcess() {
        return createKernelID(mExportForEachIdx_convolutionProcess, 59, null, null);
    }

    public void forEach_convolutionProcess(Allocation ain, Allocation aout) {
        forEach_convolutionProcess(ain, aout, null);
    }

    /**
     * Both allocations must hold U32 elements and agree in count, X, Y, Z, faces and mipmaps, or
     * RSRuntimeException is thrown before the launch.
     */
    public void forEach_convolutionProcess(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
            (tIn.getX() != tOut.getX()) ||
            (tIn.getY() != tOut.getY()) ||
            (tIn.getZ() != tOut.getZ()) ||
            (tIn.hasFaces() != tOut.hasFaces()) ||
            (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // No user data is passed; sc, when not null, limits the cells visited.
        forEach(mExportForEachIdx_convolutionProcess, ain, aout, null, sc);
    }

    /**
     * Java kernel of convolutionProcess: the cell (x, y) stands at (left + x, top + y) in the
     * picture, and the mask's sum is divided by coef and clamped to 0..255.
     */
    @Override
    protected int kernel(int slot, int in, int x, int y) {
        // With left 100 and top 50, output cell (0, 0) reads the mask around picture pixel (100,
        // 50).
        int[] sum = convolve(mExportVar_filter, mExportVar_maskDim, mExportVar_maskOffset, mExportVar_picture,
                mExportVar_w, mExportVar_h, mExportVar_left + x, mExportVar_top + y);
        for (int c = 0; c < 3; c++) {
            // Sums are divided first, truncating toward zero, then clamped: with coef 9, 1020
            // gives 113, -40 gives -4 then 0, and 2400 gives 266 then 255, so negative responses
            // turn black.
            sum[c] = Math.max(0, Math.min(255, sum[c] / mExportVar_coef));
        }
        // Alpha is always 255, whatever the source pixel's alpha.
        return Color.argb(255, sum[0], sum[1], sum[2]);
    }

    /**
     * Sums filter[j * maskDim + i] times the red, green and blue of the neighbours of (px, py)
     * that lie inside the picture (w by h).
     */
    static int[] convolve(Allocation filter, int maskDim, int maskOffset, Allocation picture, int w, int h,
                          int px, int py) {
        // A fresh array on each call, so callers may overwrite it with their clamped channels.
        int[] sum = new int[3];
        // The mask is read row-major from the X axis of filter: j picks the row and i the column
        // of a maskDim by maskDim grid.
        for (int j = 0; j < maskDim; j++) {
            for (int i = 0; i < maskDim; i++) {
                // Subtracting maskOffset centres the mask: maskDim 3 with maskOffset 1 covers px-1
                // to px+1 and py-1 to py+1.
                int nx = px + i - maskOffset;
                int ny = py + j - maskOffset;
                // Neighbours outside the picture are skipped, not clamped or mirrored, while coef
                // stays the same: a 3x3 all-ones mask at corner (0, 0) adds only 4 pixels and is
                // still divided by 9.
                if (nx >= 0 && nx < w && ny >= 0 && ny < h) {
                    int m = rsGetElementAt_uint(filter, j * maskDim + i, 0);
                    // Pixels are read as packed ARGB ints; only red, green and blue are weighted
                    // and alpha is ignored.
                    int p = rsGetElementAt_uint(picture, nx, ny);
                    // Products accumulate in int with no clamping; division and clamping happen
                    // only in the callers.
                    sum[0] += m * Color.red(p);
                    sum[1] += m * Color.green(p);
                    sum[2] += m * Color.blue(p);
                }
            }
        }
        // The raw sums may be negative or far above 255.
        return sum;
    }

}
