// Stand-in for the carousel library the app was built with (no registry serves it): only what SplashActivity calls.
package com.synnapps.carouselview;

import android.view.View;

public interface ViewListener {

    View setViewForPosition(int position);
}
