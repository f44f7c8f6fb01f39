/*
 * Immutable holder for the values parsed from a fmt chunk: channel count, sample rate, byte rate,
 * block alignment and bits per sample, together with the encoding constant chosen for them.
 */
package wav;

/**
 * The fields of a WAVE file's fmt chunk, with the PCM encoding they map to.
 */
public final class WavFormat {
    public final int numChannels;
    public final int sampleRate;
    public final int byteRate;
    public final int blockAlignment;
    public final int bitsPerSample;
    public final int encoding;

    public WavFormat(final int numChannels, final int sampleRate, final int byteRate, final int blockAlignment, final int bitsPerSample, final int encoding) {
        this.numChannels = numChannels;
        this.sampleRate = sampleRate;
        this.byteRate = byteRate;
        this.blockAlignment = blockAlignment;
        this.bitsPerSample = bitsPerSample;
        this.encoding = encoding;
    }
}
