/*
 * Exposes the agenda events for an optional category as a paged list. buscar installs a new
 * LivePagedListBuilder whose factory creates an AgendaDataSource for that category, and userList
 * relays each list the builder emits. Each data source loads pages forward only, numbered from 1.
 * Every fetch posts LOADED or FAILED to that source's own networkState.
 */
package com.peltario.appAstun.datasources;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PageKeyedDataSource;
import androidx.paging.PagedList;

import com.google.firebase.iid.FirebaseInstanceId;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.objects.NetworkState;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Agenda;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaAgenda;

import java.util.ArrayList;

/**
 * Agenda events paged from WebService.agenda, one server page per load. networkState follows the
 * data source of the list last delivered by userList, so LOADED for a search arrives only after
 * its list; a new search first delivers null, so the adapter takes the new list at once.
 */
public class AgendaViewModel extends ViewModel {

    /**
     * Also sent to the server as the page length, so each server page becomes one paging-library
     * page.
     */
    private static final int PAGE_SIZE = 20;

    public final MediatorLiveData<PagedList<Agenda>> userList = new MediatorLiveData<>();
    public final LiveData<NetworkState> networkState;

    private final MainApplication mainApplication;
    /**
     * With no placeholders the list holds only loaded items. The initial load size equals the page
     * size, so the first load is exactly server page 1.
     */
    private final PagedList.Config config = new PagedList.Config.Builder()
            .setPageSize(PAGE_SIZE)
            .setInitialLoadSizeHint(PAGE_SIZE)
            .setEnablePlaceholders(false)
            .build();
    /**
     * The current source of userList, kept so the next search can detach it.
     */
    private LiveData<PagedList<Agenda>> paginas;

    public AgendaViewModel(MainApplication mainApplication) {
        this.mainApplication = mainApplication;
        // While userList holds null the mapping returns no source, so no state of an earlier
        // search is followed.
        networkState = Transformations.switchMap(userList,
                lista -> lista == null ? null : ((AgendaDataSource) lista.getDataSource()).networkState);
        // Starts loading every category as soon as the view model exists.
        buscar(null);
    }

    /**
     * Loads the events of a category from the first page; null means every category.
     */
    public void buscar(final Integer categoriaId) {
        // On the first call paginas is null, so no null list is delivered then.
        if (paginas != null) {
            userList.removeSource(paginas);
            userList.setValue(null);
        }
        paginas = new LivePagedListBuilder<>(new DataSource.Factory<Integer, Agenda>() {
            @NonNull
            @Override
            public DataSource<Integer, Agenda> create() {
                // The factory can be asked for a new source more than once; each one gets the same
                // category.
                return new AgendaDataSource(mainApplication, categoriaId);
            }
        }, config).build();
        userList.addSource(paginas, userList::setValue);
    }

    private static class AgendaDataSource extends PageKeyedDataSource<Integer, Agenda> {

        /**
         * Belongs to one data source. Only loadAfter posts LOADING; the first page posts only
         * LOADED or FAILED.
         */
        final MutableLiveData<NetworkState> networkState = new MutableLiveData<>();
        private final MainApplication mainApplication;
        private final Integer categoriaId;

        AgendaDataSource(MainApplication mainApplication, Integer categoriaId) {
            this.mainApplication = mainApplication;
            this.categoriaId = categoriaId;
        }

        @Override
        public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, Agenda> callback) {
            RespuestaAgenda.Resultado resultado = cargar(1);
            if (resultado == null) {
                // On failure the list is empty and the next key is null, so no further page is
                // requested.
                callback.onResult(new ArrayList<>(), null, null);
            } else {
                // The previous key is always null, so loadBefore is never needed.
                callback.onResult(resultado.eventos, null, siguiente(resultado, 1));
            }
        }

        @Override
        public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Agenda> callback) {
        }

        @Override
        public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Agenda> callback) {
            networkState.postValue(NetworkState.LOADING);
            RespuestaAgenda.Resultado resultado = cargar(params.key);
            // On failure the callback is not called; only FAILED is posted, from cargar.
            if (resultado != null) {
                callback.onResult(resultado.eventos, siguiente(resultado, params.key));
            }
        }

        /**
         * With totalPages 3, page 2 gives 3 and page 3 gives null, which ends the list; a missing
         * totalPages ends it at once.
         */
        private static Integer siguiente(RespuestaAgenda.Resultado resultado, int pagina) {
            return resultado.totalPages != null && pagina < resultado.totalPages ? pagina + 1 : null;
        }

        /**
         * The FCM token, or null when Firebase has none to give.
         */
        private static String token() {
            try {
                return FirebaseInstanceId.getInstance().getToken();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Fetches one page and posts LOADED, or FAILED and returns null.
         */
        private RespuestaAgenda.Resultado cargar(int pagina) {
            try {
                String ticket = mainApplication.getLoginPersist().ticket;
                Contacto contacto = mainApplication.getContactoPersist();
                // Without a stored contact the request carries a null contact id.
                Integer idContacto = contacto != null ? contacto.id : null;

                RespuestaAgenda respuesta = WebService.agenda(ticket, token(), idContacto, null, categoriaId, pagina, PAGE_SIZE);
                // All four checks must pass; for example, error "0" with null eventos still counts
                // as a failure.
                if (respuesta != null && "0".equals(respuesta.error) && respuesta.resultado != null && respuesta.resultado.eventos != null) {
                    networkState.postValue(NetworkState.LOADED);
                    return respuesta.resultado;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached both after an exception and after a rejected answer.
            networkState.postValue(NetworkState.FAILED);
            return null;
        }
    }
}
