/*
 * Callback for a click on a list row that passes the clicked view and the row's position.
 */
package com.peltario.appAstun.objects;

import android.view.View;

public interface ListItemClickListener {
    void onRetryClick(View v, int position);
}
