package com.bralatia.traitementdimagesscsd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralatia.traitementdimagesscsd.Image.Processings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A class providing a graphical interface to our application.
 * Specify a picture from smartphone gallery, choose a filter, adapt the latter to suit you with different settings
 * and allowing to paint or not depending on your desires.
 */
public class MainActivity extends AppCompatActivity {

    /** Code returned by the selection of a picture via smartphone gallery app */
    public static final int RESULT_LOAD_IMG = 0;
    /** Code returned by the request to write on external storage */
    public static final int REQUEST_WRITE_EXTERNAL = 2;
    /** Code returned by the selection of a picture via camera app */
    public static final int REQUEST_IMAGE_CAPTURE = 1;

    /** Path to the current picture, null if no picture taken */
    public static String currentPhotoPath = null;
    /** Reference to our image model corresponding to the image displayed */
    private Image image = null;
    /** The current algorithm selected by the user from all available ones */
    private Processings currentAlgo = Processings.NONE;
    /** The seek bar controlling settings of current filter and allowing the application to display chosen settings */
    private SeekBar levelBar;
    /** Reference to the image view displaying the image to process */
    private ScalableImageView imageView;
    /** Progress bar to show it appears to be working */
    private ProgressBar filterProgressBar;
    /** The descriptions for all available filters */
    private String[] filtersDescriptions;
    /** Displays a description of the current filter */
    private TextView currentFilterDisplay;
    /** Keeps the current state of seek bar */
    private int filterSeekBarProgress;
    /** Code to execute filter processings on background task */
    private FilterAsyncTask activeTask = null;
    /** The default seek bar value of the selected filter (range 0-100) */
    private int currentDefaultProgress = 0;
    /** Tells the application if it needs to enable brush mode processing for filters */
    private boolean brushModeEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageView = findViewById(R.id.mainImageView);
        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        // inScaled false keeps the resource's pixel size on every screen density. inMutable asks
        // for a bitmap whose pixels can be changed.
        bitmapOption.inScaled = false;
        bitmapOption.inMutable = true;
        image = new Image(BitmapFactory.decodeResource(getResources(), R.drawable.image_mais, bitmapOption));
        imageView.setImage(image);

        levelBar = findViewById(R.id.effectLevelSelector);
        filterProgressBar = findViewById(R.id.filterInProgress);
        currentFilterDisplay = findViewById(R.id.currentFilterDisplay);
        filtersDescriptions = getResources().getStringArray(R.array.filters_descriptions);
        Button brightnessButton = findViewById(R.id.brightnessButton);
        Button contrastButton = findViewById(R.id.contrastButton);
        Button colorizationButton = findViewById(R.id.colorizationButton);
        Button monochromeButton = findViewById(R.id.monochromeButton);
        Button sepiaButton = findViewById(R.id.sepiaButton);
        Button blurrButton = findViewById(R.id.blurrButton);
        Button gBlurButton = findViewById(R.id.gBlurButton);
        Button laplacienButton = findViewById(R.id.laplacienButton);
        Button redButton = findViewById(R.id.redButton);
        Button greenButton = findViewById(R.id.greenButton);
        Button blueButton = findViewById(R.id.blueButton);
        Button sobelButton = findViewById(R.id.sobelButton);
        Button teinteButton = findViewById(R.id.teinteButton);
        Button dynamicButton = findViewById(R.id.dynamicButton);
        Button penDrawButton = findViewById(R.id.pendrawButton);
        Button cartoonButton = findViewById(R.id.cartoonButton);
        Button negativeButton = findViewById(R.id.negativeButton);
        Button saturationButton = findViewById(R.id.saturationButton);

        // Set the actions of the buttons with instructions to perform their assigned filters

        dynamicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.DYNAMIC);
            }
        });

        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSeekBarFilter(Processings.BRIGHTNESS, 50);
            }
        });

        contrastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSeekBarFilter(Processings.CONTRAST, 50);
            }
        });

        saturationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSeekBarFilter(Processings.SATURATION, 50);
            }
        });

        colorizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.COLORIZATION);
            }
        });

        teinteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSeekBarFilter(Processings.TEINTE, 50);
            }
        });

        monochromeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.MONOCHROME);
            }
        });

        sepiaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.SEPIA);
            }
        });

        blurrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSeekBarFilter(Processings.BLURR, 0);
            }
        });

        gBlurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSeekBarFilter(Processings.GBLUR, 0);
            }
        });

        laplacienButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.LAPLACIEN);
            }
        });

        redButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.RED);
            }
        });

        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.GREEN);
            }
        });

        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.BLUE);
            }
        });

        sobelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.SOBEL);
            }
        });

        penDrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.PENDRAWING);
            }
        });

        cartoonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.CARTOON);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImmediateFilter(Processings.NEGATIVE);
            }
        });

        // Enable filter following a seek bar events
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                filterSeekBarProgress = progress;
                // The value is stored before the early return, so painting picks up the latest
                // strength. Changes made by setProgress in code arrive with fromUser false and
                // start no filter. In brush mode the bar only sets the strength used by later
                // touches.
                if(!fromUser || brushModeEnabled) {
                    return;
                }
                // If the application is currently busy with another task, skip this change
                if(activeTask == null || activeTask.getStatus() != AsyncTask.Status.RUNNING) {
                    // The task captures the algorithm, image and progress at creation; later
                    // changes do not affect it.
                    activeTask = new FilterAsyncTask(MainActivity.this, currentAlgo, image, filterProgressBar);
                    activeTask.setBarStatus(progress);
                    activeTask.execute(imageView);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(brushModeEnabled) return;
                // Unlike onProgressChanged, this starts a task even if one is running, so the
                // final bar position is always applied. AsyncTask.execute runs tasks one after
                // another, so this one waits behind the running one.
                activeTask = new FilterAsyncTask(MainActivity.this, currentAlgo, image, filterProgressBar);
                activeTask.setBarStatus(seekBar.getProgress());
                activeTask.execute(imageView);
            }
        });
    }

    /**
     * Enables or disables the painting mode depending on the given flag. In painting mode, the user can
     * paint selected filter with his fingers.
     * @param enable the flag to turn on or off the painting mode
     * @see MainActivity#brushModeEnabled
     */
    private void setBrushModeEnabled(boolean enable) {
        // These four buttons match the cases in doInBackground that ignore the rectangle (sobel,
        // pen drawing, cartoon, dynamic extension). They would repaint the whole image on each
        // touch, so they are disabled while painting.
        if(enable) {
            // Disable filters incompatible with painting mode
            findViewById(R.id.sobelButton).setEnabled(false);
            findViewById(R.id.pendrawButton).setEnabled(false);
            findViewById(R.id.cartoonButton).setEnabled(false);
            findViewById(R.id.dynamicButton).setEnabled(false);
            // Sends touch events to the filter processings
            imageView.setOnTouchListener(new View.OnTouchListener() {

                // Returning true for the press is what keeps the later move and up events coming
                // to this listener; only those paint.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // No multi-touch support at the moment
                    if(event.getPointerCount() > 1)
                        return false;
                    // Ignore the initial press
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                        return true;

                    // Skip processing while a filter is running
                    if(activeTask == null || activeTask.getStatus() != AsyncTask.Status.RUNNING) {
                        float scaleCoef = imageView.getScaleCoef();
                        int scrolls[] = imageView.getScrollOffsets();
                        int offsets[] = imageView.getDrawingOffsets();
                        int imageW = image.getBitmap().getWidth();
                        int imageH = image.getBitmap().getHeight();
                        // Maps the touch point from view pixels to bitmap pixels: scroll offset
                        // plus the distance from the drawing origin divided by the zoom. Example:
                        // scrolls[0] = 100, offsets[0] = 10, touch X = 50, scaleCoef = 2 gives 100
                        // + (40 / 2) = 120.
                        int pX = scrolls[0] + (int)((event.getX() - offsets[0]) / scaleCoef);
                        // Same mapping as X, except the drawing offset is divided and truncated as
                        // a separate term.
                        int pY = scrolls[1] + (int)(event.getY() / scaleCoef) - (int)(offsets[1] / scaleCoef);
                        int lowX, lowY, highX, highY;
                        // The brush half-size is 20 view pixels turned into bitmap pixels, e.g. 20
                        // / 2 = 10 at scaleCoef 2, so pX = 120 gives lowX = 110. Clamping keeps
                        // lowX in [0, imageW - 2] and highX in [1, imageW - 1], so the rectangle
                        // stays inside the bitmap.
                        lowX = Math.max(0, Math.min(pX - (int)(20.0f / scaleCoef), imageW - 2));
                        lowY = Math.max(0, Math.min(pY - (int)(20.0f / scaleCoef), imageH - 2));
                        highX = Math.max(1, Math.min((int)(20.0f / scaleCoef) + pX, imageW - 1));
                        highY = Math.max(1, Math.min((int)(20.0f / scaleCoef) + pY, imageH - 1));
                        Rect rect = new Rect(lowX, lowY, highX, highY);

                        // One task is started per touch event for a small rectangle. Events that
                        // arrive while a task is running are dropped, not queued.
                        activeTask = new FilterAsyncTask(MainActivity.this, currentAlgo, image, filterProgressBar);
                        activeTask.setBarStatus(filterSeekBarProgress);
                        activeTask.setRect(rect);
                        activeTask.execute(imageView);
                    }
                    return true;
                }
            });
        } else {
            imageView.setOnTouchListener(null);
            // Re-enable incompatible filters
            findViewById(R.id.sobelButton).setEnabled(true);
            findViewById(R.id.pendrawButton).setEnabled(true);
            findViewById(R.id.cartoonButton).setEnabled(true);
            findViewById(R.id.dynamicButton).setEnabled(true);
        }

        // Set the "filter mode" to "NONE" and reset the filter state of the image
        brushModeEnabled = enable;
        // Must come after brushModeEnabled is assigned, so the displayed filter name gets or loses
        // the brush-mode suffix for the new state.
        setCurrentAlgo(Processings.NONE);
        image.resetFilter();
    }

    /**
     * Sets the next processings algorithm to the given algorithm and updates the displayed filter
     * name accordingly.
     * @param algo the processings algorithm to be set
     */
    private void setCurrentAlgo(Processings algo) {
        currentAlgo = algo;
        // Guards against a description array shorter than the enum. In that case the algorithm
        // still changes but the displayed text keeps its previous value.
        if(filtersDescriptions.length > algo.getValue()) {
            String toDisplay = filtersDescriptions[algo.getValue()] +
                    (brushModeEnabled ? " " + getResources().getString(R.string.brushModeEnabledText) : "");
            currentFilterDisplay.setText(toDisplay);
        }   
    }

    /**
     * Starts the given filter immediately, setting the processings algorithm to the given one and
     * updating the displayed filter name accordingly.
     * @param process the processings algorithm to be set
     */
    private void startImmediateFilter(Processings process) {
        setCurrentAlgo(process);
        levelBar.setVisibility(View.GONE);
        // In brush mode the filter is only selected; touches on the image apply it.
        if(brushModeEnabled) return;
        // A click while a filter is running is ignored, not queued.
        if(activeTask == null || activeTask.getStatus() != AsyncTask.Status.RUNNING) {
            activeTask = new FilterAsyncTask(MainActivity.this, currentAlgo, image, filterProgressBar);
            activeTask.execute(imageView);
        }
    }

    /**
     * Selects the given filter, allowing the user to adjust its settings and preparing accordingly
     * the interface and its settings.
     * Updates the displayed filter name accordingly.
     * @param process the processings algorithm to be set
     * @param barProgress the default progression value, between 0 and 100
     */
    private void enableSeekBarFilter(Processings process, int barProgress) {
        setCurrentAlgo(process);
        // Remembered so the reset menu entry can put the bar back to this filter's default.
        currentDefaultProgress = barProgress;
        levelBar.setProgress(currentDefaultProgress);
        levelBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Check what the user selected from gallery or camera
        if ((reqCode == RESULT_LOAD_IMG || reqCode == REQUEST_IMAGE_CAPTURE) && resultCode == Activity.RESULT_OK) {
            InputStream streamimg = null;
            File file = null;
            if(reqCode == RESULT_LOAD_IMG) {
                try {
                    Uri pathimg = data.getData();
                    streamimg = getContentResolver().openInputStream(pathimg); // Open Inputstream from content resolver
                } catch (FileNotFoundException e) {
                    Log.w("Image loading", "Unable to load image : file not found");
                }
            } else {
                try {
                    // currentPhotoPath was set by createTempImageFile just before the camera app
                    // was launched.
                    file = new File (currentPhotoPath);
                    streamimg = getContentResolver().openInputStream(Uri.fromFile(file));
                } catch (FileNotFoundException e) {
                    Log.w("Image loading", "Unable to load image : file not found");
                }
            }
            BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
            bitmapOption.inScaled = false;
            bitmapOption.inMutable = true;
            // Same options as the bundled picture in onCreate, so loaded pictures are handled like
            // the starting one.
            Bitmap bitmap = BitmapFactory.decodeStream(streamimg, null, bitmapOption);
            if(streamimg != null) {
                try {
                    streamimg.close();
                } catch (IOException e) {
                    Log.w("Image loading", "Unable to close the picture's stream");
                }
            }
            // The temporary camera file is only needed until it is decoded, so it is deleted once
            // the bitmap is in memory, or once it is known to hold no picture.
            if(reqCode == REQUEST_IMAGE_CAPTURE)
                file.delete();
            // A picture that can't be opened or decoded leaves the current one in place.
            if(bitmap == null) {
                Log.w("Image loading", "Unable to load image : not a picture");
                return;
            }
            image = new Image(bitmap);
            imageView.setImage(image);
            // A cancelled AsyncTask does not get onPostExecute, so the progress bar is hidden here
            // explicitly.
            if(activeTask != null)
                activeTask.cancel(true); // Stop any filter running
            filterProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case REQUEST_WRITE_EXTERNAL:
                // An empty result counts as denied; nothing is saved and no message is shown.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(saveImage(image))
                        Toast.makeText(this, "Image sauvegardée avec succès", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, "Echec de la sauvegarde", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.aideButton): {
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                break;
            }
            case (R.id.brushMode): {
                setBrushModeEnabled(!brushModeEnabled);
                break;
            }
            case (R.id.filterImage): {
                // Choose the filter category
                FilterTypeChoiceFragment filterChoice = new FilterTypeChoiceFragment();
                filterChoice.show(getSupportFragmentManager(), "FilterCategoryChoiceFragment");
                break;
            }
            case (R.id.loadFromCamera): {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go before continuing
                        File photoFile = null;
                        try {
                            photoFile = createTempImageFile();
                        } catch (IOException ex) {
                            Log.w("Temporary file creation", "Failed to create temporary file for camera app");
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The authority string must match the one the FileProvider is declared
                            // with, or getUriForFile throws.
                            Uri photoURI = FileProvider.getUriForFile(this,
                                    "com.bralatia.traitementdimagesscsd",photoFile);
                            getApplication().grantUriPermission(intent.resolveActivity(getPackageManager()).getPackageName(),
                                    photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                        }
                    }
                break;
            }
            case (R.id.loadFromGallery): {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, RESULT_LOAD_IMG);

                break;
            }
            case (R.id.resetImage): {
                // Restaure l'image d'origine
                image.resetImage();
                imageView.notifyImageChange();
                // A setProgress from code reports fromUser false, so this moves the bar without
                // filtering the reset image.
                levelBar.setProgress(currentDefaultProgress);
                break;
            }
            case (R.id.saveToStorage): {
                /* If write permission is not granted, user must give permission */
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_EXTERNAL);
                else {
                    // Reached on API levels below 23 or when permission is already held. Otherwise
                    // saving continues in onRequestPermissionsResult once the user answers.
                    if(saveImage(image))
                        Toast.makeText(this, "Image sauvegardée avec succès", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, "Echec de la sauvegarde", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case (R.id.settingsButton): {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            }
        }
        return true;
    }

    /**
     * Creates an image file for taking a picture with camera; inside this method the path to the picture is changed to
     * take one with the new path if another picture is taken from camera
     * @return the temporary image file for photo taken with camera
     * @throws IOException if the file cannot be created
     */
    private File createTempImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName,".jpg",storageDir);
        // onActivityResult reads this path to open the photo for REQUEST_IMAGE_CAPTURE.
        currentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Request to scan picture path for available new pictures
     * @param filePath the path of the new picture to scan
     */
    private void addPicToGallery(String filePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Builds an image file at external storage path with name and file extension matching
     * @param ext the new file image extension
     * @return an image file storing our image later on
     * @throws IOException if saving error or other image format-related error
     */
    private File createImageFile(String ext) throws IOException{
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(new Date());
        String imageFileName = "Piccorn" + timeStamp + "." + ext;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(storageDir + File.separator + imageFileName);
    }

    /**
     * Save the image in parameter into a new independent source file
     * @param image The image to save
     * @return true if the image has been successfully saved
     */
    private boolean saveImage(Image image) {
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference is stored as a string. -1 selects PNG; any other value is used as
            // JPEG quality, with 100 when unset.
            int quality = Integer.parseInt(sharedPreferences.getString("export_format", "100"));
            // A quality of -1 means PNG export
            File imageFile = createImageFile(quality == -1 ? "png" : "jpg");
            FileOutputStream stream;
            if(imageFile == null) {
                Log.w("Saving file", "Unable to create the file, check access permissions");
                return false;
            }
            stream = new FileOutputStream(imageFile);
            if(quality != -1)image.getBitmap().compress(Bitmap.CompressFormat.JPEG, quality, stream);
            else image.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
            Log.d("quality", Integer.toString(quality));
            stream.close();
            // Broadcasts a media scan so the gallery lists the new file.
            addPicToGallery(imageFile.getPath());
        } catch (FileNotFoundException e) {
            Log.w("Saving file", "Unable to find the file, check access permissions");
            return false;
        } catch (IOException e) {
            Log.w("Saving file", "Unable to access file to external storage");
            return false;
        }
        return true;
    }

    /**
     * A task applying a filter in background, then updating the current image view.
     */
    private static class FilterAsyncTask extends AsyncTask<ScalableImageView, Void, ScalableImageView> {

        /** A weak reference to the context */
        private WeakReference<Context> contextRef;
        /** A weak reference to the progress bar on top of the screen */
        private WeakReference<ProgressBar> progressBar;
        /** The image to process */
        private Image image;
        /** The processing algorithm to be performed on the image */
        private Processings processingType;
        /** The state of the bar, to set parameters of modifications to make */
        private int barStatus = -1;
        /** The rect indicating which part to process (full image by default) */
        private Rect rect;

        /**
         * Builds the asynchronous task for our filter with default values.
         * @param context the context of the app
         * @param processingType the processing algorithm to be performed on the image
         * @param image the image to process
         * @param progressBar the progress bar on top of the screen
         */
        FilterAsyncTask(Context context, Processings processingType, Image image, ProgressBar progressBar) {
            this.processingType = processingType;
            // The context and progress bar are held weakly, so a running task does not keep the
            // activity alive.
            contextRef = new WeakReference<>(context);
            this.image = image;
            this.progressBar = new WeakReference<>(progressBar);
            // Right and bottom are the last pixel indices, the same convention as the brush
            // rectangle, whose highX is clamped to imageW - 1.
            rect = new Rect(0, 0, image.getBitmap().getWidth() - 1, image.getBitmap().getHeight() - 1);
        }

        /**
         * Sets the state of the seek bar, to compute needed parameters from its value.
         * @param barStatus the progression of the seek bar
         */
        public void setBarStatus(int barStatus) {
            this.barStatus = barStatus;
        }

        /**
         * The rect indicating which part to process (full image by default),
         * this setter changes this value to apply a processing on a particular part of the image.
         * @param rect the rectangle of the image to compute algorithms on.
         */
        public void setRect(Rect rect) {
            // Copies the rectangle so later changes to the caller's Rect cannot alter what this
            // task processes.
            this.rect = new Rect(rect);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the bar shows while the filter runs.
            progressBar.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected ScalableImageView doInBackground(ScalableImageView... params) {
            // At least one param should be given
            if(params.length == 0 || image == null)
                return null;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.contextRef.get());
            // When enabled (the default), the filters that have both forms use the variant taking
            // a context. Blur, Laplacian, channel evidence, Sobel, pen drawing and cartoon always
            // take the context.
            boolean enableRS = sharedPref.getBoolean("enable_renderscript", true);
            switch(processingType) {
                case BRIGHTNESS:
                    // -1 means setBarStatus was never called, as with tasks started by
                    // startImmediateFilter. The seek-bar filters then return without touching the
                    // image.
                    if(barStatus == -1)return null;
                    // 0..100 maps to a factor of 0..2; the default progress of 50 gives 1.0.
                    float brightness = barStatus / 50f;
                    if(enableRS)image.setBrightnessLevel(brightness, contextRef.get(), rect);
                    else image.setBrightnessLevel(brightness, rect);
                    break;
                case CONTRAST:
                    if(barStatus == -1)return null;
                    // 0..100 maps to -125..125; the default 50 gives 0, and 70 gives (20 * 2.5) =
                    // 50.
                    int contrast = (int)((barStatus - 50) * 2.5f);
                    if(enableRS)image.setContrast(contrast, contextRef.get(), rect);
                    else image.setContrast(contrast, rect);
                    break;
                case SATURATION:
                    if(barStatus == -1)return null;
                    // 0..100 maps to 0..200; the default 50 gives 100.
                    int saturation = barStatus * 2;
                    if(enableRS)image.setSaturation(saturation, contextRef.get(), rect);
                    else image.setSaturation(saturation, rect);
                    break;
                case BLURR:
                case GBLUR:
                    if(barStatus == -1) return null;
                    // Progress 0 is the default for both blurs, so selecting a blur leaves the
                    // image as it is until the bar moves.
                    if(barStatus == 0) return null;
                    // The masks are pixel counts of square kernels 3x3 up to 11x11. Gaussian blur
                    // gets the side length instead: sqrt(49) = 7. Example: progress 35 gives mask
                    // 25, i.e. a 5x5 kernel.
                    int mask;
                    // We change the mask in function of barProgress
                    if(barStatus <= 20)mask = 9;
                    else if(barStatus <= 40)mask = 25;
                    else if(barStatus <= 60)mask = 49;
                    else if(barStatus <= 80)mask = 81;
                    else mask = 121;
                    if(processingType == Processings.BLURR)image.blur(mask, contextRef.get(), rect);
                    else image.gaussianBlur((int)Math.sqrt(mask), contextRef.get(), rect);
                    break;
                case TEINTE:
                    // Progress 0..100 maps to a hue of 0..360, e.g. 50 gives 180.
                    if(enableRS)image.colorisation(false, true, (int)(barStatus * 3.6), contextRef.get(), rect);
                    else image.colorisation(false, true, (int)(barStatus * 3.6), rect);
                    break;
                case DYNAMIC:
                    image.linearDynamicExtend();
                    break;
                case COLORIZATION:
                case SEPIA:
                    if(processingType == Processings.SEPIA) {
                        // Sepia first lowers contrast by 25 and then colorises, so the two steps
                        // apply in this order on the same rectangle.
                        if(enableRS)image.setContrast(-25, contextRef.get(), rect);
                        else image.setContrast(-25, rect);
                    }
                    if(enableRS)image.colorisation(processingType == Processings.SEPIA, false, 0, contextRef.get(), rect);
                    else image.colorisation(processingType == Processings.SEPIA, false, 0, rect);
                    break;
                case MONOCHROME:
                    if(enableRS)image.grayscale(contextRef.get(), rect);
                    else image.grayscale(rect);
                    break;
                case SOBEL:
                    image.sobel(contextRef.get());
                    break;
                case LAPLACIEN:
                    image.laplacien(contextRef.get(), rect);
                    break;
                case RED:
                case BLUE:
                case GREEN:
                    // The letter selects the channel to keep: 'r', 'b' or 'g'.
                    image.evidence(processingType == Processings.RED ? 'r'
                                    : (processingType == Processings.BLUE ? 'b' : 'g'),
                            contextRef.get(), rect);
                    break;
                case PENDRAWING:
                    image.pendrawing(contextRef.get());
                    break;
                case CARTOON:
                    image.cartoon(contextRef.get());
                    break;
                case NEGATIVE:
                    if(enableRS)image.negative(contextRef.get(), rect);
                    else image.negative(rect);
                    break;
                default:
                    break;
            }
            // The view goes back to onPostExecute, which runs on the UI thread and can refresh it.
            return params[0];
        }

        @Override
        protected void onPostExecute(ScalableImageView imageView)
        {
            // Notify view that the content of the image has changed
            if(imageView != null)
                imageView.notifyImageChange();
            progressBar.get().setVisibility(View.GONE);
        }
    }
}
