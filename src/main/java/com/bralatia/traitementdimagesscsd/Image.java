/*
 * Holds one picture as a bitmap plus two packed ARGB arrays, and applies colour, tone and
 * convolution filters to the whole picture or to an inclusive rectangle. Several filters come in
 * two forms: a RenderScript overload that takes a Context and a plain CPU loop. Filters read
 * pixels from tempPixTabRGB, write into pixTabRGB, then push the area they touched into the
 * bitmap. setProcessType, called first by every public filter, decides when pixTabRGB is committed
 * into tempPixTabRGB. Repeating the same filter therefore re-reads one source instead of stacking,
 * while switching to another filter builds on the last result. resetImage returns to the picture
 * given to the constructor.
 */
package com.bralatia.traitementdimagesscsd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import com.bralatia.traitementdimagescsd.ScriptC_brightness;
import com.bralatia.traitementdimagescsd.ScriptC_bruteConvolution;
import com.bralatia.traitementdimagescsd.ScriptC_cartoon;
import com.bralatia.traitementdimagescsd.ScriptC_contrast;
import com.bralatia.traitementdimagescsd.ScriptC_convolution;
import com.bralatia.traitementdimagescsd.ScriptC_hsvFilters;
import com.bralatia.traitementdimagescsd.ScriptC_negative;
import com.bralatia.traitementdimagescsd.ScriptC_penDrawing;
import com.bralatia.traitementdimagescsd.ScriptC_sobelPostConvo;

import java.util.Random;

/**
 * Every Rect passed in uses inclusive right and bottom edges, so the whole picture is (0, 0, w -
 * 1, h - 1); the filters and helpers index y * w + x with it directly and do no bounds checks.
 */
public class Image {
    /**
     * Kept unchanged so that resetImage can rebuild both arrays and the working bitmap from it.
     */
    private final Bitmap initialBitmap;
    /**
     * Bitmap handed out by getBitmap; each filter updates only the rectangle it processed, so
     * pixels outside it keep their earlier values.
     */
    private Bitmap modifiedBitmap;
    private int w;
    private int h;
    /**
     * Working result in row-major order at index y * w + x; every filter writes here.
     */
    private int[] pixTabRGB;
    /**
     * Source every filter reads from; it holds the last committed result, so applying a filter
     * again with new settings starts from the same pixels instead of its own previous output.
     */
    private int[] tempPixTabRGB;
    /**
     * Filter that last wrote pixTabRGB, or NONE once that result has been committed into
     * tempPixTabRGB.
     */
    private Processings lastAction = Processings.NONE;

    /**
     * Processing kinds with fixed codes 0 to 18 in declaration order; this class only compares the
     * constants, while getValue exposes the code.
     */
    public enum Processings {
        NONE(0), DYNAMIC(1), BRIGHTNESS(2), CONTRAST(3), COLORIZATION(4), MONOCHROME(5), BLURR(6), LAPLACIEN(7), RED(8), BLUE(9), GREEN(10), TEINTE(11), SOBEL(12), GBLUR(13), PENDRAWING(14), CARTOON(15), NEGATIVE(16), SATURATION(17), SEPIA(18);
        private int mValue;

        private Processings(int value) {
            this.mValue = value;
        }

        int getValue() {
            return this.mValue;
        }
    }

    /***
     * Constructor
     * Allocation of bitmap's size memory's array
     * Initialization of the bitmap provided
     * The initialization of pixTab
     * @param bitmap
     */

    public Image(Bitmap bitmap) {
        // Both bitmaps start from the given picture; initialBitmap is the one resetImage later
        // restores from.
        this.initialBitmap = Bitmap.createBitmap(bitmap);
        this.modifiedBitmap = Bitmap.createBitmap(bitmap);
        this.w = bitmap.getWidth();
        this.h = bitmap.getHeight();
        // Both arrays hold w * h pixels and start equal, so the first filter reads the untouched
        // picture.
        this.pixTabRGB = new int[this.w * this.h];
        this.tempPixTabRGB = new int[this.w*this.h];
        bitmap.getPixels(this.pixTabRGB, 0, this.w, 0, 0, this.w, this.h);
        System.arraycopy(this.pixTabRGB,0,this.tempPixTabRGB,0,this.w*this.h);
    }

    /***
     * Copies pixTab into the given array
     * @param pixTab
     */
    public void getPixels(int[] pixTab) {
        // Copies the working result, which may hold a filter that is not yet committed; the target
        // array needs at least w * h entries.
        System.arraycopy(this.pixTabRGB, 0, pixTab, 0, this.w * this.h);

    }

    /***
     * Replaces pixTab with the given array and updates the bitmap
     * @param pixTab
     */
    public void setPixels(int[] pixTab) {
        // The pixels go into pixTabRGB and the bitmap only; tempPixTabRGB keeps its content, so
        // the next filter still reads from there unless setProcessType commits pixTabRGB first.
        System.arraycopy(pixTab, 0, this.pixTabRGB, 0, this.w * this.h);
        this.modifiedBitmap.setPixels(this.pixTabRGB, 0, this.w, 0, 0, this.w, this.h);
    }


    /***
     * Getter for the bitmap
     * @return
     */
    public Bitmap getBitmap() {
        return this.modifiedBitmap;
    }

