package com.peltario.appAstun.objects;

public enum  Status {
    RUNNING,
    SUCCESS,
    FAILED
}
