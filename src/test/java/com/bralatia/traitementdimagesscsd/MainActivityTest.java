/*
 * Runs MainActivity under Robolectric with native graphics and checks each job by its visible
 * result: filters, seek-bar levels, brush painting, zoom gestures, loading, saving, settings and
 * help. Pictures are built in code, fed in through a played gallery or camera result, then read
 * back by saving them as PNG and decoding the one file written. The tests compare those pixels
 * with values they compute themselves. setUp makes background tasks run inline, and every action
 * helper idles the main looper, so a result is applied before the next assertion. All tests share
 * the default preferences and the public pictures folder, which save() expects to hold exactly one
 * file.
 */
package com.bralatia.traitementdimagesscsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Drives the application's jobs through MainActivity as a user reaches them, on pictures made
 * here; the gallery, the camera app and the permission answer are played by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Picture size used by picture(), step() and convolved(). Any picture checked through
     * convolved() or through the index arithmetic i % W and i / W must be exactly W by H.
     */
    private static final int W = 24;
    private static final int H = 16;
    /**
     * Buttons of each filter category. The category dialog shows one group and hides the other
     * two; entry 1 brings the contrast group and entry 2 the convolution group.
     */
    private static final int[] COLOUR_GROUP = {R.id.monochromeButton, R.id.colorizationButton, R.id.sepiaButton,
            R.id.teinteButton, R.id.redButton, R.id.greenButton, R.id.blueButton, R.id.negativeButton};
    private static final int[] CONTRAST_GROUP = {R.id.brightnessButton, R.id.contrastButton, R.id.saturationButton,
            R.id.dynamicButton};
    private static final int[] CONVOLUTION_GROUP = {R.id.blurrButton, R.id.gBlurButton, R.id.laplacienButton,
            R.id.sobelButton, R.id.pendrawButton, R.id.cartoonButton};

    /**
     * Built anew for each test in setUp.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Filters run at once on the calling thread; their results come back when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The executor is replaced before the activity is built, so tasks started while it is
        // being created also run inline.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the messages posted during creation before the test starts.
        idle();
    }

    private static void idle() {
        // Runs every message queued on the main looper. Each action helper calls it, so results
        // posted back by filters are applied before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int menuItem) {
        // Plays the options-menu selection through the shadow, without opening the menu.
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
    }

    private void press(int button) {
        // The id must exist in the activity's layout, or findViewById returns null and the call
        // throws.
        activity.findViewById(button).performClick();
        idle();
    }

    private SharedPreferences preferences() {
        // These are the same preferences SettingsActivity edits, so values written here reach the
        // save job.
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private String filterName() {
        return ((TextView) activity.findViewById(R.id.currentFilterDisplay)).getText().toString();
    }

    /** A picture whose three channels vary across it. */
    private static Bitmap picture() {
        // Each channel is a different linear function of x and y taken mod 256, so neighbours
        // differ and no two channels move together. Pixel (1, 1) is (48, 60, 126), and pixel (0,
        // 0) is black.
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                picture.setPixel(x, y, Color.rgb((x * 37 + y * 11) % 256, (x * 7 + y * 53) % 256, (x * 97 + y * 29) % 256));
        return picture;
    }

    /** A dark left half beside a light right half. */
    private static Bitmap step() {
        // The border lies between columns 11 and 12 (W / 2 = 12) and every row is the same, so
        // edge filters respond only along that border.
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                picture.setPixel(x, y, x < W / 2 ? Color.rgb(40, 60, 80) : Color.rgb(200, 180, 160));
        return picture;
    }

    private static int[] pixels(Bitmap bitmap) {
        // Row-major copy with a stride equal to the width, so pixel (x, y) lands at y * width + x;
        // the tests undo this with i % W and i / W.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static File png(Bitmap picture) throws IOException {
        // PNG is lossless and ignores the quality argument, so the activity receives exactly these
        // pixels.
        File file = File.createTempFile("picture", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Plays the gallery: the user picks the given picture. */
    private void loadFromGallery(Bitmap picture) throws IOException {
        click(R.id.loadFromGallery);
        // The menu item must have started a pick request for a result; its intent is kept so the
        // answer can be matched to it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers that request as a gallery would, with RESULT_OK and a file uri. Any work this
        // posts runs on the next idle, which the following click performs.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(picture))));
    }

    private static File[] savedPictures() {
        // Lists the public pictures folder that the save job writes to.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
    }

    /** Saves with the permission held and reads the one written file back, then deletes it. */
    private Bitmap save() {
        // Granting first makes the save click write at once instead of asking for the permission,
        // as the permission test shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.saveToStorage);
        File[] saved = savedPictures();
        // Exactly one file is expected, so every caller must leave the folder empty, which the
        // delete below does.
        assertEquals(1, saved.length);
        Bitmap bitmap = BitmapFactory.decodeFile(saved[0].getPath());
        assertTrue(saved[0].delete());
        return bitmap;
    }

    /** The picture shown, read back from the PNG that the save job writes. */
    private int[] shown() {
        // Format "-1" gives a PNG, as the settings test shows, so the read-back pixels equal the
        // shown ones exactly; a JPEG would alter them.
        preferences().edit().putString("export_format", "-1").commit();
        return pixels(save());
    }

    /** The original picture filtered by a one-click button. */
    private int[] filtered(int button) {
        // Resetting first makes each filter start from the loaded picture instead of from the
        // previous result.
        click(R.id.resetImage);
        press(button);
        return shown();
    }

    /** The original picture filtered by a seek-bar button, the user moving the bar to progress. */
    private int[] filtered(int button, int progress) {
        click(R.id.resetImage);
        press(button);
        SeekBar bar = activity.findViewById(R.id.effectLevelSelector);
        // setProgress alone only moves the bar. The listener is then called with fromUser true, as
        // it would be for a drag by the user.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        idle();
        return shown();
    }

    private static int grey(int p) {
        // Same weights and truncation as the grey-scale kernel: (48, 60, 126) gives 14.4 + 35.4 +
        // 13.86 = 63.66, so grey 63.
        int mono = (int) (0.3 * Color.red(p) + 0.59 * Color.green(p) + 0.11 * Color.blue(p));
        return Color.rgb(mono, mono, mono);
    }

    private static float[] hsv(int p) {
        float[] hsv = new float[3];
        // Hue comes out in degrees 0..360, and saturation and value in 0..1.
        Color.colorToHSV(p, hsv);
        return hsv;
    }

    /** The expected convolution of (x, y): neighbours outside the picture count for nothing. */
    private static int convolved(int[] in, int[] mask, int coef, int x, int y) {
        // Only square masks work here: 9 entries give a 3 by 3 window, 25 a 5 by 5 and 121 an 11
        // by 11.
        int dim = (int) Math.sqrt(mask.length);
        int[] sum = new int[3];
        for (int j = 0; j < dim; j++)
            for (int i = 0; i < dim; i++) {
                // Offsets run from -dim / 2 to dim / 2 around (x, y), so for an odd dim the window
                // is centred on the pixel.
                int nx = x + i - dim / 2, ny = y + j - dim / 2;
                // Skipped neighbours still count in coef, so border pixels come out darker. At
                // corner (0, 0), a 3 by 3 box sums four pixels and still divides by 9.
                if (nx < 0 || ny < 0 || nx >= W || ny >= H) continue;
                int p = in[ny * W + nx];
                sum[0] += mask[j * dim + i] * Color.red(p);
                sum[1] += mask[j * dim + i] * Color.green(p);
                sum[2] += mask[j * dim + i] * Color.blue(p);
            }
        // Integer division truncates. The masks used here are all positive, so each channel stays
        // within 0..255.
        return Color.rgb(sum[0] / coef, sum[1] / coef, sum[2] / coef);
    }

    private static int[] ones(int count) {
        int[] mask = new int[count];
        java.util.Arrays.fill(mask, 1);
        return mask;
    }

    private void assertVisible(boolean visible, int... buttons) {
        // Hidden buttons are expected to be GONE, not INVISIBLE.
        for (int button : buttons)
            assertEquals(visible ? View.VISIBLE : View.GONE, activity.findViewById(button).getVisibility());
    }

    @Test
    public void startShowsTheBundledPictureTheFilterNameAndTheMenu() throws Exception {
        // Draws the whole window into a bitmap and also writes it to target/screen.png, relative
        // to the working folder.
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        View view = activity.findViewById(R.id.mainImageView);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the image view must show the colour expected at the centre of the bundled
        // picture.
        assertEquals(Color.rgb(240, 200, 40), shot.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2));
        assertEquals("Aucun filtre", filterName());
        Menu menu = new RoboMenu(activity);
        // Inflates the menu into a standalone RoboMenu so its item count and titles can be read.
        activity.onCreateOptionsMenu(menu);
        assertEquals(8, menu.size());
        assertEquals("Filtres", menu.findItem(R.id.filterImage).getTitle().toString());
    }

    @Test
    public void filterCategoryShowsOnlyThatGroupsButtons() {
        click(R.id.filterImage);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Three categories are offered, and entry 1 is the contrast category.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Contraste", list.getAdapter().getItem(1));
        // Clicking position 1 plays the user's choice; afterwards only CONTRAST_GROUP may be
        // visible.
        list.performItemClick(null, 1, 1);
        idle();
        assertVisible(true, CONTRAST_GROUP);
        assertVisible(false, COLOUR_GROUP);
        assertVisible(false, CONVOLUTION_GROUP);

        // Choosing entry 2 switches to the convolution group and hides the contrast buttons again.
        click(R.id.filterImage);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        assertVisible(true, CONVOLUTION_GROUP);
        assertVisible(false, CONTRAST_GROUP);
        assertVisible(false, COLOUR_GROUP);
    }

    @Test
    public void colourButtonsFilterThePicture() throws Exception {
        // The expected values are computed from the same picture before it is loaded.
        int[] in = pixels(picture());
        loadFromGallery(picture());
        int[] mono = filtered(R.id.monochromeButton);
        assertEquals("Monochrome", filterName());
        int[] negative = filtered(R.id.negativeButton);
        int[] red = filtered(R.id.redButton);
        int[] green = filtered(R.id.greenButton);
        int[] blue = filtered(R.id.blueButton);
        int[] colorized = filtered(R.id.colorizationButton);
        int[] sepia = filtered(R.id.sepiaButton);
        // -1 marks that no colorised hue has been seen yet; the first qualifying pixel fixes it.
        float hue = -1;
        for (int i = 0; i < in.length; i++) {
            int r = Color.red(in[i]), g = Color.green(in[i]), b = Color.blue(in[i]);
            assertEquals(grey(in[i]), mono[i]);
            assertEquals(Color.rgb(255 - r, 255 - g, 255 - b), negative[i]);
            // The >= mirrors the kernel: a pixel whose kept channel ties for largest keeps its
            // colour.
            assertEquals(r >= Math.max(g, b) ? in[i] : grey(in[i]), red[i]);
            assertEquals(g >= Math.max(r, b) ? in[i] : grey(in[i]), green[i]);
            assertEquals(b >= Math.max(r, g) ? in[i] : grey(in[i]), blue[i]);
            // Only clearly coloured pixels are compared. Near grey or near black the hue is poorly
            // defined and 8-bit rounding moves it most, so 3 degrees of slack are allowed.
            if (hsv(in[i])[1] > 0.3 && hsv(in[i])[2] > 0.3) {
                // One random hue over the whole picture, saturation and value kept
                if (hue < 0) hue = hsv(colorized[i])[0];
                assertEquals(hue, hsv(colorized[i])[0], 3);
                assertEquals(hsv(in[i])[2], hsv(colorized[i])[2], 0.01);
                assertEquals(35, hsv(sepia[i])[0], 3);
            }
        }
        // Fails if no pixel passed the saturation and value filter, so the hue checks cannot pass
        // with nothing checked.
        assertTrue(hue >= 0);
    }

    @Test
    public void edgeAndRangeButtonsFilterThePicture() throws Exception {
        loadFromGallery(step());
        // All three positions sit on row 8. edge is column 12, the first light column, while dark
        // is column 6 and light is column 18, both far from the border.
        int edge = (H / 2) * W + W / 2, dark = (H / 2) * W + W / 4, light = (H / 2) * W + 3 * W / 4;
        int[] laplacien = filtered(R.id.laplacienButton);
        // Only column 11, the last dark one, is expected to show light minus dark: 200 - 40 = 160,
        // 180 - 60 = 120 and 160 - 80 = 80. Every other column, the first light one included, is
        // expected black.
        for (int i = 0; i < laplacien.length; i++) // the rows along the border miss a neighbour
            if (i / W > 0 && i / W < H - 1)
                assertEquals(i % W == W / 2 - 1 ? Color.rgb(160, 120, 80) : Color.BLACK, laplacien[i]);
        int[] sobel = filtered(R.id.sobelButton);
        // Both columns beside the border are expected full white, and the flat dark area black.
        assertEquals(Color.WHITE, sobel[edge]);
        assertEquals(Color.WHITE, sobel[edge - 1]);
        assertEquals(Color.BLACK, sobel[dark]);
        int[] pen = filtered(R.id.pendrawButton);
        // The pen drawing inverts the edge luminance: a strong edge gives black and a flat area
        // gives white.
        assertEquals(Color.BLACK, pen[edge]);
        assertEquals(Color.WHITE, pen[light]);
        int[] cartoon = filtered(R.id.cartoonButton);
        // Cartoon is expected to apply contrast at level 120 under the edges. The factor is (375 *
        // 259) / (139 * 255) = 97125 / 35445, about 2.74. Blue 160 then gives 2.74 * 32 + 128,
        // about 215.7, truncated to 215, while red 200 and green 180 go past 255 and are clamped.
        float cf = (float) ((120 + 255) * 259) / ((259 - 120) * 255);
        assertEquals(Color.BLACK, cartoon[edge]);
        assertEquals(Color.rgb(255, 255, (int) (cf * (160 - 128) + 128)), cartoon[light]);
        int[] dynamic = filtered(R.id.dynamicButton);
        assertEquals(Color.rgb(0, 0, 0), dynamic[dark]);
        // Matches (c - min) * 255 / (max - min + 1) per channel, with the two halves as min and
        // max. Red gives 160 * 255 / 161 = 253, green 120 * 255 / 121 = 252 and blue 80 * 255 / 81
        // = 251, and the dark half drops to 0.
        assertEquals(Color.rgb(255 * 160 / 161, 255 * 120 / 121, 255 * 80 / 81), dynamic[light]);
    }

    @Test
    public void seekBarButtonsShowTheirDefaultAndFilterAtTheChosenLevel() throws Exception {
        int[] in = pixels(picture());
        loadFromGallery(picture());
        press(R.id.brightnessButton);
        SeekBar bar = activity.findViewById(R.id.effectLevelSelector);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Brightness starts its bar at 50, the neutral level, while blur starts at 0.
        assertEquals(50, bar.getProgress());
        press(R.id.blurrButton);
        assertEquals(0, bar.getProgress());

        int[] brightness = filtered(R.id.brightnessButton, 75);
        int[] contrast = filtered(R.id.contrastButton, 70);
        int[] saturation = filtered(R.id.saturationButton, 0);
        int[] hue = filtered(R.id.teinteButton, 50);
        int[] blur = filtered(R.id.blurrButton, 10);
        int[] gaussian = filtered(R.id.gBlurButton, 10);
        // Contrast factor for a contrast value of 50, about 1.48. Bar position 70 is expected to
        // give this value, and bar 50 gives factor 1, as the next test checks.
        float cf = (float) ((50 + 255) * 259) / ((259 - 50) * 255);
        for (int i = 0; i < in.length; i++) {
            int r = Color.red(in[i]), g = Color.green(in[i]), b = Color.blue(in[i]);
            // Bar 75 is expected to give factor 1.5, multiplied in float as the kernel does; red
            // 200 gives 300, capped to 255.
            assertEquals(Color.rgb(Math.min(255, (int) (r * 1.5f)), Math.min(255, (int) (g * 1.5f)),
                    Math.min(255, (int) (b * 1.5f))), brightness[i]);
            assertEquals(Color.rgb(Math.max(0, Math.min(255, (int) (cf * (r - 128) + 128))),
                    Math.max(0, Math.min(255, (int) (cf * (g - 128) + 128))),
                    Math.max(0, Math.min(255, (int) (cf * (b - 128) + 128)))), contrast[i]);
            int max = Math.max(r, Math.max(g, b));
            // Saturation 0 leaves an HSV grey whose level is the value, the largest channel, so
            // (48, 60, 126) becomes (126, 126, 126).
            assertEquals(Color.rgb(max, max, max), saturation[i]);
            // Bar 50 on the hue button is expected to give hue 180 on clearly coloured pixels.
            if (hsv(in[i])[1] > 0.3 && hsv(in[i])[2] > 0.3)
                assertEquals(180, hsv(hue[i])[0], 3);
            // Bar 10 is expected to give a 3 by 3 box blur.
            assertEquals(convolved(in, ones(9), 9, i % W, i / W), blur[i]);
            // A 3 by 3 weighted mask whose weights sum to 4 * 8 + 4 * 9 + 10 = 78, which is the
            // divisor.
            assertEquals(convolved(in, new int[]{8, 9, 8, 9, 10, 9, 8, 9, 8}, 78, i % W, i / W), gaussian[i]);
        }
    }

    @Test
    public void seekBarLevelsMapToTheFilterStrength() throws Exception {
        int[] in = pixels(picture());
        loadFromGallery(picture());
        // Neutral bar levels must leave every pixel unchanged.
        assertArrayEquals(in, filtered(R.id.brightnessButton, 50));
        assertArrayEquals(in, filtered(R.id.contrastButton, 50));
        assertArrayEquals(in, filtered(R.id.saturationButton, 50));
        assertArrayEquals(in, filtered(R.id.blurrButton, 0));
        // Brightness at 0 multiplies every channel by zero, giving black.
        int[] black = filtered(R.id.brightnessButton, 0);
        // Bar 30 is expected to give a 5 by 5 box, and bar 100 an 11 by 11 box.
        int[] blur5 = filtered(R.id.blurrButton, 30);
        int[] blur11 = filtered(R.id.blurrButton, 100);
        for (int i = 0; i < in.length; i++) {
            assertEquals(Color.BLACK, black[i]);
            assertEquals(convolved(in, ones(25), 25, i % W, i / W), blur5[i]);
            assertEquals(convolved(in, ones(121), 121, i % W, i / W), blur11[i]);
        }
    }

    @Test
    public void renderScriptFiltersGiveTheirPlainJavaTwinsResult() {
        // Lets one list pair each RenderScript call, which takes the activity, with its plain Java
        // overload.
        interface Filter {
            void apply(Image image, boolean renderScript, Rect rect);
        }
        Filter[] filters = {
                (image, rs, rect) -> { if (rs) image.setBrightnessLevel(1.7f, activity, rect); else image.setBrightnessLevel(1.7f, rect); },
                (image, rs, rect) -> { if (rs) image.setContrast(60, activity, rect); else image.setContrast(60, rect); },
                (image, rs, rect) -> { if (rs) image.setSaturation(150, activity, rect); else image.setSaturation(150, rect); },
                (image, rs, rect) -> { if (rs) image.colorisation(true, false, 0, activity, rect); else image.colorisation(true, false, 0, rect); },
                (image, rs, rect) -> { if (rs) image.colorisation(false, true, 200, activity, rect); else image.colorisation(false, true, 200, rect); },
                (image, rs, rect) -> { if (rs) image.grayscale(activity, rect); else image.grayscale(rect); },
                (image, rs, rect) -> { if (rs) image.negative(activity, rect); else image.negative(rect); },
        };
        // Rect bounds are inclusive here, so (0, 0, W - 1, H - 1) covers the whole picture; the
        // second rect is a sub-area inside it.
        for (Rect rect : new Rect[]{new Rect(0, 0, W - 1, H - 1), new Rect(3, 2, 9, 11)}) {
            for (Filter filter : filters) {
                // Two fresh pictures per filter, so neither result feeds the other.
                Image renderScript = new Image(picture());
                Image java = new Image(picture());
                filter.apply(renderScript, true, rect);
                filter.apply(java, false, rect);
                assertArrayEquals(pixels(java.getBitmap()), pixels(renderScript.getBitmap()));
                // Guards against both paths leaving the picture untouched, which would make the
                // equality check prove nothing.
                assertFalse(java.getBitmap().sameAs(picture()));
            }
        }
    }

    @Test
    public void convolutionOfASubAreaAtThePicturesBorderReadsItsRealNeighbours() {
        int[] in = pixels(picture());
        // One area at the top-left corner and one at the bottom-right, both touching the picture's
        // border.
        for (Rect rect : new Rect[]{new Rect(0, 0, 3, 2), new Rect(W - 4, H - 3, W - 1, H - 1)}) {
            Image image = new Image(picture());
            // A blur of 9 is the 3 by 3 box that convolved() models with ones(9).
            image.blur(9, activity, rect);
            int[] out = pixels(image.getBitmap());
            // Inside the inclusive rect, each pixel must equal the whole-picture convolution, so
            // neighbours outside the rect but inside the picture are read. Outside the rect,
            // pixels stay as loaded.
            for (int i = 0; i < in.length; i++)
                assertEquals(i % W >= rect.left && i % W <= rect.right && i / W >= rect.top && i / W <= rect.bottom
                        ? convolved(in, ones(9), 9, i % W, i / W) : in[i], out[i]);
        }
    }

    @Test
    public void brushModePaintsTheFilterAroundTheTouchOnly() throws Exception {
        // Scaled up with nearest-neighbour sampling, so the picture has room for a touch far from
        // another point.
        Bitmap picture = Bitmap.createScaledBitmap(picture(), 64, 48, false);
        int[] in = pixels(picture);
        loadFromGallery(picture);
        click(R.id.brushMode);
        assertEquals("Aucun filtre (mode pinceau)", filterName());
        // These four buttons are expected to be disabled in brush mode.
        for (int button : new int[]{R.id.sobelButton, R.id.pendrawButton, R.id.cartoonButton, R.id.dynamicButton})
            assertFalse(activity.findViewById(button).isEnabled());
        press(R.id.negativeButton);
        // In brush mode, choosing a filter changes nothing until the picture is touched.
        assertArrayEquals(in, shown());

        ScalableImageView view = activity.findViewById(R.id.mainImageView);
        float scale = view.getScaleCoef();
        // Maps image pixel (16, 24) to view coordinates as the drawing offset plus (pixel - scroll
        // + 0.5) * scale; the 0.5 aims at the pixel's centre.
        float x = view.getDrawingOffsets()[0] + (16 - view.getScrollOffsets()[0] + 0.5f) * scale;
        float y = view.getDrawingOffsets()[1] + (24 - view.getScrollOffsets()[1] + 0.5f) * scale;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        idle();
        int[] out = shown();
        // The touched pixel is on row 24 of a 64-wide picture; far is column 48, 32 pixels right
        // of the touch.
        int touched = 24 * 64 + 16, far = 24 * 64 + 48;
        assertEquals(Color.rgb(255 - Color.red(in[touched]), 255 - Color.green(in[touched]), 255 - Color.blue(in[touched])), out[touched]);
        assertEquals(in[far], out[far]);

        click(R.id.brushMode);
        // Leaving brush mode restores the plain title and re-enables the buttons.
        assertEquals("Aucun filtre", filterName());
        assertTrue(activity.findViewById(R.id.sobelButton).isEnabled());
    }

    private static MotionEvent twoFingers(int action, long time, float left, float right) {
        // Builds a two-pointer event with ids 0 and 1 at the given x positions, both at y 150. The
        // remaining obtain arguments are meta state, button state, x and y precision 1, device,
        // edge flags, source and flags, all zero.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {left, right};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 150;
        }
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    @Test
    public void pinchDragAndDoubleTapZoomAndScrollThePicture() throws Exception {
        ScalableImageView view = activity.findViewById(R.id.mainImageView);
        float fit = view.getScaleCoef();
        touch(view, MotionEvent.ACTION_DOWN, 0, 60, 150);
        // The second finger goes down as pointer index 1, 200 pixels from the first.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 60, 260));
        for (int step = 1; step <= 8; step++)
            view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 10 + 10 * step, 60 - 15 * step, 260 + 15 * step));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, -60, 380));
        touch(view, MotionEvent.ACTION_UP, 110, -60, 150);
        // Scale at which a 240 by 180 picture covers the view in both directions; the pinch must
        // end above it.
        float fill = Math.max(view.getHeight() / 180f, view.getWidth() / 240f);
        assertTrue(view.getScaleCoef() > fill);

        int left = view.getScrollOffsets()[0];
        // A one-finger drag of 100 pixels to the left must raise the horizontal scroll offset.
        touch(view, MotionEvent.ACTION_DOWN, 1000, 200, 150);
        touch(view, MotionEvent.ACTION_MOVE, 1010, 150, 150);
        touch(view, MotionEvent.ACTION_MOVE, 1020, 100, 150);
        touch(view, MotionEvent.ACTION_UP, 1030, 100, 150);
        assertTrue(view.getScrollOffsets()[0] > left);

        // Above the fill scale a double tap zooms back to the whole picture, in steps on a timer
        touch(view, MotionEvent.ACTION_DOWN, 2000, 160, 150);
        touch(view, MotionEvent.ACTION_UP, 2050, 160, 150);
        touch(view, MotionEvent.ACTION_DOWN, 2150, 160, 150);
        touch(view, MotionEvent.ACTION_UP, 2200, 160, 150);
        // Polls for up to 300 * 10 ms, 3 seconds, until the scale is back at the fitted value,
        // then demands it exactly.
        for (int wait = 0; wait < 300 && view.getScaleCoef() != fit; wait++)
            Thread.sleep(10);
        assertEquals(fit, view.getScaleCoef(), 0);
    }

    @Test
    public void galleryPictureReplacesTheCurrentOne() throws Exception {
        loadFromGallery(picture());
        assertArrayEquals(pixels(picture()), shown());
        // A picked picture that can't be opened leaves the current one
        click(R.id.loadFromGallery);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A uri to a file that does not exist plays a picture that can't be opened.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("missing.png"))));
        assertArrayEquals(pixels(picture()), shown());
    }

    @Test
    public void cameraPhotoReplacesThePictureAndItsTemporaryFileIsDeleted() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Camera";
        // Registers an activity for the capture intent, so it resolves to a camera app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(R.id.loadFromCamera);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo uri is expected under the application's own authority.
        assertEquals("com.bralatia.traitementdimagesscsd", output.getAuthority());
        File photo = new File(MainActivity.currentPhotoPath);
        // The temporary photo is expected in the application's external pictures folder.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        // The camera app writes its photo through the shared uri
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            step().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // After a successful capture, the temporary file must be gone and the photo shown.
        assertFalse(photo.exists());
        assertArrayEquals(pixels(step()), shown());

        // A camera app that writes no photo leaves the picture, and its temporary file is deleted
        click(R.id.loadFromCamera);
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        photo = new File(MainActivity.currentPhotoPath);
        // Nothing is written to the uri this time.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertFalse(photo.exists());
        assertArrayEquals(pixels(step()), shown());
    }

    @Test
    public void resetBringsBackTheLoadedPictureAndTheBarsDefault() throws Exception {
        loadFromGallery(picture());
        int[] bright = filtered(R.id.brightnessButton, 100);
        // Pixel 5 is (185, 35, 229), and the brightened result must differ from it.
        assertNotEquals(pixels(picture())[5], bright[5]);
        click(R.id.resetImage);
        // Reset also puts the bar back at 50.
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.effectLevelSelector)).getProgress());
        assertArrayEquals(pixels(picture()), shown());
    }

    @Test
    public void saveAsksThePermissionThenWritesAJpegAtTheChosenQualityOrAPng() throws Exception {
        loadFromGallery(picture());
        // With no permission granted, saving asks for it with REQUEST_WRITE_EXTERNAL.
        click(R.id.saveToStorage);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_WRITE_EXTERNAL, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // A refusal writes nothing and shows no toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, savedPictures().length);
        assertNull(ShadowToast.getLatestToast());

        // A grant carries on with the save and reports success.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Image sauvegardée avec succès", ShadowToast.getTextOfLatestToast());
        File best = savedPictures()[0];
        // The name is a fixed prefix, eight digits, an underscore, six digits and .jpg, at the
        // default format 100.
        assertTrue(best.getName().matches("Piccorn\\d{8}_\\d{6}\\.jpg"));
        long bestSize = best.length();
        assertTrue(best.delete());
        // Format "10" is expected to be a lower JPEG quality, hence a smaller file than at 100.
        preferences().edit().putString("export_format", "10").commit();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.saveToStorage);
        File low = savedPictures()[0];
        assertTrue(low.getName().endsWith(".jpg"));
        assertTrue(low.length() < bestSize);
        assertTrue(low.delete());

        // Saving must leave the shown picture as it was.
        assertArrayEquals(pixels(picture()), shown());
    }

    @Test
    public void saveWithoutStorageToldAFailure() throws Exception {
        // Storage in an unknown state makes the save fail even with the permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.saveToStorage);
        assertEquals("Echec de la sauvegarde", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChooseTheExportFormatAndThePlainJavaFilters() throws Exception {
        click(R.id.settingsButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings screen is built from the intent that the menu item started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListPreference format = (ListPreference) settings.findPreference("export_format");
        CheckBoxPreference renderScript = (CheckBoxPreference) settings.findPreference("enable_renderscript");
        // The defaults are export format 100 and RenderScript on.
        assertEquals("100", format.getValue());
        assertTrue(renderScript.isChecked());
        // These edits persist to the default preferences. The negative below then runs in plain
        // Java and saves as PNG.
        format.setValue("-1");
        renderScript.setChecked(false);

        int[] in = pixels(picture());
        loadFromGallery(picture());
        press(R.id.negativeButton);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.saveToStorage);
        File saved = savedPictures()[0];
        assertTrue(saved.getName().endsWith(".png"));
        int[] out = pixels(BitmapFactory.decodeFile(saved.getPath()));
        // Every pixel must be the exact negative, which only a lossless file keeps.
        for (int i = 0; i < in.length; i++)
            assertEquals(Color.rgb(255 - Color.red(in[i]), 255 - Color.green(in[i]), 255 - Color.blue(in[i])), out[i]);
    }

    @Test
    public void helpTellsHowToUseTheApplication() {
        click(R.id.aideButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // Expects the content view's first child to hold the help TextView as its own first child.
        View text = ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        String words = ((TextView) ((android.view.ViewGroup) text).getChildAt(0)).getText().toString();
        assertTrue(words.contains("Galerie"));
        assertTrue(words.contains("pinceau"));
        assertTrue(words.contains("Enregistrer"));
    }
}