    /***
     * To restore initial image in case of filters's fiasco
     */
    public void resetImage() {
        // New arrays are loaded from a fresh bitmap made from initialBitmap, so both the result
        // and the filter source return to the original picture; lastAction is left as it is.
        this.modifiedBitmap = Bitmap.createBitmap(this.initialBitmap);
        this.pixTabRGB = new int[this.w * this.h];
        this.tempPixTabRGB = new int[this.w*this.h];
        this.modifiedBitmap.getPixels(this.pixTabRGB, 0, this.w, 0, 0, this.w, this.h);
        System.arraycopy(this.pixTabRGB,0,this.tempPixTabRGB,0,this.w*this.h);
    }

    /***
     * To change a filter by another, after a filter's application
     */
    public void resetFilter() {
        // Passing NONE commits the last filter's output into tempPixTabRGB when a filter had run,
        // so whatever filter comes next starts from that output.
        this.setProcessType(Processings.NONE);
    }

    /***
     * Set and make available the current filter
     * @param process
     */
    private void setProcessType(Processings process) {
        // The copy happens only when a different filter follows one that is not yet committed.
        // Example: BRIGHTNESS twice keeps reading the same source; BRIGHTNESS then CONTRAST first
        // copies the brightened pixels into tempPixTabRGB; after NONE nothing is copied.
        if(this.lastAction!=process && this.lastAction!=Processings.NONE)
            System.arraycopy(this.pixTabRGB,0,this.tempPixTabRGB,0,this.w*this.h);
        this.lastAction = process;
    }

    /**
     * Pushes all of pixTabRGB to the bitmap; used by the filters that always cover the whole
     * picture.
     */
    private void applyChangesOnBitmap() { this.modifiedBitmap.setPixels(this.pixTabRGB, 0, this.w, 0, 0, this.w, this.h); }

    /***
     * Use to set rect changes on bitmap
     * @param xStart
     * @param yStart
     * @param xEnd
     * @param yEnd
     */
    private void applyChangesOnBitmap(int xStart, int yStart, int xEnd, int yEnd) {

        // The offset and the stride w pick the rectangle out of the full-size array, and the
        // inclusive edges give width xEnd - xStart + 1. Example: w = 10 and rect (2, 1)-(4, 2)
        // start at index 12 and write 3 by 2 pixels.
        this.modifiedBitmap.setPixels(this.pixTabRGB, yStart * this.w + xStart, this.w, xStart, yStart, xEnd - xStart + 1, yEnd - yStart + 1);
    }

    /**
     * Copies an inclusive rectangle of tempPixTabRGB into a dense array whose row length is the
     * rectangle width, one arraycopy per row. Example: w = 10 and (2, 1)-(4, 2) copy 3 pixels from
     * index 12 and 3 from index 22 into slots 0 and 3 of a 6-entry array.
     */
    private int[] createSubArray (int xStart, int yStart, int xEnd, int yEnd) {
        int inSubW = xEnd - xStart + 1;
        int inSubH = yEnd - yStart +1;
        int[] subRect = new int[inSubW*inSubH];

        for(int i=0; i<inSubH; i++) {
            System.arraycopy(this.tempPixTabRGB,w*(i+yStart)+xStart,subRect,i*inSubW, inSubW);
        }

        return subRect;
    }

    /**
     * Reverse of createSubArray, but the target is pixTabRGB, so the committed source stays
     * unchanged.
     */
    private void copySubArrayToPixtab(int[] subRect, int xStart, int yStart, int xEnd, int yEnd) {
        int inSubW = xEnd - xStart + 1;
        int inSubH = yEnd - yStart + 1;

        for(int i=0; i<inSubH; i++) {
            System.arraycopy(subRect,i*inSubW,this.pixTabRGB,w*(i+yStart)+xStart, inSubW);
        }
    }

    /**
     * For the whole picture the source array itself is returned, not a copy; the RenderScript
     * convolution tests for that identity to tell the two cases apart.
     */
    private int[] getSourceTab(Rect inputRect) {
        boolean rectModified = (inputRect.left != 0 || inputRect.top != 0 || (inputRect.right) != this.w - 1 || (inputRect.bottom) != this.h - 1);

        return rectModified ? createSubArray(inputRect.left, inputRect.top, inputRect.right, inputRect.bottom) : this.tempPixTabRGB;
    }

    /**
     * Each pixel is one unsigned 32-bit element, matching a packed ARGB int, and the size is the
     * inclusive rectangle, so the Java arrays and the allocations share one layout.
     */
    private Type getType(RenderScript rs, Rect inputRect) {
        int inSubW = inputRect.right - inputRect.left + 1;
        int inSubH = inputRect.bottom - inputRect.top + 1;

        Type.Builder tBuilder = new Type.Builder(rs, Element.U32(rs));
        tBuilder.setX(inSubW);
        tBuilder.setY(inSubH);
        return tBuilder.create();
    }

