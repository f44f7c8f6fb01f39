package app.search;

import androidx.fragment.app.Fragment;

/**
 * A search page of the home screen; resuming it makes the home pager dispatch window insets again.
 */
public class FloatingSearchFragment extends Fragment {
}
