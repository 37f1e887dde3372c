/*
 * Stand-in for the ski resort's JSON-RPC server, which can't be had: a small HTTP server on loopback
 * for runs and tests. It answers the functions WebService calls (POST /ws/wservice.ashx, see Metodos),
 * serves the snow-report XML feeds, placeholder images and pages its configuration points at, and
 * stands in for the card payment gateway, which answers unpaid unless test code calls setPagado(true).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ServidorStub {

    private static final int[] COLORES = {0x1E88E5, 0x43A047, 0xE53935, 0xFB8C00, 0x8E24AA, 0x00ACC1, 0x6D4C41, 0x3949AB};

    private final HttpServer servidor;
    private final Metodos metodos = new Metodos();
    private final Map<String, String> partes = new ConcurrentHashMap<>();

    private ServidorStub(HttpServer servidor) {
        this.servidor = servidor;
    }

    public static ServidorStub iniciar(int puerto) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
            ServidorStub stub = new ServidorStub(http);
            http.createContext("/", stub::atender);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread hilo = new Thread(r, "servidor-stub");
                hilo.setDaemon(true);
                return hilo;
            }));
            http.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPuerto() {
        return servidor.getAddress().getPort();
    }

    public String getUrlBase() {
        return "http://127.0.0.1:" + getPuerto();
    }

    public void detener() {
        servidor.stop(0);
    }

    public void setPagado(boolean pagado) {
        metodos.pagado = pagado;
    }

    public void setVersionMinima(String version) {
        metodos.setVersionMinima(version);
    }

    /** Test code may serve its own XML for a snow feed (e.g. "agrupado_finde"). */
    public void setParte(String nombre, String xml) {
        partes.put(nombre, xml);
    }

    /** Test code may give a function its own resultado (JSON), or make its calls fail with "" (HTTP 500). */
    public void setResultado(String metodo, String resultado) {
        metodos.sustitutos.put(metodo, resultado);
    }

    /** How many locations the app has uploaded. */
    public int getUbicaciones() {
        return metodos.getUbicaciones();
    }

    public static void main(String[] args) throws InterruptedException {
        ServidorStub stub = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor sustituto en " + stub.getUrlBase());
        Thread.currentThread().join();
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host : getUrlBase();
            String carpeta = ruta.substring(0, ruta.lastIndexOf('/') + 1);
            Map<String, String> q = consulta(ex.getRequestURI().getRawQuery());
            if (ruta.equals("/ws/wservice.ashx") && ex.getRequestMethod().equals("POST")) {
                responder(ex, 200, "application/json", metodos.llamar(leer(ex.getRequestBody()), base));
            } else if (ruta.startsWith("/feeds/") && ruta.endsWith(".xml")) {
                String nombre = ruta.substring(7, ruta.length() - 4), parte = partes.containsKey(nombre) ? partes.get(nombre) : parte(nombre);
                responder(ex, parte != null ? 200 : 404, "text/xml", parte != null ? parte : "");
            } else if (ruta.startsWith("/img/") && ruta.endsWith(".png")) {
                responder(ex, 200, "image/png", png(ruta.substring(5)));
            } else if (ruta.startsWith("/paginas/") && ruta.endsWith(".html")) {
                String nombre = ruta.substring(9, ruta.length() - 5).replace('_', ' ');
                responder(ex, 200, "text/html", html(nombre, null, ""));
            } else if (ruta.endsWith("/appPrevioPago.aspx")) {
                String id = q.containsKey("o") ? q.get("o") : q.get("v");
                String destino = base + carpeta;
                if (!metodos.ventaValida(id, q.get("h"))) {
                    destino += "appFinalizadoError.aspx";
                } else if (metodos.pagado && metodos.pagar(id)) {
                    destino += "appFinalizadoOk.aspx?o=" + id;
                } else {
                    destino += "appFinalizadoError.aspx?o=" + id;
                }
                responder(ex, 200, "text/html", html("Pasarela de pago", destino, "<p>Procesando el pago...</p><a href=\"" + destino + "\">Continuar</a>"));
            } else if (ruta.endsWith("/appFinalizadoOk.aspx")) {
                if (metodos.pagado) {
                    metodos.pagar(q.get("o"));
                }
                responder(ex, 200, "application/json", metodos.pagoFinal(q.get("o")));
            } else if (ruta.endsWith("/appFinalizadoError.aspx")) {
                responder(ex, 200, "text/html", html("Pago no realizado", null, "<p>El pago no se ha podido realizar.</p>"));
            } else {
                responder(ex, 404, "text/plain", "No encontrado");
            }
        } catch (RuntimeException e) {
            responder(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void responder(HttpExchange ex, int estado, String tipo, Object cuerpo) throws IOException {
        byte[] bytes = cuerpo instanceof byte[] ? (byte[]) cuerpo : cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo.startsWith("image/") ? tipo : tipo + "; charset=utf-8");
        ex.sendResponseHeaders(estado, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream salida = ex.getResponseBody()) {
            salida.write(bytes);
        }
    }

    static String leer(InputStream entrada) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] trozo = new byte[8192];
        for (int n; (n = entrada.read(trozo)) > 0; ) {
            bytes.write(trozo, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> consulta(String cruda) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (cruda != null) {
            for (String par : cruda.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    q.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static String html(String titulo, String destino, String cuerpo) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + titulo + "</title>"
                + (destino != null ? "<meta http-equiv=\"refresh\" content=\"1;url=" + destino + "\">" : "")
                + "</head><body><h1>" + titulo + "</h1>" + cuerpo + "</body></html>";
    }

    /** The snow feeds: today's report (tipo 1) or the weekend one (tipo 3), from the XML templates. */
    private static String parte(String nombre) throws IOException {
        boolean finde = nombre.endsWith("_finde");
        String plantilla = finde ? nombre.substring(0, nombre.length() - 6) : nombre;
        if (!plantilla.equals("agrupado") && !plantilla.equals("parte")) {
            return null;
        }
        DateTimeFormatter fecha = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        LocalDate hoy = LocalDate.now();
        LocalDate dia = finde ? hoy.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY)) : hoy;
        return Metodos.recurso(plantilla + ".xml")
                .replace("{fecha}", hoy.format(fecha) + " 08:00:00")
                .replace("{tipo}", finde ? "3" : "1")
                .replace("{finde}", finde ? "0" : "1")
                .replace("{d0}", dia.format(fecha))
                .replace("{d1}", dia.plusDays(1).format(fecha))
                .replace("{d2}", dia.plusDays(2).format(fecha))
                .replace("{fichero1}", finde ? "nieve.png" : "sol.png")
                .replace("{clima1}", finde ? "Nieve" : "Soleado")
                .replace("{fichero2}", finde ? "niebla.png" : "nubes.png")
                .replace("{clima2}", finde ? "Niebla" : "Nuboso");
    }

    /** A small PNG of one solid colour, chosen from the image's name. */
    private static byte[] png(String nombre) throws IOException {
        int ancho = 96, alto = 64, color = COLORES[Math.floorMod(nombre.hashCode(), COLORES.length)];
        byte[] fila = new byte[1 + ancho * 3];
        for (int x = 0; x < ancho; x++) {
            fila[1 + 3 * x] = (byte) (color >> 16);
            fila[2 + 3 * x] = (byte) (color >> 8);
            fila[3 + 3 * x] = (byte) color;
        }
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        try (DeflaterOutputStream comprimido = new DeflaterOutputStream(datos)) {
            for (int y = 0; y < alto; y++) {
                comprimido.write(fila);
            }
        }
        ByteArrayOutputStream cabecera = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(cabecera);
        d.writeInt(ancho);
        d.writeInt(alto);
        d.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        trozo(png, "IHDR", cabecera.toByteArray());
        trozo(png, "IDAT", datos.toByteArray());
        trozo(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void trozo(ByteArrayOutputStream png, String tipo, byte[] datos) throws IOException {
        DataOutputStream d = new DataOutputStream(png);
        byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(datos);
        d.writeInt(datos.length);
        d.write(t);
        d.write(datos);
        d.writeInt((int) crc.getValue());
    }
}
