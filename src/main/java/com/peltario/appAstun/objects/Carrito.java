/*
 * Models a shop cart as a list of cards, each holding its own products, and derives every total on
 * demand by asking each card for its sums, so nothing cached can go stale. contactoId starts at 0
 * and is never read here. Emptying the cart clears each card's products but keeps the cards
 * themselves.
 */
package com.peltario.appAstun.objects;

import com.peltario.appAstun.webservice.model.Producto;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Carrito {

    public int contactoId;
    public ArrayList<TarjetasCarrito> tarjetas;

    public Carrito() {
        this.tarjetas = new ArrayList<>();
        this.contactoId = 0;
    }

    /**
     * Adds up each card's sumaTotalPrecio, which is price times quantity per product. For example,
     * cards worth 10 and 5.50 give 15.50, and a cart with no cards gives zero.
     */
    public BigDecimal getTotalPrecio() {
        BigDecimal bigDecimal = new BigDecimal(0);

        if (!tarjetas.isEmpty()) {
            for (int i = 0; i < tarjetas.size(); i++) {
                bigDecimal = bigDecimal.add(tarjetas.get(i).sumaTotalPrecio());
            }
        }

        return bigDecimal;
    }

    public int getTotalCantidad() {
        int cantidadTotal = 0;

        if (!tarjetas.isEmpty()) {
            for (int i = 0; i < tarjetas.size(); i++) {
                cantidadTotal = cantidadTotal + tarjetas.get(i).getCantidadTotal();
            }
        }

        return cantidadTotal;
    }

    /**
     * Returns the cart's own list rather than a copy, so anything a caller adds or removes changes
     * the cart.
     */
    public ArrayList<TarjetasCarrito> getTarjetas() {
        return tarjetas;
    }

    /**
     * Gets all products from all cards.
     *
     * @return total products of all cards
     */
    public ArrayList<Producto> getTodosLosProductos() {
        ArrayList<Producto> productos = new ArrayList<>();

        if (!tarjetas.isEmpty()) {
            for (int i = 0; i < tarjetas.size(); i++) {
                if (!tarjetas.get(i).productos.isEmpty()) {
                    productos.addAll(tarjetas.get(i).productos);
                }
            }
        }

        return productos;
    }

    /**
     * Empty cart. Removes all products added.
     */
    public void vaciarCarrito() {
        // Cards stay in the list after this call, so getTarjetas still returns them, each with an
        // empty product list, and both totals drop to zero.
        for (int i = 0; i < tarjetas.size(); i++) {
            tarjetas.get(i).productos.clear();
        }
    }

}
