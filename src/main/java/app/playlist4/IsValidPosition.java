package app.playlist4;

import androidx.recyclerview.widget.RecyclerView;

import util.function.q_2;

/**
 * Same test as IsValidIndex, since RecyclerView.NO_POSITION is -1.
 */
public final class IsValidPosition implements q_2 {

	public static final IsValidPosition INSTANCE = new IsValidPosition();

	/*
	 * Checks if the given position is not NO_POSITION.
	 */
	@Override
	public boolean a(int position) {
		return position != RecyclerView.NO_POSITION;
	}

}
