package com.synero.billing;

public final class R {
    private R() {
    }
}
