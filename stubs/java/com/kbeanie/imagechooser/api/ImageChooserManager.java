/*
 * Stand-in for the kbeanie image chooser library (com.kbeanie.imagechooser, not served): starts a
 * gallery pick or a camera capture and turns the result into a picture file.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The type is also the request code of the started activity: 291 picks a picture with
 * ACTION_GET_CONTENT, 294 captures one with ACTION_IMAGE_CAPTURE into a file made by choose().
 * submit() hands the result to the listener on the calling thread.
 */
public class ImageChooserManager {

    private static final int PICK_PICTURE = 291;
    private static final int CAPTURE_PICTURE = 294;

    private final Activity activity;
    private final int type;
    private ImageChooserListener listener;
    private String capturePath;

    /**
     * shouldCreateThumbnails is ignored, whereas the library makes two scaled thumbnail files when
     * it is true.
     */
    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the picker or the camera. Returns the file a capture is written to, or null for a
     * pick.
     */
    public String choose() throws IOException {
        if (type == PICK_PICTURE) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, PICK_PICTURE);
            return null;
        } else if (type == CAPTURE_PICTURE) {
            File file = newPictureFile();
            capturePath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            activity.startActivityForResult(intent, CAPTURE_PICTURE);
            return capturePath;
        }
        throw new IllegalArgumentException("Unknown chooser type " + type);
    }

    /**
     * Restores the capture file after the activity was recreated.
     */
    public void reinitialize(String path) {
        capturePath = path;
    }

    /**
     * Takes the result of the started activity: a picked picture is copied to a file of its own,
     * a captured one is already in the capture file.
     */
    public void submit(int requestCode, Intent data) {
        // The listener is called on the calling thread before submit returns, whereas the library
        // processes the picture on a worker thread and calls the listener from there.
        if (listener == null) {
            return;
        }
        if (requestCode == PICK_PICTURE) {
            Uri uri = (data != null) ? data.getData() : null;
            if (uri == null) {
                listener.onError("No picture was chosen");
                return;
            }
            try {
                File file = newPictureFile();
                copy(uri, file);
                listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
            } catch (IOException | SecurityException e) {
                listener.onError("The picture could not be read: " + e.getMessage());
            }
        } else if (requestCode == CAPTURE_PICTURE) {
            if (capturePath == null || new File(capturePath).length() == 0) {
                listener.onError("No picture was taken");
                return;
            }
            listener.onImageChosen(new ChosenImage(capturePath));
        }
    }

    private File newPictureFile() throws IOException {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return new File(dir, "picture_" + System.currentTimeMillis() + ".jpg");
    }

    private void copy(Uri uri, File file) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
