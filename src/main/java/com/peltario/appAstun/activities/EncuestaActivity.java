/*
 * Displays a survey web page in a WebView under the shared toolbar and footer, with the toolbar's
 * user button hidden.
 */
package com.peltario.appAstun.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class EncuestaActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private Pie mPie;

    private MainApplication mainApplication;
    private WebView wVwEncuesta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_encuesta);

        mainApplication = (MainApplication)getApplication();
        // If reloadIdNeeded returns true, nothing below runs and the WebView is never loaded.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        wVwEncuesta = (WebView)findViewById(R.id.web_view_encuesta);

        // The https page loads no http sub-resource. setMixedContentMode only exists from API 21,
        // so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wVwEncuesta.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // setBlockNetworkImage(false) lets the page fetch its images over the network, and
        // JavaScript is turned on so scripts on the survey page can run.
        wVwEncuesta.getSettings().setBlockNetworkImage(false);
        wVwEncuesta.getSettings().setJavaScriptEnabled(true);

        // The address is fixed; this activity reads nothing from its intent.
        wVwEncuesta.loadUrl( "https://www.resort.example/recargasapp/encuesta.aspx" ) ;

    }

}
