// Stand-in for com.google.android.gms.maps.model.StrokeStyle (Google Play services Maps): the colour and stamp of
// a line span.
package com.google.android.gms.maps.model;

public final class StrokeStyle {
    private final int mColor;
    private final StampStyle mStamp;

    private StrokeStyle(int color, StampStyle stamp) {
        mColor = color;
        mStamp = stamp;
    }

    public static Builder colorBuilder(int color) {
        return new Builder(color);
    }

    public static final class Builder {
        private final int mColor;
        private StampStyle mStamp;

        private Builder(int color) {
            mColor = color;
        }

        public Builder stamp(StampStyle stamp) {
            mStamp = stamp;
            return this;
        }

        public StrokeStyle build() {
            return new StrokeStyle(mColor, mStamp);
        }
    }
}
