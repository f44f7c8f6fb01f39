package app.media;

/**
 * Supplies the subtitle text a component wants to show.
 */
public interface SubtitleProvider {

    CharSequence getSubtitle();

}
