package com.calvira.arcogram;

// Minimal application R class.
public final class R {
    private R() {
    }
}
