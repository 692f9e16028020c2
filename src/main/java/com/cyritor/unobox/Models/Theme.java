package com.cyritor.unobox.Models;

/**
 * One theme tile: the drawable shown and the image name saved as the home background.
 */
public class Theme {

    private final int imageId;
    private final String imageName;

    public Theme(int imageId, String imageName) {
        this.imageId = imageId;
        this.imageName = imageName;
    }

    public int getImageId() {
        return imageId;
    }

    public String getImageName() {
        return imageName;
    }
}
