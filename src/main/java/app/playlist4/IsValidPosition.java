package app.playlist4;

import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.function.IntPredicate;

/**
 * Same test as IsValidIndex, since RecyclerView.NO_POSITION is -1.
 */
public final class IsValidPosition implements IntPredicate {

	public static final IsValidPosition INSTANCE = new IsValidPosition();

	/*
	 * Checks if the given position is not NO_POSITION.
	 */
	@Override
	public boolean test(int position) {
		return position != RecyclerView.NO_POSITION;
	}

}
