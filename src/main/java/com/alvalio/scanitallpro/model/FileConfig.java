package com.alvalio.scanitallpro.model;

import java.util.ArrayList;

/*
    rotate      ->  rotation
    flip        ->  flip mode
    filterMode  ->  image filter mode
    brightness  ->  brightness value
    contrast    ->  contrast value
    saturation  ->  saturation value
    cropPoints  ->  crop points of a page image
    tags        ->  tags of the item
    nPage       ->  page number of the item
    */
public class FileConfig {
    /**
     * Every field defaults to zero or empty, so a config with unset values can still be saved.
     * nPage, and name for folders and documents, are overwritten when ScanItem creates an item.
     */
    public int rotate = 0;
    public int flip = 0;
    public int filterMode = 0;
    public int brightness = 0;
    public int contrast = 0;
    public int saturation = 0;
    public ArrayList<Vec2D> cropPoints = new ArrayList<>();
    public ArrayList<String> tags = new ArrayList<>();

    public int nPage = 0;
    public String name = "";
    public String note = "";


    /**
     * A crop point with integer x and y. The no-arg constructor lets readers fill x and y after
     * creation.
     */
    public static class Vec2D {
        public int x;
        public int y;

        public Vec2D(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public Vec2D() {
        }
    }
}
