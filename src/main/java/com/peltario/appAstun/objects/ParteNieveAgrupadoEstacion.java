/*
 * Turns a ski station's snow report, given as the top-level DOM nodes of its XML, into one object.
 * The object holds summary figures, per-zone and per-colour slope groups, lifts, facilities,
 * itineraries, snow and weather readings and forecasts. getXml fetches raw text from a URL. The
 * static parse method walks the nodes by name, filling a new object through its setters and by
 * appending to its public lists, with nested non-static classes created against that object.
 * remontesAbiertos and andarivelesTotales later read the filled remontes list to give per-zone
 * counts. obtieneColor and formateaNombrePistas derive the label and colour of each slope group as
 * it is built.
 */
package com.peltario.appAstun.objects;

import android.util.Log;

import com.peltario.appAstun.funciones.Funciones;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances are meant to be built by parse; a bare new object has zero counts, null strings and
 * dates, and empty collections until parse fills them.
 */
public class ParteNieveAgrupadoEstacion {
    /**
     * string2datetime uses the day/month/year pattern with 24-hour time for report and forecast
     * timestamps, and string2date uses the date-only pattern for the day of each forecast entry.
     */
    private static final String DATETIME_PATTERN = "dd/MM/yyyy HH:mm:ss";
    private static final String DATE_PATTERN = "dd/MM/yyyy";
    /**
     * Both formatters are static, so one instance of each is used by every call to parse across
     * all reports.
     */
    private static final SimpleDateFormat datetimeFormatter = new SimpleDateFormat(DATETIME_PATTERN);
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_PATTERN);
    /**
     * Filled from the minimo and maximo attributes of the espesores node inside resumen; both must
     * be integers or parse aborts.
     */
    int espesorMinimo;
    int espesorMaximo;
    /**
     * The id and name both come from the estado_estacion node; the id is parsed with
     * Integer.parseInt, so a non-numeric value aborts the whole parse.
     */
    int estadoestacionId;
    String estadoestacion;
    /**
     * Raw text of the estado attribute of estado_accesos, stored without interpretation.
     */
    String accesos;
    String clima;
    /**
     * Holds the whole text content of the prevision_meteorologica node, which is the text of every
     * forecast child joined together.
     */
    String prevision;
    String iconoclima;
    /**
     * maxima and minima keep the raw temp_maxima and temp_minima text; unlike forecast
     * temperatures they are never converted to numbers, so any format passes through.
     */
    String maxima;
    String minima;
    /**
     * Taken from the fichero attribute of tiempo_atmosferico, stored as given.
     */
    String ficheroEstado;
    String calidad;
    /**
     * Set from the full text content of the texto_cierre node, not from an attribute.
     */
    String causacierre;
    String observaciones;
    String accesosfichero;
    String Horario;
    String riesgoAludes;
    /**
     * Set only when the tipo id is exactly "2"; for any other report type it stays null.
     */
    Date fechaprevision;

    /**
     * Display name chosen in parse from the station key; the two known keys get accented names.
     */
    String nombreEstacion;
    public HashMap<String, Double> cotaTemperaturas = new HashMap<String, Double>();
    /**
     * Keyed by each estado_nieve child's nombre attribute; a repeated nombre overwrites the
     * earlier thickness, so this map can hold fewer entries than estadoNieve.
     */
    public HashMap<String, Integer> cotaEspesores = new HashMap<String, Integer>();
    /**
     * Filled in document order from the remontes node; remontesAbiertos and andarivelesTotales
     * read this list, so it must be populated before they are called.
     */
    public List<Remontes> remontes = new ArrayList<Remontes>();
    /**
     * One entry per child of the pistas node, each with its own list of slopes in document order.
     */
    public List<ColorPistas> colorPistas = new ArrayList<ColorPistas>();
    public List<Instalacion> instalaciones = new ArrayList<Instalacion>();
    public List<EstadoNieve> estadoNieve= new ArrayList<EstadoNieve>();
    public List<EstadoMeteorologia> estadoMeteorologia = new ArrayList<EstadoMeteorologia>();
    public List<PrevisionMeteorilogica> previsionMeteorilogicas = new ArrayList<PrevisionMeteorilogica>();
    /**
     * One entry per child of pistas_zonas, holding the figures exactly as the attributes give
     * them.
     */
    public List<PistasZonas> pistasZonas = new ArrayList<PistasZonas>();
    public List<Itinerario> itinerarios = new ArrayList<Itinerario>();
    /**
     * Gets one group per colour child of pistas plus one group per itinerarios node, in the order
     * those nodes appear; the Pistas objects in colour groups are the same instances held in
     * colorPistas.
     */
    public List<PistasItinerarios> pistasItinerarios = new ArrayList<ParteNieveAgrupadoEstacion.PistasItinerarios>();


    /**
     * numPistas, numRemontes and their open counts come from the resumen section, not from
     * counting the parsed lists.
     */
    int numPistas;
    int numRemontes;
    int pistasAbiertas;
    int remontesAbiertos;
    /**
     * Only the open count is read for itineraries; the summary gives no total for them.
     */
    int itinerariosAbiertos;

    /**
     * These pairs are set straight from attributes of the remontes node itself, not counted from
     * its children, so they need not match the remontes list; the tbsi pair is read from the
     * tsbi_totales and tsbi_abiertos attributes.
     */
    public int tkTotales;
    public int tkAbiertos;
    public int tbsiTotales;
    public int tbsiAbiertos;
    public int tscuaTotales;
    public int tscuaAbiertos;
    public int tstriTotales;
    public int tstriAbiertos;
    public int ciTotales;
    public int ciAbiertos;

    /**
     * From the parte attribute of the resumen fecha node; null if the text does not match the
     * datetime pattern.
     */
    Date fechaparte;


    /**
     * Open and total skiable kilometres, parsed from attribute text whose decimal separator may be
     * a comma.
     */
    double kilometros;
    double kilometrosTotales;
    /**
     * Kept as text; parse only compares it with "2" to decide whether a forecast date is present.
     */
    String idParte;

    public String getNombreEstacion() {return nombreEstacion;}
    public void setNombreEstacion(String nombreEstacion) {this.nombreEstacion = nombreEstacion;}

    public String getIdParte() {return idParte;}
    public void setIdParte(String idParte) {this.idParte = idParte;}

    public Date getFechaprevision() {return fechaprevision;}
    public void setFechaprevision(Date fechaprevision) {this.fechaprevision = fechaprevision;}

    public int getEstadoestacionId() {
        return estadoestacionId;
    }

    public void setEstadoestacionId(int estadoestacionId) {
        this.estadoestacionId = estadoestacionId;
    }

    public String getEstadoestacion() {return estadoestacion;}
    public void setEstadoestacion(String estadoestacion) {this.estadoestacion = estadoestacion;}

    public int getNumPistas() {
        return numPistas;
    }
    public void setNumPistas(int numPistas) {
        this.numPistas = numPistas;
    }

    public int getNumRemontes() {
        return numRemontes;
    }
    public int getNumPistasAbiertas() {return pistasAbiertas;}
    public void setNumPistasAbiertas(int pistasAbiertas) {this.pistasAbiertas = pistasAbiertas;}

    public int getNumItinerariosAbiertos() {return itinerariosAbiertos;}
    public void setNumItinerariosAbiertos(int itinerariosAbiertos) {this.itinerariosAbiertos = itinerariosAbiertos;}

    public void setNumRemontes(int numRemontes) {this.numRemontes = numRemontes;}
    public int getRemontesAbiertos() {return remontesAbiertos;}
    public void setRemontesAbiertos(int remontesAbiertos) {this.remontesAbiertos = remontesAbiertos;}

    public int getEspesorMinimo() {
        return espesorMinimo;
    }
    public void setEspesorMaximo(int espesorMaximo) {
        this.espesorMaximo = espesorMaximo;
    }

    public int getEspesorMaximo() {
        return espesorMaximo;
    }
    public void setEspesorMinimo(int espesorMinimo) {
        this.espesorMinimo = espesorMinimo;
    }

    public double getKilometros() {
        return kilometros;
    }
    public void setKilometros(double kilometros) {
        this.kilometros = kilometros;
    }

    public double getKilometrosTotales() {
        return kilometrosTotales;
    }
    public void setKilometrosTotales(double kilometrosTotales) {
        this.kilometrosTotales = kilometrosTotales;
    }

    public String getAccesos() {return accesos;}
    public void setAccesos(String accesos) {this.accesos = accesos;}
    
    public String getClima() {return clima;}
    public void setClima(String clima) {this.clima = clima;}

    public String getMaxima() {
        return maxima;
    }
    public void setMaxima(String maxima) {
        this.maxima = maxima;
    }

    public String getMinima() {
        return minima;
    }
    public void setMinima(String minima) {
        this.minima = minima;
    }

    public String getFicheroEstado() {return ficheroEstado;}
    public void setFicheroEstado(String ficheroEstado) {this.ficheroEstado = ficheroEstado;}

    public String getCalidad() {return calidad;}
    public void setCalidad(String calidad) {this.calidad = calidad;}

    public String getCausacierre() {return causacierre;}
    public void setCausacierre(String causacierre) {this.causacierre = causacierre;}

    public String getObservaciones() {return observaciones;}
    public void setObservaciones(String observaciones) {this.observaciones = observaciones;}

    public String getAccesosfichero() {return accesosfichero;}
    public void setAccesosfichero(String accesosfichero) {this.accesosfichero = accesosfichero;}

    public Date getFechaparte() {return fechaparte;}
    public void setFechaparte(Date fechaparte) {this.fechaparte = fechaparte;}

    public String getHorario() {return Horario;}
    /**
     * Writes the capitalised field Horario; parse never calls this, so the value is whatever a
     * caller sets.
     */
    public void setHorario(String horario) {Horario = horario;}

    public String getIconoclima() {return iconoclima;}
    public void setIconoclima(String iconoclima) {this.iconoclima = iconoclima;}

    public String getPrevision() {return prevision;}
    public void setPrevision(String prevision) {this.prevision = prevision;}

    public String getRiesgoAludes() {return riesgoAludes;}
    public void setRiesgoAludes(String riesgoAludes) {this.riesgoAludes = riesgoAludes;}

    /**
     * Returns the field itself, not a copy, so changes by the caller change this report.
     */
    public HashMap<String, Double> getCotaTemperaturas() {return cotaTemperaturas;}
    public void setCotaTemperaturas(HashMap<String, Double> cotaTemperaturas) {this.cotaTemperaturas = cotaTemperaturas;}

    /**
     * Returns the live map; parse fills it through this getter, one put per estado_nieve child.
     */
    public HashMap<String, Integer> getCotaEspesores() {return cotaEspesores;}
    public void setCotaEspesores(HashMap<String, Integer> cotaEspesores) {this.cotaEspesores = cotaEspesores;}
    // Returns [fixed 3-seat, other, type 3] counts of open lifts in the zone
    public ArrayList<Integer> remontesAbiertos(String zona) {
        ArrayList<Integer> remontesAbiertos = new ArrayList<Integer>();
        int remontesFijo = 0;
        int remontesOtro = 0;
        int remontesMan = 0;

        // tipoId 3 is checked before the description, so a type-3 lift described as "Fijo 3
        // personas" lands in the third slot. For example, a zone with two open "Fijo 3 personas"
        // lifts, one open type-3 lift and one closed lift gives [2, 0, 1].
        for (int i = 0; i < this.remontes.size(); i++) {
            // Only estadoId 1 counts; estadoId is an Integer, so == 1 unboxes and compares the
            // value. Zone names must match exactly, including case, and a null zona argument
            // matches nothing and gives [0, 0, 0].
            if (this.remontes.get(i).zona.equals(zona) && this.remontes.get(i).estadoId == 1) {
                if (this.remontes.get(i).tipoId == 3) {
                    remontesMan++;
                } else if (this.remontes.get(i).descripcion.equals("Fijo 3 personas")) {
                    remontesFijo++;
                } else {
                    remontesOtro++;
                }
            }
        }
        // Callers read the result by index, so this add order must stay in step with
        // andarivelesTotales.
        remontesAbiertos.add(remontesFijo);
        remontesAbiertos.add(remontesOtro);
        remontesAbiertos.add(remontesMan);
        return remontesAbiertos;
    }

    /**
     * Applies the same three-way split as remontesAbiertos, but to every lift in the zone whatever
     * its estadoId, so each slot here is at least the matching slot there. For example, adding a
     * closed "Fijo 3 personas" lift raises index 0 here only; a zone with no lifts gives [0, 0,
     * 0].
     */
    public ArrayList<Integer> andarivelesTotales(String zona) {
        ArrayList<Integer> andarivelesTotales = new ArrayList<Integer>();
        int andarivelesFijo = 0;
        int andarivelesOtro = 0;
        int andarivelesMan = 0;

        for (int i = 0; i < this.remontes.size(); i++) {
            if (this.remontes.get(i).zona.equals(zona)) {
                if (this.remontes.get(i).tipoId == 3) {
                    andarivelesMan++;
                } else if (this.remontes.get(i).descripcion.equals("Fijo 3 personas")) {
                    andarivelesFijo++;
                } else {
                    andarivelesOtro++;
                }
            }
        }
        andarivelesTotales.add(andarivelesFijo);
        andarivelesTotales.add(andarivelesOtro);
        andarivelesTotales.add(andarivelesMan);
        return andarivelesTotales;
    }

    /**
     * Dispatches each top-level node by name and ignores unknown names. Any exception inside the
     * loop is logged and rethrown as RuntimeException, so callers get either the filled object or
     * an exception, never a partly filled result.
     */
    public static ParteNieveAgrupadoEstacion parse (NodeList nodes, String estaciondef) {
        ParteNieveAgrupadoEstacion p = new ParteNieveAgrupadoEstacion();
        // estaciondef is dereferenced before the try, so a null key escapes as a plain
        // NullPointerException rather than the wrapped one; keys other than the two known ones are
        // used as the display name unchanged.
        if (estaciondef.equals("astun")){
            p.setNombreEstacion("Astún");
        }else if (estaciondef.equals("candanchu")){
            p.setNombreEstacion("Candanchú");
        }else{
            p.setNombreEstacion(estaciondef);
        }
        try{

            // Sections are matched by name, so node order does not decide which fields get set,
            // but it does decide the order of groups in pistasItinerarios.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n.getNodeName().equals("resumen")){
                    NodeList nodosResumen = n.getChildNodes();
                    // Children matching none of the names below, such as whitespace text nodes,
                    // are skipped; attributes is null for text nodes but is only read inside the
                    // matching branches.
                    for (int l = 0; l < nodosResumen.getLength(); l++) {
                        Node n1 = nodosResumen.item(l);
                        String nombreNodo = n1.getNodeName();
                        NamedNodeMap attributes = n1.getAttributes();
                        if(nombreNodo.equals("fecha")) {
                            // string2datetime returns null on a malformed value instead of
                            // throwing, so fechaparte may be null after a successful parse.
                            p.setFechaparte(string2datetime(attributes.getNamedItem("parte").getNodeValue()));

                        }else if (nombreNodo.equals("tipo")) {
                            p.setIdParte(attributes.getNamedItem("id").getNodeValue());
                            // Compared as text: only an id of exactly "2" makes the prevision
                            // attribute required and read.
                            if (p.getIdParte().equals("2")) {
                                p.setFechaprevision(string2datetime(attributes.getNamedItem("prevision").getNodeValue()));
                            }
                        }else if (nombreNodo.equals("estado_estacion")) {
                            // getNamedItem returns null for a missing attribute, and the chained
                            // getNodeValue then throws, which the outer catch turns into a
                            // RuntimeException; every attribute read in this section works the
                            // same way.
                            p.setEstadoestacionId(Integer.parseInt(attributes.getNamedItem("id").getNodeValue()));
                            p.setEstadoestacion(attributes.getNamedItem("nombre").getNodeValue());
                        }
                        else if (nombreNodo.equals("pistas")) {
                            p.setNumPistas(Integer.parseInt(n1.getAttributes().getNamedItem("totales").getNodeValue()));
                            p.setNumPistasAbiertas(Integer.parseInt(n1.getAttributes().getNamedItem("abiertas").getNodeValue()));

                        }
                        else if (nombreNodo.equals("itinerarios")) {
                            p.setNumItinerariosAbiertos(Integer.parseInt(n1.getAttributes().getNamedItem("abiertos").getNodeValue()));

                        }
                        else if (nombreNodo.equals("remontes")) {
                            p.setNumRemontes(Integer.parseInt(n1.getAttributes().getNamedItem("totales").getNodeValue()));
                            p.setRemontesAbiertos(Integer.parseInt(n1.getAttributes().getNamedItem("abiertos").getNodeValue()));

                        }
                        else if (nombreNodo.equals("km_esquiables")) {
                            // Decimal commas are swapped for dots before parsing, so "12,5"
                            // becomes 12.5; the same swap is applied to every decimal attribute
                            // below.
                            p.setKilometros(Double.parseDouble(n1.getAttributes().getNamedItem("abiertos").getNodeValue().replace(',', '.')));
                            p.setKilometrosTotales(Double.parseDouble(n1.getAttributes().getNamedItem("totales").getNodeValue().replace(',', '.')));

                        }
                        else if (nombreNodo.equals("calidad_nieve")) {
                            p.setCalidad(n1.getAttributes().getNamedItem("nombre").getNodeValue());

                        }
                        else if (nombreNodo.equals("espesores")) {
                            p.setEspesorMinimo(Integer.parseInt(n1.getAttributes().getNamedItem("minimo").getNodeValue()));
                            p.setEspesorMaximo(Integer.parseInt(n1.getAttributes().getNamedItem("maximo").getNodeValue()));

                        }
                        else if (nombreNodo.equals("estado_accesos")) {
                            p.setAccesos(n1.getAttributes().getNamedItem("estado").getNodeValue());

                        }
                        else if (nombreNodo.equals("tiempo_atmosferico")) {
                            p.setClima(n1.getAttributes().getNamedItem("estado").getNodeValue());
                            p.setMaxima(n1.getAttributes().getNamedItem("temp_maxima").getNodeValue());
                            p.setMinima(n1.getAttributes().getNamedItem("temp_minima").getNodeValue());
                            p.setFicheroEstado(n1.getAttributes().getNamedItem("fichero").getNodeValue());
                        }
                        else if (nombreNodo.equals("riesgoaludes")) {
                            p.setRiesgoAludes(n1.getAttributes().getNamedItem("estado").getNodeValue());

                        }
                        else if (nombreNodo.equals("observaciones")) {
                            // getTextContent joins the text of the node and all its descendants,
                            // so nested markup is flattened into one string.
                            p.setObservaciones(n1.getTextContent());
                        }
                        else if (nombreNodo.equals("texto_cierre")) {
                            p.setCausacierre(n1.getTextContent());
                        }
                    }
                }
                else if (n.getNodeName().equals("pistas_zonas")) {
                    // Every child is cast to Element, so this list must hold only elements; a text
                    // node between children would throw ClassCastException and abort the parse
                    // through the catch. The loops over forecast, snow, weather, lift, slope,
                    // facility and itinerary children follow the same rule.
                    NodeList nodosZonas = n.getChildNodes();
                    int numZonas = nodosZonas.getLength();
                    for (int iZona = 0; iZona < numZonas; iZona++) {
                        Element elemente = (Element)nodosZonas.item(iZona);

                        String zona = elemente.getAttribute("zona");
                        // All counts must be integers; a missing or non-numeric attribute makes
                        // parseInt throw and ends the parse.
                        int totales = Integer.parseInt(elemente.getAttribute("totales"));
                        int abiertas = Integer.parseInt(elemente.getAttribute("abiertas"));
                        double porcentaje = Double
                                .parseDouble(elemente.getAttribute("porcentaje").replace(',','.'));
                        double km_abiertos = Double.parseDouble(elemente.getAttribute("km_abiertos").replace(',','.'));
                        double km_totales = Double.parseDouble(elemente.getAttribute("km_totales").replace(',','.'));
                        int totales_verdes = Integer.parseInt(elemente.getAttribute("totales_verdes"));
                        int abiertas_verdes = Integer.parseInt(elemente.getAttribute("abiertas_verdes"));
                        int totales_azules = Integer.parseInt(elemente.getAttribute("totales_azules"));
                        int abiertas_azules = Integer.parseInt(elemente.getAttribute("abiertas_azules"));
                        int totales_rojas = Integer.parseInt(elemente.getAttribute("totales_rojas"));
                        int abiertas_rojas = Integer.parseInt(elemente.getAttribute("abiertas_rojas"));
                        int totales_negras = Integer.parseInt(elemente.getAttribute("totales_negras"));
                        int abiertas_negras = Integer.parseInt(elemente.getAttribute("abiertas_negras"));

                        // PistasZonas is a non-static inner class, so it is created through p.new
                        // and each instance is bound to this report; the same goes for every
                        // nested entry class below.
                        PistasZonas pz = p.new PistasZonas(zona, totales, abiertas, porcentaje, km_abiertos, km_totales,
                                totales_verdes, abiertas_verdes, totales_azules, abiertas_azules, totales_rojas,abiertas_rojas,
                                totales_negras, abiertas_negras);

                        p.pistasZonas.add(pz);

                    }
                }
                else if (n.getNodeName().equals("prevision_meteorologica")) {
                    NodeList nodosPrevisiones = n.getChildNodes();
                    int numPrevisiones = nodosPrevisiones.getLength();
                    for (int iPrevision = 0; iPrevision < numPrevisiones ; iPrevision++) {

                        Element elemento = (Element)nodosPrevisiones.item(iPrevision);

                        // Forecast days use the date-only pattern; a malformed fecha leaves a null
                        // date in that entry rather than failing the parse.
                        Date fecha = string2date(elemento.getAttribute("fecha"));
                        String estadocielo = elemento.getAttribute("estadocielo");
                        // Unlike the summary maxima and minima, forecast temperatures are
                        // converted to Double after the comma swap, and humidity and wind speed
                        // must be integers.
                        Double temperaturamax = Double.parseDouble(elemento.getAttribute("temperaturamax").replace(',','.'));
                        Double temperaturamin = Double.parseDouble(elemento.getAttribute("temperaturamin").replace(',','.'));
                        Integer humedad = Integer.parseInt(elemento.getAttribute("humedad"));
                        Integer velocidadviento = Integer.parseInt(elemento.getAttribute("velocidadviento"));
                        // Each entry keeps its own element text, while the line after the loop
                        // stores the whole node's text, which is all entries' texts joined.
                        String prevision = elemento.getTextContent();

                        PrevisionMeteorilogica pm = p.new PrevisionMeteorilogica(fecha, estadocielo, temperaturamax, temperaturamin,
                                humedad, velocidadviento, prevision);
                        p.previsionMeteorilogicas.add(pm);
                    }
                    p.setPrevision(n.getTextContent());
                }
                else if (n.getNodeName().equals("estado_nieve")){
                    NodeList nodosCotas = n.getChildNodes();
                    int numCotas = nodosCotas.getLength();
                    for (int iCota = 0; iCota < numCotas; iCota++) {
                        Element elemente = (Element)nodosCotas.item(iCota);

                        // zonaid and espesor must be integers; espesor is parsed twice, once for
                        // the EstadoNieve entry and once for the map value.
                        int zonaid = Integer.parseInt(elemente.getAttribute("zonaid"));
                        String nombrezona = elemente.getAttribute("cotanombre");
                        String calidad = elemente.getAttribute("calidad");
                        Integer espesor = Integer.parseInt(elemente.getAttribute("espesor"));
                        String zonanombre = elemente.getAttribute("zonanombre");

                        // The entry's name comes from cotanombre while the map key comes from
                        // nombre, so the list and the map can label the same element differently.
                        EstadoNieve e = p.new EstadoNieve(zonaid, nombrezona, calidad, espesor, zonanombre);
                        String cota = elemente.getAttribute("nombre");
                        int espes = Integer.parseInt(elemente.getAttribute("espesor"));
                        // A later element with the same nombre replaces the earlier value in the
                        // map, while both entries stay in estadoNieve.
                        p.getCotaEspesores().put(cota, espes);

                        p.estadoNieve.add(e);
                    }
                }
                else if (n.getNodeName().equals("estado_meteorologia")) {
                    NodeList nodosCotas = n.getChildNodes();
                    int numCotas = nodosCotas.getLength();
                    for (int iCota = 0; iCota < numCotas; iCota++) {
                        Element elemente = (Element)nodosCotas.item(iCota);
                        int id = Integer.parseInt(elemente.getAttribute("id"));
                        String nombre = elemente.getAttribute("nombre");
                        String visibilidad = elemente.getAttribute("visibilidad");
                        String temperatura = elemente.getAttribute("temperatura");

                        // The constructor takes temperatura before visibilidad, the reverse of the
                        // reads above; the arguments follow the constructor's order.
                        EstadoMeteorologia em = p.new EstadoMeteorologia(id, nombre, temperatura, visibilidad);

                        p.estadoMeteorologia.add(em);
                    }
                }
                else if (n.getNodeName().equals("remontes")) {
                    // The remontes node's own category totals are read from its attributes before
                    // its children are walked; all ten must be integers.
                    Element eparte = (Element)n;

                    p.ciTotales = Integer.parseInt(eparte.getAttribute("ci_totales"));
                    p.ciAbiertos = Integer.parseInt(eparte.getAttribute("ci_abiertos"));
                    p.tkTotales = Integer.parseInt(eparte.getAttribute("tk_totales"));
                    p.tkAbiertos = Integer.parseInt(eparte.getAttribute("tk_abiertos"));
                    p.tbsiTotales = Integer.parseInt(eparte.getAttribute("tsbi_totales"));
                    p.tbsiAbiertos = Integer.parseInt(eparte.getAttribute("tsbi_abiertos"));
                    p.tscuaTotales = Integer.parseInt(eparte.getAttribute("tscua_totales"));
                    p.tscuaAbiertos = Integer.parseInt(eparte.getAttribute("tscua_abiertos"));
                    p.tstriTotales = Integer.parseInt(eparte.getAttribute("tstri_totales"));
                    p.tstriAbiertos = Integer.parseInt(eparte.getAttribute("tstri_abiertos"));

                    NodeList nodosRemontes = n.getChildNodes();
                    int cantidadRemontes = nodosRemontes.getLength();
                    for (int iRemonte = 0; iRemonte < cantidadRemontes; iRemonte++) {
                        Element eleme = (Element)nodosRemontes.item(iRemonte);
                        // tiporemonte_id becomes tipoId and estado becomes estadoId, the two
                        // values remontesAbiertos and andarivelesTotales test, and descripcion is
                        // the text they compare with "Fijo 3 personas".
                        Integer id = Integer.parseInt(eleme.getAttribute("id"));
                        String nombre = eleme.getAttribute("nombre");
                        Integer tiporemonteid = Integer.parseInt(eleme.getAttribute("tiporemonte_id"));
                        int iconoId = Integer.parseInt(eleme.getAttribute("icono_id"));
                        String tiporemonte = eleme.getAttribute("tiporemonte");
                        String descripcion = eleme.getAttribute("descripcion");
                        String zona = eleme.getAttribute("zona");
                        String sector = eleme.getAttribute("sector");
                        Integer estado = Integer.parseInt(eleme.getAttribute("estado"));
                        String estadodesc = eleme.getAttribute("estadodesc");
                        String desnivel = eleme.getAttribute("desnivel");
                        String pendiente = eleme.getAttribute("pendiente");


                        Remontes remonte = p.new Remontes(id, nombre, tiporemonteid, tiporemonte, descripcion, zona, sector, estado,
                                estadodesc, desnivel, pendiente, iconoId);
                        p.remontes.add(remonte);
                    }
                }
                // A plain if instead of else if, but the node names are all distinct, so at most
                // one branch handles each node.
                if (n.getNodeName().equals("pistas")) {
                    NodeList nodosColores = n.getChildNodes();
                    // Each child of pistas is one colour group; its tag name both labels the group
                    // and selects its Colores value through obtieneColor, so a tag containing
                    // "rojas" gives ROJO.
                    for (int iColor = 0; iColor < nodosColores.getLength(); iColor++) {
                        Element elementoColor = (Element) nodosColores.item(iColor);
                        ColorPistas cp = p.new ColorPistas(elementoColor.getTagName(), Integer.parseInt(elementoColor.getAttribute("abiertas")),
                                Integer.parseInt(elementoColor.getAttribute("totales")), Float.parseFloat(elementoColor.getAttribute("porcentaje").replace(',','.')),
                                new ArrayList<Pistas>());

                        // Reads the children through the list item, which is the same node as
                        // elementoColor.
                        NodeList nodosPistas = nodosColores.item(iColor).getChildNodes();
                        List<Pistas> listPistas = new ArrayList<Pistas>();
                        for (int iPista = 0; iPista < nodosPistas.getLength(); iPista++) {
                            Element elementoPista = (Element) nodosPistas.item(iPista);
                            int idEstado = Integer.parseInt(elementoPista.getAttribute("estado"));
                            String zona = elementoPista.getAttribute("zona");
                            String estadodesc = elementoPista.getAttribute("estadodesc");
                            String nombre = elementoPista.getAttribute("nombre");
                            int longitud = Integer.parseInt(elementoPista.getAttribute("longitud"));

                            // idCategoria is the 1-based position of the colour group, so slopes
                            // in the third child get 3; reordering the colour children in the XML
                            // changes these ids.
                            Pistas pis = p.new Pistas(nombre, zona, idEstado, estadodesc, (iColor+1), longitud);
                            // Each Pistas object goes into both cp.pistas and listPistas, so the
                            // same instance appears in colorPistas and pistasItinerarios and a
                            // change through one shows in the other.
                            cp.pistas.add(pis);
                            listPistas.add(pis);
                        }
                        p.colorPistas.add(cp);
                        // abiertas is parsed again from the group element; the group's totales and
                        // porcentaje are not carried into this entry.
                        PistasItinerarios pi = p.new PistasItinerarios(elementoColor.getTagName(),Integer.parseInt(elementoColor.getAttribute("abiertas")), listPistas);
                        p.pistasItinerarios.add(pi);
                    }
                }
                // Facility children need integer id and estado attributes; the name is kept as
                // text.
                if (n.getNodeName().equals("instalaciones")) {
                    NodeList nodosInstalaciones = n.getChildNodes();
                    for (int iInstalacion = 0; iInstalacion < nodosInstalaciones.getLength(); iInstalacion++) {
                        Element elementoInstalacion = (Element)nodosInstalaciones.item(iInstalacion);
                        Integer id = Integer.parseInt(elementoInstalacion.getAttribute("id"));
                        String nombre = elementoInstalacion.getAttribute("nombre");
                        Integer estado = Integer.parseInt(elementoInstalacion.getAttribute("estado"));

                        Instalacion inst = p.new Instalacion(id, nombre, estado);
                        p.instalaciones.add(inst);
                    }
                }
                if (n.getNodeName().equals("itinerarios")) {
                    // One list collects all itineraries, and it is wrapped into a single group
                    // after the loop.
                    List<Pistas> listPistas = new ArrayList<Pistas>();
                    NodeList nodosItinerarios = n.getChildNodes();
                    Element elementoItinerarios = (Element)n;
                    for (int iItinerario = 0; iItinerario < nodosItinerarios.getLength(); iItinerario++) {
                        Element eleme = (Element)nodosItinerarios.item(iItinerario);
                        Integer id = Integer.parseInt(eleme.getAttribute("id"));
                        String nombre = eleme.getAttribute("nombre");
                        String zona = eleme.getAttribute("zona");
                        Integer estadoId = Integer.parseInt(eleme.getAttribute("estado"));
                        String estadodesc = eleme.getAttribute("estadodesc");
                        Integer longitud = Integer.parseInt(eleme.getAttribute("longitud"));

                        Itinerario it = p.new Itinerario(id, nombre, zona, estadoId, estadodesc, longitud);
                        p.itinerarios.add(it);

                        // Unlike colour slopes, idCategoria here holds the itinerary's own id
                        // rather than a position.
                        Pistas pis = p.new Pistas(nombre, zona, estadoId, estadodesc, id, longitud);
                        listPistas.add(pis);
                    }
                    // The group is named by the node name "itinerarios", which obtieneColor maps
                    // to AMARILLO because it contains "itinerario"; the open count comes from the
                    // node's abiertos attribute, not from counting children by estado.
                    PistasItinerarios pi = p.new PistasItinerarios(n.getNodeName(),Integer.parseInt(elementoItinerarios.getAttribute("abiertos")), listPistas);
                    p.pistasItinerarios.add(pi);
                }
            }
        } catch ( Exception e) {
            // Logs at the highest severity under a fixed tag, then wraps the cause so callers need
            // not declare checked exceptions; the partly built object is discarded.
            Log.wtf("prueba", e.toString());
            throw new RuntimeException(e);
        }
        return p;
    }

    /**
     * Returns the whole response body as one string, or null if building the URL, connecting or
     * reading fails, so callers must check for null. It does blocking network I/O on the calling
     * thread, so on Android it must run off the main thread.
     */
    public static String getXml(String myurl) {
        String result;
        String inputLine;
        //Create a URL object holding our url
        try {
            URL myUrl = new URL(myurl);

            //Create a connection
            URLConnection connection =myUrl.openConnection();
            // Sets a browser-style User-Agent header on the request; it must be set before connect
            // for it to be sent.
            connection.setRequestProperty( "User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:60.0) Gecko/20100101 Firefox/60.0" );
            //Connect to our url
            connection.connect();
            //Create a new InputStreamReader
            InputStreamReader streamReader = new
                    InputStreamReader(connection.getInputStream());
            //Create a new buffered reader and String Builder
            BufferedReader reader = new BufferedReader(streamReader);
            // No charset is given to the reader, so the body is decoded with the platform default
            // charset.
            StringBuilder stringBuilder = new StringBuilder();
            //Check if the line we are reading is not null
            while((inputLine = reader.readLine()) != null){
                // readLine strips each line ending and a single "\n" is appended, so "\r\n"
                // endings become "\n" and a non-empty body always ends with a newline even when
                // the response did not.
                stringBuilder.append(inputLine+"\n");
            }
            //Close our InputStream and Buffered reader
            reader.close();
            streamReader.close();
            //Set our result equal to our stringBuilder
            result = stringBuilder.toString();
        }
        catch(Exception e){
            e.printStackTrace();
            // Any failure, including a malformed URL, yields null instead of an exception reaching
            // the caller.
            result = null;
        }
        return result;
    }

    /**
     * Returns null instead of throwing on ParseException. SimpleDateFormat is lenient by default,
     * so an out-of-range field such as day 32 rolls over into the next month rather than failing.
     */
    private static Date string2datetime(String date) {
        try {
            return datetimeFormatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Date-only counterpart of string2datetime. DateFormat.parse may stop before the end of the
     * text, so a value with a trailing time still parses to midnight of that day.
     */
    private static Date string2date(String date) {
        try {
            return dateFormatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Underscores become spaces before the text goes to Funciones.stringFirstCase, so
     * "pistas_rojas" is passed on as "pistas rojas".
     */
    private static String formateaNombrePistas(String pistas) {
        return Funciones.stringFirstCase(pistas.replace('_', ' '));
    }

    /**
     * Case-insensitive substring tests in a fixed order, first hit wins: a name containing both
     * "verdes" and "rojas" gives VERDE, and a name with none of the keywords gives NINGUNO.
     */
    private static Colores obtieneColor(String pistas) {
        String minusculas = pistas.toLowerCase();
        if (minusculas.contains("verdes")) {
            return Colores.VERDE;
        } else if (minusculas.contains("azules")) {
            return Colores.AZUL;
        } else if (minusculas.contains("rojas")) {
            return Colores.ROJO;
        } else if (minusculas.contains("negras")) {
            return Colores.NEGRO;
        } else if (minusculas.contains("itinerario")) {
            return Colores.AMARILLO;
        }
        return Colores.NINGUNO;
    }

    /**
     * Display group of slopes, either one colour group or the itineraries; color and nombre are
     * derived from the raw name at construction, and pistas is stored as the passed list.
     */
    public class PistasItinerarios {
        public Colores color;
        public String nombre;
        public int abiertas;
        public List<Pistas> pistas;

        public PistasItinerarios (String nombre, int abiertas, List<Pistas> pistas) {
            this.color = obtieneColor(nombre);
            this.nombre = formateaNombrePistas(nombre);
            this.abiertas = abiertas;
            this.pistas = pistas;
        }
    }

    /**
     * Shared shape for colour slopes and itineraries; idCategoria holds a group position for
     * slopes and the itinerary id for itineraries, so its meaning depends on which list the entry
     * came from.
     */
    public class Pistas {
        public String nombre;
        public String zona;
        public int idEstado;
        public String estado;
        public int idCategoria;
        public int longitud;
        public Pistas (String nombre, String zona, int idEstado, String estado, int idCategoria, int longitud) {
            this.nombre = nombre;
            this.zona = zona;
            this.idEstado = idEstado;
            this.estado = estado;
            this.idCategoria = idCategoria;
            this.longitud = longitud;
        }

    }

    /**
     * Facility entry from an instalaciones child; id and estadoId are the parsed integer
     * attributes.
     */
    public class Instalacion {
        public String nombre;
        public int id;
        public int estadoId;
        public Instalacion (int id, String nombre, int estadoId) {
            this.nombre = nombre;
            this.id = id;
            this.estadoId = estadoId;

        }
    }

    /**
     * Lift entry from a remontes child; tipoId, estadoId and descripcion drive the per-zone
     * counts, while desnivel and pendiente stay as text.
     */
    public class Remontes {
        public Integer id;
        public String nombre;
        public Integer tipoId;
        public String tipo;
        public String descripcion;
        public String zona;
        public String sector;
        public Integer estadoId;
        public String estado;
        public String desnivel;
        public String pendiente;
        /**
         * Stored boxed even though the constructor receives iconoId as an int.
         */
        public Integer iconoId;
        public Remontes (Integer id, String nombre, Integer tipoId, String tipo, String descripcion, String zona,
                         String sector, Integer estadoId, String estado, String desnivel, String pendiente, int iconoId) {
            this.id = id;
            this.nombre = nombre;
            this.tipoId = tipoId;
            this.tipo = tipo;
            this.descripcion = descripcion;
            this.zona = zona;
            this.sector = sector;
            this.estadoId = estadoId;
            this.estado = estado;
            this.desnivel = desnivel;
            this.pendiente = pendiente;
            this.iconoId = iconoId;
        }
    }

    /**
     * Built with an empty list that parse then fills; totales and porcentaje are the group
     * element's own figures, not computed from pistas.
     */
    public class ColorPistas {
        public Colores color;
        public String nombre;
        public Integer abiertas;
        public Integer totales;
        public Float porcentaje;
        public List<Pistas> pistas;
        public ColorPistas (String nombre, Integer abiertas, Integer totales, Float porcentaje, List<Pistas> pistas) {
            this.color = obtieneColor(nombre);
            this.nombre = formateaNombrePistas(nombre);
            this.abiertas = abiertas;
            this.totales = totales;
            this.porcentaje = porcentaje;
            this.pistas = pistas;
        }
    }

    /**
     * Itinerary entry; parse also builds a matching Pistas object with the same name, zone, state
     * and length for the itineraries group.
     */
    public class Itinerario {
        public int id;
        public String nombre;
        public String zona;
        public int estadoId;
        public String estado;
        public int longitud;
        public Itinerario (int id, String nombre, String zona, int estadoId, String estado, int longitud) {
            this.id = id;
            this.nombre = nombre;
            this.zona = zona;
            this.estadoId = estadoId;
            this.estado = estado;
            this.longitud = longitud;
        }
    }

    /**
     * cotaId comes from the element's id attribute; visibilidad and temperatura stay as text.
     */
    public class EstadoMeteorologia {
        public int cotaId;
        public String nombre;
        public String visibilidad;
        public String temperatura;
        public EstadoMeteorologia(int cotaid, String nombre, String temperatura, String visibilidad) {
            this.cotaId = cotaid;
            this.nombre = nombre;
            this.visibilidad = visibilidad;
            this.temperatura = temperatura;
        }
    }

    /**
     * nombre holds the cotanombre attribute and zona holds zonanombre, while zonaId is the parsed
     * zonaid.
     */
    public class EstadoNieve {
        public int zonaId;
        public String nombre;
        public String calidad;
        public int espesor;
        public String zona;
        public EstadoNieve(int zonaId, String nombre, String calidad, int espesor, String zona) {
            this.zonaId = zonaId;
            this.nombre = nombre;
            this.calidad = calidad;
            this.espesor = espesor;
            this.zona = zona;
        }
    }

    /**
     * fecha may be null when the forecast day did not match the date-only pattern.
     */
    public class PrevisionMeteorilogica {
        public Date fecha;
        public String estadocielo;
        public Double temperaturamax;
        public Double temperaturamin;
        public Integer humedad;
        public Integer velocidadviento;
        public String prevision;
        public PrevisionMeteorilogica(Date fecha, String estadocielo, Double temperaturamax, Double temperaturamin, Integer humedad, Integer velocidadviento, String prevision) {
            this.fecha = fecha;
            this.estadocielo = estadocielo;
            this.temperaturamax = temperaturamax;
            this.temperaturamin = temperaturamin;
            this.humedad = humedad;
            this.velocidadviento = velocidadviento;
            this.prevision = prevision;
        }
    }

    /**
     * Per-zone figures stored exactly as read; porcentaje is taken from the XML, not computed from
     * abiertas and totales.
     */
    public class PistasZonas{
        public String zona;
        public Integer totales;
        public Integer abiertas;
        public Double porcentaje;
        public Double kmAbiertos;
        public Double kmTotales;
        public Integer totalesVerdes;
        public Integer abiertasVerdes;
        public Integer totalesAzules;
        public Integer abiertasAzules;
        public Integer totalesRojas;
        public Integer abiertasRojas;
        public Integer totalesNegras;
        public Integer abiertasNegras;
        public PistasZonas (String zona, Integer totales, Integer abiertas, Double porcentaje, Double kmAbiertos, Double kmTotales, Integer totalesVerdes,
                            Integer abiertasVerdes, Integer totalesAzules, Integer abiertasAzules, Integer totalesRojas, Integer abiertasRojas,
                            Integer totalesNegras, Integer abiertasNegras) {
            this.zona = zona;
            this.totales = totales;
            this.abiertas = abiertas;
            this.porcentaje = porcentaje;
            this.kmAbiertos = kmAbiertos;
            this.kmTotales = kmTotales;
            this.totalesVerdes = totalesVerdes;
            this.abiertasVerdes = abiertasVerdes;
            this.totalesAzules = totalesAzules;
            this.abiertasAzules = abiertasAzules;
            this.totalesRojas = totalesRojas;
            this.abiertasRojas = abiertasRojas;
            this.totalesNegras = totalesNegras;
            this.abiertasNegras = abiertasNegras;
        }
    }
    /**
     * NINGUNO is what obtieneColor returns when no keyword matches, and AMARILLO marks the
     * itineraries group.
     */
    public enum Colores {
        NINGUNO,
        VERDE,
        AZUL,
        ROJO,
        NEGRO,
        AMARILLO;
    }
}
