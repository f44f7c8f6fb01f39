/*
 * Builds provider values for a schedule Show from the stored Context and the show's id, title,
 * sort title, DJ names and description.
 */
package app.media;

import android.content.Context;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Function;

public final class ContextArgsMapper implements Function {

    public final Context context;

    public ContextArgsMapper(Context context) {
        this.context = context;
    }

    @Override
    public final Object apply(Object arg0) {
        // The last three arguments are fixed at null, null and false for every show.
        return ProviderBatchOps.ShowValuesTask.buildShowValues(context, ((ScheduleLoader.Show) arg0).showId, ((ScheduleLoader.Show) arg0).title, ((ScheduleLoader.Show) arg0).sortTitle, ((ScheduleLoader.Show) arg0).djNames, ((ScheduleLoader.Show) arg0).description, null, null, false);
    }
}
