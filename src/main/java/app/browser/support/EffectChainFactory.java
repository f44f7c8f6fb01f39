package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import s7.i_2;

import w7.c_2;

/**
 * Builds a new three-element array on every call, so no instances are shared between callers.
 */
public final class EffectChainFactory implements i_2
{
    public static final EffectChainFactory INSTANCE = new EffectChainFactory();

    @Override
    public s7.g_2[] a()
    {
        final String tag = PlayerMediaBrowserService.TAG;
        return new s7.g_2[] {
                new c_2(0),
                new x7.g_2(0),
                new z7.c_2(0L, 0)
        };
    }
}
