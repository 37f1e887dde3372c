// Stand-in for the Android device that runs the app (the host program): the README's start command. It starts the
// server stand-in on loopback, points the app's URL settings at it and launches the app in Robolectric through the
// manifest's launcher activity, starting each screen the app asks for as Android would, until the home screen is
// up. It prints each screen reached with its visible texts and saves a PNG of the home screen.
package arranque;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.ServidorStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EjecutarApp {

    public static void main(String[] args) {
        Result resultado = JUnitCore.runClasses(EjecutarApp.class);
        for (Failure fallo : resultado.getFailures()) {
            System.out.println(fallo.getTrace());
        }
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void ejecutar() throws Exception {
        ServidorStub servidor = ServidorStub.iniciar(0);
        System.setProperty("appastun.url.ws", servidor.getUrlBase() + "/ws/wservice.ashx");
        System.setProperty("appastun.url.pago", servidor.getUrlBase() + "/recargasApp/appPrevioPago.aspx");
        Application app = RuntimeEnvironment.getApplication();
        // The user allows what the app asks for at its start.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity pantalla = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("Servidor: " + servidor.getUrlBase());
        long limite = System.currentTimeMillis() + 120000;
        while (!(pantalla instanceof MainActivity) && System.currentTimeMillis() < limite) {
            // Unlike a device, where the main thread runs its queue on its own, posted main-thread
            // work here runs only when this loop idles the looper.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            View continuar = pantalla.findViewById(R.id.btn_continuar);
            if (continuar != null && continuar.isShown()) {
                continuar.performClick(); // first run: the user taps Continue under the carousel
            }
            Intent siguiente = shadowOf(app).getNextStartedActivity();
            if (siguiente != null) {
                imprimir(pantalla);
                // Unlike Android, the screen left behind is never paused or stopped here: it stays
                // resumed while the next one is built and set up. Only one started intent is taken
                // from the queue on each pass.
                pantalla = Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName())
                        .asSubclass(Activity.class), siguiente).setup().get();
            }
        }
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        imprimir(pantalla);
        View raiz = pantalla.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        File png = new File("target/pantalla-inicio.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream salida = new FileOutputStream(png)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
        servidor.detener();
        if (!(pantalla instanceof MainActivity)) {
            throw new AssertionError("La app no llegó a la pantalla de inicio");
        }
    }

    private static void imprimir(Activity pantalla) {
        StringBuilder textos = new StringBuilder();
        recorrer(pantalla.getWindow().getDecorView(), textos);
        System.out.println("== " + pantalla.getClass().getSimpleName() + textos);
    }

    private static void recorrer(View vista, StringBuilder textos) {
        if (!vista.isShown()) {
            return;
        }
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            textos.append(" | ").append(((TextView) vista).getText());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                recorrer(((ViewGroup) vista).getChildAt(i), textos);
            }
        }
    }
}
