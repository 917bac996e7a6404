package com.elvavex.iwanfals;

/**
 * Attribute arrays for the app's custom views, in the order their indices are read.
 */
public class ViewAttributes {

    public static class Styleable {
        /**
         * adjust, heightRatio, targetView, widthRatio at indices 0 to 3.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
