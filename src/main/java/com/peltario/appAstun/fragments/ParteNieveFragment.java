/*
 * Displays one snow report in a fragment: counters for runs, lifts, kilometres and snow depth,
 * per-colour run counts, four more open/total pairs, a per-zone snow list, weather text and
 * remarks. All the work happens in onCreateView, which reads the report and flag that newInstance
 * stored in fields. A null report, or any exception while filling the views, switches to a
 * not-available panel instead. A zone spinner recomputes several counters for one zone by matching
 * run zone labels against the chosen zone name; its first entry restores the whole-report totals.
 * A button opens the runs-and-lifts activity.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.PistasRemontesActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ParteNieve;
import com.peltario.appAstun.views.ParteNieveDato1;
import com.peltario.appAstun.views.ParteNieveDato2;
import com.peltario.appAstun.views.ParteNieveDato3;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ParteNieveFragment extends Fragment {

	/**
	 * Issue-time pattern: abbreviated weekday, day of month, full month name, then 24-hour hours
	 * and minutes. The SimpleDateFormat built from it uses the device's default locale, so the
	 * weekday and month words follow the phone's language.
	 */
	private static final String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";

	private Activity activity;

	/**
	 * Chooses what the not-available panel shows: true shows the image, false shows the text.
	 */
	private boolean esPrevision;

	/**
	 * Report to display. Null is allowed and leads straight to the not-available panel instead of
	 * the data panel.
	 */
	private ParteNieve parteNieve;

	/**
	 * Every path through onCreateView sets vwDatos and vwNoDisponible to opposite visibilities, so
	 * only one of the two panels is visible at a time.
	 */
	private View vwDatos;
	private View vwNoDisponible;
	private TextView mTxtFechaEmision;
	private TextView mTxtEstacionEstado;

	/**
	 * Each of these views takes a pair of strings through setDatos: an open count then a total,
	 * or, for depth, a minimum then a maximum.
	 */
	private ParteNieveDato1 parteNieveDato1_Pistas;
	private ParteNieveDato1 parteNieveDato1_Remontes;
	private ParteNieveDato1 parteNieveDato1_Kms;
	private ParteNieveDato1 parteNieveDato1_Espesor;

	/**
	 * One counter per run colour, filled from the colorPistas entry of that colour. A colour with
	 * no entry in the list keeps whatever the layout gives it.
	 */
	private ParteNieveDato2 parteNieveDato2_Verdes;
	private ParteNieveDato2 parteNieveDato2_Azules;
	private ParteNieveDato2 parteNieveDato2_Rojas;
	private ParteNieveDato2 parteNieveDato2_Negras;

	/**
	 * In whole-report mode these come from the ci, tk, tbsi and tscua open/total fields. In zone
	 * mode t1 to t3 come from the per-zone lift lists, while t0 is not touched and keeps its last
	 * value.
	 */
	private ParteNieveDato3 parteNieveDato3_t0;
	private ParteNieveDato3 parteNieveDato3_t1;
	private ParteNieveDato3 parteNieveDato3_t2;
	private ParteNieveDato3 parteNieveDato3_t3;

	private View vwMeteo;
	private View vwObservaciones;

	/**
	 * Rebuilt on each view creation with a header row followed by one row per estadoNieve entry.
	 */
	private LinearLayout vwList;
	private TextView txtMeteo;
	private TextView txtObservaciones;
	private Spinner spZonas;
	private Button btnPistasRemontes;
	private TextView txtNoDisponible;
	private ImageView imgNoDisponible;

	/**
	 * Stores the report and flag directly in fields of the new fragment, and onCreateView reads
	 * them later. A fragment built with the plain constructor therefore has a null report and
	 * shows the not-available panel.
	 */
	public static ParteNieveFragment newInstance(ParteNieve parteNieve, boolean esPrevision) {
		ParteNieveFragment fragment = new ParteNieveFragment();
		fragment.parteNieve = parteNieve;
		fragment.esPrevision = esPrevision;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_parte_nieve, container, false);

		activity = getActivity();

		vwDatos = view.findViewById(R.id.vw_datos);
		vwNoDisponible = view.findViewById(R.id.vw_no_disponible);
		mTxtFechaEmision = (TextView) view.findViewById(R.id.txt_fecha_emision);
		mTxtEstacionEstado = (TextView) view.findViewById(R.id.txt_estacion_estado);

		parteNieveDato1_Pistas = (ParteNieveDato1) view.findViewById(R.id.dato1_1);
		parteNieveDato1_Remontes = (ParteNieveDato1) view.findViewById(R.id.dato1_2);
		parteNieveDato1_Kms = (ParteNieveDato1) view.findViewById(R.id.dato1_3);
		parteNieveDato1_Espesor = (ParteNieveDato1) view.findViewById(R.id.dato1_4);

		parteNieveDato2_Verdes = (ParteNieveDato2) view.findViewById(R.id.dato2_1);
		parteNieveDato2_Azules = (ParteNieveDato2) view.findViewById(R.id.dato2_2);
		parteNieveDato2_Rojas = (ParteNieveDato2) view.findViewById(R.id.dato2_3);
		parteNieveDato2_Negras = (ParteNieveDato2) view.findViewById(R.id.dato2_4);

		parteNieveDato3_t0 = (ParteNieveDato3) view.findViewById(R.id.dato3_0);
		parteNieveDato3_t1 = (ParteNieveDato3) view.findViewById(R.id.dato3_1);
		parteNieveDato3_t2 = (ParteNieveDato3) view.findViewById(R.id.dato3_2);
		parteNieveDato3_t3 = (ParteNieveDato3) view.findViewById(R.id.dato3_3);

		vwList = (LinearLayout) view.findViewById(R.id.vw_list);

		vwObservaciones = view.findViewById(R.id.vw_observaciones);
		txtObservaciones = (TextView) view.findViewById(R.id.txt_observaciones);

		vwMeteo = view.findViewById(R.id.vw_meteo);
		txtMeteo = (TextView) view.findViewById(R.id.txt_meteo);

		spZonas = (Spinner) view.findViewById(R.id.spinner_zonas);

		btnPistasRemontes = (Button) view.findViewById(R.id.boton_pistas_remontes);

		txtNoDisponible = (TextView) view.findViewById(R.id.txt_no_disponible);
		imgNoDisponible = (ImageView) view.findViewById(R.id.img_no_disponible);

		// The zone spinner starts hidden. Its adapter and selection listener are still attached
		// further down whenever a report exists.
		spZonas.setVisibility(View.GONE);

		// Opens the runs-and-lifts screen with a plain intent that carries no extras.
		btnPistasRemontes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), PistasRemontesActivity.class);
				startActivity(intent);
			}
		});

		// Everything that reads the report sits in one try block. Any runtime exception, such as a
		// null string, an empty list or an index past the end, stops the filling and lands in the
		// catch, which shows the not-available panel.
		if (parteNieve != null) {
			try {

				vwDatos.setVisibility(View.VISIBLE);
				vwNoDisponible.setVisibility(View.GONE);

				// Position 0 is the all-zones label and position i + 1 is pistasZonas.get(i).zona.
				// That offset is why the listener reads zone data at pos - 1.
				final List<String> zonas = new ArrayList<>();
				zonas.add("Todas las zonas");
				for (int i = 0; i < parteNieve.pistasZonas.size(); i++) {
					zonas.add(parteNieve.pistasZonas.get(i).zona);
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, zonas);
				spZonas.setAdapter(adapter);

				// Substitutes the station status text for the {estado} placeholder in the string
				// resource. A null status makes replace throw, which ends in the catch.
				mTxtEstacionEstado.setText(getString(R.string.pn_estacion_estado).replace("{estado}", parteNieve.getEstadoestacion()));
				// Status id 0 takes the closed colour, 1 the open colour, and any other id the
				// fallback colour.
				if(parteNieve.getEstadoestacionId() == 0) {
					mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_cerrado));
				}else if(parteNieve.getEstadoestacionId() == 1) {
					mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_abierto));
				}else {
					mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_otros));
				}

				SimpleDateFormat sdf = new SimpleDateFormat(FECHA_EMISION_PATTERN);

				// The issue-time line depends on the report type id: "2" shows the date of the
				// first forecast entry, "3" a fixed weekend text, and any other id the report's
				// own date. For "2" with an empty forecast list the line keeps its layout text.
				if(parteNieve.getIdParte().equals("2")){ //Previsión

					if(parteNieve.previsionMeteorilogicas.size() > 0){
						mTxtFechaEmision.setText(getString(R.string.pn_fecha_parte_prevision).replace("{fecha}",sdf.format(parteNieve.previsionMeteorilogicas.get(0).fecha)));
					}

				}else if(parteNieve.getIdParte().equals("3")){  //Finde
					mTxtFechaEmision.setText(R.string.pn_fecha_parte_finde);
				}else{
					mTxtFechaEmision.setText(sdf.format(parteNieve.getFechaparte()));
				}


				// Whole-report counters. Kilometres are doubles rounded with Math.round and cast
				// to int, so 12.5 shows as 13 and 12.4 as 12.
				parteNieveDato1_Pistas.setDatos(String.valueOf(parteNieve.getNumPistasAbiertas()),
						String.valueOf(parteNieve.getNumPistas()));
				parteNieveDato1_Remontes.setDatos(String.valueOf(parteNieve.getRemontesAbiertos()),
						String.valueOf(parteNieve.getNumRemontes()));
				parteNieveDato1_Kms.setDatos(String.valueOf((int) Math.round(parteNieve.getKilometros())),
						String.valueOf((int) Math.round(parteNieve.getKilometrosTotales())));
				parteNieveDato1_Espesor.setDatos(String.valueOf(parteNieve.getEspesorMinimo()),
						String.valueOf(parteNieve.getEspesorMaximo()));


				// Routes each colorPistas entry to the counter of its colour. If two entries share
				// a colour, the later one overwrites the earlier. The listener's all-zones branch
				// repeats this block.
				for(int i = 0; i<parteNieve.colorPistas.size();i++){
					ParteNieve.ColorPistas colorPistas = parteNieve.colorPistas.get(i);
					switch (parteNieve.colorPistas.get(i).color){
						case NEGRO:
							parteNieveDato2_Negras.setDatos(String.valueOf(colorPistas.abiertas),
									String.valueOf(colorPistas.totales));
							break;
						case AZUL:
							parteNieveDato2_Azules.setDatos(String.valueOf(colorPistas.abiertas),
									String.valueOf(colorPistas.totales));
							break;
						case ROJO:
							parteNieveDato2_Rojas.setDatos(String.valueOf(colorPistas.abiertas),
									String.valueOf(colorPistas.totales));
							break;
						case VERDE:
							parteNieveDato2_Verdes.setDatos(String.valueOf(colorPistas.abiertas),
									String.valueOf(colorPistas.totales));
							break;
					}
				}

				parteNieveDato3_t0.setDatos(String.valueOf(parteNieve.ciAbiertos),
						String.valueOf(parteNieve.ciTotales));
				parteNieveDato3_t1.setDatos(String.valueOf(parteNieve.tkAbiertos),
						String.valueOf(parteNieve.tkTotales));
				parteNieveDato3_t2.setDatos(String.valueOf(parteNieve.tbsiAbiertos),
						String.valueOf(parteNieve.tbsiTotales));
				parteNieveDato3_t3.setDatos(String.valueOf(parteNieve.tscuaAbiertos),
						String.valueOf(parteNieve.tscuaTotales));

				// Selection handler: position 0 restores whole-report values, and any other
				// position shows the zone at pistasZonas index pos - 1.
				spZonas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

						// Writes the same values as the initial fill, so going back to all zones
						// undoes every zone-specific counter, t0 included.
						if (pos == 0) {
							//Todas las zonas
							parteNieveDato1_Pistas.setDatos(String.valueOf(parteNieve.getNumPistasAbiertas()),
									String.valueOf(parteNieve.getNumPistas()));
							parteNieveDato1_Remontes.setDatos(String.valueOf(parteNieve.getRemontesAbiertos()),
									String.valueOf(parteNieve.getNumRemontes()));
							parteNieveDato1_Kms.setDatos(String.valueOf((int) Math.round(parteNieve.getKilometros())),
									String.valueOf((int) Math.round(parteNieve.getKilometrosTotales())));
							parteNieveDato1_Espesor.setDatos(String.valueOf(parteNieve.getEspesorMinimo()),
									String.valueOf(parteNieve.getEspesorMaximo()));

							for (int j = 0; j < parteNieve.colorPistas.size(); j++) {
								ParteNieve.ColorPistas colorPistas = parteNieve.colorPistas.get(j);
								switch (parteNieve.colorPistas.get(j).color) {
									case NEGRO:
										parteNieveDato2_Negras.setDatos(String.valueOf(colorPistas.abiertas),
												String.valueOf(colorPistas.totales));
										break;
									case AZUL:
										parteNieveDato2_Azules.setDatos(String.valueOf(colorPistas.abiertas),
												String.valueOf(colorPistas.totales));
										break;
									case ROJO:
										parteNieveDato2_Rojas.setDatos(String.valueOf(colorPistas.abiertas),
												String.valueOf(colorPistas.totales));
										break;
									case VERDE:
										parteNieveDato2_Verdes.setDatos(String.valueOf(colorPistas.abiertas),
												String.valueOf(colorPistas.totales));
										break;
								}
							}

							parteNieveDato3_t0.setDatos(String.valueOf(parteNieve.ciAbiertos),
									String.valueOf(parteNieve.ciTotales));
							parteNieveDato3_t1.setDatos(String.valueOf(parteNieve.tkAbiertos),
									String.valueOf(parteNieve.tkTotales));
							parteNieveDato3_t2.setDatos(String.valueOf(parteNieve.tbsiAbiertos),
									String.valueOf(parteNieve.tbsiTotales));
							parteNieveDato3_t3.setDatos(String.valueOf(parteNieve.tscuaAbiertos),
									String.valueOf(parteNieve.tscuaTotales));

						} else {
							//Una zona concreta
							parteNieveDato1_Kms.setDatos(
									String.valueOf((int) Math.round(parteNieve.pistasZonas.get(pos - 1).kmAbiertos)),
									String.valueOf((int) Math.round(parteNieve.pistasZonas.get(pos - 1).kmTotales)));
							// Like the kilometres pair just above, which reads kmAbiertos and
							// kmTotales from pistasZonas.get(pos - 1), depth reads estadoNieve at
							// that same index. The two lists are therefore expected in the same
							// order. The single espesor value fills both the minimum and the
							// maximum slot.
							parteNieveDato1_Espesor.setDatos(
									String.valueOf(parteNieve.estadoNieve.get(pos - 1).espesor),
									String.valueOf(parteNieve.estadoNieve.get(pos - 1).espesor));
							// Running totals across all colours for the selected zone, shown
							// afterwards in the Pistas counter. For example, black 2 of 3 plus
							// blue 4 of 5 gives 6 of 8 when no other colour has runs in that zone.
							int pistasAbiertas = 0;
							int pistasTotales = 0;

							////////////////Calcular y poner datos de las pistas abiertas en la zona filtrada/////////////////////
							for (int j = 0; j < parteNieve.colorPistas.size(); j++) {
								ParteNieve.ColorPistas colorPistas = parteNieve.colorPistas.get(j);
								int abiertas;
								int totales;

								switch (parteNieve.colorPistas.get(j).color) {
									case NEGRO:
										abiertas = 0;
										totales = 0;

										for (int k = 0; k < colorPistas.pistas.size(); k++) {
											// Runs carry a short zone label while pistasZonas uses
											// a longer name. Only these four pairs are matched, so
											// a run is counted only when its label pairs with the
											// selected zone. An unknown zone name leaves every
											// count at 0. Here "totales" counts every run in the
											// zone, and "abiertas" counts those with idEstado 1.
											// For example, 3 black runs in "Zona Baja" with 2 open
											// display as 2 of 3.
											if (colorPistas.pistas.get(k).zona.equals("Zona Baja") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Bajo")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Alta") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Alto")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Media") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Medio")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Valle Olímpico") && parteNieve.pistasZonas.get(pos - 1).zona.equals("Valle Olímpico")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
										}
										// Adds this colour's zone counts to the running totals
										// before showing them on the black-run counter.
										pistasTotales = pistasTotales + totales;
										pistasAbiertas = pistasAbiertas + abiertas;

										parteNieveDato2_Negras.setDatos(String.valueOf(abiertas),
												String.valueOf(totales));
										break;

									// Same matching as the black case, writing to the blue counter
									// and adding to the same running totals.
									case AZUL:
										abiertas = 0;
										totales = 0;
										for (int k = 0; k < colorPistas.pistas.size(); k++) {
											if (colorPistas.pistas.get(k).zona.equals("Zona Baja") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Bajo")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Alta") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Alto")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Media") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Medio")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Valle Olímpico") && parteNieve.pistasZonas.get(pos - 1).zona.equals("Valle Olímpico")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
										}
										pistasTotales = pistasTotales + totales;
										pistasAbiertas = pistasAbiertas + abiertas;

										parteNieveDato2_Azules.setDatos(String.valueOf(abiertas),
												String.valueOf(totales));
										break;

									// Same matching again, for the red counter.
									case ROJO:
										abiertas = 0;
										totales = 0;
										for (int k = 0; k < colorPistas.pistas.size(); k++) {
											if (colorPistas.pistas.get(k).zona.equals("Zona Baja") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Bajo")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Alta") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Alto")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Media") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Medio")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Valle Olímpico") && parteNieve.pistasZonas.get(pos - 1).zona.equals("Valle Olímpico")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
										}
										pistasTotales = pistasTotales + totales;
										pistasAbiertas = pistasAbiertas + abiertas;

										parteNieveDato2_Rojas.setDatos(String.valueOf(abiertas),
												String.valueOf(totales));
										break;

									// Same matching again, for the green counter. A colour missing
									// from colorPistas leaves its counter showing the previous
									// values.
									case VERDE:
										abiertas = 0;
										totales = 0;
										for (int k = 0; k < colorPistas.pistas.size(); k++) {
											if (colorPistas.pistas.get(k).zona.equals("Zona Baja") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Bajo")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Alta") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Alto")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Media") && parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Medio")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
											if (colorPistas.pistas.get(k).zona.equals("Zona Valle Olímpico") && parteNieve.pistasZonas.get(pos - 1).zona.equals("Valle Olímpico")) {
												totales++;
												if (colorPistas.pistas.get(k).idEstado == 1) {
													abiertas++;
												}
											}
										}
										pistasTotales = pistasTotales + totales;
										pistasAbiertas = pistasAbiertas + abiertas;

										parteNieveDato2_Verdes.setDatos(String.valueOf(abiertas),
												String.valueOf(totales));
										break;
								}
							}

							//pongo los datos
							parteNieveDato1_Pistas.setDatos(String.valueOf(pistasAbiertas),
									String.valueOf(pistasTotales));

							//Calcular y poner los remontes abiertos de la zona filtrada
							//Baja
							if (parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Bajo")) {
								// Lift counts for the selected zone. remontesAbiertos and
								// andarivelesTotales are each read at indexes 0 to 2, so both
								// lists must hold at least three entries. Index 0 feeds t1, 1
								// feeds t2 and 2 feeds t3, and the sums feed the Remontes counter.
								// For example, open 2, 1, 0 against totals 3, 2, 1 shows 3 of 6. A
								// zone name that matches none of the four tests leaves every lift
								// counter unchanged.
								int remontesBaja = parteNieve.remontesAbiertos("Zona Baja").get(0) +
										parteNieve.remontesAbiertos("Zona Baja").get(1) +
										parteNieve.remontesAbiertos("Zona Baja").get(2);
								int andariveles = parteNieve.andarivelesTotales("Zona Baja").get(0) +
										parteNieve.andarivelesTotales("Zona Baja").get(1) + parteNieve.andarivelesTotales("Zona Baja").get(2);
								parteNieveDato1_Remontes.setDatos(String.valueOf(remontesBaja),
										String.valueOf(andariveles));
								parteNieveDato3_t1.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Baja").get(0)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Baja").get(0)));
								parteNieveDato3_t2.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Baja").get(1)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Baja").get(1)));
								parteNieveDato3_t3.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Baja").get(2)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Baja").get(2)));
							}
							//Alta
							if (parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Alto")) {
								// Same computation as the block above, using the "Zona Alta"
								// label.
								int remontesAlta = parteNieve.remontesAbiertos("Zona Alta").get(0) +
										parteNieve.remontesAbiertos("Zona Alta").get(1) +
										parteNieve.remontesAbiertos("Zona Alta").get(2);
								int andariveles = parteNieve.andarivelesTotales("Zona Alta").get(0) +
										parteNieve.andarivelesTotales("Zona Alta").get(1) + parteNieve.andarivelesTotales("Zona Alta").get(2);
								parteNieveDato1_Remontes.setDatos(String.valueOf(remontesAlta),
										String.valueOf(andariveles));
								parteNieveDato3_t1.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Alta").get(0)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Alta").get(0)));
								parteNieveDato3_t2.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Alta").get(1)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Alta").get(1)));
								parteNieveDato3_t3.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Alta").get(2)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Alta").get(2)));
							}
							//Media
							if (parteNieve.pistasZonas.get(pos - 1).zona.equals("El Colorado Medio")) {
								// Same computation, using the "Zona Media" label.
								int remontesMedia = parteNieve.remontesAbiertos("Zona Media").get(0) +
										parteNieve.remontesAbiertos("Zona Media").get(1) +
										parteNieve.remontesAbiertos("Zona Media").get(2);
								int andariveles = parteNieve.andarivelesTotales("Zona Media").get(0) +
										parteNieve.andarivelesTotales("Zona Media").get(1) + parteNieve.andarivelesTotales("Zona Media").get(2);
								parteNieveDato1_Remontes.setDatos(String.valueOf(remontesMedia),
										String.valueOf(andariveles));
								parteNieveDato3_t1.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Media").get(0)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Media").get(0)));
								parteNieveDato3_t2.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Media").get(1)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Media").get(1)));
								parteNieveDato3_t3.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Media").get(2)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Media").get(2)));
							}
							//Valle
							if (parteNieve.pistasZonas.get(pos - 1).zona.equals("Valle Olímpico")) {
								// Same computation, using the "Zona Valle Olímpico" label.
								int remontesValle = parteNieve.remontesAbiertos("Zona Valle Olímpico").get(0) +
										parteNieve.remontesAbiertos("Zona Valle Olímpico").get(1) +
										parteNieve.remontesAbiertos("Zona Valle Olímpico").get(2);
								int andariveles = parteNieve.andarivelesTotales("Zona Valle Olímpico").get(0) +
										parteNieve.andarivelesTotales("Zona Valle Olímpico").get(1) + parteNieve.andarivelesTotales("Zona Valle Olímpico").get(2);
								parteNieveDato1_Remontes.setDatos(String.valueOf(remontesValle),
										String.valueOf(andariveles));
								parteNieveDato3_t1.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Valle Olímpico").get(0)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Valle Olímpico").get(0)));
								parteNieveDato3_t2.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Valle Olímpico").get(1)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Valle Olímpico").get(1)));
								parteNieveDato3_t3.setDatos(String.valueOf(parteNieve.remontesAbiertos("Zona Valle Olímpico").get(2)),
										String.valueOf(parteNieve.andarivelesTotales("Zona Valle Olímpico").get(2)));
							}
						}
					}

					// Nothing happens when the selection is cleared; the counters keep their last
					// values.
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});

				// Clearing first keeps a recreated view from stacking duplicate rows. The header
				// is added before the loop so it stays above the zone rows.
				vwList.removeAllViews();
				// With a null root, the row layout's own root layout parameters are not applied.
				// The LinearLayout gives each added row its default parameters instead.
				View vwHeader = inflater.inflate(R.layout.itemlist_zona_header, null);
				vwList.addView(vwHeader);

				// One row per estadoNieve entry in list order, showing name, quality text and
				// depth as a number string.
				for(int i = 0; i < parteNieve.estadoNieve.size(); i++) {
					ParteNieve.EstadoNieve estadoNieve = parteNieve.estadoNieve.get(i);

					View vwItem = inflater.inflate(R.layout.itemlist_zona, null);
					TextView txtNombre = (TextView) vwItem.findViewById(R.id.txt_nombre);
					TextView txtCalidad = (TextView) vwItem.findViewById(R.id.txt_calidad);
					TextView txtEspesor = (TextView) vwItem.findViewById(R.id.txt_espesor);

					txtNombre.setText(estadoNieve.nombre);
					txtCalidad.setText(estadoNieve.calidad);
					txtEspesor.setText(String.valueOf(estadoNieve.espesor));

					vwList.addView(vwItem);
				}

				// Type "1" or "2" reads forecast entry 0, and any other type reads entry 1, so
				// those other types need at least two entries. An index past the end throws and
				// the catch shows the not-available panel. Null or empty text hides the weather
				// block.
				if(parteNieve.getIdParte().equals("1") || parteNieve.getIdParte().equals("2")) {
					if(Funciones.stringNullOrEmpty(parteNieve.previsionMeteorilogicas.get(0).prevision)) {
						vwMeteo.setVisibility(View.GONE);
					}else {
						vwMeteo.setVisibility(View.VISIBLE);
						txtMeteo.setText(parteNieve.previsionMeteorilogicas.get(0).prevision);
					}
				} else {
					if(Funciones.stringNullOrEmpty(parteNieve.previsionMeteorilogicas.get(1).prevision)) {
						vwMeteo.setVisibility(View.GONE);
					}else {
						vwMeteo.setVisibility(View.VISIBLE);
						txtMeteo.setText(parteNieve.previsionMeteorilogicas.get(1).prevision);
					}
				}

				// The remarks block shows only when the text is neither null nor empty.
				if(Funciones.stringNullOrEmpty(parteNieve.getObservaciones())) {
					vwObservaciones.setVisibility(View.GONE);
				}else {
					vwObservaciones.setVisibility(View.VISIBLE);
					txtObservaciones.setText(parteNieve.getObservaciones());
				}

			}  catch (Exception e) {
				// Hides the data panel even though some views were already filled before the
				// failure. The not-available panel then shows the image when esPrevision is true
				// and the text otherwise.
				e.printStackTrace();
				vwDatos.setVisibility(View.GONE);
				vwNoDisponible.setVisibility(View.VISIBLE);
				if(esPrevision) {
					txtNoDisponible.setVisibility(View.GONE);
					imgNoDisponible.setVisibility(View.VISIBLE);
				}else {
					txtNoDisponible.setVisibility(View.VISIBLE);
					imgNoDisponible.setVisibility(View.GONE);
				}
			}
		} else {
			// Same not-available layout as the catch, used when no report was given.
			vwDatos.setVisibility(View.GONE);
			vwNoDisponible.setVisibility(View.VISIBLE);
			if(esPrevision) {
				txtNoDisponible.setVisibility(View.GONE);
				imgNoDisponible.setVisibility(View.VISIBLE);
			}else {
				txtNoDisponible.setVisibility(View.VISIBLE);
				imgNoDisponible.setVisibility(View.GONE);
			}
		}

		return view;
	}
}
