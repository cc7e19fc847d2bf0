/*
 * An ImageView subclass with one protected no-argument constructor and no behavior of its own.
 */
package com.zalbezo.gp.floats;

import android.widget.ImageView;

public class SecondFloatView extends ImageView {

    protected SecondFloatView() {
        super(null);
    }

}
