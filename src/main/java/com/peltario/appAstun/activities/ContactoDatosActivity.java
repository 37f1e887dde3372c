/*
 * Shows a form for creating or editing the user's contact record and sends it to the web service.
 * `onCreate` binds the views and starts a background load of the country list. If a contact is
 * already stored, it fills the fields and keeps the stored country and region ids in `paisIdAux`
 * and `provinciaIdAux`, so the list callbacks can select them once their data arrives. Choosing a
 * country loads that country's regions. The "other" country id hides the province field and shows
 * a free-text country field instead. Submitting checks the email, then `enviar` validates the
 * form, creates or modifies the contact, reloads it, stores it in the application and finishes
 * with `RESULT_OK`.
 */
package com.peltario.appAstun.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.FechaTextWatcher;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.ClickToSelectEditText;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaContacto;
import com.peltario.appAstun.webservice.model.RespuestaContactoModifica;
import com.peltario.appAstun.webservice.model.RespuestaNuevoContacto;
import com.peltario.appAstun.webservice.model.RespuestaPaises;
import com.peltario.appAstun.webservice.model.RespuestaRegiones;

import java.util.Date;

public class ContactoDatosActivity extends BaseActivity {

    /**
     * Application object shared by every step here: it supplies the configuration URLs, the login
     * ticket for every web service call, and the stored contact that decides between create and
     * edit mode.
     */
    private MainApplication mainApplication;

    private EditText mEdtNombre;
    private EditText mEdtApellidos;
    private EditText mEdtDni;
    private EditText mEdtFechaNacimiento;
    /**
     * Country picker. Its selected item's id is sent on submit, and choosing an item triggers the
     * region request for that country.
     */
    private ClickToSelectEditText<RespuestaPaises.Resultado.Pais> mEdtPais;
    private EditText mEdtPaisTxt;
    private TextInputLayout mTilPaisTxt;
    /**
     * Province picker, refilled for each chosen country. It is disabled while its regions load and
     * hidden when the country has none or is "other".
     */
    private ClickToSelectEditText<RespuestaRegiones.Resultado.Region> mEdtProvincia;
    private TextInputLayout mTilProvincia;
    private EditText mEdtTelefono;
    private EditText mEdtEmail;
    private Button mBtnAceptar;
    private CheckBox cbExtranjero;
    private TextInputLayout tilDni;
    private EditText mEdtCodigoPostal;
    private TextInputLayout mTilCodigoPostal;
    private CheckBox cbPrivacidad;
    private CheckBox cbCondiciones;
    private TextView txtPrivacidad;
    private TextView txtCondiciones;
    private WebView wvTabla;


    /**
     * When checked, the password fields are required and their value is sent. For a new contact it
     * is hidden and forced on, so a password is always required.
     */
    private CheckBox mChkModificarPass;
    private EditText mEdtPass;
    private EditText mEdtPassRepetir;
    /**
     * Loading overlay, shown while the save task runs and hidden again only when that task fails,
     * since success closes the screen.
     */
    private View mVwCargando;

