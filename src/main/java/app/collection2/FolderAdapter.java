/*
 * Supplies the rows of a single-choice folder list. Each row is either a folder from the folders
 * list or, when allowNew is set, one extra row at the end that offers to add a new folder.
 * getItemKind decides the kind of each position, and getCount, getItem, getItemId, getItemViewType
 * and getView all branch on it. All rows share one layout. Kind-specific text and images are set
 * once when a row is inflated, while the folder icon, colors, count text and typeface are
 * refreshed on every bind. A null folders list yields no rows at all, not even the add row.
 */
package app.collection2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import discogs.DiscogsRequests.ModelParsers.Folder;

import com.einzelcode.woofmoo.R;

import java.lang.ref.WeakReference;
import java.util.List;

import app.util2.ColorUtils;
import app.util2.ViewUtils2;

/**
 * A list view adapter that manages Discogs user collection folders.
 */
public final class FolderAdapter extends BaseAdapter {
    /**
     * The ordinals double as view types in getItemViewType, and getViewTypeCount counts the
     * constants. Reordering or adding constants therefore changes the view types.
     */
    public enum ItemKind {
        /**
         * A collection folder.
         */
        FOLDER,
        /**
         * An option to add a new folder.
         */
        NEW_FOLDER
    }

    /**
     * Held weakly so the adapter does not keep the context alive. getView returns null if the
     * context has been collected by the time a new row must be inflated.
     */
    public final WeakReference<Context> context;
    public final boolean allowNew;
    /**
     * Null until setFolders is called. getCount treats null as zero rows and isEmpty treats it as
     * empty.
     */
    public List<Folder> folders;

    /**
     * Returns null for the add row, or whenever folders is null.
     */
    public Folder getFolder(int position) {
        return (Folder) getItem(position);
    }

    /**
     * With allowNew, only the last position is NEW_FOLDER. For example, with 3 folders getCount is
     * 4, so positions 0 to 2 are FOLDER and position 3 is NEW_FOLDER. Without allowNew, every
     * position is FOLDER.
     */
    public ItemKind getItemKind(int position) {
        return !allowNew ? ItemKind.FOLDER
                : (position != getCount() - 1
                ? ItemKind.FOLDER
                : ItemKind.NEW_FOLDER);
    }

