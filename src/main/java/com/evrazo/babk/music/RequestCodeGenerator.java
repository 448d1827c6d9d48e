package com.evrazo.babk.music;

import java.util.concurrent.atomic.AtomicInteger;

// request codes for pending intents, each one new in this process
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        // The first call returns 1. Values turn negative after Integer.MAX_VALUE.
        return lastCode.incrementAndGet();
    }
}
