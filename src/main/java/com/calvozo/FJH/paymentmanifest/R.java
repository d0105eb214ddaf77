package com.calvozo.fjh.paymentmanifest;

public final class R {

    private R() {
    }
}