    /**
     * Id of the most recently chosen country. The region task reads this field when it runs rather
     * than a copy, so a later selection changes what an earlier request fetches and compares.
     */
    private Integer paisId;
    /**
     * Stored contact's country id. It waits for the country list to arrive and is cleared after
     * one lookup, so later list loads do not reselect it.
     */
    private Integer paisIdAux;
    /**
     * Stored contact's region id. The region callback uses it once to preselect the province, then
     * clears it.
     */
    private Integer provinciaIdAux;
    /**
     * True while the stored free-text country must survive the first "other" selection. The region
     * callback resets it after that one use, so later "other" selections clear the text.
     */
    private boolean paisTxtAux = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fade animation replaces the default transition when this screen opens.
        this.overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);

        setContentView(R.layout.activity_contacto_datos);

        mainApplication = (MainApplication)getApplication();
        // Also called from `onResume`, so it runs both on creation and whenever the screen comes
        // back to the front.
        mainApplication.reloadIdNeeded(this);

        Toolbar.getToolbar(this).setBtnUsuarioVisibility(View.GONE);

        mEdtNombre = (EditText)findViewById(R.id.edt_nombre);
        mEdtApellidos = (EditText)findViewById(R.id.edt_apellidos);
        mEdtDni = (EditText)findViewById(R.id.edt_dni);
        mEdtFechaNacimiento = (EditText)findViewById(R.id.edt_fecha_nacimiento);
        // Raw casts to the generic picker type. The element type is fixed only by the field
        // declaration.
        mEdtPais = (ClickToSelectEditText)findViewById(R.id.edt_pais);
        mEdtPaisTxt = (EditText)findViewById(R.id.edt_pais_txt);
        mTilPaisTxt = (TextInputLayout)findViewById(R.id.til_pais_txt);
        mEdtProvincia = (ClickToSelectEditText)findViewById(R.id.edt_provincia);
        mTilProvincia = (TextInputLayout) findViewById(R.id.til_provincia);
        mEdtTelefono = (EditText)findViewById(R.id.edt_telefono);
        mEdtEmail = (EditText)findViewById(R.id.edt_email);
        mChkModificarPass = (CheckBox)findViewById(R.id.chk_modificar_pass);
        mEdtPass = (EditText)findViewById(R.id.edt_pass);
        mEdtPassRepetir = (EditText)findViewById(R.id.edt_pass_repetir);
        mBtnAceptar = (Button)findViewById(R.id.btn_aceptar);
        mVwCargando = findViewById(R.id.vw_cargando);
        cbExtranjero = (CheckBox) findViewById(R.id.check_extranjero);
        tilDni = (TextInputLayout) findViewById(R.id.til_email);
        mTilCodigoPostal = (TextInputLayout) findViewById(R.id.til_codigopostal);
        mEdtCodigoPostal = (EditText) findViewById(R.id.edt_codigopostal);
        cbPrivacidad = (CheckBox) findViewById(R.id.check_politica_privacidad);
        txtPrivacidad = (TextView) findViewById(R.id.txt_politica_privacidad);
        cbCondiciones = (CheckBox) findViewById(R.id.check_condiciones);
        txtCondiciones = (TextView) findViewById(R.id.txt_condiciones);
        wvTabla = (WebView) findViewById(R.id.web_view_tabla);

        // The ID field and the foreigner checkbox start hidden, and nothing in this class shows
        // them again.
        mEdtDni.setVisibility(View.GONE);
        cbExtranjero.setVisibility(View.GONE);

        // Data protection table rendered in the web view. The configured privacy URL is inserted
        // into both of its links.
        String html = " <table border=1 style='font-size:75%'>\n" +
                "                <tr>\n" +
                "                   <td colspan=2><strong>INFORMACIÓN BÁSICA SOBRE PROTECCIÓN DE DATOS</strong></td>\n" +
                "                </tr>\n" +
                "                <tr>\n" +
                "                   <td><strong>Responsable del tratamiento</strong></td>\n" +
                "                   <td>EMPRESA EJEMPLO, S.L.</td>\n" +
                "                </tr> \n" +
                "\t\t\t\t<tr>\n" +
                "                   <td><strong>Dirección del responsable</strong></td>\n" +
                "                   <td>Calle Ficticia 1, 00000 Ciudad Ejemplo</td>\n" +
                "                </tr> \n" +
                "\t\t\t\t<tr>\n" +
                "                   <td><strong>Finalidad</strong></td>\n" +
                "                   <td>Sus datos serán usados para poder atender sus solicitudes y prestarle nuestros servicios.</td>\n" +
                "                </tr> \n" +
                "\t\t\t\t<tr>\n" +
                "                   <td><strong>Publicidad</strong></td>\n" +
                "                   <td>Solo le enviaremos publicidad con su autorización previa.</td>\n" +
                "                </tr> \n" +
                "\t\t\t\t<tr>\n" +
                "                   <td><strong>Legitimación</strong></td>\n" +
                "                   <td>Trataremos sus datos con su consentimiento previo, en base a la ejecución del servicio y por interés legítimo de forma anonimizada.</td>\n" +
                "                </tr> \n" +
                "\t\t\t\t<tr>\n" +
                "                   <td><strong>Destinatarios</strong></td>\n" +
                "                   <td>Con carácter general, sólo el personal de nuestra entidad autorizado podrá tener conocimiento de su información</td>\n" +
                "                </tr> \n" +
                "\t\t\t\t<tr>\n" +
                "                   <td><strong>Derechos</strong></td>\n" +
                "                   <td>Tiene derecho a saber qué información tenemos sobre usted, corregirla y eliminarla, tal y como se explica en la información adicional disponible en la <a href=\""+mainApplication.resultadoConfiguracion.politicaPrivacidadUrl+"\">“POLÍTICA DE PRIVACIDAD”</a></td>\n" +
                "                </tr> \n" +
                "\t\t\t\t<tr>\n" +
                "                   <td><strong>Información adicional</strong></td>\n" +
                "                   <td>Más información en el apartado <a href=\""+mainApplication.resultadoConfiguracion.politicaPrivacidadUrl+"\">“POLÍTICA DE PRIVACIDAD”</a> de nuestra página web.</td>\n" +
                "                </tr> \n" +
                "             </table>";

        // A null base URL means only the absolute configured links resolve. The UTF-8 encoding
        // keeps the accented Spanish text intact.
        wvTabla.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // The privacy label opens the configured URL in a browser only when a URL exists.
        // Otherwise the checkbox and label are hidden, and `enviar` skips the privacy consent
        // check under the same condition, so a hidden box is never required.
        if(!Funciones.stringNullOrEmpty(mainApplication.resultadoConfiguracion.politicaPrivacidadUrl)) {
            txtPrivacidad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainApplication.resultadoConfiguracion.politicaPrivacidadUrl));
                    startActivity(browserIntent);
                }
            });
        } else {
            cbPrivacidad.setVisibility(View.GONE);
            txtPrivacidad.setVisibility(View.GONE);
        }

        // Same rule for the terms of use: a label and a required checkbox only when
        // `condicionesUsoUrl` is set.
        if(!Funciones.stringNullOrEmpty(mainApplication.resultadoConfiguracion.condicionesUsoUrl)) {
            txtCondiciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainApplication.resultadoConfiguracion.condicionesUsoUrl));
                    startActivity(browserIntent);
                }
            });
        } else {
            cbCondiciones.setVisibility(View.GONE);
            txtCondiciones.setVisibility(View.GONE);
        }

        // The typed text is later turned into a `Date` by `WebService.stringToDate` inside the
        // save task.
        mEdtFechaNacimiento.addTextChangedListener(new FechaTextWatcher());

        // Switches the ID hint between passport and RUT and clears the field either way, so a
        // value typed for one document type is never kept under the other.
        cbExtranjero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    tilDni.setHint(getString(R.string.pasaporte));
                    mEdtDni.setText("");
                }else{
                    tilDni.setHint(getString(R.string.contacto_rut));
                    mEdtDni.setText("");
                }
            }
        });
        // Country selection stores the id, hides the free-text field and copies the country name
        // into it for normal countries. For "other" the text is cleared unless `paisTxtAux` marks
        // prefilled text to keep. Example: editing a contact stored with "other" and a free-text
        // country keeps that text through this step and through the region callback, which then
        // resets the flag.
        mEdtPais.setOnItemSelectedListener(new ClickToSelectEditText.OnItemSelectedListener<RespuestaPaises.Resultado.Pais>() {
            @Override
            public void onItemSelectedListener(RespuestaPaises.Resultado.Pais item, int selectedIndex) {
                final String txt = item.nombre;
                paisId = item.id;
                mTilPaisTxt.setVisibility(View.GONE);
                // `paisId` is an `Integer`, so this comparison unboxes it against the resource
                // int.
                if (paisId != getResources().getInteger(R.integer.pais_id_otro)) {
                    mEdtPaisTxt.setText(txt);
                } else if (!paisTxtAux){
                    mEdtPaisTxt.setText("");
                }

                // Fetches the regions of `paisId` with the login ticket. Any exception is printed
                // and becomes a null result, which the callback turns into the generic error
                // message.
                AsyncTask<Object, Void, RespuestaRegiones> r = new AsyncTask<Object, Void, RespuestaRegiones>() {
                    @Override
                    protected RespuestaRegiones doInBackground(Object... params) {
                        try {
                            return WebService.getRegiones(mainApplication.getLoginPersist().ticket, paisId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(RespuestaRegiones result) {
                        // Skips all UI work when the activity is closing, so no dialog is shown on
                        // a dying window.
                        if (isFinishing()) return;

                        String mensaje = null;

                        // A missing response or error field gives the generic message. A server
                        // error other than "0", or a missing region list, gives the server's
                        // message, or the generic one when that message is empty.
                        if (result == null || result.error == null) {
                            mensaje = getString(R.string.error_generico);
                        } else if (!result.error.equals("0") || result.resultado == null || result.resultado.regiones == null) {
                            if (result.mensajeError == null || result.mensajeError.length() == 0)
                                mensaje = getString(R.string.error_generico);
                            else
                                mensaje = result.mensajeError;
                        }

                        // Without a region list the error dialog is shown and nothing else is read
                        if (result == null || result.resultado == null || result.resultado.regiones == null
                                || result.resultado.regiones.size() != 0) {
                            if (mensaje != null) {
                                new AlertDialog.Builder(ContactoDatosActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.dlg_error_title)
                                        .setMessage(mensaje)
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();

                                return;
                            }

                            // Replaces the picker's choices. The picker was cleared and disabled
                            // before the request was sent.
                            mEdtProvincia.setItems(result.resultado.regiones);

                            // Preselects the stored contact's region one time by matching its id.
                            // If no region matches, nothing is selected.
                            if (provinciaIdAux != null) {
                                int size = result.resultado.regiones.size();
                                for (int i = 0; i < size; i++) {
                                    RespuestaRegiones.Resultado.Region region = result.resultado.regiones.get(i);
                                    if (region.id.equals(provinciaIdAux)) {
                                        mEdtProvincia.setSelectedItemIndex(i);
                                        break;
                                    }
                                }

                                provinciaIdAux = null;
                            }

                            // Normal countries re-enable the picker that was disabled before the
                            // request.
                            if (paisId != getResources().getInteger(R.integer.pais_id_otro)) {
                                mEdtProvincia.setEnabled(true);
                            } else {
                                // "Other" has no province to pick. Index 0 is selected so that
                                // enviar() sends its id, and the province field is hidden while
                                // the free-text country is shown.
                                mEdtProvincia.setSelectedItemIndex(0);
                                if (paisTxtAux) {
                                    paisTxtAux = false;
                                } else {
                                    mEdtPaisTxt.setText("");
                                }
                                mTilPaisTxt.setVisibility(View.VISIBLE);
                                mTilProvincia.setVisibility(View.GONE);
                            }
                        }
                        // A country with an empty region list leaves the province hidden. Because
                        // `enviar` requires a province only while its field is visible, such a
                        // country can be submitted with a null `provinciaId`.
                        if (result.resultado.regiones.size() == 0){
                            mTilProvincia.setVisibility(View.GONE);
                        }
                    }
                };

                // Resets the province before each request: an empty, disabled but visible field
                // until the callback enables or hides it.
                mEdtProvincia.setText("");
                mEdtProvincia.setEnabled(false);
                mTilProvincia.setVisibility(View.VISIBLE);
                // The single null argument is ignored by `doInBackground`, which reads `paisId`
                // directly.
                r.execute((Void) null);
            }
        });

        // The email format is checked before `enviar` runs, so `enviar` never sees an invalid
        // address.
        mBtnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Funciones.validarEmail(mEdtEmail.getText().toString())) {
                    enviar();
                } else {
                    new AlertDialog.Builder(ContactoDatosActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dlg_error_title)
                            .setMessage(R.string.dlg_error_email)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

            }
        });

        // The keyboard's send action on the repeat-password field behaves like the accept button.
        // It returns true only when `enviar` was started, and false otherwise.
        mEdtPassRepetir.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (Funciones.validarEmail(mEdtEmail.getText().toString())) {
                        enviar();
                        return true;
                    } else {
                        new AlertDialog.Builder(ContactoDatosActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dlg_error_title)
                                .setMessage(R.string.dlg_error_email)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
                return false;
            }
        });

        // Loads the country list. The task is built here but started at the end of `onCreate`,
        // after the stored contact's `paisIdAux` has been set.
        AsyncTask<Object, Void, RespuestaPaises> r = new AsyncTask<Object, Void, RespuestaPaises>() {
            @Override
            protected RespuestaPaises doInBackground(Object... params) {
                try {
                    return WebService.getPaises(mainApplication.getLoginPersist().ticket);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(RespuestaPaises result) {
                if (isFinishing()) return;

                String mensaje = null;

                if (result == null || result.error == null) {
                    mensaje = getString(R.string.error_generico);
                } else if (!result.error.equals("0") || result.resultado == null || result.resultado.paises == null || result.resultado.paises.size() == 0) {
                    if (result.mensajeError == null || result.mensajeError.length() == 0)
                        mensaje = getString(R.string.error_generico);
                    else
                        mensaje = result.mensajeError;
                }

                if (mensaje != null) {
                    new AlertDialog.Builder(ContactoDatosActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dlg_error_title)
                            .setMessage(mensaje)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                    return;
                }

                // Fills the country picker with the server's list.
                mEdtPais.setItems(result.resultado.paises);

                // Selects the stored contact's country one time by id match, then clears the
                // pending id.
                if (paisIdAux != null) {
                    int size = result.resultado.paises.size();
                    for (int i = 0; i < size; i++) {
                        RespuestaPaises.Resultado.Pais pais = result.resultado.paises.get(i);
                        if (pais.id.equals(paisIdAux)) {
                            mEdtPais.setSelectedItemIndex(i);
                            break;
                        }
                    }

                    paisIdAux = null;
                }
            }
        };

        // The free-text country and province fields stay hidden until a country has been chosen.
        mTilPaisTxt.setVisibility(View.GONE);
        mTilProvincia.setVisibility(View.GONE);

        // A stored contact means edit mode; null means a new contact.
        Contacto contacto = mainApplication.getContactoPersist();

        // New contact: the password toggle is hidden but checked, so the password fields stay
        // visible and `enviar` requires a password.
        if (contacto == null) {
            mChkModificarPass.setVisibility(View.GONE);
            mChkModificarPass.setChecked(true);
        }else{

            // Edit mode: the password fields are hidden until the toggle is ticked. Unticked,
            // `null` is sent as the password.
            mEdtPass.setVisibility(View.GONE);
            mEdtPassRepetir.setVisibility(View.GONE);

            mChkModificarPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        mEdtPass.setVisibility(View.VISIBLE);
                        mEdtPassRepetir.setVisibility(View.VISIBLE);
                    } else {
                        mEdtPass.setVisibility(View.GONE);
                        mEdtPassRepetir.setVisibility(View.GONE);
                    }
                }
            });

            // In edit mode the ID is shown but cannot be changed.
            mEdtDni.setEnabled(false);
            cbExtranjero.setVisibility(View.GONE);

            // Set before the country selection, so the stored free-text country set two lines
            // below is not wiped if the country is "other".
            paisTxtAux = true;
            mEdtNombre.setText(contacto.nombre);
            mEdtApellidos.setText(contacto.apellidos);
            mEdtEmail.setText(contacto.email);
            // Formats the stored date with `dateToString`; on submit the same text is parsed back
            // by `stringToDate`.
            mEdtFechaNacimiento.setText(WebService.dateToString(contacto.fechaNacimiento));
            mEdtPaisTxt.setText(contacto.pais);
            mEdtTelefono.setText(contacto.telefono);
            mEdtDni.setText(contacto.dni);

            // Held until the country and region lists arrive; each list's callback consumes its
            // own id.
            paisIdAux = contacto.paisId;
            provinciaIdAux = contacto.regionId;
            mEdtCodigoPostal.setText(contacto.codigoPostal);

            // Existing contacts have already given consent, so the table and both consent
            // checkboxes are hidden, and `enviar` checks consent only when no contact is stored.
            wvTabla.setVisibility(View.GONE);
            cbCondiciones.setVisibility(View.GONE);
            txtCondiciones.setVisibility(View.GONE);
            cbPrivacidad.setVisibility(View.GONE);
            txtPrivacidad.setVisibility(View.GONE);

        }

        // Starts the country load now that the pending ids and prefilled fields are in place.
        r.execute((Void) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mainApplication.reloadIdNeeded(this);
    }

    /**
     * Validates the form in stages and then saves it. Required text fields, the country, and the
     * province while visible come first; then privacy consent, then terms consent, then matching
     * passwords. Only the first failing stage shows its dialog. In the last condition the earlier
     * null check on the country selection short-circuits before `.id` is read.
     */
    private void enviar() {
        // The province is required only while its field is shown: a country without regions hides it.
        if (Funciones.stringNullOrEmpty(mEdtNombre.getText().toString()) ||
                Funciones.stringNullOrEmpty(mEdtApellidos.getText().toString()) ||
                Funciones.stringNullOrEmpty(mEdtEmail.getText().toString()) ||
                Funciones.stringNullOrEmpty(mEdtFechaNacimiento.getText().toString()) ||
                Funciones.stringNullOrEmpty(mEdtTelefono.getText().toString()) ||
                Funciones.stringNullOrEmpty(mEdtCodigoPostal.getText().toString()) ||
                (mChkModificarPass.isChecked() && Funciones.stringNullOrEmpty(mEdtPass.getText().toString())) ||
                Funciones.stringNullOrEmpty(mEdtPaisTxt.getText().toString()) ||
                mEdtPais.getSelectedItem() == null ||
                (mTilProvincia.getVisibility() == View.VISIBLE && mEdtProvincia.getSelectedItem() == null) ||
                (mEdtPais.getSelectedItem().id != getResources().getInteger(R.integer.pais_id_otro) && mTilProvincia.getVisibility() == View.VISIBLE && Funciones.stringNullOrEmpty(mEdtProvincia.getText().toString()))) {

            // One generic "required data" dialog covers every missing field; it does not name
            // which one is missing.
            new AlertDialog.Builder(ContactoDatosActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.contacto_dlg_val_title)
                    .setMessage(R.string.contacto_dlg_val_datos_obligatorios)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

        } else {
            // Consent applies only to new contacts and only when the matching URL is configured.
            // Privacy is checked before terms, so at most one consent dialog appears.
            if (mainApplication.getContactoPersist() == null && !Funciones.stringNullOrEmpty(mainApplication.resultadoConfiguracion.politicaPrivacidadUrl) && !cbPrivacidad.isChecked()) {

                new AlertDialog.Builder(ContactoDatosActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.contacto_dlg_val_title)
                        .setMessage(R.string.contacto_dlg_val_politica_privacidad)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else if (mainApplication.getContactoPersist() == null && !Funciones.stringNullOrEmpty(mainApplication.resultadoConfiguracion.condicionesUsoUrl) && !cbCondiciones.isChecked()) {

                new AlertDialog.Builder(ContactoDatosActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.contacto_dlg_val_title)
                        .setMessage(R.string.contacto_dlg_val_condiciones_uso)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else if (!mChkModificarPass.isChecked() || mEdtPass.getText().toString().equals(mEdtPassRepetir.getText().toString())) {
                // Reached when the password is not being changed or both entries match. The
                // overlay covers the form during the request.
                mVwCargando.setVisibility(View.VISIBLE);

                // The form values are read into fields of the anonymous task when it is
                // constructed, on the UI thread, so the background thread works on copies and
                // never touches the views.
                AsyncTask<Object, Void, RespuestaContacto> r = new AsyncTask<Object, Void, RespuestaContacto>() {
                    String nombre = mEdtNombre.getText().toString();
                    String apellidos = mEdtApellidos.getText().toString();
                    String email = mEdtEmail.getText().toString();
                    // A null password tells the service to leave the password unchanged.
                    String pass = mChkModificarPass.isChecked() ? mEdtPass.getText().toString() : null;
                    String dni = mEdtDni.getText().toString();
                    String fechaNacimientoAux = mEdtFechaNacimiento.getText().toString();
                    Date fechaNacimiento;
                    Integer paisId = mEdtPais.getSelectedItem().id;
                    // Null when no province is selected, for example for a country whose region
                    // list is empty.
                    Integer provinciaId = mEdtProvincia.getSelectedItem() != null ? mEdtProvincia.getSelectedItem().id : null;
                    String pais = mEdtPaisTxt.getText().toString();
                    String telefono = mEdtTelefono.getText().toString();
                    String codigoPostal = mEdtCodigoPostal.getText().toString();
                    // Set in the background only for a server rejection with its message.
                    // Otherwise `onPostExecute` derives the message from the final response.
                    String error = null;

                    @Override
                    protected RespuestaContacto doInBackground(Object... params) {
                        try {
                            // Parsed inside the `try`, so a date that does not parse falls into
                            // the catch, returns null and ends as the generic error.
                            fechaNacimiento = WebService.stringToDate(fechaNacimientoAux);

                            String ticket = mainApplication.getLoginPersist().ticket;
                            Integer contactoId;
                            Contacto contacto = mainApplication.getContactoPersist();

                            // With no stored contact a new one is created; otherwise the stored
                            // contact's id is modified.
                            if (contacto == null) {
                                // Contacto nuevo
                                RespuestaNuevoContacto nuevo = WebService.nuevoContacto(ticket, nombre, apellidos, email, pass, fechaNacimiento, paisId, provinciaId, pais, telefono, codigoPostal);

                                // Null response, or a response without a new id, returns null and
                                // leads to the generic error. A null `error` field throws inside
                                // the `try` and ends the same way.
                                if (nuevo == null){
                                    return null;
                                }

                                else if (!nuevo.error.equals("0")) {
                                    // If the server sends no message, `error` stays null, and
                                    // `onPostExecute` then reports the generic text because the
                                    // result is null.
                                    error = nuevo.mensajeError;

                                    return null;
                                }

                                else if (nuevo.resultado.contactoId == null){
                                    return null;
                                }

                                contactoId = nuevo.resultado.contactoId;
                            } else {
                                // Modificar contacto
                                RespuestaContactoModifica modifica = WebService.contactoModifica(ticket, contacto.id, nombre, apellidos, email, pass, fechaNacimiento, paisId, provinciaId, pais, telefono, codigoPostal);

                                if (modifica == null){
                                    return null;
                                }

                                else if (!modifica.error.equals("0")){
                                    error = modifica.mensajeError;

                                    return null;
                                }

                                // Editing keeps the existing id for the reload below.
                                contactoId = contacto.id;
                            }

                            // Reloads the full contact from the server, so the stored copy
                            // reflects what the server saved rather than the form.
                            return WebService.getContacto(ticket, contactoId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(RespuestaContacto result) {
                        // Skips the dialog or stored-state update when the activity is already
                        // closing.
                        if (isFinishing()) return;

                        // Only when the background step recorded no error is the reload response
                        // checked: a missing response, an error other than "0", or no contact each
                        // produce a message.
                        if (error == null) {
                            if (result == null || result.error == null){
                                error = getString(R.string.error_generico);
                            }

                            else if (!result.error.equals("0") || result.resultado == null || result.resultado.contacto == null) {
                                if (result.mensajeError == null || result.mensajeError.length() == 0){
                                    error = getString(R.string.error_generico);
                                }

                                else{
                                    error = result.mensajeError;
                                }
                            }
                        }

                        // On failure the overlay is hidden so the user can correct the form and
                        // retry. On success the reloaded contact replaces the stored one, and the
                        // caller receives `RESULT_OK`.
                        if (error != null) {
                            new AlertDialog.Builder(ContactoDatosActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.dlg_error_title)
                                    .setMessage(error)
                                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();

                            mVwCargando.setVisibility(View.INVISIBLE);
                        } else {
                            mainApplication.setContactoPersist(result.resultado.contacto);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                };

                // The argument is ignored; all inputs were captured when the task was constructed.
                r.execute((Void) null);
            } else {
                // Reached only when the password toggle is on and the two entries differ; nothing
                // is sent.
                new AlertDialog.Builder(ContactoDatosActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.contacto_dlg_val_title)
                        .setMessage(R.string.contacto_dlg_val_pass_iguales)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }
}
