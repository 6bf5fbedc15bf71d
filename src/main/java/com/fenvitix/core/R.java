package com.fenvitix.core;

public final class R {
    private R() {
    }
}
