// Stand-in for kosalgeek PhotoUtil (CameraPhoto): the app only constructs it (its own CameraUtil takes the picture).
package com.kosalgeek.android.photoutil;

import android.content.Context;

public class CameraPhoto {
    private final Context context;

    public CameraPhoto(Context context) {
        this.context = context;
    }
}
