// Stand-in for the showcase library the app was built with (its 1.0 API; no registry serves it): only what
// GrillaActivity calls.
package me.toptas.fancyshowcase;

import android.view.View;

import androidx.annotation.NonNull;

public interface OnViewInflateListener {

    void onViewInflated(@NonNull View view);
}
