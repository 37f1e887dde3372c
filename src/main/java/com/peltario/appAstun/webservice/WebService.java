/*
 * Exposes the server's JSON-RPC functions for accounts, saved cards, notifications, benefits,
 * products, sales, parking and school bookings as blocking static methods. Each public method puts
 * its arguments into a JSONObject under the key names the server expects, then hands it to
 * llamarWebService. That helper makes up to three JSON-RPC 1.0 attempts and returns the result
 * object, or null. A fresh Gson then maps the result onto the matching response model, with a date
 * pattern or date adapter chosen per call. The only shared state is the static constants and the
 * day/month/year formatter used by the date helpers at the end; this class enforces no order
 * between calls.
 */
package com.peltario.appAstun.webservice;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peltario.appAstun.objects.DateDeserializer;
import com.peltario.appAstun.webservice.model.RespuestaAgenda;
import com.peltario.appAstun.webservice.model.RespuestaAgendaCategorias;
import com.peltario.appAstun.webservice.model.RespuestaBeneficios;
import com.peltario.appAstun.webservice.model.RespuestaBeneficiosSinLeer;
import com.peltario.appAstun.webservice.model.RespuestaCalendarioParking;
import com.peltario.appAstun.webservice.model.RespuestaCheckTicket;
import com.peltario.appAstun.webservice.model.RespuestaClientesCategorias;
import com.peltario.appAstun.webservice.model.RespuestaCompras;
import com.peltario.appAstun.webservice.model.RespuestaConfiguracion;
import com.peltario.appAstun.webservice.model.RespuestaContacto;
import com.peltario.appAstun.webservice.model.RespuestaContactoAutentifica;
import com.peltario.appAstun.webservice.model.RespuestaContactoModifica;
import com.peltario.appAstun.webservice.model.RespuestaContactoTarjetaElimina;
import com.peltario.appAstun.webservice.model.RespuestaContactoTarjetas;
import com.peltario.appAstun.webservice.model.RespuestaCuantoMeQueda;
import com.peltario.appAstun.webservice.model.RespuestaDatosParking;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaDuraciones;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaFranjasHorarias;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaPersonas;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaTiposClase;
import com.peltario.appAstun.webservice.model.RespuestaExperiences;
import com.peltario.appAstun.webservice.model.RespuestaFormasPago;
import com.peltario.appAstun.webservice.model.RespuestaGenerica;
import com.peltario.appAstun.webservice.model.RespuestaGridCategoriaCliente;
import com.peltario.appAstun.webservice.model.RespuestaListadaProductos;
import com.peltario.appAstun.webservice.model.RespuestaLogin;
import com.peltario.appAstun.webservice.model.RespuestaNotificaciones;
import com.peltario.appAstun.webservice.model.RespuestaNuevaVenta;
import com.peltario.appAstun.webservice.model.RespuestaNuevoContacto;
import com.peltario.appAstun.webservice.model.RespuestaNuevoContactoTarjeta;
import com.peltario.appAstun.webservice.model.RespuestaPaginas;
import com.peltario.appAstun.webservice.model.RespuestaPagoFinal;
import com.peltario.appAstun.webservice.model.RespuestaPaises;
import com.peltario.appAstun.webservice.model.RespuestaPedidos;
import com.peltario.appAstun.webservice.model.RespuestaProductos;
import com.peltario.appAstun.webservice.model.RespuestaProductosForfait;
import com.peltario.appAstun.webservice.model.RespuestaProductosParking;
import com.peltario.appAstun.webservice.model.RespuestaProductosRestauracion;
import com.peltario.appAstun.webservice.model.RespuestaPuntos;
import com.peltario.appAstun.webservice.model.RespuestaQRScan;
import com.peltario.appAstun.webservice.model.RespuestaRecuperarPass;
import com.peltario.appAstun.webservice.model.RespuestaRegiones;
import com.peltario.appAstun.webservice.model.RespuestaRestaurantes;
import com.peltario.appAstun.webservice.model.RespuestaServicios;
import com.peltario.appAstun.webservice.model.RespuestaTarifas;
import com.peltario.appAstun.webservice.model.RespuestaTarjetasOneClick;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService
{
	private static final String LOG_TAG = "WebService"; 
	/**
	 * When true, each attempt logs the function name and the parameters at debug level, with
	 * top-level password keys masked; each successful attempt also logs the full response text.
	 * Errors are logged whatever this flag is set to.
	 */
	private static final boolean LOG_DEBUG = true;

	/**
	 * Number of attempts per call. A request that timed out after the server had already received
	 * it is sent again, so the server can see the same request up to three times.
	 */
	private static final int INTENTOS = 3;
	/**
	 * Milliseconds used for both the connect timeout and the socket read timeout. If the host is
	 * unreachable, all 3 attempts time out on connect and the caller blocks for about 3 × 7000 =
	 * 21000 ms before getting null.
	 */
	private static final int TIMEOUT_WS = 7000;
	
	private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Day/month/year formatter shared by dateToString and stringToDate. Through dateToString it
	 * also formats fechaNacimiento for nuevoContacto and contactoModifica, so a birth date is sent
	 * as two-digit day, two-digit month and four-digit year separated by slashes.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Makes one blocking JSON-RPC 1.0 call to the endpoint set in appastun.url.ws and returns the result object, or
	 * null when all attempts fail. Android refuses network access on the main thread, so every
	 * public method here must be called from a background thread. A new client is built per call,
	 * so timeouts set here affect only this call.
	 */
	private static JSONObject llamarWebService(String funcion, JSONObject parametros) 
	{
		// respuesta stays null unless some attempt returns, and that null is how every public
		// method tells a failed call apart.
		JSONObject respuesta = null;
		// The endpoint comes from the system property appastun.url.ws, with the built-in address
		// used when the property is unset. VERSION_1 selects JSON-RPC 1.0 framing.
		JSONRPCClient cliente = JSONRPCClient.create(System.getProperty("appastun.url.ws", "https://www.estacion.example/ws/wservice.ashx"), JSONRPCParams.Versions.VERSION_1);
		
		// Both limits use TIMEOUT_WS: the first bounds opening the connection, the second bounds
		// each wait for data on the open socket.
		cliente.setConnectionTimeout(TIMEOUT_WS);
		cliente.setSoTimeout(TIMEOUT_WS);
		
		// Attempts are numbered from 1 so the log lines read Inicio(1) to Inicio(3). Only a
		// JSONRPCException moves on to the next attempt.
		for (int i=1; i <= INTENTOS; ++i)
		{
			try 
			{
				// Because this line is written before the request, a call that hangs leaves an
				// Inicio line with no matching Final line for that attempt.
				if (LOG_DEBUG) Log.d(LOG_TAG, "Inicio("+ i + ") --> Función: " + funcion + "\nParámetros: " + parametrosParaLog(parametros));
				// Only JSONRPCException is caught below, so any other exception thrown by the
				// client leaves this method on the first attempt without a retry.
				respuesta = cliente.callJSONObject(funcion, parametros);
				if (LOG_DEBUG) Log.d(LOG_TAG, "Final("+ i + ") --> Función: " + funcion + "\nPnParámetros: " + parametrosParaLog(parametros) + "\nRespuesta: " + respuesta.toString());

				// Leaving the loop on the first success keeps a completed call, such as
				// nuevaVenta, from being sent again.
				break;
			} 
			catch (JSONRPCException e) 
			{
				e.printStackTrace();
				// The full stack trace goes to the error log. After the third failure the loop
				// ends and the null respuesta is returned.
				Log.e(LOG_TAG, "Error("+ i + ") --> Función: " + funcion + "\nError: " + e.getMessage(), e);

				if (i == INTENTOS){
					break; //ultima iteracion
				}
			}
		}
		
		return respuesta;
	}

	// Copia de los parámetros con las contraseñas ocultas, para el log
	private static String parametrosParaLog(JSONObject parametros)
	{
		try
		{
			JSONObject copia = new JSONObject(parametros.toString());
			// Only top-level keys are masked. The name password covers login and
			// contactoAutentifica; pass covers nuevoContacto and contactoModifica.
			if (copia.has("password")) copia.put("password", "***");
			if (copia.has("pass")) copia.put("pass", "***");
			return copia.toString();
		}
		catch (JSONException e)
		{
			// Returning an empty string keeps a problem with the log copy from stopping the actual
			// call.
			return "";
		}
	}

	// Funciones WebService
	public static RespuestaLogin login(String tpv, String login, String password)
	{
		// With String values and literal key names, none of these puts can throw. A null argument
		// removes its key, because org.json drops a key whose value is null instead of sending
		// JSON null.
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("tpv", tpv);
			datos.put("login", login);
			datos.put("password", password);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		// The tpv, login and password values go out as given; password is masked in the debug log.
		JSONObject respuesta = llamarWebService("login", datos);
		// No date pattern is set here, so any Date field in RespuestaLogin is read with Gson's
		// default date handling.
		Gson gson = new GsonBuilder().create();
		// A null result from llamarWebService passes through as null. A result whose shape does
		// not fit the model makes Gson throw, and nothing here catches that.
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaLogin.class) : null;
	}

	/**
	 * Sends only the ticket and maps the result to RespuestaCheckTicket; null means every attempt
	 * failed.
	 */
	public static RespuestaCheckTicket checkTicket(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("checkTicket", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaCheckTicket.class) : null;
	}

	public static RespuestaContactoAutentifica contactoAutentifica(String ticket, String login, String password)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			// The login argument is sent under the key email, not login.
			datos.put("email", login);
			datos.put("password", password);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("contactoAutentifica", datos);
		// Date fields in the response are parsed day first: a value of 05/03 followed by a year
		// reads as the 5th of March, not the 3rd of May.
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaContactoAutentifica.class) : null;
	}

	public static RespuestaGenerica dispositivoEstablece(String ticket, Integer contactoId, 
			String identificador_unico, String identificadorDispositivo, String tipo, String modelo, String versionOs, String versionApp)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			// The underscored parameter is sent under the camel-case key identificadorUnico, next
			// to the separate identificadorDispositivo.
			datos.put("identificadorUnico", identificador_unico);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("tipo", tipo);
			datos.put("modelo", modelo);
			datos.put("versionOs", versionOs);
			datos.put("versionApp", versionApp);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("dispositivoEstablece", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaContactoAutentifica.class) : null;
	}

	/**
	 * contactoId is a boxed Integer, so passing null leaves contactoId out of the request rather
	 * than sending JSON null. The same applies to every Integer or String argument in the methods
	 * below.
	 */
	public static RespuestaContacto getContacto(String ticket, Integer contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getContacto", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaContacto.class) : null;
	}

	public static RespuestaNuevoContacto nuevoContacto(String ticket, String nombre, String apellidos, String email, 
			String password, Date fechaNacimiento, Integer paisId, Integer regionId, String pais, String telefono, String cp)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("nombre", nombre);
			datos.put("apellidos", apellidos);
			datos.put("email", email);
			// The password goes under pass, one of the two keys parametrosParaLog masks in the
			// debug log.
			datos.put("pass", password);
			// Putting null removes the key, so dni is never part of this request.
			datos.put("dni", null);
			// dateToString throws a NullPointerException on a null fechaNacimiento. That is not a
			// JSONException, so it escapes this method before any network call is made.
			datos.put("fechaNacimiento", dateToString(fechaNacimiento));
			datos.put("paisId", paisId);
			datos.put("regionId",  regionId);
			datos.put("pais", pais);
			datos.put("telefono", telefono);
			// The cp argument is sent under codigoPostal.
			datos.put("codigoPostal", cp);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("nuevoContacto", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaNuevoContacto.class) : null;
	}

	/**
	 * Sends the same fields as nuevoContacto plus contactoId and without dni. fechaNacimiento must
	 * not be null, for the same reason as in nuevoContacto.
	 */
	public static RespuestaContactoModifica contactoModifica(String ticket, Integer contactoId, String nombre, String apellidos, String email, 
			String password, Date fechaNacimiento, Integer paisId, Integer regionId, String pais, String telefono, String cp)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			datos.put("nombre", nombre);
			datos.put("apellidos", apellidos);
			datos.put("email", email);
			datos.put("pass", password);
			datos.put("fechaNacimiento", dateToString(fechaNacimiento));
			datos.put("paisId", paisId);
			datos.put("regionId",  regionId);
			datos.put("pais", pais);
			datos.put("telefono", telefono);
			datos.put("codigoPostal", cp);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("contactoModifica", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaContactoModifica.class) : null;
	}

	/**
	 * Sends the ticket and the email address only; the RespuestaRecuperarPass result is parsed
	 * without a date pattern.
	 */
	public static RespuestaRecuperarPass recuperarPass(String ticket, String email)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("email", email);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("recuperarPass", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaRecuperarPass.class) : null;
	}

	public static RespuestaNuevoContactoTarjeta nuevoContactoTarjeta(String ticket, Integer contactoId, String tarjeta, String alias)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			// The card argument travels as numeroTarjeta, the same key that contactoTarjetaElimina
			// and cuantoMeQueda use.
			datos.put("numeroTarjeta", tarjeta);
			datos.put("alias", alias);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("nuevoContactoTarjeta", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaNuevoContactoTarjeta.class) : null;
	}

	/**
	 * Lists the saved cards of one contact; a null contactoId omits the key, as described for
	 * getContacto.
	 */
	public static RespuestaContactoTarjetas getContactoTarjetas(String ticket, Integer contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getContactoTarjetas", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaContactoTarjetas.class) : null;
	}

	/**
	 * The card to delete is identified by contactoId together with numeroTarjeta.
	 */
	public static RespuestaContactoTarjetaElimina contactoTarjetaElimina(String ticket, Integer contactoId, String tarjeta)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			datos.put("numeroTarjeta", tarjeta);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("contactoTarjetaElimina", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaContactoTarjetaElimina.class) : null;
	}

	public static RespuestaPaises getPaises(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getPaises", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaPaises.class) : null;
	}

	/**
	 * Regions are requested for one country through paisId; a null paisId omits that key.
	 */
	public static RespuestaRegiones getRegiones(String ticket, Integer paisId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("paisId", paisId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getRegiones", datos);
		Gson gson = new GsonBuilder().create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaRegiones.class) : null;
	}

	public static RespuestaConfiguracion getConfiguracion(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getConfiguracion", datos);
		// Date fields in RespuestaConfiguracion are parsed as day/month/year.
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaConfiguracion.class) : null;
	}

	public static RespuestaServicios getServicios(String ticket, Integer contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getServicios", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaServicios.class) : null;
	}

	/**
	 * Sends the same two keys as getServicios and differs only in the function name and the
	 * response model.
	 */
	public static RespuestaTarifas getTarifas(String ticket, Integer contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getTarifas", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaTarifas.class) : null;
	}

	/**
	 * latitud and longitud are primitives that go through put(String, double), which throws
	 * JSONException for NaN or infinity. The catch only prints the trace, so the request is still
	 * sent, without the failing key and every key put after it. For example, a NaN latitud leaves
	 * out gpsLat, gpsLong, altitud, precision and datos.
	 */
	public static RespuestaGenerica insertarUbicacion(String ticket, String identificador, Integer contactoId, Integer tipo, 
			double latitud, double longitud, Double altitud, Double precision, String direccion)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificador);
			datos.put("contactoId", contactoId);
			datos.put("tipo", tipo);
			datos.put("gpsLat", latitud);
			datos.put("gpsLong", longitud);
			// altitud and precision are boxed Doubles, so null omits them from the request.
			datos.put("altitud", altitud);
			datos.put("precision", precision);
			// The address text is sent under the key datos.
			datos.put("datos", direccion);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("insertarUbicacion", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaGenerica.class) : null;
	}

	/**
	 * Sends the same four keys as notificacionLeida and notificacionEliminada; the three calls
	 * differ only in function name and response model.
	 */
	public static RespuestaNotificaciones notificaciones(String ticket, String identificadorDispositivo, Integer contactoId, String notificacionId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
			datos.put("notificacionId", notificacionId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("notificaciones", datos);
		// Dates in notifications carry a time, so this Gson parses day/month/year plus
		// hours:minutes:seconds; beneficios and beneficiosSinLeer use the same pattern.
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy HH:mm:ss").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaNotificaciones.class) : null;
	}

	/**
	 * Sends one notificacionId as a String; passing null omits the key rather than sending an
	 * empty id.
	 */
	public static RespuestaGenerica notificacionLeida(String ticket, String identificadorDispositivo, Integer contactoId, String notificacionId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
			datos.put("notificacionId", notificacionId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("notificacionLeida", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaGenerica.class) : null;
	}

	public static RespuestaGenerica notificacionEliminada(String ticket, String identificadorDispositivo, Integer contactoId, String notificacionId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
			datos.put("notificacionId", notificacionId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("notificacionEliminada", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaGenerica.class) : null;
	}

	/**
	 * tipoId and beneficioId are both optional in the sense that null omits them.
	 */
	public static RespuestaBeneficios beneficios(String ticket, String identificadorDispositivo, Integer contactoId, Integer tipoId, String beneficioId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
			datos.put("tipoId", tipoId);
			datos.put("beneficioId", beneficioId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("beneficios", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy HH:mm:ss").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaBeneficios.class) : null;
	}

	public static RespuestaBeneficiosSinLeer beneficiosSinLeer(String ticket, String identificadorDispositivo, Integer contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("beneficiosSinLeer", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy HH:mm:ss").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaBeneficiosSinLeer.class) : null;
	}

	/**
	 * Uses the same keys as beneficioEliminado; only the function name differs.
	 */
	public static RespuestaGenerica beneficioLeido(String ticket, String identificadorDispositivo, Integer contactoId, String beneficioId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
			datos.put("beneficioId", beneficioId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("beneficioLeido", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaGenerica.class) : null;
	}

	public static RespuestaGenerica beneficioEliminado(String ticket, String identificadorDispositivo, Integer contactoId, String beneficioId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
			datos.put("beneficioId", beneficioId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("beneficioEliminado", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaGenerica.class) : null;
	}

	public static RespuestaCuantoMeQueda cuantoMeQueda(String ticket, Integer contactoId, String numeroTarjeta)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			datos.put("numeroTarjeta", numeroTarjeta);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("cuantoMeQueda", datos);
		// Dates here go through DateDeserializer, registered for java.util.Date, instead of a
		// fixed pattern. agendaCategorias through getSkipass use the same adapter.
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaCuantoMeQueda.class) : null;
	}

	public static RespuestaAgendaCategorias agendaCategorias(String ticket, String identificadorDispositivo, Integer contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("agendaCategorias", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaAgendaCategorias.class) : null;
	}

	/**
	 * Id is sent under the lowercase key id. page and pageSize are boxed, so null leaves them out
	 * of the request.
	 */
	public static RespuestaAgenda agenda(String ticket, String identificadorDispositivo, Integer contactoId, Integer Id, Integer categoriaId, Integer page, Integer pageSize)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", identificadorDispositivo);
			datos.put("contactoId", contactoId);
			datos.put("id", Id);
			datos.put("categoriaId", categoriaId);
			datos.put("page", page);
			datos.put("pageSize", pageSize);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("agenda", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaAgenda.class) : null;
	}

	public static RespuestaClientesCategorias clientesCategorias(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("clientesCategorias", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaClientesCategorias.class) : null;
	}

	/**
	 * catClienteId is the same key name that getProductosPromociones and getProductosVisa send.
	 */
	public static RespuestaGridCategoriaCliente gridCategoriaCliente(String ticket, Integer catClienteId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("catClienteId", catClienteId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("gridCategoriaCliente", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaGridCategoriaCliente.class) : null;
	}

	/**
	 * Sends only the ticket and maps the result to RespuestaListadaProductos.
	 */
	public static RespuestaListadaProductos getProductosServicios(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosServicios", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaListadaProductos.class) : null;

	}

	public static RespuestaProductosForfait getSeguro(String ticket, int duracionId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			// The duration id goes under the capitalised key Duracion, the same key under which
			// the forfait-family calls send their date string.
			datos.put("Duracion", duracionId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getSeguro", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosForfait.class) : null;
	}


	public static RespuestaProductos getProductosPromociones(String ticket, Integer catClienteId, String promoCode)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("catClienteId", catClienteId);
			// promoCode is a String, so null omits it and the request carries only ticket and
			// catClienteId.
			datos.put("promoCode", promoCode);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosPromociones", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductos.class) : null;
	}

	public static RespuestaProductos getProductosVisa(String ticket, Integer catClienteId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("catClienteId", catClienteId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosVisa", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductos.class) : null;
	}

	/**
	 * Sends only the ticket; the result is parsed into the shared RespuestaProductos model that
	 * the promotion and Visa calls also use.
	 */
	public static RespuestaProductos getSkipass(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getSkipass", datos);
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductos.class) : null;
	}

	/**
	 * venta64 is sent as given under the key venta. nuevaVenta uses the same key, so both calls
	 * take the sale string in the same form.
	 */
	public static RespuestaFormasPago nuevaVentaFormasPago(String ticket, String venta64)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("venta", venta64);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("nuevaVentaFormasPago", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaFormasPago.class) : null;

	}

	public static RespuestaNuevaVenta nuevaVenta(String ticket, String venta64)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("venta", venta64);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		// Like every call here, this one is retried on JSONRPCException, so a lost reply can lead
		// to a second nuevaVenta attempt.
		JSONObject respuesta = llamarWebService("nuevaVenta", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaNuevaVenta.class) : null;

	}

	public static RespuestaPagoFinal nuevaVentaPagoOneClick(String ticket, String dipositivoId, int pedidoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", dipositivoId);
			// pedidoId is sent under ventaId, and the device id under identificadorDispositivo.
			datos.put("ventaId", pedidoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("nuevaVentaPagoOneClick", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaPagoFinal.class) : null;
	}

	/**
	 * contactoId and tarjetaId are primitives, so both are always present in the request, even
	 * when 0.
	 */
	public static RespuestaGenerica eliminarTarjetasOneClick(String ticket, String dipositivoId, int contactId, int tarjetaId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", dipositivoId);
			datos.put("contactoId", contactId);
			datos.put("tarjetaId", tarjetaId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("eliminarTarjetasOneClick", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaGenerica.class) : null;
	}

	/**
	 * Sends the device id and contact id; the parsed result is RespuestaTarjetasOneClick.
	 */
	public static RespuestaTarjetasOneClick getTarjetasOneClick(String ticket, String dipositivoId, int contactId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("identificadorDispositivo", dipositivoId);
			datos.put("contactoId", contactId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getTarjetasOneClick", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaTarjetasOneClick.class) : null;
	}

	public static RespuestaRestaurantes getRestaurantes(String ticket, String fechaUso)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			// fechaUso is sent as the caller formatted it; nothing in this method converts or
			// checks it.
			datos.put("fechaUso", fechaUso);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getRestaurantes", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaRestaurantes.class) : null;
	}

	/**
	 * This version always sends productoId, including 0, because an int cannot be omitted. The
	 * three-argument overload leaves that key out.
	 */
	public static RespuestaProductosRestauracion getProductosRestauracion(String ticket, String fechaUso, int restauranteId, int productoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("fechaUso", fechaUso);
			datos.put("restauranteId", restauranteId);
			datos.put("productoId", productoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosRestauracion", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosRestauracion.class) : null;
	}

	/**
	 * This overload sends no "productoId" key at all. Like the four-argument version, it returns
	 * null when all attempts fail.
	 */
	public static RespuestaProductosRestauracion getProductosRestauracion(String ticket, String fechaUso, int restauranteId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("fechaUso", fechaUso);
			datos.put("restauranteId", restauranteId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosRestauracion", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosRestauracion.class) : null;
	}

	/**
	 * Every argument after the ticket is an int, so contactoId, page and pageSize are always sent,
	 * unlike the Integer versions in agenda.
	 */
	public static RespuestaCompras getComprasCliente(String ticket, int contactoId, int page, int pageSize)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			datos.put("page", page);
			datos.put("pageSize", pageSize);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getComprasCliente", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaCompras.class) : null;
	}

	/**
	 * Sends the same keys as getComprasCliente and parses the result into RespuestaPedidos
	 * instead.
	 */
	public static RespuestaPedidos getPedidosCliente(String ticket, int contactoId, int page, int pageSize)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			datos.put("page", page);
			datos.put("pageSize", pageSize);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getPedidosCliente", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaPedidos.class) : null;
	}

	public static RespuestaPuntos getPuntosQR(String ticket, int contactoId, String fecha)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			// fecha is a preformatted string; dateToString can produce the day/month/year form if
			// the server expects it.
			datos.put("fecha", fecha);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getPuntosQR", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaPuntos.class) : null;
	}

	public static RespuestaExperiences getExperiences(String ticket, int contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getExperiences", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaExperiences.class) : null;
	}

	public static RespuestaQRScan compruebaQR(String ticket, int contactoId, String qrcode, String latitud, String longitud, int experienceId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
			datos.put("qrcode", qrcode);
			// Coordinates are sent as strings under lat and lng, whereas insertarUbicacion sends
			// numbers under gpsLat and gpsLong.
			datos.put("lat", latitud);
			datos.put("lng", longitud);
			// The experience id uses a capitalised key, ExperienceId, and key names must be sent
			// exactly as written.
			datos.put("ExperienceId", experienceId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("compruebaQR", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaQRScan.class) : null;

	}

	public static RespuestaProductosForfait getProductosForfait(String ticket, int catClienteId, String fechaInicio, int seguro)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			// Keys here start with a capital letter (CatClienteId, Duracion), unlike the
			// catClienteId used by the promotion calls.
			datos.put("CatClienteId", catClienteId);
			// The fechaInicio string is sent under the key Duracion.
			datos.put("Duracion", fechaInicio);
			// seguro 0 sends false, 1 sends true, and any other value leaves "seguro" out of the
			// request.
			if(seguro == 0)
			{
				datos.put("seguro", false);
			}
			else if (seguro == 1)
			{
				datos.put("seguro", true);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosForfait", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosForfait.class) : null;
	}

	/**
	 * Sends the same three keys as getProductosForfait without seguro; the alquiler, combos and
	 * taquilla calls differ only in the function name.
	 */
	public static RespuestaProductosForfait getProductosAlquiler(String ticket, int catClienteId, String fechaInicio)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("CatClienteId", catClienteId);
			datos.put("Duracion", fechaInicio);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosAlquiler", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosForfait.class) : null;
	}

	public static RespuestaProductosForfait getProductosCombos(String ticket, int catClienteId, String fechaInicio)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("CatClienteId", catClienteId);
			datos.put("Duracion", fechaInicio);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosCombos", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosForfait.class) : null;
	}

	public static RespuestaProductosForfait getProductosTaquilla(String ticket, int catClienteId, String fechaInicio)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("CatClienteId", catClienteId);
			datos.put("Duracion", fechaInicio);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosTaquilla", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosForfait.class) : null;
	}

	/**
	 * contactoId is an int here, so it is always sent and cannot be left out.
	 */
	public static RespuestaPaginas getPaginas(String ticket, int contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getPaginas", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaPaginas.class) : null;
	}


	/**
	 * The date range is passed as two preformatted strings. getCalendarioTaquilla,
	 * getProductosParking and getProductosTaquillaCalendario send the same three keys.
	 */
	public static RespuestaCalendarioParking getCalendarioParking(String ticket, String fechaInicio, String fechaFin)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("fechaInicio", fechaInicio);
			datos.put("fechaFin", fechaFin);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getCalendarioParking", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaCalendarioParking.class) : null;
	}


	public static RespuestaCalendarioParking getCalendarioTaquilla(String ticket, String fechaInicio, String fechaFin)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("fechaInicio", fechaInicio);
			datos.put("fechaFin", fechaFin);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getCalendarioTaquilla", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		// Taquilla calendar results are parsed into the same RespuestaCalendarioParking model as
		// the parking calendar.
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaCalendarioParking.class) : null;
	}


	public static RespuestaProductosParking getProductosParking(String ticket, String fechaInicio, String fechaFin)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("fechaInicio", fechaInicio);
			datos.put("fechaFin", fechaFin);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosParking", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosParking.class) : null;
	}
	
	public static RespuestaProductosParking getProductosTaquillaCalendario(String ticket, String fechaInicio, String fechaFin)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("fechaInicio", fechaInicio);
			datos.put("fechaFin", fechaFin);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosTaquillaCalendario", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		// The result is parsed into RespuestaProductosParking, the model also used by
		// getProductosParking.
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosParking.class) : null;
	}
	
	/**
	 * Sends the ticket and contactoId and parses the result into RespuestaDatosParking, the model
	 * getDatosEscuela also uses.
	 */
	public static RespuestaDatosParking getDatosParking(String ticket, int contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getDatosParking", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaDatosParking.class) : null;
	}

	public static RespuestaEscuelaTiposClase getEscuelaTiposClase(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getEscuelaTiposClase", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaEscuelaTiposClase.class) : null;
	}

	public static RespuestaEscuelaTiposClase getEscuelaTiposProducto(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getEscuelaTiposProducto", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		// Product types share the RespuestaEscuelaTiposClase model with class types, levels and
		// categories.
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaEscuelaTiposClase.class) : null;
	}
	
	public static RespuestaCalendarioParking getCalendarioEscuela(String ticket, int TipoProducto, int TipoClase, String fechaInicio, String fechaFin)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			// School calls send tipoProducto and tipoClase in lowercase, even though the Java
			// parameters are capitalised.
			datos.put("tipoProducto", TipoProducto);
			datos.put("tipoClase", TipoClase);
			datos.put("fechaInicio", fechaInicio);
			datos.put("fechaFin", fechaFin);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getCalendarioEscuela", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaCalendarioParking.class) : null;
	}

	/**
	 * The returned durations depend on the product type and on the fecha string as given.
	 */
	public static RespuestaEscuelaDuraciones getEscuelaDuraciones(String ticket, int TipoProducto, String fecha)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("tipoProducto", TipoProducto);
			datos.put("fecha", fecha);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getEscuelaDuraciones", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaEscuelaDuraciones.class) : null;
	}
	
	public static RespuestaEscuelaFranjasHorarias getEscuelaFranjasHorarias(String ticket, int TipoProducto, String fecha, int Duracion)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("tipoProducto", TipoProducto);
			datos.put("fecha", fecha);
			// Here duracion is always sent; in getEscuelaPersonas and getProductosEscuela, -1
			// omits it instead.
			datos.put("duracion", Duracion);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getEscuelaFranjasHorarias", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaEscuelaFranjasHorarias.class) : null;
	}

	public static RespuestaEscuelaTiposClase getEscuelaNiveles(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getEscuelaNiveles", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaEscuelaTiposClase.class) : null;
	}

	public static RespuestaEscuelaPersonas getEscuelaPersonas(String ticket, int TipoProducto, int TipoClase, String fecha, int Duracion, int FranjaHorariaId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("tipoProducto", TipoProducto);
			datos.put("tipoClase", TipoClase);
			datos.put("fecha", fecha);
			// -1 marks an argument as absent. For example, Duracion 2 with FranjaHorariaId -1
			// sends duracion 2 and no franjaHorariaId key.
			if(Duracion != -1)
				datos.put("duracion", Duracion);
			if(FranjaHorariaId!= -1)
				datos.put("franjaHorariaId", FranjaHorariaId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getEscuelaPersonas", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaEscuelaPersonas.class) : null;
	}

	public static RespuestaProductosForfait getProductosEscuela(String ticket, int TipoProducto, int TipoClase, String fecha, int Duracion, int Personas, int FranjaHorariaId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("tipoProducto", TipoProducto);
			datos.put("tipoClase", TipoClase);
			datos.put("fecha", fecha);
			// Each of the three optional ints is checked on its own, so any combination of
			// duracion, personas and franjaHorariaId can be left out by passing -1.
			if(Duracion != -1)
				datos.put("duracion", Duracion);
			if(Personas != -1)
				datos.put("personas", Personas);
			if(FranjaHorariaId != -1)
				datos.put("franjaHorariaId", FranjaHorariaId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getProductosEscuela", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaProductosForfait.class) : null;
	}
	
	public static RespuestaDatosParking getDatosEscuela(String ticket, int contactoId)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
			datos.put("contactoId", contactoId);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getDatosEscuela", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		// School data is parsed into the same RespuestaDatosParking model used by getDatosParking.
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaDatosParking.class) : null;
	}
	
	public static RespuestaEscuelaTiposClase getEscuelaCategorias(String ticket)
	{
		JSONObject datos = new JSONObject();
		try 
		{
			datos.put("ticket", ticket);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		JSONObject respuesta = llamarWebService("getEscuelaCategorias", datos);
		Gson gson = new GsonBuilder().setDateFormat("dd/MM/yyyy").create();
		// Categories share the RespuestaEscuelaTiposClase model with the other school lists.
		return respuesta != null ? gson.fromJson(respuesta.toString(), RespuestaEscuelaTiposClase.class) : null;
	}

	// Utilidades
	public static String dateToString(Date fecha)
	{
		// Formats the date in the default time zone through the shared DATE_FORMAT; a null date
		// throws a NullPointerException.
		return DATE_FORMAT.format(fecha);
	}
	
	public static String dateToMeteoString(Date fecha)
	{
		// dias is indexed by Date.getDay, which returns 0 for Sunday through 6 for Saturday, so
		// the array starts with Dom.
		String[] dias = {"Dom", "Lun", "Mar", "Mie", "Jue", "Vie", "Sab"};
		String[] meses = {"Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago", "Sep", "Oct", "Nov", "Dic"};

		// getMonth is zero-based to match meses, and getDate gives the day of the month without a
		// leading zero. A Wednesday the 5th in March therefore gives Mie.5 Mar, read in the
		// default time zone.
		return dias[fecha.getDay()] + "." + fecha.getDate() + " " + meses[fecha.getMonth()];
	}

	public static Date stringToDate(String fecha)
	{
		Date date = null;
		try 
		{
			// DATE_FORMAT is lenient by default, so a day of 32 in January rolls over to the 1st
			// of February instead of failing. Text after the year is ignored.
			date = DATE_FORMAT.parse(fecha); 
		} 
		catch (Exception e) 
		{
			// Any failure, including a null argument or text that does not start with a parseable
			// date, is caught here, and the method returns null.
			e.printStackTrace();
		}

		return date;
	}

}
