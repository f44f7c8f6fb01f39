package com.rd.draw.controller;

import ld.a;

public class DrawController {

    public a a;
    public rd.a b;
    public ClickListener d;
    public qd.a c;

    public interface ClickListener {
        void a(int position);
    }

    public DrawController(qd.a attributes) {
        this.c = attributes;
        // c keeps the given attributes; b is built from them here.
        b = new rd.a(attributes);
    }
}