    /**
     * A partial area is first read back into subRect, overwriting the source copy, and then spread
     * into its place in pixTabRGB; the whole picture goes straight into pixTabRGB because both
     * have the same layout.
     */
    private void copyToDestTab(Allocation data, int[] subRect, Rect inputRect) {
        boolean rectModified = (inputRect.left != 0 || inputRect.top != 0 || (inputRect.right) != this.w - 1 || (inputRect.bottom) != this.h - 1);
        int inSubW = inputRect.right - inputRect.left + 1;
        int inSubH = inputRect.bottom - inputRect.top + 1;

        if(rectModified) {
            data.copy2DRangeTo(0, 0, inSubW, inSubH, subRect);
            copySubArrayToPixtab(subRect, inputRect.left, inputRect.top, inputRect.right, inputRect.bottom);
        } else {
            data.copy2DRangeTo(0, 0, this.w, this.h, this.pixTabRGB);
        }
    }

    /***
     * Use for set the brightness level
     *
     * @param brightness
     */
    public void setBrightnessLevel(float brightness, Context context, Rect rect) {
        // Every RenderScript filter here follows the same order: commit state, take the source
        // pixels, create a context and two allocations of the area's size, run the kernel from
        // data into output, copy the result back, destroy the context, then update the bitmap. The
        // brightness factor reaches the kernel unchanged.
        this.setProcessType(Processings.BRIGHTNESS);
        int[] subRect = getSourceTab(rect);

        RenderScript rs = RenderScript.create(context);
        Type t = getType(rs,rect);

        Allocation data = Allocation.createTyped(rs,t);
        Allocation output = Allocation.createTyped(rs,t);

        ScriptC_brightness brightnessScript = new ScriptC_brightness(rs);
        brightnessScript.set_brightness(brightness);

        // The width and height here must equal those given to getType, so that the dense subRect
        // rows line up with the allocation rows.
        data.copy2DRangeFrom(0,0,rect.right-rect.left+1,rect.bottom-rect.top+1,subRect);
        brightnessScript.forEach_brightnessProcess(data,output);

        copyToDestTab(output,subRect,rect);
        // Destroying the context also releases the allocations and the script made on it.
        rs.destroy();

        // The bitmap can be updated after rs.destroy because the result already sits in pixTabRGB.
        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    /***
     * Use for set the brightness level
     *
     * @param brightness
     */
    public void setBrightnessLevel(float brightness, Rect rect) {
        // Multiplies each channel by brightness, truncates and keeps alpha; it reads the committed
        // source, so moving a slider does not compound.
        this.setProcessType(Processings.BRIGHTNESS);

        for (int y = rect.top; y <= rect.bottom; y++) {
            for (int x = rect.left; x <= rect.right; x++) {
                int p = this.tempPixTabRGB[y * this.w + x];

                int a = Color.alpha(p);
                int r = Color.red(p);
                int g = Color.green(p);
                int b = Color.blue(p);

                // Change brightness:
                r = (int)(r * brightness);
                // Only the upper end is capped. Example: 200 * 1.5 = 300 becomes 255, while 200 *
                // 0.5 gives 100.
                r = Math.min(r, 255);

                g = (int)(g * brightness);
                g = Math.min(g, 255);

                b = (int)(b * brightness);
                b = Math.min(b, 255);

                this.pixTabRGB[y * this.w + x]  = Color.argb(a, r, g, b);
            }
        }

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    /***
     * Method to change the saturation level
     */
    public void setSaturation(int saturation, Context context, Rect rect) {
        this.setProcessType(Processings.SATURATION);
        int[] subRect = getSourceTab(rect);
        // The percentage becomes a factor: 100 keeps saturation, 50 halves it, 150 raises it by
        // half.
        float p_s = saturation / 100f;

        RenderScript rs = RenderScript.create(context);
        Type t = getType(rs,rect);

        Allocation data = Allocation.createTyped(rs,t);
        Allocation output = Allocation.createTyped(rs,t);

        ScriptC_hsvFilters saturationScript = new ScriptC_hsvFilters(rs);
        saturationScript.set_saturationPercentage(p_s);

        data.copy2DRangeFrom(0,0,rect.right-rect.left+1,rect.bottom-rect.top+1,subRect);
        saturationScript.forEach_saturationProcess(data,output);

        copyToDestTab(output,subRect,rect);
        rs.destroy();

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    public void setSaturation(int saturation, Rect rect) {
        this.setProcessType(Processings.SATURATION);
        float p_s = saturation / 100f;
        for (int y = rect.top; y <= rect.bottom; y++) {
            for (int x = rect.left; x <= rect.right; x++) {
                int p = this.tempPixTabRGB[y * this.w + x];

                int a = Color.alpha(p);
                int r = Color.red(p);
                int g = Color.green(p);
                int b = Color.blue(p);

                // Change saturation
                float[] hsv = new float[3];
                // Each pixel goes to hue, saturation and value; only saturation is scaled, and the
                // pixel is rebuilt with its old alpha.
                Color.RGBToHSV(r, g, b, hsv);
                hsv[1] *= p_s;
                // Clamping to 0..1 keeps a factor above 1 in range, e.g. 0.8 * 1.5 = 1.2 becomes
                // 1.
                hsv[1] = Math.max(0, Math.min(1, hsv[1]));

                this.pixTabRGB[y * this.w + x]  = Color.HSVToColor(a, hsv);
            }
        }

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    /***
     * Method to change the contrast level
     */
    public void setContrast(int contrast, Context context, Rect rect) {
        // The factor computed below is 1 for contrast 0 and grows as contrast nears 259. Example:
        // contrast 120 gives (375 * 259) / (139 * 255) = 97125 / 35445, about 2.74; the int
        // product is built first and only then cast to float.
        this.setProcessType(Processings.CONTRAST);
        int[] subRect = getSourceTab(rect);
        //factor
        float cf = (float) ((contrast + 255) * 259) / ((259 - contrast) * 255);

        RenderScript rs = RenderScript.create(context);
        Type t = getType(rs,rect);

        Allocation data = Allocation.createTyped(rs,t);
        Allocation output = Allocation.createTyped(rs,t);

        ScriptC_contrast contrastScript = new ScriptC_contrast(rs);
        contrastScript.set_cFactor(cf);

        data.copy2DRangeFrom(0,0,rect.right-rect.left+1,rect.bottom-rect.top+1,subRect);
        contrastScript.forEach_contrastProcess(data,output);

        copyToDestTab(output,subRect,rect);
        rs.destroy();

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    public void setContrast(int contrast, Rect rect) {
        // Each channel is stretched around 128 by the factor, then clamped.
        this.setProcessType(Processings.CONTRAST);
        //factor
        float cf = (float) ((contrast + 255) * 259) / ((259 - contrast) * 255);

        for (int y = rect.top; y <= rect.bottom; y++) {
            for (int x = rect.left; x <= rect.right; x++) {
                int p = this.tempPixTabRGB[y * this.w + x];

                int a = Color.alpha(p);
                int r = Color.red(p);
                int g = Color.green(p);
                int b = Color.blue(p);

                // Change contrast:
                r = (int) ((cf * (r - 128)) + 128);  // apply cf & convert for the middle
                // Example with factor 2.74: 160 gives 2.74 * 32 + 128 = 215.7, truncated to 215;
                // 50 gives -85.7, truncated to -85 and clamped to 0.
                r = (r < 0 ? 0 : (r > 255 ? 255 : r)); // constraint in 0..255 interval

                g = (int) ((cf * (g - 128)) + 128); // apply cf & convert for the middle
                g = (g < 0 ? 0 : (g > 255 ? 255 : g)); // constraint in 0..255 interval

                b = (int) ((cf * (b - 128)) + 128); // apply cf & convert for the middle
                b = (b < 0 ? 0 : (b > 255 ? 255 : b)); // constraint in 0..255 interval

                this.pixTabRGB[y * this.w + x]  = Color.argb(a, r, g, b);
            }
        }

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    /***
     * Method to change the color level
     * <br /> Take a new fixed color level, when the sepia level is enable a fixed sepia color's level is applied;
     */
    public void colorisation(boolean sepia, boolean other, int otherH, Context context, Rect rect) {
        this.setProcessType(Processings.COLORIZATION);
        int H = otherH;

        // H keeps otherH unless neither option is set; then one random hue from 0 to 360 is drawn
        // for the whole area. With sepia set, the kernel receives the sepia flag together with H.
        if (!other && !sepia) {
            Random rand = new Random();
            H = rand.nextInt(361);
        }
        int[] subRect = getSourceTab(rect);

        RenderScript rs = RenderScript.create(context);
        Type t = getType(rs,rect);

        Allocation data = Allocation.createTyped(rs,t);
        Allocation output = Allocation.createTyped(rs,t);

        ScriptC_hsvFilters colorisationScript = new ScriptC_hsvFilters(rs);

        data.copy2DRangeFrom(0,0,rect.right-rect.left+1,rect.bottom-rect.top+1,subRect);
        colorisationScript.set_newH(H);
        colorisationScript.set_sepia(sepia);
        colorisationScript.forEach_colorisationProcess(data,output);

        copyToDestTab(output,subRect,rect);
        rs.destroy();

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    public void colorisation(boolean sepia, boolean other, int otherH, Rect rect) {
        this.setProcessType(Processings.COLORIZATION);
        Random rand = new Random();
        // The random hue is drawn on every call but used only when neither sepia nor other is set;
        // drawing it once outside the loops gives every pixel the same hue.
        int randomH = rand.nextInt(361);

        for (int y = rect.top; y <= rect.bottom; y++) {
            for (int x = rect.left; x <= rect.right; x++) {
                int p = this.tempPixTabRGB[y * w + x];

                int a = Color.alpha(p);
                int r = Color.red(p);
                int g = Color.green(p);
                int b = Color.blue(p);

                float[] hsv = new float[3];
                Color.RGBToHSV(r, g, b, hsv);

                // Only the hue is replaced, so saturation and value stay per pixel and light and
                // dark areas survive; sepia wins over other when both are set.
                if (sepia) {
                    hsv[0] = 35;
                }
                else {
                    if (other) {
                        hsv[0] = otherH;
                    } else {
                        hsv[0] = randomH;
                    }
                }

                this.pixTabRGB[y * w + x] = Color.HSVToColor(a, hsv);
            }
        }
        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    /***
     * Method to get the gray scale
     */
    public void grayscale(Context context, Rect rect) {
        this.setProcessType(Processings.MONOCHROME);
        int[] subRect = getSourceTab(rect);

        RenderScript rs = RenderScript.create(context);
        Type t = getType(rs,rect);

        Allocation data = Allocation.createTyped(rs,t);
        Allocation output = Allocation.createTyped(rs,t);

        ScriptC_hsvFilters monochromeScript = new ScriptC_hsvFilters(rs);

        data.copy2DRangeFrom(0,0,rect.right-rect.left+1,rect.bottom-rect.top+1,subRect);
        monochromeScript.forEach_greyScaleProcess(data,output);

        copyToDestTab(output,subRect,rect);
        rs.destroy();

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
        // Over the whole picture the result is committed at once by switching to NONE, so a second
        // grey scale works on the grey output; a partial area stays uncommitted and can be redone
        // from the same source.
        if(rect.left == 0 && rect.top == 0 & rect.right == this.w - 1 && rect.bottom == this.h - 1)
            this.setProcessType(Processings.NONE);
    }

    public void grayscale(Rect rect) {
        this.setProcessType(Processings.MONOCHROME);

        for (int y = rect.top; y <= rect.bottom; y++) {
            for (int x = rect.left; x <= rect.right; x++) {
                int p = this.tempPixTabRGB[y * this.w + x];
                int a = Color.alpha(p);
                int r = Color.red(p);
                int b = Color.blue(p);
                int g = Color.green(p);

                // Weighted mix of the three channels, truncated. Example: r = 200, g = 100, b = 50
                // gives 60 + 59 + 5.5 = 124.5, stored as 124 in all three channels.
                int mono = (int) (0.3 * r + 0.59 * g + 0.11 * b);
                p = Color.argb(a, mono, mono, mono);
                this.pixTabRGB[y * this.w + x] = p;
            }
        }

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
        if(rect.left == 0 && rect.top == 0 & rect.right == this.w - 1 && rect.bottom == this.h - 1)
            this.setProcessType(Processings.NONE);
    }

    /***
     * Inverts the colors of the given area
     */
    public void negative(Context context, Rect rect) {
        this.setProcessType(Processings.NEGATIVE);
        int[] subRect = getSourceTab(rect);

        RenderScript rs = RenderScript.create(context);
        Type t = getType(rs,rect);

        Allocation data = Allocation.createTyped(rs,t);
        Allocation output = Allocation.createTyped(rs,t);

        ScriptC_negative negativeScript = new ScriptC_negative(rs);

        data.copy2DRangeFrom(0,0,rect.right-rect.left+1,rect.bottom-rect.top+1,subRect);
        negativeScript.forEach_negativeProcess(data,output);

        copyToDestTab(output,subRect,rect);
        rs.destroy();

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
        if(rect.left == 0 && rect.top == 0 & rect.right == this.w - 1 && rect.bottom == this.h - 1)
            this.setProcessType(Processings.NONE);
    }

    public void negative(Rect rect) {
        this.setProcessType(Processings.NEGATIVE);

        for (int y = rect.top; y <= rect.bottom; y++) {
            for (int x = rect.left; x <= rect.right; x++) {
                int p = this.tempPixTabRGB[y * this.w + x];
                int a = Color.alpha(p);
                int r = Color.red(p);
                int b = Color.blue(p);
                int g = Color.green(p);
                // Each channel becomes 255 minus itself, e.g. 30 becomes 225, and alpha is kept.
                // On the whole picture the result is committed, so a second call restores the
                // picture.
                r = 255 - r;
                b = 255 - b;
                g = 255 - g;
                p = Color.argb(a, r, g, b);
                this.pixTabRGB[y * this.w + x] = p;
            }
        }

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
        if(rect.left == 0 && rect.top == 0 & rect.right == this.w - 1 && rect.bottom == this.h - 1)
            this.setProcessType(Processings.NONE);
    }

    /***
     * Keeps one color channel ('r', 'g', otherwise blue)
     * @param color
     */
    public void evidence(char color, Context context, Rect rect) {
        // Any char other than 'r' or 'g' selects blue, both for the recorded kind and for the code
        // handed to the kernel: 1 red, 2 green, 3 blue.
        this.setProcessType((color == 'r') ? Processings.RED : ((color == 'g') ? Processings.GREEN : Processings.BLUE));
        int[] subRect = getSourceTab(rect);

        int colorToKeep = (color == 'r') ? 1 : ((color == 'g') ? 2 : 3);

        RenderScript rs = RenderScript.create(context);
        Type t = getType(rs,rect);

        Allocation data = Allocation.createTyped(rs,t);
        Allocation output = Allocation.createTyped(rs,t);

        ScriptC_hsvFilters monochromeScript = new ScriptC_hsvFilters(rs);

        data.copy2DRangeFrom(0,0,rect.right-rect.left+1,rect.bottom-rect.top+1,subRect);
        monochromeScript.set_colorToKeep(colorToKeep);
        // colorToKeep is the only difference from grayscale, which never sets it on its own fresh
        // script instance.
        monochromeScript.forEach_greyScaleProcess(data,output);

        copyToDestTab(output,subRect,rect);
        rs.destroy();

        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
        if(rect.left == 0 && rect.top == 0 & rect.right == this.w - 1 && rect.bottom == this.h - 1)
            this.setProcessType(Processings.NONE);
    }

    /***
     * Mean blur with a mask of ones
     */
    public void blur(int size, Context context, Rect rect) {
        this.setProcessType(Processings.BLURR);
        // size is the element count, not the side: convolution takes the integer square root as
        // the side. Example: size 9 gives a 3 by 3 mask of ones with coef 9, the mean of nine
        // pixels.
        int[] mask = new int[size];
        int coef = size;

        for (int x = 0; x < mask.length; x++) {
            mask[x] = 1;
        }

        convolution(mask, coef, context, rect);
        // convolution has already written pixTabRGB; this only pushes the area to the bitmap.
        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    /***
     * Gaussian blur with a size x size mask
     */
    public void gaussianBlur(int size, Context context, Rect rect) {
        this.setProcessType(Processings.GBLUR);
        int[] mask = new int[size*size];
        int middle = size / 2;
        int coef = 0;

        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // The spread uses size squared as the variance. Example with size 3 and middle 1:
                // the centre is 10, the four side neighbours 10 * exp(-1/18), about 9.46, stored
                // as 9, and the corners 10 * exp(-2/18), about 8.95, stored as 8; coef = 10 + 36 +
                // 32 = 78.
                mask[y * size + x] = (int) (10 * (Math.exp(-(Math.pow(x - middle, 2) + Math.pow(y - middle, 2)) / (2 * Math.pow(size, 2)))));
                coef += mask[y * size + x];
            }
        }

        convolution(mask, coef, context, rect);
        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    public void laplacien(Context context, Rect rect) {
        this.setProcessType(Processings.LAPLACIEN);
        // The weights add to zero, so flat regions give 0, and coef 1 leaves the sums undivided.
        int[] mask = new int[]{0, 1, 0, 1, -4, 1, 0, 1, 0};
        int coef = 1;

        convolution(mask, coef, context, rect);
        this.applyChangesOnBitmap(rect.left, rect.top,rect.right,rect.bottom);
    }

    public void sobel(Context context) {
        // Sobel always covers the whole picture and reads the committed source.
        this.setProcessType(Processings.SOBEL);

        this.sobelInternal(context);
        this.applyChangesOnBitmap();
    }

    private void sobelInternal(Context context) {
        // Horizontal gradient kernel; both passes read tempPixTabRGB, so the second pass is not
        // fed the first one's result.
        int[] mask = new int[]{-1, 0, 1, -2, 0, 2, -1, 0, 1};
        int coef = 1;
        int[] res1 = bruteConvolution(mask,coef, context);

        // The same array is refilled with the vertical gradient kernel; res1 is already a finished
        // array, so reusing the mask does not change it.
        mask[0] = -1;
        mask[1] = -2;
        mask[2] = -1;
        mask[3] = 0;
        mask[4] = 0;
        mask[5] = 0;
        mask[6] = 1;
        mask[7] = 2;
        mask[8] = 1;

        int[] res2 = bruteConvolution(mask,coef, context);

        RenderScript rs = RenderScript.create(context);

        Type.Builder tBuilder = new Type.Builder(rs, Element.U32(rs));
        tBuilder.setX(this.w);
        tBuilder.setY(this.h);

        Allocation data1 = Allocation.createTyped(rs, tBuilder.create());
        Allocation data2 = Allocation.createTyped(rs, tBuilder.create());
        Allocation output = Allocation.createTyped(rs, tBuilder.create());

        ScriptC_sobelPostConvo sobelScript = new ScriptC_sobelPostConvo(rs);

        data1.copy2DRangeFrom(0,0,this.w,this.h,res1);
        data2.copy2DRangeFrom(0,0,this.w,this.h,res2);
        // The vertical result is bound as a second input while the horizontal one is iterated, so
        // the kernel sees both values at each pixel.
        sobelScript.set_otherResult(data2);

        sobelScript.forEach_sobelProcess(data1, output);

        // Writes straight into pixTabRGB; sobelInternal changes neither lastAction nor the bitmap.
        output.copy2DRangeTo(0,0,this.w,this.h,this.pixTabRGB);
        rs.destroy();
    }

    /***
     * Pen drawing effect based on the Sobel edges
     */
    public void pendrawing(Context context) {
        this.setProcessType(Processings.PENDRAWING);
        // sobel switches from PENDRAWING to SOBEL, which commits pixTabRGB into the source again
        // before the edges are computed; the pen kernel below then runs on the edge image left in
        // pixTabRGB.
        this.sobel(context);

        RenderScript rs = RenderScript.create(context);

        Type.Builder tBuilder = new Type.Builder(rs, Element.U32(rs));
        tBuilder.setX(this.w);
        tBuilder.setY(this.h);

        Allocation data = Allocation.createTyped(rs, tBuilder.create());
        Allocation output = Allocation.createTyped(rs, tBuilder.create());

        ScriptC_penDrawing penScript = new ScriptC_penDrawing(rs);

        data.copy2DRangeFrom(0,0,this.w,this.h,this.pixTabRGB);

        penScript.forEach_penDrawingProcess(data,output);

        output.copy2DRangeTo(0,0,this.w,this.h,this.pixTabRGB);
        rs.destroy();
        this.applyChangesOnBitmap();
        // Committing here makes the drawing the source of the next filter.
        this.setProcessType(Processings.NONE);
    }

    /***
     * Cartoon effect: contrasted picture combined with the Sobel edges
     */
    public void cartoon(Context context) {
        this.setProcessType(Processings.CARTOON);
        // Call order matters: the contrast step writes the contrasted picture into pixTabRGB; then
        // sobel, switching from CONTRAST to SOBEL, commits it into tempPixTabRGB and writes the
        // edges into pixTabRGB.
        this.setContrast(120, new Rect(0,0,this.w-1,this.h-1));
        this.sobel(context);

        RenderScript rs = RenderScript.create(context);

        Type.Builder tBuilder = new Type.Builder(rs, Element.U32(rs));
        tBuilder.setX(this.w);
        tBuilder.setY(this.h);

        Allocation data = Allocation.createTyped(rs, tBuilder.create());
        Allocation output = Allocation.createTyped(rs, tBuilder.create());
        Allocation data2 = Allocation.createTyped(rs, tBuilder.create());

        ScriptC_cartoon cartoonScript = new ScriptC_cartoon(rs);

        // The contrasted picture is the iterated input and the edge image is bound as a second
        // input, so the kernel can combine both at each pixel.
        data.copy2DRangeFrom(0,0,this.w,this.h,this.tempPixTabRGB);
        data2.copy2DRangeFrom(0,0,this.w,this.h,this.pixTabRGB);
        cartoonScript.set_picture(data2);

        cartoonScript.forEach_cartoonProcess(data,output);

        output.copy2DRangeTo(0,0,this.w,this.h,this.pixTabRGB);
        rs.destroy();
        this.applyChangesOnBitmap();
        // The combined result becomes the source of the next filter.
        this.setProcessType(Processings.NONE);
    }

    /***
     * Convolution on the whole picture, without RenderScript
     * @param mask
     * @param coef
     */
    private void convolution(int[] mask, int coef) {
        // Works from tempPixTabRGB into pixTabRGB. The mask is taken as square, with the integer
        // square root of its length as the side, centred by maskOffset. Neighbours outside the
        // picture add nothing while the divisor coef stays the same.
        int r = 0;
        int g = 0;
        int b = 0;
        int x2 = 0;
        int y2 = 0;
        int maskDim = (int) Math.sqrt(mask.length);
        int maskOffset = (maskDim - 1) / 2;
        int p;

        // Function for image's algorithm
        for (int y = 0; y < this.h; y++) {
            for (int x = 0; x < this.w; x++) {
                // x2 advances once per row offset and y2 once per column offset, so mask entry y2
                // * maskDim + x2 pairs the column with y2 and the row with x2. Both counters also
                // move for skipped border columns, which keeps them aligned.
                for (int j = (y - maskOffset); j <= (y + maskOffset); j++) {
                    if ((j >= 0) && (j < this.h)) {
                        for (int i = (x - maskOffset); i <= (x + maskOffset); i++) {
                            if ((i >= 0) && (i < this.w)) {
                                p = this.tempPixTabRGB[j * this.w + i];
                                r += (mask[y2 * maskDim + x2] * Color.red(p));
                                g += (mask[y2 * maskDim + x2] * Color.green(p));
                                b += (mask[y2 * maskDim + x2] * Color.blue(p));
                            }
                            y2++;
                        }
                    }
                    y2 = 0;
                    x2++;
                }
                r = (r / coef);
                g = (g / coef);
                b = (b / coef);

                // Alpha is set to 255 regardless of the source, and the sums were divided by coef
                // with integer division.
                this.pixTabRGB[y * this.w + x] = Color.argb(255, r, g, b);

                x2 = 0;
                y2 = 0;
                r = 0;
                g = 0;
                b = 0;
            }
        }
    }

    /***
     * Convolution on the given area with RenderScript
     * @param mask
     * @param coef
     * @param context
     * @param rect
     */
    private void convolution(int[] mask, int coef, Context context, Rect rect) {
        // The kernel gets the mask as a bound buffer plus its length, side and half-side. Example:
        // 9 entries give side 3 and offset 1.
        RenderScript rs = RenderScript.create(context);

        int[] subRect = getSourceTab(rect);
        Type t = getType(rs,rect);

        Allocation data = Allocation.createTyped(rs, t);
        Allocation output = Allocation.createTyped(rs, t);
        Allocation filterAllocation = Allocation.createSized(rs, Element.U32(rs), mask.length);

        ScriptC_convolution convoScript = new ScriptC_convolution(rs);

        filterAllocation.copy1DRangeFrom(0, mask.length, mask);
        convoScript.bind_filter(filterAllocation);
        convoScript.set_filterSize(mask.length);
        convoScript.set_maskDim((int) Math.sqrt(mask.length));
        convoScript.set_maskOffset(((int) Math.sqrt(mask.length) - 1) / 2);

        // A partial area still needs the whole picture for the neighbours at its borders
        if(subRect == this.tempPixTabRGB) {
            convoScript.set_picture(data);
        } else {
            Type.Builder tBuilder = new Type.Builder(rs, Element.U32(rs));
            tBuilder.setX(this.w);
            tBuilder.setY(this.h);

            Allocation data2 = Allocation.createTyped(rs, tBuilder.create());
            data2.copy2DRangeFrom(0,0,this.w,this.h,this.tempPixTabRGB);
            convoScript.set_picture(data2);
        }

        // w, h, top and left let the kernel place each pixel of the area in full-picture
        // coordinates.
        convoScript.set_w(this.w);
        convoScript.set_h(this.h);
        convoScript.set_top(rect.top);
        convoScript.set_left(rect.left);
        convoScript.set_coef(coef);

        data.copy2DRangeFrom(0,0,rect.right-rect.left+1,rect.bottom-rect.top+1,subRect);
        convoScript.forEach_convolutionProcess(data,output);

        copyToDestTab(output,subRect,rect);
        rs.destroy();
    }

    /***
     * Convolution on the whole picture, returning the raw result
     * @param mask
     * @param coef
     * @param context
     */
    private int[] bruteConvolution(int[] mask, int coef, Context context) {
        // Always covers the whole picture from tempPixTabRGB; unlike convolution it sets no top or
        // left and returns a new array, leaving pixTabRGB and the bitmap untouched.
        RenderScript rs = RenderScript.create(context);

        Type.Builder tBuilder = new Type.Builder(rs, Element.U32(rs));
        tBuilder.setX(this.w);
        tBuilder.setY(this.h);

        Allocation data = Allocation.createTyped(rs, tBuilder.create());
        Allocation output = Allocation.createTyped(rs, tBuilder.create());
        Allocation filterAllocation = Allocation.createSized(rs, Element.U32(rs), mask.length);

        ScriptC_bruteConvolution convoScript = new ScriptC_bruteConvolution(rs);

        filterAllocation.copy1DRangeFrom(0, mask.length, mask);
        convoScript.bind_filter(filterAllocation);
        convoScript.set_filterSize(mask.length);
        convoScript.set_maskDim((int) Math.sqrt(mask.length));
        convoScript.set_maskOffset(((int) Math.sqrt(mask.length) - 1) / 2);
        convoScript.set_picture(data);
        convoScript.set_w(this.w);
        convoScript.set_h(this.h);
        convoScript.set_coef(coef);

        data.copy2DRangeFrom(0,0,this.w,this.h,this.tempPixTabRGB);
        convoScript.forEach_convolutionProcess(data,output);

        int[] tab = new int[this.w*this.h];

        output.copy2DRangeTo(0,0,this.w,this.h,tab);
        rs.destroy();

        return tab;
    }

    /**
     * Scans tempPixTabRGB for the smallest and largest value of one channel: 0 red, 1 green, 2
     * blue, while 3 also reads red, and values outside 0..3 become 0 first. Starting from min 255
     * and max 0, a picture whose red spans 30 to 200 returns {30, 200}.
     */
    private int[] getDynamic(int flag) {
        int p, res;
        flag = (flag >=0 && flag <= 3) ? flag : 0;
        int max = 0;
        int min = 255;

        for (int y = 0; y < this.h; y++) {
            for (int x = 0; x < this.w; x++) {
                int i = y * this.w + x; // Pixel location
                p = this.tempPixTabRGB[i];

                switch (flag) {
                    case 0:
                        res = Color.red(p);
                        break;

                    case 1:
                        res = Color.green(p);
                        break;

                    case 2:
                        res = Color.blue(p);
                        break;

                    case 3:
                        res = Color.red(p);
                        break;

                    default:
                        return new int[]{0, 255};
                }

                max = (res > max) ? res : max;
                min = (res < min) ? res : min;
            }
        }

        return new int[]{min, max};
    }

    public void linearDynamicExtend() {
        // setProcessType runs before getDynamic, so the ranges come from the same source array the
        // tables are applied to.
        this.setProcessType(Processings.DYNAMIC);
        // Each channel is stretched separately, and the result is committed right after by
        // switching to NONE.
        this.linearDynamicExtend(this.getDynamic(0), this.getDynamic(1), this.getDynamic(2));
        this.setProcessType(Processings.NONE);
    }

    private void linearDynamicExtend(int[] dynR, int[] dynG, int[] dynB) {
        int a, r, g, b, p, i;
        int[] LUTR = new int[256];
        int[] LUTG = new int[256];
        int[] LUTB = new int[256];

        // LUT's creation
        for (int k = 0; k < 256; k++) {
            // Maps min to 0 and max close to 255: with range 30..200, k = 30 gives 0 and k = 200
            // gives 255 * 170 / 171 = 253. Pixels and ranges come from the same array, so only k
            // inside the range is looked up; when min equals max the divisor is 1 and that channel
            // becomes 0.
            LUTR[k] = (255 * (k - dynR[0])) / (dynR[1] - dynR[0] + 1);
            LUTG[k] = (255 * (k - dynG[0])) / (dynG[1] - dynG[0] + 1);
            LUTB[k] = (255 * (k - dynB[0])) / (dynB[1] - dynB[0] + 1);
        }

        // LUT's application
        for (int y = 0; y < this.h; y++) {
            for (int x = 0; x < this.w; x++) {
                i = x + y * this.w;
                p = this.tempPixTabRGB[i];
                a = Color.alpha(p);
                r = Color.red(p);
                g = Color.green(p);
                b = Color.blue(p);
                r = LUTR[r];
                g = LUTG[g];
                b = LUTB[b];
                this.pixTabRGB[i] = Color.argb(a, r, g, b);
            }
        }

        // The tables cover every pixel, so the whole bitmap is refreshed.
        this.applyChangesOnBitmap();
    }
}
