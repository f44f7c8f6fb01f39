// Stand-in for com.rd.animation.data.Value (PageIndicatorView 1.0.x, not served here).
// The type of DrawController's animation value; no member is called.
package com.rd.animation.data;

public interface Value {
}
