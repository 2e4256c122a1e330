package com.cynelor.laguratihpurwasih;

/**
 * The styleable attribute sets of the app's custom views.
 */
final class ViewResources {
    private ViewResources() {
    }

    static final class Styleable {
        /**
         * In index order: flags, heightRatio, parentViewId, widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
