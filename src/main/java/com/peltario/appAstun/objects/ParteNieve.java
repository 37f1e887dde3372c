/*
 * Turns an XML status feed for a ski area into one ParteNieve object holding runs, lifts, weather
 * and snow data. getXml downloads the feed as text, and parse reads that text with DOM into the
 * summary fields, the public lists and the inner record classes. parse first walks the children of
 * the first resumen element for the headline figures. It then reads the pistas_zonas,
 * prevision_meteorologica, estado_nieve and estado_meteorologia blocks, and last the direct
 * children of the root for lifts, runs by colour, facilities and itineraries. The inner classes
 * are non-static, so each record is created through vo.new and keeps a link to the ParteNieve that
 * owns its list. After parsing, remontesAbiertos and andarivelesTotales count the stored lifts of
 * one zone in three buckets.
 */
package com.peltario.appAstun.objects;

import com.peltario.appAstun.funciones.Funciones;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds one parsed report. The fields without modifiers are package-private and set through
 * setters or by parse. The public lists and counters start empty or zero until parse fills them.
 */
public class ParteNieve {

	/**
	 * Shared static formatters used by string2datetime and string2date on every parse call. The
	 * first expects a two-digit day and month, a four-digit year and a 24-hour time; the second
	 * expects the date part alone. Both use the default time zone and lenient parsing, so an
	 * out-of-range part rolls over instead of failing.
	 */
	private static final String DATETIME_PATTERN = "dd/MM/yyyy HH:mm:ss";
	private static final String DATE_PATTERN = "dd/MM/yyyy";
	private static final SimpleDateFormat datetimeFormatter = new SimpleDateFormat(DATETIME_PATTERN);
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_PATTERN);
	/**
	 * Kept as text. parse compares it with "2" to decide whether the tipo element also carries a
	 * prevision date.
	 */
	String idParte;
	/**
	 * Can stay null when the parte attribute does not match the date-time pattern, because
	 * string2datetime returns null instead of throwing.
	 */
	Date fechaparte;
	String Horario;
	String iconoclima;
	String prevision;
	Date fechaprevision;
	String riesgoAludes;
	String parteprevisionfinde;
	int estadoestacionId;
	String estadoestacion;
	int numPistas;
	int pistasAbiertas;
	int numRemontes;
	int remontesAbiertos;
	int itinerariosAbiertos;
	int espesorMaximo;
	int espesorMinimo;
	/**
	 * Read from attributes that use a decimal comma, so "12,5" becomes 12.5 once the comma is
	 * swapped for a dot.
	 */
	double kilometros;
	double kilometrosTotales;
	String accesos;
	String accesosfichero;
	String clima;
	String calidad;
	/**
	 * Copied as given from the tiempo_atmosferico attributes, with no number parsing and no comma
	 * conversion.
	 */
	String maxima;
	String minima;
	String ficheroEstado;
	String causacierre;
	String observaciones;

	public HashMap<String, Double> cotaTemperaturas = new HashMap<>();
	/**
	 * Filled by parse with snow depth keyed by each estado_nieve child's nombre attribute. When
	 * two children share a key, the later espesor is kept.
	 */
	public HashMap<String, Integer> cotaEspesores = new HashMap<>();

	/**
	 * Filled from the root-level remontes element, one entry per child, in feed order.
	 * remontesAbiertos and andarivelesTotales scan this list.
	 */
	public List<Remontes> remontes = new ArrayList<>();

	/**
	 * obtieneColor returns NINGUNO for a tag name that matches none of the four colour words.
	 * VERDE to NEGRO have ordinals 1 to 4.
	 */
	public enum Colores {
		NINGUNO,
		VERDE,
		AZUL,
		ROJO,
		NEGRO
	}

	/**
	 * One ColorPistas per child of the root-level pistas element, in feed order, each with its own
	 * Pistas list.
	 */
	public List<ColorPistas> colorPistas = new ArrayList<>();
	public List<Instalacion> instalaciones = new ArrayList<>();
	public List<EstadoNieve> estadoNieve = new ArrayList<>();
	public List<EstadoMeteorologia> estadoMeteorologia = new ArrayList<>();
	public List<PrevisionMeteorilogica> previsionMeteorilogicas = new ArrayList<>();
	public List<PistasZonas> pistasZonas = new ArrayList<>();
	public List<Itinerario> itinerarios = new ArrayList<>();
	/**
	 * Per-type lift counts, copied from attributes of the root-level remontes element. They are
	 * read from the feed, not computed from the remontes list.
	 */
	public int ciAbiertos;
	public int ciTotales;
	public int tkAbiertos;
	public int tkTotales;
	public int tbsiAbiertos;
	public int tbsiTotales;
	public int tscuaAbiertos;
	public int tscuaTotales;

	public String getParteprevisionfinde() {
		return parteprevisionfinde;
	}
	public void setParteprevisionfinde(String parteprevisionfinde) {
		this.parteprevisionfinde = parteprevisionfinde;
	}

	public String getIdParte() {
		return idParte;
	}

	public void setIdParte(String idParte) {
		this.idParte = idParte;
	}

	public Date getFechaprevision() {
		return fechaprevision;
	}

	public void setFechaprevision(Date fechaprevision) {
		this.fechaprevision = fechaprevision;
	}

	public int getEstadoestacionId() {
		return estadoestacionId;
	}

	public void setEstadoestacionId(int estadoestacionId) {
		this.estadoestacionId = estadoestacionId;
	}

	public String getEstadoestacion() {
		return estadoestacion;
	}

	public void setEstadoestacion(String estadoestacion) {
		this.estadoestacion = estadoestacion;
	}

	public int getNumPistas() {
		return numPistas;
	}

	public void setNumPistas(int numPistas) {
		this.numPistas = numPistas;
	}

	public int getNumRemontes() {
		return numRemontes;
	}

	public int getNumPistasAbiertas() {
		return pistasAbiertas;
	}

	public void setNumPistasAbiertas(int numPistas) {
		this.pistasAbiertas = numPistas;
	}

	public int getNumItinerariosAbiertos() {
		return itinerariosAbiertos;
	}

	public void setNumItinerariosAbiertos(int numPistas) {
		this.itinerariosAbiertos = numPistas;
	}

	public void setNumRemontes(int numRemontes) {
		this.numRemontes = numRemontes;
	}

	/**
	 * Returns the abiertos figure from the summary. This is separate from the
	 * remontesAbiertos(String) method, which counts the stored lift list.
	 */
	public int getRemontesAbiertos() {
		return remontesAbiertos;
	}

	public void setRemontesAbiertos(int numRemontes) {
		this.remontesAbiertos = numRemontes;
	}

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

	public void setKilometrosTotales(double kilometros) {
		this.kilometrosTotales = kilometros;
	}

	public String getAccesos() {
		return accesos;
	}

	public void setAccesos(String accesos) {
		this.accesos = accesos;
	}

	public String getClima() {
		return clima;
	}

	public void setClima(String clima) {
		this.clima = clima;
	}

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

	public String getFicheroEstado() {
		return ficheroEstado;
	}

	public void setFicheroEstado(String ficheroEstado) {
		this.ficheroEstado = ficheroEstado;
	}

	public String getCalidad() {
		return calidad;
	}

	public void setCalidad(String calidad) {
		this.calidad = calidad;
	}

	public String getCausacierre() {
		return causacierre;
	}

	public void setCausacierre(String causacierre) {
		this.causacierre = causacierre;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}

	public String getAccesosfichero() {
		return accesosfichero;
	}

	public void setAccesosfichero(String accesosfichero) {
		this.accesosfichero = accesosfichero;
	}

	public Date getFechaparte() {
		return fechaparte;
	}

	public void setFechaparte(Date fechaparte) {
		this.fechaparte = fechaparte;
	}

	public String getHorario() {
		return Horario;
	}

	public void setHorario(String horario) {
		Horario = horario;
	}

	public String getIconoclima() {
		return iconoclima;
	}

	public void setIconoclima(String iconoclima) {
		this.iconoclima = iconoclima;
	}

	public String getPrevision() {
		return prevision;
	}

	public void setPrevision(String prevision) {
		this.prevision = prevision;
	}

	public String getRiesgoAludes() {
		return riesgoAludes;
	}

	public void setRiesgoAludes(String riesgoAludes) {
		this.riesgoAludes = riesgoAludes;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller show up in this object.
	 */
	public HashMap<String, Double> getCotaTemperaturas() {
		return cotaTemperaturas;
	}

	public void setCotaTemperaturas(HashMap<String, Double> cotaTemperaturas) {
		this.cotaTemperaturas = cotaTemperaturas;
	}

	/**
	 * Returns the live map that parse fills, so entries a caller adds or removes change this
	 * object.
	 */
	public HashMap<String, Integer> getCotaEspesores() {
		return cotaEspesores;
	}

	public void setCotaEspesores(HashMap<String, Integer> cotaEspesores) {
		this.cotaEspesores = cotaEspesores;
	}

	/**
	 * Counts the lifts of one zone whose estadoId is 1, in three buckets tested in this order:
	 * tipoId 3 first, then a descripcion of exactly "Fijo 3 personas", then everything else. The
	 * result always has three items ordered [fijo3, otros, ipir], which differs from the test
	 * order. Example: in zone Z, an open tipoId 3 lift, an open tipoId 2 "Fijo 3 personas" lift
	 * and a closed tipoId 3 lift give [1, 0, 1]. A zone with no lifts gives [0, 0, 0].
	 */
	public ArrayList<Integer> remontesAbiertos (String zona){
		ArrayList<Integer> list = new ArrayList<>();
		int fijo3=0;
		int otros=0;
		int ipir=0;
		for(int x =0; x<remontes.size(); x++){
			// For lifts that parse added, zona and descripcion come from getAttribute, which
			// returns an empty string rather than null for a missing attribute. The boxed estadoId
			// and tipoId are unboxed for these comparisons.
			if (remontes.get(x).zona.equals(zona) && remontes.get(x).estadoId==1 ){
				// A tipoId 3 lift counts as ipir even when its descripcion is also "Fijo 3
				// personas".
				if(remontes.get(x).tipoId==3){ipir++;}
				else if(remontes.get(x).descripcion.equals("Fijo 3 personas")){fijo3++;}
				else{otros++;}
			}
		}
		list.add(fijo3);
		list.add(otros);
		list.add(ipir);
		return list;
	}

	/**
	 * Uses the same three buckets and result order as remontesAbiertos, but without the estadoId
	 * filter. For the same zone, each index here is therefore at least the matching index there.
	 * Example: the three lifts in the example above give [1, 0, 2] here, against [1, 0, 1] from
	 * remontesAbiertos.
	 */
	public ArrayList<Integer> andarivelesTotales (String zona){
		ArrayList<Integer> list = new ArrayList<>();
		int fijo3 = 0;
		int otros = 0;
		int ipir = 0;
		for(int x=0; x<remontes.size(); x++) {
			if (remontes.get(x).zona.equals(zona)) {
				if (remontes.get(x).tipoId == 3) {
					ipir++;
				} else if (remontes.get(x).descripcion.equals("Fijo 3 personas")) {
					fijo3++;
				} else {
					otros++;
				}
			}
		}
		list.add(fijo3);
		list.add(otros);
		list.add(ipir);
		return list;
	}

    /**
     * Builds a ParteNieve from a complete XML string in a single pass. Any failure aborts the
     * whole parse: malformed XML, a missing element or attribute, or a number that will not parse
     * is wrapped in a RuntimeException, and the half-filled object is dropped. Dates are the
     * exception: a bad date leaves its field null and parsing continues.
     */
    public static ParteNieve parse(String xml){
		ParteNieve vo = new ParteNieve();

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed feed
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser without these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The whole string is parsed in memory. A null xml, which getXml returns on failure,
			// fails here and is rethrown as a RuntimeException.
			Document doc = db.parse(new InputSource(new StringReader(xml)));

			// This holds the root element, whatever the variable is called. The summary block is
			// looked up beneath it.
			Element resumen = doc.getDocumentElement();

			// getElementsByTagName searches all descendants, so the first resumen in document
			// order is used wherever it sits. If there is none, item(0) is null and the call chain
			// throws.
			NodeList resumenNodes = resumen.getElementsByTagName ("resumen").item (0)
					.getChildNodes ();

			// Children are matched by node name. Whitespace text nodes, named #text, and unknown
			// elements fall through every branch, and a name that appears twice overwrites the
			// earlier values.
			for( int i = 0 ; i < resumenNodes.getLength() ; i++ ) {
				Node nod = resumenNodes.item(i);
				String nodeName = nod.getNodeName();
				NamedNodeMap attList = nod.getAttributes();
				if( nodeName.equals("fecha") ) {
					Node att = attList.getNamedItem ("parte");
					vo.setFechaparte( string2datetime(att.getNodeValue()));
				} else if( nodeName.equals("tipo") ){
					Node att = attList.getNamedItem ("id");
					vo.setIdParte(att.getNodeValue());
					// Only a report of type "2" carries the prevision attribute. If that attribute
					// is missing, getNamedItem returns null and the next line throws.
					if(vo.getIdParte().equals("2")) {
						att = attList.getNamedItem("prevision");
						vo.setFechaprevision(string2datetime(att.getNodeValue()));
					}
				} else if( nodeName.equals("estado_estacion") ){
					Node att = attList.getNamedItem ("id");
					// Integer.parseInt rejects an empty or non-numeric id, which aborts the whole
					// parse.
					vo.setEstadoestacionId(Integer.parseInt( att.getNodeValue()));
					att = attList.getNamedItem ("nombre");
					vo.setEstadoestacion( att.getNodeValue());
				} else if( nodeName.equals("pistas") ){
					vo.setNumPistas(Integer.parseInt(nod.getAttributes ().getNamedItem ("totales").getNodeValue()));
					vo.setNumPistasAbiertas(Integer.parseInt(nod.getAttributes ().getNamedItem ("abiertas").getNodeValue()));
				}else if( nodeName.equals("itinerarios") ){
					vo.setNumItinerariosAbiertos(Integer.parseInt( nod.getAttributes ().getNamedItem ("abiertos").getNodeValue()));
				}else if( nodeName.equals("remontes") ){
					vo.setNumRemontes(Integer.parseInt( nod.getAttributes ().getNamedItem ("totales").getNodeValue()));
					vo.setRemontesAbiertos(Integer.parseInt( nod.getAttributes ().getNamedItem ("abiertos").getNodeValue()));
				} else if( nodeName.equals("km_esquiables") ){
					// Decimal comma to dot: "12,5" parses as 12.5, and a value that already uses a
					// dot passes through unchanged.
					vo.setKilometros(Double.parseDouble( nod.getAttributes ().getNamedItem ("abiertos").getNodeValue().replace(',', '.')));
					vo.setKilometrosTotales(Double.parseDouble(  nod.getAttributes ().getNamedItem ("totales").getNodeValue().replace(',', '.')));
				} else if( nodeName.equals("calidad_nieve") ){
					vo.setCalidad( nod.getAttributes ().getNamedItem ("nombre").getNodeValue());
				} else if( nodeName.equals("espesores") ){
					vo.setEspesorMinimo(Integer.parseInt(nod.getAttributes ().getNamedItem ("minimo").getNodeValue()));
					vo.setEspesorMaximo(Integer.parseInt( nod.getAttributes ().getNamedItem ("maximo").getNodeValue()));
				} else if( nodeName.equals("estado_accesos") ){
					vo.setAccesos( nod.getAttributes ().getNamedItem ("estado").getNodeValue());
				} else if( nodeName.equals("tiempo_atmosferico") ){
					vo.setClima ( nod.getAttributes ().getNamedItem ("estado").getNodeValue());
					vo.setMaxima ( nod.getAttributes ().getNamedItem ("temp_maxima").getNodeValue());
					vo.setMinima ( nod.getAttributes ().getNamedItem ("temp_minima").getNodeValue());
					vo.setFicheroEstado ( nod.getAttributes ().getNamedItem ("fichero").getNodeValue());
				} else if( nodeName.equals("observaciones") ){
					// getTextContent joins the text of all descendants, not only the element's
					// direct text.
					vo.setObservaciones(nod.getTextContent());
				} else if( nodeName.equals("parteprevisionfinde") ){
					vo.setParteprevisionfinde(nod.getTextContent());
				} else if( nodeName.equals("texto_cierre") ){
					vo.setCausacierre(nod.getTextContent());
				}
			}

			// Every child here is cast to Element, so this block, like the later per-item loops,
			// must contain element children only. A whitespace text node would throw
			// ClassCastException.
			Element resumenPistasZonas = (Element) resumen.getElementsByTagName("pistas_zonas").item(0);
			NodeList resumenPistas = resumenPistasZonas.getChildNodes();

			for (int iZona = 0; iZona < resumenPistas.getLength(); iZona++) {
				Element elementoZona = (Element) resumenPistas.item(iZona);
				// For a missing attribute, getAttribute returns an empty string, which parseInt
				// and parseDouble reject. Every one of these zone attributes must therefore be
				// present.
				PistasZonas fila = vo.new PistasZonas(
						elementoZona.getAttribute("zona"),
						Integer.parseInt(elementoZona.getAttribute("totales")),
						Integer.parseInt(elementoZona.getAttribute("abiertas")),
						Double.parseDouble(elementoZona.getAttribute("porcentaje").replace(',', '.')),
						Double.parseDouble(elementoZona.getAttribute("km_abiertos").replace(',', '.')),
						Double.parseDouble(elementoZona.getAttribute("km_totales").replace(',', '.')),
						Integer.parseInt(elementoZona.getAttribute("totales_verdes")),
						Integer.parseInt(elementoZona.getAttribute("abiertas_verdes")),
						Integer.parseInt(elementoZona.getAttribute("totales_azules")),
						Integer.parseInt(elementoZona.getAttribute("abiertas_azules")),
						Integer.parseInt(elementoZona.getAttribute("totales_rojas")),
						Integer.parseInt(elementoZona.getAttribute("abiertas_rojas")),
						Integer.parseInt(elementoZona.getAttribute("totales_negras")),
						Integer.parseInt(elementoZona.getAttribute("abiertas_negras"))

				);
				vo.pistasZonas.add(fila);
			}

			// one child per forecast day; the element's whole text is the general forecast
			Element previsionMeteorologica = (Element) resumen.getElementsByTagName("prevision_meteorologica").item(0);
			NodeList previsiones = previsionMeteorologica.getChildNodes();
			for (int x = 0; x < previsiones.getLength(); x++) {
				Element previsionDia = (Element) previsiones.item(x);
				// The element's text holds that day's forecast.
				PrevisionMeteorilogica prev = vo.new PrevisionMeteorilogica(
						string2date(previsionDia.getAttribute("fecha")),
						previsionDia.getAttribute("estadocielo"),
						Double.parseDouble(previsionDia.getAttribute("temperaturamax").replace(',', '.')),
						Double.parseDouble(previsionDia.getAttribute("temperaturamin").replace(',', '.')),
						Integer.parseInt(previsionDia.getAttribute("humedad")),
						Integer.parseInt(previsionDia.getAttribute("velocidadviento")),
						previsionDia.getTextContent()
				);
				vo.previsionMeteorilogicas.add(prev);
			}
			// getTextContent includes descendants, so the general forecast also contains the text
			// of every per-day child, one after another.
			vo.setPrevision(previsionMeteorologica.getTextContent());
			// A missing riesgo_aludes attribute yields an empty string, not null.
			vo.setRiesgoAludes(previsionMeteorologica.getAttribute("riesgo_aludes"));

			// snow and weather entries are paired by position
			NodeList eNieve = resumen.getElementsByTagName ("estado_nieve").item (0)
					.getChildNodes ();
			// estado_meteorologia must have at least as many children as estado_nieve. Past the
			// end, item(i) returns null and the getAttribute call below throws; extra weather
			// children are ignored.
			NodeList eMeteorologia = resumen.getElementsByTagName ("estado_meteorologia").item (0)
					.getChildNodes ();
			for( int i = 0 ; i < eNieve.getLength() ; i++ ) {
				Element enieve = (Element) eNieve.item(i);
				EstadoNieve aes = vo.new EstadoNieve(
					Integer.parseInt(enieve.getAttribute("zonaid")),
					enieve.getAttribute("cotanombre"),
					enieve.getAttribute("calidad"),
					Integer.parseInt(enieve.getAttribute("espesor"))
				);
				Element emeteo = (Element) eMeteorologia.item(i);
				EstadoMeteorologia aem = vo.new EstadoMeteorologia(
					Integer.parseInt(emeteo.getAttribute("id")),
					emeteo.getAttribute("nombre"),
					emeteo.getAttribute("temperatura"),
					emeteo.getAttribute("visibilidad")
				);
				// The map key is read from the nombre attribute, while EstadoNieve above takes its
				// name from cotanombre.
				String cota = enieve.getAttribute("nombre");
				int espesor = Integer.parseInt(enieve.getAttribute("espesor"));
				vo.getCotaEspesores().put(cota, espesor);
				vo.estadoNieve.add(aes);
				vo.estadoMeteorologia.add(aem);
			}

			// Only direct children of the root are read, because the lift, run, facility and
			// itinerary lists sit there beside the summary element. The pistas, remontes and
			// itinerarios children inside the summary are not visited again.
			NodeList list = doc.getDocumentElement ().getChildNodes ();
			for (int y =0 ; y<list.getLength(); y++) {
				Node n = list.item(y);
				// The cast runs before the name checks, so every direct child of the root,
				// including any whitespace between elements, must be an element or the whole parse
				// fails.
				Element e = (Element) n;

				// lift totals per type, then one child per lift
				if (n.getNodeName().equals("remontes")) {
					// Each of these eight attributes must be present and numeric, or parseInt
					// aborts the parse.
					vo.ciTotales = Integer.parseInt(e.getAttribute("ci_totales"));
					vo.ciAbiertos = Integer.parseInt(e.getAttribute("ci_abiertos"));
					vo.tkTotales = Integer.parseInt(e.getAttribute("tk_totales"));
					vo.tkAbiertos = Integer.parseInt(e.getAttribute("tk_abiertos"));
					vo.tbsiTotales = Integer.parseInt(e.getAttribute("tsbi_totales"));
					vo.tbsiAbiertos = Integer.parseInt(e.getAttribute("tsbi_abiertos"));
					vo.tscuaTotales = Integer.parseInt(e.getAttribute("tscua_totales"));
					vo.tscuaAbiertos = Integer.parseInt(e.getAttribute("tscua_abiertos"));

					NodeList remontes = n.getChildNodes();
					for (int x = 0; x < remontes.getLength(); x++) {
						Element elementoRemonte = (Element) remontes.item(x);
						Integer id = Integer.parseInt(elementoRemonte.getAttribute("id"));
						String nombre = elementoRemonte.getAttribute("nombre");
						Integer tiporemonteId = Integer.parseInt(elementoRemonte.getAttribute("tiporemonte_id"));
						String tiporemonte = elementoRemonte.getAttribute("tiporemonte");
						String descripcion = elementoRemonte.getAttribute("descripcion");
						String zona = elementoRemonte.getAttribute("zona");
						String sector = elementoRemonte.getAttribute("sector");
						// estado is the numeric state that remontesAbiertos compares with 1.
						// estadodesc is kept only as text.
						Integer estadoid = Integer.parseInt(elementoRemonte.getAttribute("estado"));
						String estadodesc = elementoRemonte.getAttribute("estadodesc");
						String desnivel = elementoRemonte.getAttribute("desnivel");
						String pendiente = elementoRemonte.getAttribute("pendiente");
						Remontes remont = vo.new Remontes(
								id,
								nombre,
								tiporemonteId,
								tiporemonte,
								descripcion,
								zona,
								sector,
								estadoid,
								estadodesc,
								desnivel,
								pendiente
						);
						vo.remontes.add(remont);
					}
				}

				// one child per run colour, each holding its runs
				if (n.getNodeName().equals("pistas")) {
					NodeList nn = n.getChildNodes();
					for (int x = 0; x < nn.getLength(); x++) {
						Element elementoColor = (Element) nn.item(x);
						// The colour comes from the tag name, while each run's idCategoria below
						// comes from the group's position. Reordering the groups in the feed
						// therefore changes idCategoria but not color. With groups in the order
						// VERDE, AZUL, ROJO, NEGRO, idCategoria equals color.ordinal().
						ColorPistas colorPistas = vo.new ColorPistas(
								elementoColor.getTagName(),
								Integer.parseInt(elementoColor.getAttribute("abiertas")),
								Integer.parseInt(elementoColor.getAttribute("totales")),
								Float.parseFloat(elementoColor.getAttribute("porcentaje").replace(',', '.')),
								new ArrayList<Pistas>()
						);

						NodeList nodosPistas = nn.item(x).getChildNodes();
						for (int z = 0; z < nodosPistas.getLength(); z++) {
							Element elementoPista = (Element) nodosPistas.item(z);

							int idEstado = Integer.parseInt(elementoPista.getAttribute("estado"));
							String zona = elementoPista.getAttribute("zona");
							String estado = elementoPista.getAttribute("estadodesc");
							String nombre = elementoPista.getAttribute("nombre");
							int longitud = Integer.parseInt(elementoPista.getAttribute("longitud"));

							// the category is the position of the colour group
							Pistas pista = vo.new Pistas(
									nombre,
									zona,
									idEstado,
									estado,
									x + 1,
									longitud
							);
							colorPistas.pistas.add(pista);
						}
						vo.colorPistas.add(colorPistas);
					}
				}

				// For each facility, only id, nombre and the numeric estado are read; other
				// attributes are ignored.
				if (n.getNodeName().equals("instalaciones")) {
					NodeList nn = n.getChildNodes();
					for (int x = 0; x < nn.getLength(); x++) {
						Element instalaciones = (Element) nn.item(x);
						Integer id = Integer.parseInt(instalaciones.getAttribute("id"));
						String nombre = instalaciones.getAttribute("nombre");
						Integer estadoId = Integer.parseInt(instalaciones.getAttribute("estado"));
						Instalacion instalacion = vo.new Instalacion(
								id,
								nombre,
								estadoId
						);
						vo.instalaciones.add(instalacion);
					}
				}

				// Reads the root-level itinerarios element. This is separate from the summary's
				// itinerarios child, which only supplies the abiertos count.
				if (n.getNodeName().equals("itinerarios")) {
					NodeList nn = n.getChildNodes();
					for (int x = 0; x < nn.getLength(); x++) {
						Element itinerarios = (Element) nn.item(x);
						Integer id = Integer.parseInt(itinerarios.getAttribute("id"));
						String nombre = itinerarios.getAttribute("nombre");
						String zona = itinerarios.getAttribute("zona");
						Integer estadoId = Integer.parseInt(itinerarios.getAttribute("estado"));
						String estadodesc = itinerarios.getAttribute("estadodesc");
						Integer longitud = Integer.parseInt(itinerarios.getAttribute("longitud"));
						Itinerario itinerario = vo.new Itinerario(
								id,
								nombre,
								zona,
								estadoId,
								estadodesc,
								longitud
						);
						vo.itinerarios.add(itinerario);
					}
				}
			}

		} catch (Exception e) {
			// Checked parser and I/O exceptions leave here as one unchecked type with the cause
			// kept, as do runtime ones such as NumberFormatException, NullPointerException and
			// ClassCastException.
			throw new RuntimeException(e);
		}
		return vo;
    }

	/**
	 * Fetches the text at a URL line by line, appending "\n" after each line. As a result "\r\n"
	 * endings become "\n", and a non-empty result always ends with a newline. Bytes are decoded
	 * with the platform default charset. On any failure it prints the stack trace and returns
	 * null, which parse then rejects.
	 */
	public static String getXml(String orig){
			try {
			URL myUrl = new URL(orig);
			URLConnection connection = myUrl.openConnection();
			// A fixed User-Agent header goes with the request. Request properties must be set
			// before connect(); afterwards URLConnection rejects them.
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:60.0) Gecko/20100101 Firefox/60.0" );
			connection.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String htmlPage = "", inputLine = "";
			StringBuilder stringBuilder = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				htmlPage = inputLine + "\n";
				stringBuilder.append(htmlPage);
			}
			in.close();

			return stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Returns null on a ParseException instead of throwing, so parse continues with a null date.
	 * DateFormat.parse(String) also accepts trailing text after a match.
	 */
	private static Date string2datetime(String source) {

		try {
			return datetimeFormatter.parse(source);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Date-only variant used for forecast days, with the same rule of returning null on failure.
	 */
	private static Date string2date(String source) {

		try {
			return dateFormatter.parse(source);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Underscores in a colour tag name become spaces before the text is passed to
	 * Funciones.stringFirstCase.
	 */
	private static String formateaNombrePistas(String inText){
		return Funciones.stringFirstCase(inText.replace('_',' '));
	}

	/**
	 * Tests for substrings, ignoring case, in the order verdes, azules, rojas, negras, and the
	 * first match wins. Example: "Pistas_Azules" lowercases to a string containing "azules" and
	 * maps to AZUL. A name with none of the four words maps to NINGUNO.
	 */
	private static Colores obtieneColor(String color){
		color = color.toLowerCase();
		if (color.contains("verdes")){
			return Colores.VERDE;
		}else if (color.contains("azules")){
			return Colores.AZUL;
		}else if (color.contains("rojas")){
			return Colores.ROJO;
		}else if (color.contains("negras")){
			return Colores.NEGRO;
		}
		return Colores.NINGUNO;
	}

	/**
	 * One colour group of runs. color and nombre both come from the same tag name, and pistas is
	 * the list the caller passes in, which parse then fills in place.
	 */
	public class ColorPistas{
		public Colores color;
		public String nombre;
		public Integer abiertas;
		public Integer totales;
		public Float porcentaje;
		public List<Pistas> pistas;

		public ColorPistas(String color, Integer abiertas, Integer totales, Float porcentaje , List<Pistas> pistas){
			this.color = obtieneColor(color);
			this.nombre = formateaNombrePistas(color);
			this.abiertas = abiertas;
			this.totales=totales;
			this.porcentaje=porcentaje;
			this.pistas = pistas;
		}
	}
	/**
	 * A single run. idCategoria is the 1-based position of its colour group in the feed, not a
	 * Colores value.
	 */
	public class Pistas{
		public String nombre;
		public String zona;
		public int idEstado;
		public String estado;
		public int idCategoria;
		public int longitud;
		public Pistas(String nombre, String zona, int idEstado, String estado, int idCategoria, int longitud){
			this.nombre=nombre;
			this.zona=zona;
			this.idEstado=idEstado;
			this.estado=estado;
			this.idCategoria=idCategoria;
			this.longitud=longitud;
		}
	}

	/**
	 * One lift as read from the feed. tipoId, descripcion, zona and estadoId drive the bucket
	 * counts in remontesAbiertos and andarivelesTotales.
	 */
	public class Remontes{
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

		public Remontes(Integer id, String nombre, Integer tipoId, String tipo, String descripcion, String zona, String sector, Integer estadoId, String estado, String desnivel, String pendiente){
			this.id=id;
			this.nombre=nombre;
			this.tipoId=tipoId;
			this.tipo=tipo;
			this.descripcion=descripcion;
			this.zona=zona;
			this.sector=sector;
			this.estadoId=estadoId;
			this.estado=estado;
			this.desnivel=desnivel;
			this.pendiente=pendiente;
		}
	}
	/**
	 * A facility with only its id, name and numeric state.
	 */
	public class Instalacion{
		public String nombre;
		public int id;
		public int estadoId;

		public Instalacion(int id, String nombre, int estadoId){
			this.nombre=nombre;
			this.id = id;
			this.estadoId = estadoId;
		}
	}

	/**
	 * One snow reading, paired by list index with the EstadoMeteorologia at the same position in
	 * estadoMeteorologia.
	 */
	public class EstadoNieve{
		public int zonaId;
		public String nombre;
		public String calidad;
		public int espesor;

		public EstadoNieve(int zonaId, String nombre, String calidad, int espesor){
			this.zonaId = zonaId;
			this.nombre = nombre;
			this.calidad = calidad;
			this.espesor = espesor;
		}
	}

	/**
	 * cotaId comes from the weather child's id attribute and is independent of the paired
	 * EstadoNieve's zonaId.
	 */
	public class EstadoMeteorologia{

		public int cotaId;
		public String nombre;
		public String visibilidad;
		public String temperatura;

		/**
		 * Arguments arrive as temperatura, then visibilidad, the order in which parse passes them,
		 * even though the fields are declared the other way round.
		 */
		public EstadoMeteorologia(int cotaId, String nombre, String temperatura, String visibilidad){

			this.cotaId = cotaId;
			this.nombre = nombre;
			this.visibilidad = visibilidad;
			this.temperatura = temperatura;
		}
	}

	/**
	 * One forecast day. fecha can be null when the fecha attribute is not a valid date, and the
	 * temperatures were parsed after converting any decimal comma.
	 */
	public class PrevisionMeteorilogica{
		public Date fecha;
		public String estadocielo;
		public Double temperaturamax;
		public Double temperaturamin;
		public Integer humedad;
		public Integer velocidadviento;
		public String prevision;

		public PrevisionMeteorilogica(Date fecha, String estadocielo, Double temperaturamax, Double temperaturamin, Integer humedad, Integer velocidadviento, String prevision){
			this.fecha  = fecha;
			this.estadocielo = estadocielo;
			this.temperaturamax = temperaturamax;
			this.temperaturamin = temperaturamin;
			this.humedad = humedad;
			this.velocidadviento = velocidadviento;
			this.prevision = prevision;
		}
	}

	/**
	 * Per-zone run counts, kilometres, and open and total counts per colour, all stored as read
	 * from the attributes rather than recomputed.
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

		public PistasZonas(
				String zona,
				Integer totales,
				Integer abiertas,
				Double porcentaje,
				Double kmAbiertos,
				Double kmTotales,
				Integer totalesVerdes,
				Integer abiertasVerdes,
				Integer totalesAzules,
				Integer abiertasAzules,
				Integer totalesRojas,
				Integer abiertasRojas,
				Integer totalesNegras,
				Integer abiertasNegras
				){
			this.zona = zona;
			this.totales = totales;
			this.abiertas = abiertas;
			this.porcentaje = porcentaje;
			this.kmAbiertos = kmAbiertos;
			this.kmTotales  = kmTotales;
			this.totalesVerdes  = totalesVerdes;
			this.abiertasVerdes  = abiertasVerdes;
			this.totalesAzules  = totalesAzules;
			this.abiertasAzules  = abiertasAzules;
			this.totalesRojas  = totalesRojas;
			this.abiertasRojas  = abiertasRojas;
			this.totalesNegras  = totalesNegras;
			this.abiertasNegras  = abiertasNegras;
		}
	}

	/**
	 * One itinerary from the root-level itinerarios block. estadoId is the numeric state and
	 * estado its text.
	 */
	public class Itinerario{
		public int id;
		public String nombre;
		public String zona;
		public int estadoId;
		public String estado;
		public int longitud;

		public Itinerario(int id, String nombre, String zona, int estadoId, String estado, int longitud){
			this.id = id;
			this.nombre = nombre;
			this.zona = zona;
			this.estadoId = estadoId;
			this.estado = estado;
			this.longitud = longitud;
		}
	}


}
