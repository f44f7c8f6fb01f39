/*
 * Maps three ID3 frame kinds to the four-character frame ids held in id.
 */
package app.util2;

public enum Id3FrameType {
    ATTACHED_PICTURE("APIC"),
    YEAR("TYER"),
    COPYRIGHT_MESSAGE("TCOP");

    public final String id;

    Id3FrameType(final String id) {
        this.id = id;
    }
}
