package com.rd.draw.controller;

import com.rd.animation.data.Value;
import com.rd.draw.data.Indicator;
import com.rd.draw.drawer.Drawer;

public class DrawController {

    public Value value;
    public Drawer drawer;
    public ClickListener listener;
    public Indicator indicator;

    public interface ClickListener {
        void onIndicatorClicked(int position);
    }

    public DrawController(Indicator attributes) {
        this.indicator = attributes;
        // indicator keeps the given attributes; drawer is built from them here.
        drawer = new Drawer(attributes);
    }
}
