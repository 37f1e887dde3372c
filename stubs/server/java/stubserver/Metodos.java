/*
 * Stand-in for the ski resort's JSON-RPC server (served by ServidorStub): the functions the app's
 * WebService calls, with their state (tickets, contacts and their cards, read/deleted marks, sales,
 * capacities, QR points) kept in memory and seeded from /stubserver/datos.json. Every answer is
 * {"error":"0","mensajeError":"","resultado":{...}}; wrong input gets its own code and message, with
 * the answer's lists empty.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Metodos {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/uuuu");
    private static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss");
    private static final DateTimeFormatter FECHA_ENTRADA = DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final String TARJETA_NO_VALIDA = "Numero de tarjeta no v\u00e1lido";
    private static final String CAMPOS_CONTACTO = "id nombre apellidos dni email telefono fechaNacimiento codigoPostal regionId paisId pais";
    private static final JsonObject DESCONOCIDO = new JsonObject();
    private static final JsonObject DEFECTOS_PRODUCTO = JsonParser.parseString("{\"descripcion\":\"\",\"nivel\":\"\",\"imagenId\":0,"
            + "\"cantidadMax\":10,\"productoCategoriaClienteId\":0,\"duracionId\":0,\"ahorro\":0,\"datado\":false,\"fechaUso\":\"\","
            + "\"seguro\":false,\"tipoFormaPago\":1,\"personas\":0,\"idCupoFranjaHoraria\":0}").getAsJsonObject();
    /** What each function answers in resultado when it fails: its lists empty. */
    private static final Map<String, String> VACIOS = new HashMap<>();

    static {
        String[] vacios = {
            "getContactoTarjetas", "{\"tarjetas\":[]}",
            "getPaises", "{\"paises\":[]}", "getRegiones", "{\"regiones\":[]}",
            "getServicios", "{\"servicios\":[]}", "getTarifas", "{\"tarifas\":[]}", "getPaginas", "{\"paginas\":[]}",
            "notificaciones", "{\"notificaciones\":[]}", "beneficios", "{\"beneficios\":[]}", "beneficiosSinLeer", "{\"sinLeer\":0}",
            "cuantoMeQueda", "{\"cuantoMeQueda\":[]}", "agendaCategorias clientesCategorias", "{\"categorias\":[]}",
            "agenda", "{\"page\":1,\"pageSize\":0,\"totalPages\":0,\"totalRows\":0,\"eventos\":[]}",
            "getSeguro getProductosPromociones getSkipass getProductosForfait getProductosAlquiler "
                + "getProductosCombos getProductosParking getProductosTaquillaCalendario getProductosEscuela", "{\"productos\":[]}",
            "nuevaVentaFormasPago", "{\"formasPago\":[],\"registroOneClick\":false}",
            "getComprasCliente", "{\"pageSize\":0,\"page\":1,\"totalRows\":0,\"totalPages\":0,\"compras\":[]}",
            "getPedidosCliente", "{\"pageSize\":0,\"page\":1,\"totalRows\":0,\"totalPages\":0,\"pedidos\":[]}",
            "getPuntosQR", "{\"fecha\":\"\",\"puntosTotales\":0,\"listado\":[]}",
            "compruebaQR", "{\"valido\":false,\"texto\":\"\",\"checkPoint\":\"\",\"puntos\":0}",
            "getCalendarioParking getCalendarioTaquilla getCalendarioEscuela", "{\"cuposFechas\":[]}",
            "getDatosParking getDatosEscuela", "{\"telefono\":\"\",\"matricula\":\"\"}",
            "getEscuelaTiposClase getEscuelaTiposProducto getEscuelaNiveles getEscuelaCategorias", "{\"tipos\":[]}",
            "getEscuelaDuraciones", "{\"duraciones\":[]}", "getEscuelaFranjasHorarias", "{\"franjasHorarias\":[]}",
            "getEscuelaPersonas", "{\"personas\":[]}"};
        for (int i = 0; i < vacios.length; i += 2) {
            for (String metodo : vacios[i].split(" ")) {
                VACIOS.put(metodo, vacios[i + 1]);
            }
        }
    }

    static class Fallo extends RuntimeException {
        final String codigo;

        Fallo(String codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    private final LocalDate temporadaInicio, temporadaFin;
    private final JsonObject datos;
    private String configuracion;
    private final Map<Integer, JsonObject> catalogo = new HashMap<>();
    private final Map<Integer, JsonObject> contactos = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> ventas = new HashMap<>();
    private final JsonArray ubicaciones = new JsonArray();
    private final Set<String> tickets = new HashSet<>();
    private final Set<String> marcas = new HashSet<>();
    private final Map<String, Integer> usados = new HashMap<>();
    private final Map<Integer, Set<String>> puntos = new HashMap<>();
    private int siguienteContacto = 1, siguienteVenta = 1001;
    /** Whether the payment stand-ins (gateway and one-click) charge: only test code sets it. */
    volatile boolean pagado;
    /** Answers test code gives a function in place of its own: a resultado's JSON, or "" for a failed call. */
    final Map<String, String> sustitutos = new ConcurrentHashMap<>();

    Metodos() {
        LocalDate hoy = LocalDate.now();
        int anio = hoy.getMonthValue() >= 5 ? hoy.getYear() : hoy.getYear() - 1;
        temporadaInicio = LocalDate.of(anio, 12, 1);
        temporadaFin = LocalDate.of(anio + 1, 4, 30);
        datos = JsonParser.parseString(fechas(recurso("datos.json"))).getAsJsonObject();
        configuracion = fechas(recurso("configuracion.json"));
        for (JsonElement c : datos.getAsJsonArray("contactos")) {
            contactos.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
            JsonObject leidas = c.getAsJsonObject().getAsJsonObject("leidas");
            for (String lista : leidas != null ? leidas.keySet() : new HashSet<String>()) {
                for (JsonElement id : leidas.getAsJsonArray(lista)) {
                    marcas.add(lista + "|leida|c" + c.getAsJsonObject().get("id").getAsInt() + "|" + id.getAsString());
                }
            }
            siguienteContacto = Math.max(siguienteContacto, c.getAsJsonObject().get("id").getAsInt() + 1);
        }
        for (String lista : "skipass forfaits seguros combos alquiler".split(" ")) {
            indexar(datos.getAsJsonArray(lista));
        }
        catalogo.put(datos.getAsJsonObject("parking").get("id").getAsInt(), datos.getAsJsonObject("parking"));
        catalogo.put(datos.getAsJsonObject("taquillaDia").get("id").getAsInt(), datos.getAsJsonObject("taquillaDia"));
        indexar(escuela("productos"));
        for (JsonElement p : datos.getAsJsonArray("promociones")) {
            indexar(p.getAsJsonObject().getAsJsonArray("productos"));
        }
    }

    /** Test code may raise the minimum app version the configuration asks for. */
    synchronized void setVersionMinima(String version) {
        JsonObject c = JsonParser.parseString(configuracion).getAsJsonObject();
        c.getAsJsonObject("versionAndroid").addProperty("versionMinima", version);
        configuracion = GSON.toJson(c);
    }

    synchronized int getUbicaciones() {
        return ubicaciones.size();
    }

    static String recurso(String nombre) {
        try (InputStream entrada = Metodos.class.getResourceAsStream("/stubserver/" + nombre)) {
            return ServidorStub.leer(entrada);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String fechas(String texto) {
        return texto.replace("{temporadaInicio}", temporadaInicio.format(FECHA)).replace("{temporadaFin}", temporadaFin.format(FECHA))
                .replace("{hoy}", LocalDate.now().format(FECHA));
    }

    private void indexar(JsonArray productos) {
        for (JsonElement p : productos) {
            catalogo.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject());
        }
    }

    /** Answers one JSON-RPC request: {"id":n,"method":m,"params":{...}} -> {"id":n,"result":{...},"error":null}. */
    synchronized String llamar(String cuerpo, String base) {
        JsonObject respuesta = new JsonObject();
        JsonObject peticion;
        try {
            peticion = JsonParser.parseString(cuerpo).getAsJsonObject();
        } catch (RuntimeException e) {
            return GSON.toJson(errorRpc(respuesta, -32700, "Petici\u00f3n mal formada"));
        }
        respuesta.add("id", peticion.has("id") ? peticion.get("id") : JsonNull.INSTANCE);
        String metodo = texto(peticion, "method");
        JsonObject p = peticion.get("params") instanceof JsonObject ? peticion.getAsJsonObject("params") : new JsonObject();
        JsonObject result = new JsonObject();
        String sustituto = sustitutos.get(String.valueOf(metodo));
        if ("".equals(sustituto)) {
            throw new IllegalStateException("Fallo de " + metodo);
        }
        try {
            JsonElement resultado = sustituto != null ? JsonParser.parseString(sustituto) : ejecutar(String.valueOf(metodo), p);
            if (resultado == DESCONOCIDO) {
                return GSON.toJson(errorRpc(respuesta, -32601, "M\u00e9todo desconocido: " + metodo));
            }
            result.addProperty("error", "0");
            result.addProperty("mensajeError", "");
            if (resultado != null) {
                result.add("resultado", resultado);
            }
        } catch (RuntimeException e) {
            if (!(e instanceof Fallo)) {
                e.printStackTrace();
            }
            result.addProperty("error", e instanceof Fallo ? ((Fallo) e).codigo : "3");
            result.addProperty("mensajeError", e instanceof Fallo ? e.getMessage() : "Datos no v\u00e1lidos");
            if (VACIOS.containsKey(metodo)) {
                result.add("resultado", JsonParser.parseString(VACIOS.get(metodo)));
            }
        }
        respuesta.add("result", result);
        respuesta.add("error", JsonNull.INSTANCE);
        return GSON.toJson(respuesta).replace("{base}", base);
    }

    private static JsonObject errorRpc(JsonObject respuesta, int codigo, String mensaje) {
        JsonObject error = new JsonObject();
        error.addProperty("code", codigo);
        error.addProperty("message", mensaje);
        respuesta.add("result", JsonNull.INSTANCE);
        respuesta.add("error", error);
        return respuesta;
    }

    private JsonElement ejecutar(String m, JsonObject p) {
        if (!m.equals("login") && !tickets.contains(String.valueOf(texto(p, "ticket")))) {
            throw new Fallo("1", "Ticket no v\u00e1lido o caducado");
        }
        switch (m) {
            case "login": return login(p);
            case "checkTicket": return null;
            case "contactoAutentifica": return autentificar(p);
            case "dispositivoEstablece": return dispositivo(p);
            case "getContacto": return objeto("contacto", publico(contacto(p)));
            case "nuevoContacto": return objeto("contactoId", guardarContacto(null, p).get("id"));
            case "contactoModifica": guardarContacto(contacto(p), p); return null;
            case "recuperarPass": return recuperarPass(p);
            case "nuevoContactoTarjeta": return nuevaTarjeta(p);
            case "getContactoTarjetas": return objeto("tarjetas", contacto(p).get("tarjetas"));
            case "contactoTarjetaElimina": return eliminarTarjeta(p);
            case "getPaises": return objeto("paises", campos(lista("paises"), "id", "nombre"));
            case "getRegiones": return objeto("regiones", buscar(lista("paises"), "id", entero(p, "paisId"), "Pa\u00eds no encontrado").get("regiones"));
            case "getConfiguracion": return JsonParser.parseString(configuracion);
            case "getServicios": return objeto("servicios", datos.get("servicios"));
            case "getTarifas": return objeto("tarifas", datos.get("tarifas"));
            case "getPaginas": return objeto("paginas", datos.get("paginas"));
            case "insertarUbicacion": return ubicacion(p);
            case "notificaciones": return objeto("notificaciones", avisos("notificaciones", "leida", p, texto(p, "notificacionId"), null));
            case "notificacionLeida": return marcar("notificaciones", "leida", p, "notificacionId");
            case "beneficios": return objeto("beneficios", avisos("beneficios", "leido", p, texto(p, "beneficioId"), entero(p, "tipoId")));
            case "beneficiosSinLeer": return sinLeer(p);
            case "beneficioLeido": return marcar("beneficios", "leida", p, "beneficioId");
            case "beneficioEliminado": return marcar("beneficios", "eliminada", p, "beneficioId");
            case "cuantoMeQueda": return cuantoMeQueda(p);
            case "agendaCategorias": return objeto("categorias", datos.get("agendaCategorias"));
            case "agenda": return agenda(p);
            case "clientesCategorias": return objeto("categorias", datos.get("categoriasCliente"));
            case "getSkipass": return productos(lista("skipass"), null);
            case "getProductosPromociones": return promocion(p);
            case "getSeguro": return seguro(p);
            case "getProductosForfait": return forfaits(p);
            case "getProductosCombos": return productos(lista("combos"), categoria(p, "CatClienteId"));
            case "getProductosAlquiler": return productos(lista("alquiler"), categoria(p, "CatClienteId"));
            case "nuevaVentaFormasPago": return formasPago(venta(p));
            case "nuevaVenta": return nuevaVenta(p);
            case "nuevaVentaPagoOneClick": return pagoUnClic(p);
            case "getComprasCliente": return pagina(contacto(p).getAsJsonArray("compras"), "compras", p);
            case "getPedidosCliente": return pagina(contacto(p).getAsJsonArray("pedidos"), "pedidos", p);
            case "getPuntosQR": return puntosQR(p);
            case "compruebaQR": return compruebaQR(p);
            case "getCalendarioParking": return calendario("parking", p);
            case "getCalendarioTaquilla": return calendario("taquilla", p);
            case "getCalendarioEscuela": modalidad(p); clase(p); return calendario("escuela", p);
            case "getProductosParking": return productosDia("parking", datos.getAsJsonObject("parking"), p);
            case "getProductosTaquillaCalendario": return productosDia("taquilla", datos.getAsJsonObject("taquillaDia"), p);
            case "getDatosParking":
            case "getDatosEscuela": return datosContacto(contacto(p));
            case "getEscuelaTiposClase": return objeto("tipos", campos(escuela("clases"), "id", "nombre"));
            case "getEscuelaTiposProducto": return objeto("tipos", escuela("modalidades"));
            case "getEscuelaNiveles": return objeto("tipos", escuela("niveles"));
            case "getEscuelaCategorias": return objeto("tipos", escuela("categorias"));
            case "getEscuelaDuraciones": modalidad(p); fecha(p, "fecha"); return objeto("duraciones", escuela("duraciones"));
            case "getEscuelaFranjasHorarias": return franjas(p);
            case "getEscuelaPersonas": return personas(p);
            case "getProductosEscuela": return productosEscuela(p);
            default: return DESCONOCIDO;
        }
    }

    // Service login and contacts

    private JsonElement login(JsonObject p) {
        JsonObject servicio = datos.getAsJsonObject("servicio");
        for (String clave : new String[]{"tpv", "login", "password"}) {
            if (!servicio.get(clave).getAsString().equals(texto(p, clave))) {
                throw new Fallo("2", "Usuario, clave o PIN de servicio incorrectos");
            }
        }
        String ticket = UUID.randomUUID().toString();
        tickets.add(ticket);
        JsonObject r = new JsonObject();
        r.add("usuarioId", servicio.get("usuarioId"));
        r.add("tpvId", servicio.get("tpvId"));
        r.addProperty("ticket", ticket);
        return r;
    }

    private JsonElement autentificar(JsonObject p) {
        String email = obligatorio(p, "email");
        for (JsonObject c : contactos.values()) {
            if (c.get("email").getAsString().equalsIgnoreCase(email) && c.get("password").getAsString().equals(texto(p, "password"))) {
                return objeto("contacto", publico(c));
            }
        }
        throw new Fallo("2", "Email o contrase\u00f1a incorrectos");
    }

    private JsonElement dispositivo(JsonObject p) {
        obligatorio(p, "identificadorUnico");
        obligatorio(p, "tipo");
        JsonObject contacto = p.has("contactoId") ? contacto(p) : null;
        return contacto == null ? new JsonObject() : objeto("contacto", publico(contacto));
    }

    private JsonObject publico(JsonObject c) {
        JsonObject r = new JsonObject();
        for (String campo : CAMPOS_CONTACTO.split(" ")) {
            r.add(campo, c.has(campo) ? c.get(campo) : JsonNull.INSTANCE);
        }
        JsonObject pais = buscar(lista("paises"), "id", c.get("paisId").getAsInt(), "Pa\u00eds no encontrado");
        r.add("region", buscar(pais.getAsJsonArray("regiones"), "id", c.get("regionId").getAsInt(), "Regi\u00f3n no encontrada").get("nombre"));
        return r;
    }

    /** Creates (actual null) or changes a contact from the form's fields, checked first. */
    private JsonObject guardarContacto(JsonObject actual, JsonObject p) {
        JsonObject c = actual != null ? actual.deepCopy() : JsonParser.parseString("{\"dni\":null,\"matricula\":\"\",\"tarjetas\":[],"
                + "\"compras\":[],\"pedidos\":[]}").getAsJsonObject();
        String email = obligatorio(p, "email");
        if (!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]{2,}[.][a-zA-Z]{2,4}")) {
            throw new Fallo("3", "El email no es v\u00e1lido");
        }
        for (JsonObject otro : contactos.values()) {
            if (otro != actual && otro.get("email").getAsString().equalsIgnoreCase(email)) {
                throw new Fallo("5", "Ya existe una cuenta con ese email");
            }
        }
        for (String campo : new String[]{"nombre", "apellidos", "telefono", "codigoPostal"}) {
            c.addProperty(campo, obligatorio(p, campo));
        }
        c.addProperty("email", email);
        LocalDate nacimiento = fecha(p, "fechaNacimiento");
        if (!nacimiento.isBefore(LocalDate.now())) {
            throw new Fallo("3", "La fecha de nacimiento no es v\u00e1lida");
        }
        c.addProperty("fechaNacimiento", nacimiento.format(FECHA));
        JsonObject pais = buscar(lista("paises"), "id", entero(p, "paisId"), "Pa\u00eds no v\u00e1lido");
        buscar(pais.getAsJsonArray("regiones"), "id", entero(p, "regionId"), "Regi\u00f3n no v\u00e1lida");
        c.add("paisId", pais.get("id"));
        c.addProperty("regionId", entero(p, "regionId"));
        c.addProperty("pais", pais.has("otro") ? obligatorio(p, "pais") : pais.get("nombre").getAsString());
        if (actual == null || texto(p, "pass") != null) {
            c.addProperty("password", obligatorio(p, "pass"));
        }
        if (actual == null) {
            c.addProperty("id", siguienteContacto++);
        }
        contactos.put(c.get("id").getAsInt(), c);
        return c;
    }

    private JsonElement recuperarPass(JsonObject p) {
        String email = obligatorio(p, "email");
        for (JsonObject c : contactos.values()) {
            if (c.get("email").getAsString().equalsIgnoreCase(email)) {
                System.out.println("[servidor-stub] recuperarPass: correo de recuperaci\u00f3n enviado a " + email);
                return null;
            }
        }
        throw new Fallo("4", "No existe ninguna cuenta con ese email");
    }

    private JsonObject datosContacto(JsonObject c) {
        JsonObject r = new JsonObject();
        r.add("telefono", c.get("telefono"));
        r.add("matricula", c.get("matricula"));
        return r;
    }

    // Ski-pass cards

    private JsonElement nuevaTarjeta(JsonObject p) {
        JsonObject c = contacto(p);
        String numero = digitos(texto(p, "numeroTarjeta"));
        if (!tarjetaValida(numero)) {
            throw new Fallo("6", TARJETA_NO_VALIDA);
        }
        String alias = obligatorio(p, "alias");
        for (JsonElement t : c.getAsJsonArray("tarjetas")) {
            if (numero.equals(t.getAsJsonObject().get("numero").getAsString())) {
                throw new Fallo("5", "Esa tarjeta ya est\u00e1 en tu cuenta");
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("numero", numero);
        t.addProperty("alias", alias);
        c.getAsJsonArray("tarjetas").add(t);
        return null;
    }

    private JsonElement eliminarTarjeta(JsonObject p) {
        JsonArray tarjetas = contacto(p).getAsJsonArray("tarjetas");
        String numero = digitos(texto(p, "numeroTarjeta"));
        for (int i = 0; i < tarjetas.size(); i++) {
            if (numero.equals(tarjetas.get(i).getAsJsonObject().get("numero").getAsString())) {
                tarjetas.remove(i);
                return null;
            }
        }
        throw new Fallo("4", "Esa tarjeta no est\u00e1 en tu cuenta");
    }

    private JsonElement cuantoMeQueda(JsonObject p) {
        String numero = digitos(texto(p, "numeroTarjeta"));
        if (!tarjetaValida(numero)) {
            throw new Fallo("6", TARJETA_NO_VALIDA);
        }
        JsonArray r = new JsonArray();
        JsonObject consumos = datos.getAsJsonObject("consumos");
        for (JsonElement e : consumos.has(numero) ? consumos.getAsJsonArray(numero) : new JsonArray()) {
            JsonObject d = e.getAsJsonObject(), q = new JsonObject();
            int comprados = d.get("diasComprados").getAsInt(), usadosDias = d.get("diasUsados").getAsInt();
            int quedan = comprados - usadosDias, caducados = 0;
            if (LocalDate.parse(d.get("validoHasta").getAsString(), FECHA).isBefore(LocalDate.now())) {
                caducados = quedan;
                quedan = 0;
            }
            q.add("producto", d.get("producto"));
            q.addProperty("diasCaducados", caducados);
            q.addProperty("diasUsados", usadosDias);
            q.add("fechaCompra", d.get("fechaCompra"));
            q.add("validoDesde", d.get("validoDesde"));
            q.add("validoHasta", d.get("validoHasta"));
            q.addProperty("diasComprados", String.valueOf(comprados));
            q.addProperty("disponible", quedan + (quedan == 1 ? " d\u00eda" : " d\u00edas"));
            q.add("seguroExtensionUso", d.get("seguro"));
            q.add("info", d.get("info"));
            r.add(q);
        }
        return objeto("cuantoMeQueda", r);
    }

    /** 23 digits, the last one the check digit the app's NFC reader appends to the other 22. */
    static boolean tarjetaValida(String numero) {
        return numero.length() == 23 && numero.equals(conDigitoControl(numero.substring(0, 22)));
    }

    private static String conDigitoControl(String numero) {
        int suma = 0;
        for (int i = 0; i < numero.length(); i++) {
            int cifra = (numero.charAt(i) - '0') * (i % 2 == 1 ? 2 : 1);
            suma += cifra / 10 + cifra % 10;
        }
        return numero + (10 - suma % 10) % 10;
    }

    // Device, location, notifications and benefits

    private JsonElement ubicacion(JsonObject p) {
        JsonObject u = p.deepCopy();
        u.remove("ticket");
        if (valor(entero(p, "tipo"), 0) < 1) {
            throw new Fallo("3", "Tipo de ubicaci\u00f3n no v\u00e1lido");
        }
        decimal(p, "gpsLat");
        decimal(p, "gpsLong");
        u.addProperty("fecha", LocalDateTime.now().format(FECHA_HORA));
        ubicaciones.add(u);
        return null;
    }

    /** Read and deleted marks are kept per contact, or per device when nobody is logged in. */
    private static String quien(JsonObject p) {
        String contacto = texto(p, "contactoId"), dispositivo = texto(p, "identificadorDispositivo");
        return contacto != null ? "c" + contacto : dispositivo != null ? "d" + dispositivo : "-";
    }

    private JsonArray avisos(String lista, String campoLeido, JsonObject p, String id, Integer tipoId) {
        JsonArray r = new JsonArray();
        for (JsonElement e : lista(lista)) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            String aid = a.get("id").getAsString();
            if (marcas.contains(lista + "|eliminada|" + quien(p) + "|" + aid) || (id != null && !id.equals(aid))
                    || (tipoId != null && a.get("tipoId").getAsInt() != tipoId)) {
                continue;
            }
            a.addProperty(campoLeido, marcas.contains(lista + "|leida|" + quien(p) + "|" + aid));
            r.add(a);
        }
        return r;
    }

    private JsonElement marcar(String lista, String marca, JsonObject p, String claveId) {
        String id = buscar(lista(lista), "id", obligatorio(p, claveId), "Aviso no encontrado").get("id").getAsString();
        marcas.add(lista + "|" + marca + "|" + quien(p) + "|" + id);
        return null;
    }

    private JsonElement sinLeer(JsonObject p) {
        int n = 0;
        for (JsonElement b : avisos("beneficios", "leido", p, null, null)) {
            n += b.getAsJsonObject().get("leido").getAsBoolean() ? 0 : 1;
        }
        JsonObject r = new JsonObject();
        r.addProperty("sinLeer", n);
        return r;
    }

    // Agenda, pages

    private JsonElement agenda(JsonObject p) {
        Integer id = entero(p, "id"), categoria = entero(p, "categoriaId");
        if (categoria != null) {
            buscar(lista("agendaCategorias"), "id", categoria, "Categor\u00eda no encontrada");
        }
        JsonArray eventos = new JsonArray();
        for (JsonElement e : lista("agenda")) {
            JsonObject d = e.getAsJsonObject();
            int eid = d.get("id").getAsInt(), cid = d.get("categoriaId").getAsInt();
            if ((id != null && eid != id) || (categoria != null && cid != categoria)) {
                continue;
            }
            JsonObject ev = new JsonObject();
            ev.addProperty("id", eid);
            ev.add("titulo", d.get("titulo"));
            ev.add("categoria", buscar(lista("agendaCategorias"), "id", cid, "Categor\u00eda no encontrada"));
            ev.add("fecha", d.get("fecha"));
            ev.addProperty("imagen", "{base}/img/agenda_" + eid + ".png");
            ev.addProperty("texto", "<p>" + d.get("titulo").getAsString() + "</p>");
            ev.addProperty("enlace", "{base}/paginas/agenda_" + eid + ".html");
            eventos.add(ev);
        }
        return pagina(eventos, "eventos", p);
    }

    private static JsonObject pagina(JsonArray todos, String clave, JsonObject p) {
        int numero = valor(entero(p, "page"), 1), tamano = valor(entero(p, "pageSize"), 10);
        if (numero < 1 || tamano < 1) {
            throw new Fallo("3", "P\u00e1gina no v\u00e1lida");
        }
        JsonArray trozo = new JsonArray();
        for (int i = (numero - 1) * tamano; i < Math.min(todos.size(), numero * tamano); i++) {
            trozo.add(todos.get(i));
        }
        JsonObject r = new JsonObject();
        r.addProperty("page", numero);
        r.addProperty("pageSize", tamano);
        r.addProperty("totalRows", todos.size());
        r.addProperty("totalPages", (todos.size() + tamano - 1) / tamano);
        r.add(clave, trozo);
        return r;
    }

    // Catalogue

    private int categoria(JsonObject p, String clave) {
        Integer id = entero(p, clave);
        buscar(lista("categoriasCliente"), "id", id, "Categor\u00eda de cliente no v\u00e1lida");
        return id;
    }

    private void categoriaOpcional(JsonObject p) {
        if (texto(p, "catClienteId") != null) {
            categoria(p, "catClienteId");
        }
    }

    private static JsonObject producto(JsonObject d) {
        JsonObject r = d.deepCopy();
        for (Map.Entry<String, JsonElement> e : DEFECTOS_PRODUCTO.entrySet()) {
            if (!r.has(e.getKey())) {
                r.add(e.getKey(), e.getValue());
            }
        }
        for (String[] copia : new String[][]{{"precioRac", "precio"}, {"idAux", "id"}, {"tipoProductoId", "productoTipoId"}}) {
            if (!r.has(copia[0])) {
                r.add(copia[0], r.get(copia[1]));
            }
        }
        return r;
    }

    private static JsonObject productos(JsonArray lista, Integer categoria) {
        JsonArray r = new JsonArray();
        for (JsonElement e : lista) {
            JsonObject d = e.getAsJsonObject();
            if (categoria == null || !d.has("productoCategoriaClienteId") || d.get("productoCategoriaClienteId").getAsInt() == categoria) {
                r.add(producto(d));
            }
        }
        return objeto("productos", r);
    }

    /** Each day-count forfait of the category, then (unless seguro=false) the same with insurance. */
    private JsonElement forfaits(JsonObject p) {
        int categoria = categoria(p, "CatClienteId");
        String seguro = texto(p, "seguro");
        JsonArray r = new JsonArray();
        for (JsonElement e : productos(lista("forfaits"), categoria).getAsJsonArray("productos")) {
            JsonObject sin = e.getAsJsonObject();
            if (!"true".equals(seguro)) {
                r.add(sin);
            }
            if (!"false".equals(seguro)) {
                JsonObject s = buscar(lista("seguros"), "duracionId", sin.get("duracionId").getAsInt(), "No hay seguro para esa duraci\u00f3n");
                JsonObject con = sin.deepCopy();
                BigDecimal precio = sin.get("precio").getAsBigDecimal().add(s.get("precio").getAsBigDecimal());
                con.addProperty("nombre", sin.get("nombre").getAsString() + " con seguro");
                con.addProperty("precio", precio);
                con.addProperty("precioRac", precio);
                con.addProperty("seguro", true);
                r.add(con);
            }
        }
        return objeto("productos", r);
    }

    private JsonElement seguro(JsonObject p) {
        return productos(arrayDe(buscar(lista("seguros"), "duracionId", entero(p, "Duracion"), "No hay seguro para esa duraci\u00f3n")), null);
    }

    private JsonElement promocion(JsonObject p) {
        categoriaOpcional(p);
        String codigo = obligatorio(p, "promoCode");
        for (JsonElement e : lista("promociones")) {
            if (e.getAsJsonObject().get("codigo").getAsString().equalsIgnoreCase(codigo)) {
                return productos(e.getAsJsonObject().getAsJsonArray("productos"), null);
            }
        }
        throw new Fallo("4", "C\u00f3digo promocional no v\u00e1lido");
    }

    // Capacities: parking, lockers and school per day, school time slots per day

    private int libres(String clave) {
        String[] partes = clave.split("\\|");
        LocalDate dia = LocalDate.parse(partes[partes.length - 1], FECHA);
        boolean franja = partes[0].equals("franja");
        JsonObject cupo = datos.getAsJsonObject("cupos").getAsJsonObject(franja ? "escuela" : partes[0]);
        if (cupo.getAsJsonArray("diasLlenos").contains(GSON.toJsonTree(dia.getDayOfMonth()))) {
            return 0;
        }
        int total = franja ? buscar(escuela("franjas"), "id", partes[1], "Franja horaria no encontrada").get("cupo").getAsInt()
                : cupo.get("total").getAsInt();
        return Math.max(0, total - usados.getOrDefault(clave, 0));
    }

    private LocalDate[] rango(JsonObject p) {
        LocalDate inicio = fecha(p, "fechaInicio"), fin = fecha(p, "fechaFin");
        if (fin.isBefore(inicio) || inicio.plusDays(62).isBefore(fin)) {
            throw new Fallo("3", "Rango de fechas no v\u00e1lido");
        }
        return new LocalDate[]{inicio, fin};
    }

    private JsonElement calendario(String servicio, JsonObject p) {
        LocalDate[] rango = rango(p);
        JsonArray r = new JsonArray();
        for (LocalDate d = rango[0]; !d.isAfter(rango[1]); d = d.plusDays(1)) {
            JsonObject c = new JsonObject();
            c.addProperty("fecha", d.format(FECHA));
            c.addProperty("cupo", libres(servicio + "|" + d.format(FECHA)));
            c.add("total", datos.getAsJsonObject("cupos").getAsJsonObject(servicio).get("total"));
            r.add(c);
        }
        return objeto("cuposFechas", r);
    }

    /** The day's product for each day with room; its name ends in the day (the app reads it back from there). */
    private JsonElement productosDia(String servicio, JsonObject base, JsonObject p) {
        LocalDate[] rango = rango(p);
        JsonArray r = new JsonArray();
        for (LocalDate d = rango[0]; !d.isAfter(rango[1]); d = d.plusDays(1)) {
            if (libres(servicio + "|" + d.format(FECHA)) > 0) {
                JsonObject producto = producto(base);
                producto.addProperty("nombre", base.get("nombre").getAsString() + " " + corta(d));
                producto.addProperty("fechaUso", corta(d));
                producto.addProperty("idCupoFranjaHoraria", d.toEpochDay());
                r.add(producto);
            }
        }
        if (r.size() == 0) {
            throw new Fallo("7", "No quedan plazas para esa fecha");
        }
        return objeto("productos", r);
    }

    // School

    private JsonArray escuela(String clave) {
        return datos.getAsJsonObject("escuela").getAsJsonArray(clave);
    }

    private JsonObject modalidad(JsonObject p) {
        return buscar(escuela("modalidades"), "id", entero(p, "tipoProducto"), "Modalidad no encontrada");
    }

    private JsonObject clase(JsonObject p) {
        return buscar(escuela("clases"), "id", entero(p, "tipoClase"), "Tipo de clase no encontrado");
    }

    private JsonElement franjas(JsonObject p) {
        modalidad(p);
        String dia = fecha(p, "fecha").format(FECHA);
        Integer duracion = entero(p, "duracion");
        buscar(escuela("duraciones"), "id", duracion, "Duraci\u00f3n no encontrada");
        JsonArray r = new JsonArray();
        for (JsonElement e : escuela("franjas")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("duracionId").getAsInt() == duracion) {
                JsonObject franja = new JsonObject();
                franja.add("id", f.get("id"));
                franja.add("nombre", f.get("nombre"));
                franja.addProperty("cupo", libres("franja|" + f.get("id").getAsInt() + "|" + dia));
                r.add(franja);
            }
        }
        return objeto("franjasHorarias", r);
    }

    private JsonElement personas(JsonObject p) {
        modalidad(p);
        JsonObject clase = clase(p);
        String dia = fecha(p, "fecha").format(FECHA);
        Integer franja = entero(p, "franjaHorariaId");
        int maximo = clase.get("maxPersonas").getAsInt();
        if (!clase.get("tipo").getAsString().equals("particular")) {
            maximo = Math.min(maximo, libres("escuela|" + dia));
        } else if (franja != null && libres("franja|" + franja + "|" + dia) == 0) {
            throw new Fallo("7", "Esa franja horaria est\u00e1 completa");
        }
        if (maximo <= 0) {
            throw new Fallo("7", "No quedan plazas para ese d\u00eda");
        }
        JsonArray r = new JsonArray();
        for (int n = 1; n <= maximo; n++) {
            JsonObject persona = new JsonObject();
            persona.addProperty("id", n);
            persona.addProperty("nombre", String.valueOf(n));
            r.add(persona);
        }
        return objeto("personas", r);
    }

    /** Private lessons cost their price plus each extra person; group lessons and courses, their price per person. */
    private JsonElement productosEscuela(JsonObject p) {
        JsonObject modalidad = modalidad(p), clase = clase(p);
        LocalDate dia = fecha(p, "fecha");
        boolean particular = clase.get("tipo").getAsString().equals("particular");
        int personas = valor(entero(p, "personas"), 1);
        Integer duracion = entero(p, "duracion"), franja = entero(p, "franjaHorariaId");
        if (personas < 1 || personas > clase.get("maxPersonas").getAsInt()) {
            throw new Fallo("3", "N\u00famero de personas no v\u00e1lido");
        }
        if (particular) {
            JsonObject f = buscar(escuela("franjas"), "id", franja, "Franja horaria no encontrada");
            if (duracion == null || f.get("duracionId").getAsInt() != duracion) {
                throw new Fallo("3", "La franja horaria no corresponde a la duraci\u00f3n");
            }
            if (libres("franja|" + franja + "|" + dia.format(FECHA)) == 0) {
                throw new Fallo("7", "Esa franja horaria est\u00e1 completa");
            }
        } else if (libres("escuela|" + dia.format(FECHA)) < personas) {
            throw new Fallo("7", "No quedan plazas para ese d\u00eda");
        }
        JsonArray r = new JsonArray();
        for (JsonElement e : escuela("productos")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("claseId").getAsInt() != clase.get("id").getAsInt()
                    || (particular && d.get("duracionId").getAsInt() != duracion)) {
                continue;
            }
            BigDecimal precio = d.get("precio").getAsBigDecimal();
            precio = particular ? precio.add(d.get("precioPersonaExtra").getAsBigDecimal().multiply(BigDecimal.valueOf(personas - 1)))
                    : precio.multiply(BigDecimal.valueOf(personas));
            JsonObject producto = producto(d);
            producto.addProperty("nombre", d.get("nombre").getAsString() + " (" + modalidad.get("nombre").getAsString() + ")");
            producto.addProperty("precio", precio);
            producto.addProperty("precioRac", precio);
            producto.addProperty("fechaUso", corta(dia));
            producto.addProperty("datado", true);
            producto.addProperty("personas", personas);
            producto.addProperty("idCupoFranjaHoraria", particular ? franja : 0);
            r.add(producto);
        }
        return objeto("productos", r);
    }

    // QR points

    private JsonElement puntosQR(JsonObject p) {
        Set<String> hechos = puntos.getOrDefault(contacto(p).get("id").getAsInt(), new HashSet<String>());
        JsonArray listado = new JsonArray();
        int total = 0;
        for (JsonElement x : lista("experiencias")) {
            JsonArray filas = new JsonArray();
            boolean empezada = false;
            for (JsonElement e : x.getAsJsonObject().getAsJsonArray("checkpoints")) {
                JsonObject punto = e.getAsJsonObject(), l = new JsonObject();
                boolean hecho = hechos.contains(punto.get("codigo").getAsString());
                total += hecho ? punto.get("puntos").getAsInt() : 0;
                empezada |= hecho;
                l.add("nombre", punto.get("nombre"));
                l.add("puntos", punto.get("puntos"));
                l.addProperty("completado", hecho);
                filas.add(l);
            }
            if (empezada) {
                listado.addAll(filas);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("fecha", texto(p, "fecha") != null ? texto(p, "fecha") : LocalDate.now().format(FECHA));
        r.addProperty("puntosTotales", total);
        r.add("listado", listado);
        return r;
    }

    private JsonElement compruebaQR(JsonObject p) {
        int contacto = contacto(p).get("id").getAsInt();
        JsonObject experiencia = buscar(lista("experiencias"), "experienceId", entero(p, "ExperienceId"), "Experiencia no encontrada");
        String codigo = obligatorio(p, "qrcode");
        for (JsonElement e : experiencia.getAsJsonArray("checkpoints")) {
            JsonObject punto = e.getAsJsonObject();
            if (punto.get("codigo").getAsString().equals(codigo)) {
                boolean nuevo = puntos.computeIfAbsent(contacto, k -> new HashSet<>()).add(codigo);
                JsonObject r = new JsonObject();
                r.addProperty("valido", nuevo);
                r.addProperty("texto", nuevo ? "Has conseguido " + punto.get("puntos").getAsInt() + " puntos"
                        : "Ya has conseguido los puntos de " + punto.get("nombre").getAsString());
                r.add("checkPoint", punto.get("nombre"));
                r.addProperty("puntos", nuevo ? punto.get("puntos").getAsInt() : 0);
                return r;
            }
        }
        throw new Fallo("8", "Este c\u00f3digo QR no pertenece a la experiencia");
    }

    // Sales and payment

    /**
     * Reads and checks the sale the app sends as JSON text; notes its total (a new card's line carries the key
     * card's price) and the places it takes. A promotion's products need its code.
     */
    private JsonObject venta(JsonObject p) {
        String texto = obligatorio(p, "venta");
        JsonObject v;
        try {
            v = JsonParser.parseString(texto).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fallo("3", "La venta no es v\u00e1lida");
        }
        contacto(v);
        BigDecimal suma = BigDecimal.ZERO;
        Map<String, Integer> reservas = new LinkedHashMap<>();
        int lineas = 0;
        for (JsonElement el : v.get("lineas") instanceof JsonArray ? v.getAsJsonArray("lineas") : new JsonArray()) {
            JsonObject l = el.getAsJsonObject();
            if (valor(entero(l, "tipo"), 0) == 1 && !"true".equals(texto(l, "nuevo")) && !tarjetaValida(digitos(texto(l, "numeroForfait")))) {
                throw new Fallo("6", TARJETA_NO_VALIDA);
            }
            if ("true".equals(texto(l, "nuevo"))) {
                suma = suma.add(lista("skipass").get(0).getAsJsonObject().get("precio").getAsBigDecimal());
            }
            for (JsonElement pe : l.get("productos") instanceof JsonArray ? l.getAsJsonArray("productos") : new JsonArray()) {
                JsonObject pv = pe.getAsJsonObject();
                JsonObject producto = catalogo.get(entero(pv, "productoId"));
                if (producto == null) {
                    throw new Fallo("4", "Producto no disponible: " + texto(pv, "productoId"));
                }
                int cantidad = valor(entero(pv, "cantidad"), 0), tipo = producto.get("productoTipoId").getAsInt();
                if (cantidad < 1) {
                    throw new Fallo("3", "Cantidad no v\u00e1lida");
                }
                for (JsonElement pr : lista("promociones")) {
                    if (pr.getAsJsonObject().getAsJsonArray("productos").contains(producto) && !pr.getAsJsonObject().get("codigo").getAsString().equals(texto(pv, "promoCodigo"))) {
                        throw new Fallo("3", "C\u00f3digo de promoci\u00f3n no v\u00e1lido");
                    }
                }
                suma = suma.add(decimal(pv, "importe").multiply(BigDecimal.valueOf(cantidad)));
                lineas++;
                String uso = texto(pv, "fechaUso");
                if (uso != null && !uso.isEmpty() && (tipo == 34 || tipo == 10 || tipo == 35 || tipo == 36)) {
                    String dia = fecha(uso).format(FECHA);
                    String clave = tipo == 34 ? "parking|" + dia : tipo == 10 ? "taquilla|" + dia
                            : tipo == 35 ? "franja|" + texto(pv, "idCupoFranjaHoraria") + "|" + dia : "escuela|" + dia;
                    reservas.merge(clave, tipo == 36 ? cantidad * Math.max(1, valor(entero(pv, "personas"), 1)) : cantidad, Integer::sum);
                }
            }
        }
        if (lineas == 0) {
            throw new Fallo("3", "La venta no tiene productos");
        }
        if (suma.compareTo(decimal(v, "total")) != 0) {
            throw new Fallo("3", "El total no coincide con las l\u00edneas de la venta");
        }
        for (Map.Entry<String, Integer> r : reservas.entrySet()) {
            if (libres(r.getKey()) < r.getValue()) {
                throw new Fallo("7", "No quedan plazas para el " + r.getKey().substring(r.getKey().lastIndexOf('|') + 1));
            }
        }
        v.add("reservas", GSON.toJsonTree(reservas));
        v.addProperty("importe", suma);
        return v;
    }

    /** The methods whose amount limits admit the sale's total. */
    private JsonObject formasPago(JsonObject venta) {
        BigDecimal importe = venta.get("importe").getAsBigDecimal();
        JsonArray r = new JsonArray();
        for (JsonElement e : lista("formasPago")) {
            JsonObject f = e.getAsJsonObject();
            if (importe.compareTo(f.get("importeMinimo").getAsBigDecimal()) >= 0
                    && (!f.has("importeMaximo") || importe.compareTo(f.get("importeMaximo").getAsBigDecimal()) <= 0)) {
                JsonObject forma = new JsonObject();
                for (String campo : new String[]{"formaPagoId", "nombre", "descripcion", "oneClick"}) {
                    forma.add(campo, f.get(campo));
                }
                forma.addProperty("permitida", true);
                r.add(forma);
            }
        }
        JsonObject resultado = objeto("formasPago", r);
        resultado.addProperty("registroOneClick", false);
        return resultado;
    }

    private JsonElement nuevaVenta(JsonObject p) {
        JsonObject v = venta(p);
        Integer forma = entero(v, "formaPagoId");
        boolean permitida = false;
        for (JsonElement f : formasPago(v).getAsJsonArray("formasPago")) {
            permitida |= forma != null && f.getAsJsonObject().get("formaPagoId").getAsInt() == forma;
        }
        if (!permitida) {
            throw new Fallo("9", "Forma de pago no permitida para esta venta");
        }
        for (Map.Entry<String, JsonElement> r : v.getAsJsonObject("reservas").entrySet()) {
            usados.merge(r.getKey(), r.getValue().getAsInt(), Integer::sum);
        }
        int id = siguienteVenta++;
        v.addProperty("ventaId", id);
        v.addProperty("estado", "pendiente");
        ventas.put(id, v);
        return objeto("ventaId", GSON.toJsonTree(id));
    }

    private JsonElement pagoUnClic(JsonObject p) {
        if (ventaPorId(texto(p, "ventaId")) == null) {
            throw new Fallo("4", "Venta no encontrada");
        }
        obligatorio(p, "identificadorDispositivo");
        if (!pagado || !pagar(texto(p, "ventaId"))) {
            throw new Fallo("9", "El pago en un clic no se ha realizado");
        }
        return JsonParser.parseString(pagoFinal(texto(p, "ventaId"))).getAsJsonObject().get("resultado");
    }

    private JsonObject ventaPorId(String id) {
        try {
            return id == null ? null : ventas.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The gateway's check: the sale exists and h is the SHA-256 of its id and the shared salt. */
    synchronized boolean ventaValida(String id, String hash) {
        return ventaPorId(id) != null && hash != null && hash.equalsIgnoreCase(sha256(id.trim() + datos.getAsJsonObject("servicio").get("sal").getAsString()));
    }

    /** Marks a pending sale paid (only the gateway stand-in calls this, and only when set to paid); false if there is no such sale. */
    synchronized boolean pagar(String id) {
        JsonObject v = ventaPorId(id);
        if (v == null) {
            return false;
        }
        if (v.get("estado").getAsString().equals("pendiente")) {
            finalizar(v);
        }
        return true;
    }

    /** What a paid sale brings: purchase history, forfaits on its cards (a new card if asked), the plate. */
    private void finalizar(JsonObject v) {
        int id = v.get("ventaId").getAsInt();
        JsonObject c = contactos.get(v.get("contactoId").getAsInt());
        String localizador = String.format("AST%06d", id), ahora = LocalDateTime.now().format(FECHA_HORA);
        v.addProperty("estado", "pagada");
        v.addProperty("localizador", localizador);
        v.addProperty("numeroOperacion", String.format("%06d", 500000 + id));
        v.addProperty("fechaPago", ahora.substring(0, 16));
        for (JsonElement el : v.getAsJsonArray("lineas")) {
            JsonObject l = el.getAsJsonObject();
            JsonArray productos = l.get("productos") instanceof JsonArray ? l.getAsJsonArray("productos") : new JsonArray();
            String numero = null;
            if (valor(entero(l, "tipo"), 0) == 1) {
                numero = "true".equals(texto(l, "nuevo")) ? emitirTarjeta(c, id, localizador) : digitos(texto(l, "numeroForfait"));
            }
            for (JsonElement pe : productos) {
                JsonObject pv = pe.getAsJsonObject(), producto = catalogo.get(entero(pv, "productoId"));
                int cantidad = entero(pv, "cantidad");
                if (texto(pv, "matricula") != null && !texto(pv, "matricula").isEmpty()) {
                    c.addProperty("matricula", texto(pv, "matricula"));
                }
                if (numero != null && producto.get("productoTipoId").getAsInt() == 1) {
                    JsonObject consumos = datos.getAsJsonObject("consumos");
                    if (!consumos.has(numero)) {
                        consumos.add(numero, new JsonArray());
                    }
                    for (int i = 0; i < cantidad; i++) {
                        JsonObject q = new JsonObject();
                        boolean seguro = "true".equals(texto(pv, "seguro"));
                        q.addProperty("producto", producto.get("nombre").getAsString() + (seguro ? " con seguro" : ""));
                        q.addProperty("fechaCompra", ahora);
                        q.addProperty("validoDesde", LocalDate.now().format(FECHA));
                        q.addProperty("validoHasta", temporadaFin.format(FECHA));
                        q.add("diasComprados", producto.get("duracionId"));
                        q.addProperty("diasUsados", 0);
                        q.addProperty("seguro", seguro);
                        q.addProperty("info", "Venta " + localizador);
                        consumos.getAsJsonArray(numero).add(q);
                    }
                }
            }
        }
        JsonObject compra = new JsonObject();
        compra.addProperty("id", id);
        compra.addProperty("localizador", localizador);
        compra.addProperty("fecha", ahora.substring(0, 10));
        compra.add("total", v.get("importe"));
        compra.addProperty("boleta", "{base}/paginas/boleta_" + id + ".html");
        compra.addProperty("passbook", false);
        c.add("compras", delante(compra, c.getAsJsonArray("compras")));
    }

    private static String emitirTarjeta(JsonObject c, int venta, String localizador) {
        String numero = conDigitoControl("0120" + String.format("%018d", venta));
        JsonObject t = new JsonObject();
        t.addProperty("numero", numero);
        t.addProperty("alias", "Forfait " + localizador);
        c.getAsJsonArray("tarjetas").add(t);
        return numero;
    }

    private static JsonArray delante(JsonElement primero, JsonArray resto) {
        JsonArray r = new JsonArray();
        r.add(primero);
        r.addAll(resto);
        return r;
    }

    /** The RespuestaPagoFinal JSON of a paid sale, or an error when it is unknown or not paid. */
    synchronized String pagoFinal(String id) {
        JsonObject v = ventaPorId(id), r = new JsonObject();
        if (v == null || !v.get("estado").getAsString().equals("pagada")) {
            r.addProperty("error", v == null ? "4" : "9");
            r.addProperty("mensajeError", v == null ? "Venta no encontrada" : "La venta " + id + " no est\u00e1 pagada");
            return GSON.toJson(r);
        }
        JsonObject pago = new JsonObject();
        pago.add("importe", v.get("importe"));
        pago.add("ventaId", v.get("ventaId"));
        pago.add("localizador", v.get("localizador"));
        pago.add("fecha", v.get("fechaPago"));
        pago.add("numeroOperacion", v.get("numeroOperacion"));
        r.addProperty("error", "0");
        r.addProperty("mensajeError", "");
        r.add("resultado", objeto("pago", pago));
        return GSON.toJson(r);
    }

    // Helpers

    private JsonArray lista(String clave) {
        return datos.getAsJsonArray(clave);
    }

    private JsonObject contacto(JsonObject p) {
        Integer id = entero(p, "contactoId");
        if (id == null) {
            throw new Fallo("3", "Falta el contacto");
        }
        JsonObject c = contactos.get(id);
        if (c == null) {
            throw new Fallo("4", "Contacto no encontrado");
        }
        return c;
    }

    private static JsonObject objeto(String clave, JsonElement valor) {
        JsonObject o = new JsonObject();
        o.add(clave, valor);
        return o;
    }

    private static JsonArray arrayDe(JsonElement e) {
        JsonArray r = new JsonArray();
        r.add(e);
        return r;
    }

    private static JsonObject buscar(JsonArray lista, String clave, Object valor, String mensaje) {
        for (JsonElement e : lista) {
            if (valor != null && e.getAsJsonObject().get(clave).getAsString().equals(valor.toString())) {
                return e.getAsJsonObject();
            }
        }
        throw new Fallo("4", mensaje);
    }

    private static JsonArray campos(JsonArray lista, String... claves) {
        JsonArray r = new JsonArray();
        for (JsonElement e : lista) {
            JsonObject o = new JsonObject();
            for (String clave : claves) {
                o.add(clave, e.getAsJsonObject().get(clave));
            }
            r.add(o);
        }
        return r;
    }

    private static String texto(JsonObject p, String clave) {
        JsonElement e = p.get(clave);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String obligatorio(JsonObject p, String clave) {
        String v = texto(p, clave);
        if (v == null || v.trim().isEmpty()) {
            throw new Fallo("3", "Falta el dato " + clave);
        }
        return v.trim();
    }

    private static Integer entero(JsonObject p, String clave) {
        String v = texto(p, clave);
        try {
            return v == null || v.trim().isEmpty() ? null : new BigDecimal(v.trim()).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new Fallo("3", "Dato no v\u00e1lido: " + clave);
        }
    }

    private static BigDecimal decimal(JsonObject p, String clave) {
        try {
            return new BigDecimal(obligatorio(p, clave));
        } catch (NumberFormatException e) {
            throw new Fallo("3", "Dato no v\u00e1lido: " + clave);
        }
    }

    private static int valor(Integer v, int defecto) {
        return v != null ? v : defecto;
    }

    private static LocalDate fecha(String texto) {
        try {
            return LocalDate.parse(texto.trim(), FECHA_ENTRADA);
        } catch (DateTimeParseException e) {
            throw new Fallo("3", "Fecha no v\u00e1lida: " + texto);
        }
    }

    private static LocalDate fecha(JsonObject p, String clave) {
        return fecha(obligatorio(p, clave));
    }

    private static String corta(LocalDate d) {
        return d.getDayOfMonth() + "/" + d.getMonthValue() + "/" + d.getYear();
    }

    private static String digitos(String texto) {
        return texto == null ? "" : texto.replaceAll("[^0-9]", "");
    }

    private static String sha256(String texto) {
        try {
            StringBuilder r = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8))) {
                r.append(String.format("%02x", b));
            }
            return r.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
