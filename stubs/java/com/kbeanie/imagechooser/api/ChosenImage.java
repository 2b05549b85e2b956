/*
 * Stand-in for the kbeanie image chooser library (com.kbeanie.imagechooser, not served): a picture
 * saved to a file by an ImageChooserManager. No thumbnails are made, so every getter returns the
 * path of that file.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String filePath;

    ChosenImage(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePathOriginal() {
        return filePath;
    }

    public String getFileThumbnail() {
        return filePath;
    }

    public String getFileThumbnailSmall() {
        return filePath;
    }
}
