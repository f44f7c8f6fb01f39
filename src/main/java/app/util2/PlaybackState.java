/*
 * Each constant carries its picture type byte as code; read code rather than ordinal(), since
 * ILLUSTRATION has ordinal 17 but code 0x12, 18, and the enum offers no reverse lookup.
 */
package app.util2;

/**
 * The picture types of an ID3 attached picture (APIC) frame, with their codes.
 */
public enum PlaybackState {
    OTHER(0x00),
    FILE_ICON(0x01),
    OTHER_FILE_ICON(0x02),
    COVER_FRONT(0x03),
    COVER_BACK(0x04),
    LEAFLET(0x05),
    MEDIA(0x06),
    LEAD_ARTIST(0x07),
    ARTIST(0x08),
    CONDUCTOR(0x09),
    BAND(0x0A),
    COMPOSER(0x0B),
    LYRICIST(0x0C),
    RECORDING_LOCATION(0x0D),
    DURING_RECORDING(0x0E),
    DURING_PERFORMANCE(0x0F),
    SCREEN_CAPTURE(0x10),
    ILLUSTRATION(0x12),
    BAND_LOGO(0x13),
    PUBLISHER_LOGO(0x14);

    public final int code;

    PlaybackState(int code) {
        this.code = code;
    }
}
