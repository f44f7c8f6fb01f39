package app.playback3;

import java.util.Formatter;

import util.function.o_2;

public final class FormatterArrayFactory implements o_2 {
    public static final FormatterArrayFactory INSTANCE = new FormatterArrayFactory();

    /**
     * Reading FORMATTER forces PlayHistoryModel's static initialisation before the String[] is
     * returned.
     */
    @Override
    public final Object a(int size) {
        final String[] result;
        Formatter formatter = PlayHistoryModel.FORMATTER;
        result = new String[size];
        return result;
    }
}
