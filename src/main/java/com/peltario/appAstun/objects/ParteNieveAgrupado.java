/*
 * Downloads a snow report as XML text and builds one object from it. getXml and parse are
 * independent static methods: the first returns the raw text, or null on any failure, and the
 * second turns that text into the object. Fields are filled only by parse through the setters, so
 * any field whose summary element is absent keeps its default of null or 0. Date attributes are
 * read through one shared static formatter.
 */
package com.peltario.appAstun.objects;

import android.util.Log;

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
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Snow report parsed from XML. Summary fields come from the first resumen element, and each other
 * child element of the root becomes a ParteNieveAgrupadoEstacion.
 */
public class ParteNieveAgrupado
{
    /**
     * Filled from the parte attribute of the fecha element. It stays null if that text does not
     * parse.
     */
    Date fechaparte;
    String idParte;
    int estadoEstacionId;
    int numPistas;
    int pistasAbiertas;
    int numRemontes;
    int remontesAbiertos;
    String estadoEstacion;
    /**
     * Boxed rather than primitive, so the value is null when the report has no km_esquiables
     * element.
     */
    Double kilometros;
    Double kilometrosTotales;
    String clima;
    String ficheroEstado;
    /**
     * Temperatures are kept as the raw attribute text, with no numeric parsing.
     */
    String maxima;
    String minima;
    String parteprevisionfinde;
    /**
     * Set only when the tipo element's id is "2". Otherwise it stays null.
     */
    Date fechaprevision;

    public Date getFechaprevision() {
        return fechaprevision;
    }

    public void setFechaprevision(Date fecha) {
        this.fechaprevision = fecha;
    }

    /**
     * Created eagerly so parse can append stations straight away. The list follows document order.
     */
    public List<ParteNieveAgrupadoEstacion> estaciones = new ArrayList<ParteNieveAgrupadoEstacion>();


    /**
     * @return the idParte
     */
    public String getIdParte() {
        return idParte;
    }

    /**
     * @param idParte the idParte to set
     */
    public void setIdParte(String idParte) {
        this.idParte = idParte;
    }

    /**
     * @return the estadoEstacionId
     */
    public int getEstadoestacionId() {
        return estadoEstacionId;
    }

    /**
     * @param estadoEstacionId the estadoEstacionId to set
     */
    public void setEstadoestacionId(int estadoEstacionId) {
        this.estadoEstacionId = estadoEstacionId;
    }

    /**
     * @return the numPistas
     */
    public int getNumPistas() {
        return numPistas;
    }

    /**
     * @param numPistas the numPistas to set
     */
    public void setNumPistas(int numPistas) {
        this.numPistas = numPistas;
    }

    public int getNumPistasAbiertas() {
        return pistasAbiertas;
    }

    public void setNumPistasAbiertas(int pistasAbiertas) {
        this.pistasAbiertas = pistasAbiertas;
    }


    /**
     * @return the numRemontes
     */
    public int getNumRemontes() {
        return numRemontes;
    }

    /**
     * @param numRemontes the numRemontes to set
     */
    public void setNumRemontes(int numRemontes) {
        this.numRemontes = numRemontes;
    }

    public int getRemontesAbiertos() {
        return remontesAbiertos;
    }

    public void setRemontesAbiertos(int remontesAbiertos) {
        this.remontesAbiertos = remontesAbiertos;
    }

    /**
     * @return the estadoEstacion
     */
    public String getEstadoEstacion() {
        return estadoEstacion;
    }

    /**
     * @param estadoEstacion the estadoEstacion to set
     */
    public void setEstadoEstacion(String estadoEstacion) {
        this.estadoEstacion = estadoEstacion;
    }

    public String getClima() {
        return clima;
    }

    public void setClima(String clima) {
        this.clima = clima;
    }

    public String getFicheroEstado() {
        return ficheroEstado;
    }

