package com.peltario.appAstun.objects;

import com.peltario.appAstun.webservice.model.Producto;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Card in shop cart.
 */
public class TarjetasCarrito {

    public String numero;
    public String alias;
    public ArrayList<Producto> productos;
    public boolean servicios = false;
    // Marca si la tarjeta está siendo añadida en este proceso de compra
    public boolean nuevo = false;
    public Integer RestauranteId;
    public String FechaReserva;

    /**
     * Leaves nuevo false. Both constructors start with an empty, non-null product list.
     */
    public TarjetasCarrito(String numero, String alias) {
        this.numero = numero;
        this.alias = alias;
        this.productos = new ArrayList<>();
    }

    public TarjetasCarrito(String numero, String alias, boolean nuevo) {
        this.numero = numero;
        this.alias = alias;
        this.nuevo = nuevo;
        this.productos = new ArrayList<>();
    }

    /**
     * Calculate the total price of all products of this card.
     *
     * @return total price
     */
    public BigDecimal sumaTotalPrecio() {
        // Each line costs precio times cantidad. For example, 12.50 × 3 gives 37.50. A null precio
        // throws.
        BigDecimal suma = new BigDecimal(0);

        if (!productos.isEmpty()) {
            for (int i = 0; i < productos.size(); i++) {
                suma = suma.add(productos.get(i).precio.multiply(new BigDecimal(productos.get(i).cantidad)));
            }
        }

        return suma;
    }

    /**
     * Obtiene la cantidad total de productos añadidos a la tarjeta
     *
     * @return suma de la cantidad de todos los productos de la tarjeta
     */
    public int getCantidadTotal() {
        int cantidad = 0;

        if (!productos.isEmpty()) {
            for (int i = 0; i < productos.size(); i++) {
                cantidad = cantidad + productos.get(i).cantidad;
            }
        }

        return cantidad;
    }

    /**
     * Añade el producto al array de productos. Si ya existía en el array actualiza su cantidad.
     *
     * @param p        producto a añadir
     * @param cantidad cantidad a añadir
     * @return true si excede la cantidad máxima
     */
    public boolean añadirProducto(Producto p, int cantidad) {
        // For a known product, only the stored entry's cantidad changes and p is discarded. For a
        // new product, p itself is stored with its own cantidad increased. A cantidadMax of 0
        // means no limit.
        boolean excedeMaximo = false;

        if (!productos.isEmpty()) {
            int encontrado = encontrado(p);

            if (encontrado != -1) {
                // Example: with cantidadMax 5 and 4 already stored, adding 2 would make 6. The
                // method then returns true and leaves the entry unchanged. The limit is only
                // checked for products already in the list.
                if (productos.get(encontrado).cantidadMax != 0 && productos.get(encontrado).cantidadMax < (productos.get(encontrado).cantidad + cantidad)) { //Si hay un máximo y la nueva cantidad lo supera, no se añade
                    excedeMaximo = true;
                } else if (productos.get(encontrado).cantidadMax == 0 || productos.get(encontrado).cantidadMax >= (productos.get(encontrado).cantidad + cantidad)) { //Si cumplo condiciones añado o sumo cantidad
                    productos.get(encontrado).cantidad = productos.get(encontrado).cantidad + cantidad;
                }
            } else if (encontrado == -1) {
                p.cantidad = p.cantidad + cantidad;
                productos.add(p);
            }
        } else if (productos.isEmpty()) {
            p.cantidad = p.cantidad + cantidad;
            productos.add(p);
        }

        return excedeMaximo;
    }

    /**
     * Cantidad de productos de la categoría indicada que hay en la tarjeta
     *
     * @param categoriaId categoría de producto
     * @return cantidad de productos
     */
    public int cantidadCategoriaRestauracion(int categoriaId) {
        int cantidad = 0;

        // Sums cantidad rather than counting entries, so 2 entries of 3 each give 6.
        for (int k = 0; k < productos.size(); k++) {
            if (productos.get(k).categoriaId == categoriaId) {
                cantidad = cantidad + productos.get(k).cantidad;
            }
        }

        return cantidad;
    }

    /**
     * Get total quantity of products of a promotion.
     *
     * @param promoCodigo id of the promotion
     * @return total quantity of products of this promotion
     */
    public int totalProductosPromocion(String promoCodigo) {
        int cantidad = 0;

        for (int k = 0; k < productos.size(); k++) {
            // Only products with productoTipoId 3 count. Their promoCodigo must be non-null.
            if (productos.get(k).productoTipoId == 3 && productos.get(k).promoCodigo.equals(promoCodigo)) {
                cantidad = cantidad + productos.get(k).cantidad;
            }
        }

        return cantidad;
    }

    /**
     * Comprueba segun un array de productos, si el producto ya ha sido agregado al carrito.
     *
     * @param producto Producto a comprobar
     * @return -1 si no está en la lista, o la posición de la lista en caso contrario
     * */
    private int encontrado(Producto producto) {
        // The loops never break, so the last matching index wins. The id and nombre of stored
        // products must be non-null.
        int numeroProducto;
        numeroProducto = -1;

        //Resto de tipos de producto: sólo por id y nombre.
        if (producto.productoTipoId != 34
                && producto.productoTipoId != 35
                && producto.productoTipoId != 36) {
            int i = 0;
            while (i < productos.size()) {
                if (productos.get(i).id.equals(producto.id) && productos.get(i).nombre.equals(producto.nombre)) { //Si el id del que vamos a insertar es igual al de algún producto ya insertado...
                    numeroProducto = i;
                }
                i++;
            }
        }

        //Tipos 35 y 36: se compara también la fecha de uso
        if (producto.productoTipoId == 35
                || producto.productoTipoId == 36) {
            int posicion = 0;
            while (posicion < productos.size()) {
                if (productos.get(posicion).id.equals(producto.id) && productos.get(posicion).fechaUso.equals(producto.fechaUso) && productos.get(posicion).nombre.equals(producto.nombre)) { //Si el id del que vamos a insertar es igual al de algún producto ya insertado...
                    numeroProducto = posicion;
                }
                posicion++;
            }
        }

        // Tipo 34: por id y nombre
        if (producto.productoTipoId == 34) {
            int posicion = 0;
            while (posicion < productos.size()) {
                if (productos.get(posicion).id.equals(producto.id) && productos.get(posicion).nombre.equals(producto.nombre)) {
                    numeroProducto = posicion;
                }
                posicion++;
            }
        }

        return numeroProducto;
    }

    @Override
    public String toString() {
        return "TarjetasCarrito{" +
                "numero='" + numero + '\'' +
                ", alias='" + alias + '\'' +
                '}';
    }

}
