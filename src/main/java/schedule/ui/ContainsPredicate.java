package schedule.ui;

public final class ContainsPredicate implements w1.a0_2<String> {
  public final String needle;
  
  public ContainsPredicate(String needle) {
    this.needle = needle;
  }
  
  @Override
  public final boolean test(String text) {
    // Case-sensitive. Callers lowercase both sides beforehand.
    return text.contains(needle);
  }
}
