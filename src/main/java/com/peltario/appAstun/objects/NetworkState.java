package com.peltario.appAstun.objects;

/**
 * Loading state of a paged list. Each state is a single shared instance, compared by identity.
 */
public class NetworkState {

    public static final NetworkState LOADED = new NetworkState(Status.SUCCESS);
    public static final NetworkState LOADING = new NetworkState(Status.RUNNING);
    public static final NetworkState FAILED = new NetworkState(Status.FAILED);

    private final Status status;

    private NetworkState(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