    public void setFicheroEstado(String ficheroEstado) {
        this.ficheroEstado = ficheroEstado;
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

    public String getParteprevisionfinde() {
        return parteprevisionfinde;
    }

    public void setParteprevisionfinde(String parteprevisionfinde) {
        this.parteprevisionfinde = parteprevisionfinde;
    }
    /**
     * @return the fecha
     */
    public Date getFechaparte() {
        return fechaparte;
    }

    /**
     * @param fecha the fecha to set
     */
    public void setFechaparte(Date fecha) {
        this.fechaparte = fecha;
    }

    /**
     * @return the kilometros
     */
    public Double getKilometros() {
        return kilometros;
    }

    /**
     * @param kilometros the kilometros to set
     */
    public void setKilometros(Double kilometros) {
        this.kilometros = kilometros;
    }

    /**
     * @return the kilometrosTotales
     */
    public Double getKilometrosTotales() {
        return kilometrosTotales;
    }

    /**
     * @param kilometrosTotales the kilometrosTotales to set
     */
    public void setKilometrosTotales(Double kilometrosTotales) {
        this.kilometrosTotales = kilometrosTotales;
    }

    /**
     * Parse the web service request result.
     *
     * @param responseXml xml del contenido
     * @return contenido padre
     */
    public static ParteNieveAgrupado parse(String responseXml) {
        // Any failure below, including a missing element or attribute or a bad number, is wrapped
        // in a RuntimeException. The method therefore either returns a filled object or throws; it
        // never returns a half-filled one.
        ParteNieveAgrupado parte = new ParteNieveAgrupado();

        try {

            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Evita la resolución de entidades externas cuando el parser lo admite
            try {
                // If the parser does not recognise a feature, the exception is swallowed and the
                // factory keeps its defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            final DocumentBuilder db = dbf.newDocumentBuilder();
            // A null responseXml fails in StringReader, ends in the RuntimeException below, and is
            // not returned as an empty report.
            InputSource is = new InputSource(new StringReader(responseXml));
            Element docElement = db.parse(is).getDocumentElement();

            // Searches all descendants, not only direct children. Only the first match is used,
            // and if there is none, item(0) is null and the next line fails.
            NodeList nodes=docElement.getElementsByTagName("resumen");

            NodeList nl =nodes.item(0).getChildNodes(); //get the list child of the resumen tag

            // The children include whitespace text nodes. Their name is #text, which matches no
            // branch, so they are skipped; this matters because getAttributes() is null for them
            // and is dereferenced only inside a matching branch.
            for (int i = 0; i < nl.getLength() ; i++){
                Node el = nl.item(i);

                String name = el.getNodeName();
                NamedNodeMap attr = el.getAttributes();

                if(name.equals("fecha"))
                {
                    // A missing attribute makes getNamedItem return null and aborts the whole
                    // parse. Malformed date text does not abort it, because string2datetime
                    // returns null instead.
                    parte.setFechaparte(string2datetime(attr.getNamedItem("parte").getNodeValue()));
                }
                else if(name.equals("tipo"))
                {
                    parte.setIdParte(attr.getNamedItem("id").getNodeValue());
                    if(parte.getIdParte().equals("2")){ //Si fechaparte es una previsión (id = 2)...
                        // The prevision attribute carries only a date, so a midnight time is
                        // appended to make it fit the date-time pattern; the single-digit hour
                        // still parses.
                        parte.setFechaprevision(string2datetime(attr.getNamedItem("prevision").getNodeValue() + " 0:00:00")); //Cogemos también la fecha para la que es el parte y la guardamos
                    }
                }
                else if(name.equals("estado_estacion"))
                {
                    // A non-numeric id throws NumberFormatException, which aborts the parse.
                    parte.setEstadoestacionId(Integer.parseInt(attr.getNamedItem("id").getNodeValue()));
                    parte.setEstadoEstacion(attr.getNamedItem("nombre").getNodeValue());
                }
                else if(name.equals("pistas"))
                {
                    parte.setNumPistas(Integer.parseInt(el.getAttributes().getNamedItem("totales").getNodeValue()));
                    parte.setNumPistasAbiertas(Integer.parseInt(el.getAttributes().getNamedItem("abiertas").getNodeValue()));
                }
                else if(name.equals("remontes"))
                {
                    parte.setNumRemontes(Integer.parseInt(el.getAttributes().getNamedItem("totales").getNodeValue()));
                    parte.setRemontesAbiertos(Integer.parseInt(el.getAttributes().getNamedItem("abiertos").getNodeValue()));
                }
                else if(name.equals("km_esquiables"))
                {
                    // Double.parseDouble accepts only a dot as the decimal separator, so a comma
                    // is swapped first. For example, "12,5" becomes "12.5", which parses to 12.5.
                    parte.setKilometros(Double.parseDouble(el.getAttributes().getNamedItem("abiertos").getNodeValue().replace(',','.'))
                    );
                    parte.setKilometrosTotales(Double.parseDouble(el.getAttributes().getNamedItem("totales").getNodeValue().replace(',','.'))
                    );
                }
                else if(name.equals("tiempo_atmosferico"))
                {
                    parte.setClima(el.getAttributes().getNamedItem("estado").getNodeValue());
                    parte.setMaxima(el.getAttributes().getNamedItem("temp_maxima").getNodeValue());
                    parte.setMinima(el.getAttributes().getNamedItem("temp_minima").getNodeValue());
                    parte.setFicheroEstado(el.getAttributes().getNamedItem("fichero").getNodeValue());
                }

                else if(name.equals("parteprevisionfinde")) //Previsión del fin de semana.
                {
                    // getTextContent joins the text of every descendant, not just the first text
                    // node.
                    parte.setParteprevisionfinde(el.getTextContent());
                }
            }

            // loop nodes
            for (int i = 0; i < docElement.getChildNodes().getLength() ; i++ ){
                NodeList nList = docElement.getChildNodes();
                String name = nList.item(i).getNodeName();
                //Evitamos el resumen y los nodos de texto o comentario
                if(nList.item(i).getNodeType() == Node.ELEMENT_NODE && !name.equals("resumen")) {
                    NodeList nestedChildNodeList = nList.item(i).getChildNodes();
                    // Each station receives the element's child nodes and its tag name. The
                    // resumen element is excluded here because it was already read above.
                    ParteNieveAgrupadoEstacion estacion = ParteNieveAgrupadoEstacion.parse(nestedChildNodeList, nList.item(i).getNodeName());
                    parte.estaciones.add(estacion);
                }
            }

        } catch (Exception ex) {
            // Logs under the tag "prueba" and then rethrows, so the caller still sees the failure.
            Log.wtf("prueba", "ex: " + ex.toString());
            throw new RuntimeException(ex);
        }
        return parte;
    }

    /**
     * Reads the whole response body into one string. On any exception it prints the stack trace
     * and returns null, so callers must check for null before passing the result to parse.
     */
    public static String getXml(String url) {

        try {
            URL xmlUrl = new URL(url);
            URLConnection conn = xmlUrl.openConnection();
            // The request is sent with a desktop browser's User-Agent header instead of the
            // runtime's default.
            conn.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:60.0) Gecko/20100101 Firefox/60.0" );
            conn.connect();

            // InputStreamReader without a charset decodes with the platform default encoding.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder result= new StringBuilder();
            String line;
            while((line = in.readLine()) != null) {
                // readLine strips line terminators, so each line gets "\n" back. A CRLF response
                // comes out with LF only and always ends in a newline.
                result.append(line+"\n");
            }
            in.close();

            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    private static final String DATETIME_PATTERN = "dd/MM/yyyy HH:mm:ss";
    /**
     * Shared by every call to string2datetime. It uses the device's default locale and time zone
     * and is lenient, so out-of-range fields roll over: a day of 32 moves into the following
     * month.
     */
    private static final SimpleDateFormat datetimeFormatter = new SimpleDateFormat(DATETIME_PATTERN);
    private static Date string2datetime(String date) {
        try {
            // Text after a matching prefix is ignored. A parse failure is printed and turned into
            // a null return, which the caller stores as is.
            return datetimeFormatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static final String DATE_PATTERN = "dd/MM/yyyy";
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_PATTERN);
    private static Date string2date(String date) {
        try {
            return dateFormatter.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String formateaNombrePistas(String name) {
        name = name.replace('_',' ');

        // Uppercase first letter
        return Funciones.stringFirstCase(name);
    }



}
