/*
 * Gives ExoPlayer the container extractors to try when it probes a media stream: MP3, MP4 and
 * ADTS, each with flags set to 0.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;

public final class EffectChainFactory implements ExtractorsFactory
{
    public static final EffectChainFactory INSTANCE = new EffectChainFactory();

    @Override
    public Extractor[] createExtractors()
    {
        final String tag = PlayerMediaBrowserService.TAG;
        // A new array of new extractor instances is built on every call, because extractors hold
        // parsing state for one stream and cannot be shared.
        return new Extractor[] {
                new Mp3Extractor(0),
                new Mp4Extractor(0),
                new AdtsExtractor(0)
        };
    }
}
