package app.settings;

public final class BubbleFactory implements w1.i_2 {
    public final AboutFragment fragment;

    public BubbleFactory(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object apply(Object o) {
        u0.b_2.l_2 property = (u0.b_2.l_2) o;
        u0.d_2 animation = new u0.d_2(fragment.logoView, property, 1.0F);
        u0.e_2 spring = animation.s;
        spring.b(50.0F);
        spring.a(0.2F);

        return animation;
    }
}
