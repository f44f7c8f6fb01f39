/*
 * Maps a show to an archive row under a header for its first character, creating each header once
 * in the shared map and reusing it for later shows.
 */
package app.archive;

import android.text.TextUtils;

import com.einzelcode.woofmoo.R;

import app.feed2.ScheduleLoader;
import androidx.collection.ArrayMap;
import app.ui.headers.CharacterSubheaderItem;
import app.ui.headers.SubheaderItem;
import com.annimon.stream.function.Function;

public final class ItemSectionMapper implements Function<ScheduleLoader.Show, ArchiveShowItem> {
    public final EpisodeAdapter adapter;
    public final ArrayMap<Integer, SubheaderItem> sections;

    public ItemSectionMapper(EpisodeAdapter adapter, ArrayMap<Integer, SubheaderItem> sections) {
        this.adapter = adapter;
        this.sections = sections;
    }

    @Override
    public ArchiveShowItem apply(ScheduleLoader.Show show) {
        EpisodeAdapter adapter = this.adapter;
        ArrayMap<Integer, SubheaderItem> sections = this.sections;
        String title;
        // A non-empty sortTitle wins over the display title for grouping.
        if (TextUtils.isEmpty(show.sortTitle)) {
            title = show.title;
        } else {
            title = show.sortTitle;
        }
        // shows without a title are grouped after every real character
        int codePoint;
        if (TextUtils.isEmpty(title)) {
            codePoint = Character.MAX_CODE_POINT;
        } else {
            // codePointAt reads a whole surrogate pair, so a character outside the Basic
            // Multilingual Plane keys by its full code point; there is no case folding, so "a" and
            // "A" get separate headers.
            codePoint = title.codePointAt(0);
        }
        // Every digit shares one key, so "1984" and "2 Many" fall under the same header.
        if (Character.isDigit(codePoint)) {
            codePoint = CharacterSubheaderItem.DIGIT_CODE_POINT;
        }
        // The cast requires only CharacterSubheaderItem under code-point keys; the pinned header
        // lives at -1, which no code point equals.
        SubheaderItem header = (CharacterSubheaderItem) sections.get(codePoint);
        if (header == null) {
            header = new CharacterSubheaderItem(adapter.showEmpty, codePoint, 2);
            // New headers align with the content guideline; updateEpisodes later sets the first
            // header's dividerStart to 0.
            header.topConstraint = R.id.guideline_start_content;
            header.dividerStart = R.id.guideline_start_content;
            sections.put(codePoint, header);
        }
        return new ArchiveShowItem(header, show);
    }
}
