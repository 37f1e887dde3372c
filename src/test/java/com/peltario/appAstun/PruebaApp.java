package com.peltario.appAstun;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.SplashActivity;
import com.peltario.appAstun.objects.Carrito;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.ServidorStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh server stand-in on loopback for each test, with the app's URL settings pointing
 * at it, the permissions the start asks for granted, and the app's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    protected ServidorStub servidor;
    protected Application app;
    private Set<Thread> hilosAntes;

    @Before
    public void prepararApp() {
        hilosAntes = Thread.getAllStackTraces().keySet();
        servidor = ServidorStub.iniciar(0);
        System.setProperty("appastun.url.ws", servidor.getUrlBase() + "/ws/wservice.ashx");
        System.setProperty("appastun.url.pago", servidor.getUrlBase() + "/recargasApp/appPrevioPago.aspx");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.NFC);
        MainApplication.carrito = new Carrito();
        MainActivity.respuestaPaginas = null;
        GrillaActivity.tarjetaSeleccionada = false;
        GrillaActivity.codigo = "";
    }

    @After
    public void detenerServidor() {
        // What the test started ends and reaches its screen here, not in the next test.
        esperarHilos(hilosAntes);
        servidor.detener();
    }

    /** Runs the main looper until the condition holds (the app's threads call back through it). */
    protected static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 30000;
        while (!condicion.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs steps and waits for the threads they start (plain new Thread) to end: none may fail, as an exception there
     * ends the app on a device.
     */
    protected static void sinFallosEnHilos(Runnable pasos) {
        List<Throwable> fallos = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((hilo, x) -> fallos.add(x));
        Set<Thread> hilos = Thread.getAllStackTraces().keySet();
        try {
            pasos.run();
            esperarHilos(hilos);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(antes);
        }
        assertEquals(new ArrayList<Throwable>(), fallos);
    }

    /** Waits until the app's own threads (plain new Thread) started since {@code antes} have ended and what they posted has run. */
    protected static void esperarHilos(Set<Thread> antes) {
        esperar(() -> {
            ShadowLooper.idleMainLooper();
            return Thread.getAllStackTraces().keySet().stream().noneMatch(h -> h.getName().startsWith("Thread-") && !antes.contains(h));
        });
    }

    /** The next activity the app started, waiting for it. */
    protected Intent siguienteActividad() {
        final Intent[] siguiente = new Intent[1];
        esperar(() -> (siguiente[0] = shadowOf(app).getNextStartedActivity()) != null);
        return siguiente[0];
    }

    /** Starts the activity an intent names, as Android does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T abrir(Intent intent) {
        try {
            Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(clase, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app from its launcher activity (not a first run) up to the home screen. */
    protected MainActivity arrancar() {
        app.getSharedPreferences("com.peltario.appAstun", Context.MODE_PRIVATE).edit()
                .putBoolean("firstrunastun", false).commit();
        Robolectric.buildActivity(SplashActivity.class, lanzador()).setup();
        return abrir(siguienteActividad());
    }

    /** Logs a contact in through the app's own login screen (the app must have started: it needs the ticket). */
    protected void entrar(String email, String pass) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_pass)).setText(pass);
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        login.findViewById(R.id.btn_login).performClick();
        esperar(login::isFinishing);
        // The cards that the login asks for after it closes have come.
        esperarHilos(antes);
        assertNotNull(((MainApplication) app).getContactoPersist());
    }

    protected Intent lanzador() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }
}
