/*
 * Wraps the compiled "bruteconvolution" script: setters push each exported global into the script
 * and keep a Java copy, forEach_convolutionProcess checks its two allocations and launches kernel
 * slot 1, and kernel computes one output pixel by calling ScriptC_convolution.convolve on the
 * cached filter, mask size, offset and picture. Unlike ScriptC_convolution there is no left/top
 * shift, so output cell (x, y) is picture pixel (x, y), and each channel keeps the magnitude of
 * its sum whatever its sign. Filter, maskDim, maskOffset, coef, picture, w and h must be set
 * before a launch, since kernel reads only the cached fields.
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

public class ScriptC_bruteConvolution extends ScriptC {
    /**
     * The one-argument constructor looks the compiled script up as a raw resource under this name.
     */
    private static final String __rs_resource_name = "bruteconvolution";
    // Constructor
    public  ScriptC_bruteConvolution(RenderScript rs) {
        // Resolves the raw resource id in the application's own package, so the script is loaded
        // from the app that owns the RenderScript context.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                    __rs_resource_name, "raw",
                    rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_bruteConvolution(RenderScript rs, Resources resources, int id) {
        // The Element fields are built from the same rs after super; __U32 is the one
        // forEach_convolutionProcess compares both allocations against.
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
     * Each mExportVarIdx_ constant is the slot that setVar or bindAllocation addresses in the
     * script, so it has to match the order of the script's exported globals.
     */
    private final static int mExportVarIdx_filter = 0;
    private Allocation mExportVar_filter;
    /**
     * The filter is bound with bindAllocation rather than set with setVar as set_picture is;
     * get_filter returns whatever was last passed here, null included.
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
     * Setters are synchronized and write the script slot before the Java copy; getters read only
     * the copy and never query the script.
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
     * coef divides every channel sum in kernel, so it must be non-zero: integer division by zero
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

    private final static int mExportForEachIdx_convolutionProcess = 1;
    /**
     * Exposes kernel slot 1 as a Script.KernelID for use in a script group.
     */
    public Script.KernelID getKernelID_convolutionProcess() {
        return createKernelID(mExportForEachIdx_convolutionProcess, 59, null, null);
    }

    public void forEach_convolutionProcess(Allocation ain, Allocation aout) {
        forEach_convolutionProcess(ain, aout, null);
    }

    /**
     * Both allocations must hold U32 elements and agree in count, X, Y, Z, faces and mipmaps;
     * otherwise RSRuntimeException is thrown before anything is launched.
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

        // No user data is passed; sc, when not null, limits the cells the kernel visits.
        forEach(mExportForEachIdx_convolutionProcess, ain, aout, null, sc);
    }

    /**
     * Java kernel of convolutionProcess on the whole picture: the absolute value of each
     * channel's sum divided by coef, capped at 255, so edges of both signs stay.
     */
    @Override
    protected int kernel(int slot, int in, int x, int y) {
        // The mask is centred on (x, y) itself, and convolve skips neighbours outside w by h.
        int[] sum = ScriptC_convolution.convolve(mExportVar_filter, mExportVar_maskDim, mExportVar_maskOffset,
                mExportVar_picture, mExportVar_w, mExportVar_h, x, y);
        for (int c = 0; c < 3; c++) {
            // Division comes first and truncates toward zero, then the sign is dropped: with coef
            // 4, a sum of -1030 becomes -257, then 257, then 255; a sum of 6 gives 1.
            sum[c] = Math.min(255, Math.abs(sum[c] / mExportVar_coef));
        }
        // Alpha is always 255, whatever the source pixel's alpha.
        return Color.argb(255, sum[0], sum[1], sum[2]);
    }

}
