// Stand-in for com.google.android.gms.maps.model.TextureStyle (Google Play services Maps): a stamp stretched
// along a line.
package com.google.android.gms.maps.model;

public class TextureStyle extends StampStyle {
    private TextureStyle(BitmapDescriptor image) {
        super(image);
    }

    public static Builder newBuilder(BitmapDescriptor image) {
        return new Builder(image);
    }

    public static final class Builder {
        private final BitmapDescriptor mImage;

        private Builder(BitmapDescriptor image) {
            mImage = image;
        }

        public TextureStyle build() {
            return new TextureStyle(mImage);
        }
    }
}
