package com.rd.draw.controller;

import com.rd.animation.data.Value;
import com.rd.draw.data.Indicator;
import com.rd.draw.drawer.Drawer;

public class DrawController {

    public a a;
    public Drawer b;
    public ClickListener d;
    public Indicator c;

    public interface ClickListener {
        void a(int position);
    }

    public DrawController(Indicator attributes) {
        this.c = attributes;
        // c keeps the given attributes; b is built from them here.
        b = new Drawer(attributes);
    }
}
