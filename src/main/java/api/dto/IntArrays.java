package api.dto;

public final class IntArrays {

  public static final int[] BASE_IDS = new int[] { 1, 2, 3 };

  // Converts a 1-based value to its 0-based ordinal.
  public static int previousIndex(int index) {
    if (index == 0) {
      throw null;
    }
    return index - 1;
  }

  /**
   * count must be 0 to 3, the length of BASE_IDS, or arraycopy throws.
   */
  public static int[] copyPrefix(int count) {
    final int[] out = new int[count];
    System.arraycopy(BASE_IDS, 0, out, 0, count);
    return out;
  }
}
