/*
 * Orders Map entries with Integer keys from largest to smallest by passing b's key before a's to
 * compareValues; null keys sort last.
 */
package app.liveness;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class DescendingKeyComparator<T> implements Comparator {

  @Override
  public final int compare(Object a, Object b) {
    return ComparisonsKt.compareValues((Integer) ((Map.Entry) b).getKey(), (Integer) ((Map.Entry) a).getKey());
  }
}
