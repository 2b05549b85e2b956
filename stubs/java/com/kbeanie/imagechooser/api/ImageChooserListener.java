/*
 * Stand-in for the kbeanie image chooser library (com.kbeanie.imagechooser, not served): receives
 * the picture an ImageChooserManager obtained, or the reason it could not.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
