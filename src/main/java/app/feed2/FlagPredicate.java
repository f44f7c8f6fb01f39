/*
 * Tests whether the parser's current element has an attribute, named by the item's label, whose
 * value is exactly "1"; an absent attribute gives false.
 */
package app.feed2;

import org.xmlpull.v1.XmlPullParser;
import com.annimon.stream.function.Predicate;

public final class FlagPredicate implements Predicate<ScheduleLoader.Slot.Special> {
	public final XmlPullParser parser;

	public FlagPredicate(XmlPullParser parser) {
		this.parser = parser;
	}

	@Override
	public boolean test(ScheduleLoader.Slot.Special item) {
		return "1".equals(parser.getAttributeValue(null, item.label));
	}
}
