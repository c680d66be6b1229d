// Stand-in for the ad SDK's banner view (an ad service): an empty view that loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Load ad. */
    public void a(AdRequest request) {
    }

    /** Resume. */
    public void b() {
    }

    /** Destroy. */
    public void d() {
    }
}
