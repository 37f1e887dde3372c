/*
 * Callback for a click in a nested list that passes the view, the outer list position and the
 * inner item position.
 */
package com.peltario.appAstun.objects;

import android.view.View;

public interface ListItemComplexClickListener {
    void onRetryClick(View v, int listPosition, int itemPosition);
}