    public void setFolders(final List<Folder> folders) {
        // Only identity is compared. Passing the same list instance again does not notify
        // observers, even if its contents have changed.
        if (folders == this.folders) {
            return;
        }
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The add row is counted only when a list is present, so the option to add a folder stays
        // hidden until folders have been loaded.
        return folders == null ? 0 : folders.size() + (allowNew ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        if (folders == null) {
            return null;
        }
        switch (getItemKind(position)) {
            case FOLDER:
                // Folder positions map directly onto list indices because the add row always comes
                // after the folders.
                return folders.get(position);
            case NEW_FOLDER:
                return null;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public long getItemId(int position) {
        switch (getItemKind(position)) {
            case FOLDER:
                // Folder ids are used as row ids and the add row uses -1. hasStableIds depends on
                // each id staying with the same folder.
                return getFolder(position).id;
            case NEW_FOLDER:
                return -1L;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItemKind(position).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // Recorded before convertView is replaced, so the later one-time setup knows whether the
        // row was freshly inflated.
        boolean convertExists = convertView != null;

        final ItemKind itemKind = getItemKind(position);

        View view = convertView;
        if (!convertExists) {
            Context context = this.context.get();
            if (context == null) {
                return null;
            }

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // The container is passed only for layout parameters. The row is not attached to it,
            // because the list attaches it.
            view = layoutInflater.inflate(R.layout.item_dialog_default, container, false);
        }

        ImageView imageView = ViewCompat.requireViewById(view, R.id.image);
        final TextView text1 = ViewCompat.requireViewById(view, R.id.text_primary);
        TextView text2 = ViewCompat.requireViewById(view, R.id.text_secondary);

        // individualised initialization of newly inflated views
        if (!convertExists) {
            // Zero means leave unset. FOLDER rows keep zero here because their icon and text are
            // set further down on every bind. Recycled rows have the same view type as the current
            // kind, so this one-time setup still applies to them.
            int imageDrawableId = 0, text1Id = 0;
            // The oval background is set once here and tinted per folder further down.
            imageView.setBackgroundResource(R.drawable.shape_oval_black);
            switch (itemKind) {
                case FOLDER:
                    break;
                case NEW_FOLDER:
                    imageDrawableId = R.drawable.ic_add_black_24dp;
                    text1Id = R.string.action_add_new_folder;
                    break;
                default:
                    throw new IllegalStateException();
            }
            if (imageDrawableId != 0) {
                imageView.setImageResource(imageDrawableId);
            }
            if (text1Id != 0) {
                text1.setText(text1Id);
            }
        }

        Context context = view.getContext();
        CharSequence primaryText;
        String secondaryText = null;
        switch (itemKind) {
            case FOLDER:
                Folder folder = getFolder(position);

                primaryText = folder.name;

                // The count selects the plural form and is also formatted into it, so a count of 1
                // uses the singular form.
                String template = context.getResources()
                        .getQuantityString(R.plurals.count_collection_entries,
                                folder.count, folder.count);
                secondaryText = template;

                final ColorStateList imageTintList, imageBackgroundTintList;
                final int imageDrawableId, textFamilyId;
                // Folders with id 0 or 1 get the alert icon, the italic font and colors from the
                // theme. Every other folder gets the regular folder icon and font.
                if (folder.id != 0L && folder.id != 1L) {
                    imageDrawableId = R.drawable.ic_folder_black_24dp;
                    textFamilyId = R.font.lato_regular;
                    // Both tints are computed from the folder name, the icon tint from the primary
                    // palette and the background tint from the light palette.
                    imageTintList = ColorStateList.valueOf(ColorUtils.colorForKey(folder.name, ColorUtils.Palette.PRIMARY));
                    imageBackgroundTintList = ColorStateList.valueOf(ColorUtils.colorForKey(folder.name, ColorUtils.Palette.LIGHT));
                } else {
                    imageDrawableId = R.drawable.ic_ext_mdi_folder_alert_black_24dp;
                    textFamilyId = R.font.lato_regular_italic;

                    // Resolves the theme's secondary text color and button color. The typed array
                    // is recycled in finally, so it is released even if reading a color fails.
                    TypedArray typedArray = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary, R.attr.colorButtonNormal });
                    try {
                        imageTintList = typedArray.getColorStateList(0);
                        imageBackgroundTintList = typedArray.getColorStateList(1);
                    } finally {
                        typedArray.recycle();
                    }
                }
                imageView.setImageResource(imageDrawableId);
                imageView.setImageTintList(imageTintList);
                imageView.setBackgroundTintList(imageBackgroundTintList);

                // start loading the typeface
                ResourcesCompat.getFont(context, textFamilyId, new ResourcesCompat.FontCallback() {
                    @Override
                    public void onFontRetrieved(Typeface tf) {
                        text1.setTypeface(tf);
                    }

                    @Override
                    public void onFontRetrievalFailed(int failReason) {
                    }
                }, null);
                break;
            case NEW_FOLDER:
                primaryText = context.getText(R.string.action_add_new_folder);
                break;
            default:
                throw new IllegalStateException();
        }
        text1.setText(primaryText);
        // The add row passes a null secondary text here.
        ViewUtils2.setTextOrHide(text2, secondaryText);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return ItemKind.values().length;
    }

    @Override
    public boolean isEmpty() {
        // An empty but non-null list with allowNew off has zero rows, yet it does not count as
        // empty.
        return folders == null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * No folders are set yet, so the list shows nothing until setFolders provides a list.
     */
    public FolderAdapter(Context context, boolean allowNew) {
        super();
        this.context = new WeakReference<>(context);
        this.allowNew = allowNew;
    }
}
