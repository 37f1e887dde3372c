package com.peltario.appAstun.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.AgendaActivity;
import com.peltario.appAstun.activities.BeneficiosActivity;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.TiendaActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.RespuestaConfiguracion;

/**
 * Footer navigation bar. It wires the four footer buttons of the activity it is built for.
 */
public class Pie {

    private Activity mActivity;

    private MainApplication mainApplication;

    private BotonPie btnHome;
    private BotonPie btnTienda;
    private BotonPie btnBeneficios;
    private BotonPie btnPieAgenda;


    /**
     * Every call builds a new instance. The activity's content view must already hold the footer
     * buttons, or the lookups below return null.
     */
    public static Pie getPie(Activity activity) {
        return new Pie(activity);
    }

    private Pie(Activity activity) {
        mActivity = activity;
        mainApplication = (MainApplication) activity.getApplication();

        btnHome = activity.findViewById(R.id.btn_home);
        btnTienda = activity.findViewById(R.id.btn_tienda);
        btnBeneficios = activity.findViewById(R.id.btn_beneficios);
        btnPieAgenda = activity.findViewById(R.id.btn_pie_agenda);

        inicializar();
    }

    private void inicializar() {

        // Without a loaded configuration the activity is closed and an error screen is opened. The
        // listeners and badge below are never set, but the instance is still returned.
        if (mainApplication.resultadoConfiguracion == null) {
            Funciones.abrirActivityError(mActivity, mActivity.getString(R.string.error_generico));
            mActivity.finish();
            return;
        }

        RespuestaConfiguracion.Resultado resultadoConfiguracion = mainApplication.resultadoConfiguracion;


        //tienda
        btnTienda.setActive(resultadoConfiguracion.recargasActiva);


        //beneficios
        btnBeneficios.setActive(resultadoConfiguracion.beneficiosActivo);


        //eventos agenda
        btnPieAgenda.setActive(resultadoConfiguracion.eventosActivo);


        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //si ya estoy en el home no me intereza volver a navegar
                if (mActivity instanceof MainActivity) {
                    return;
                }

                //si no estoy en el home, abro main y cierro todas las demás
                Intent intent = new Intent(mActivity, MainActivity.class);
                // If a MainActivity is already in the task, the activities above it are closed and
                // it comes to the front.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
            }
        });


        btnTienda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inactive buttons stay clickable but ignore the click.
                if (!btnTienda.getActive()) {
                    return;
                }

                //si ya estoy en la tienda o en la grilla no me intereza volver a navegar
                if (mActivity instanceof TiendaActivity
                        || mActivity instanceof GrillaActivity) {
                    return;
                }

                //si no estoy en ninguna de las 2, abro la grilla
                Intent intent = new Intent(mActivity, GrillaActivity.class);
                mActivity.startActivity(intent);
            }
        });


        btnBeneficios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!btnBeneficios.getActive()) {
                    return;
                }

                //si ya estoy en beneficios no me intereza volver a navegar
                if (mActivity instanceof BeneficiosActivity) {
                    return;
                }

                //si no estoy en beneficios, abro beneficios
                Intent intent = new Intent(mActivity, BeneficiosActivity.class);
                mActivity.startActivity(intent);
            }
        });


        btnPieAgenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!btnPieAgenda.getActive()) {
                    return;
                }

                //si ya estoy en agenda no me intereza volver a navegar
                if (mActivity instanceof AgendaActivity) {
                    return;
                }

                //si no estoy en agenda, abro agenda
                Intent intent = new Intent(mActivity, AgendaActivity.class);
                mActivity.startActivity(intent);
            }
        });


        // Shows the unread count stored in the application when the footer is built.
        setBeneficiosNuevos(mainApplication.notificacionesSinLeer);
    }


    /**
     * Null, zero or a negative count hide the badge. 3 is shown as "3". Callers can call this
     * again when the count changes.
     */
    public void setBeneficiosNuevos(Integer nuevos) {
        if (nuevos == null || nuevos <= 0) {
            btnBeneficios.setNuevos(null);
        } else {
            btnBeneficios.setNuevos(String.valueOf(nuevos));
        }
    }

}
