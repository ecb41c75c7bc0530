/*
 * Provides a collector that returns a stream's first element, or null when the stream is empty.
 */
package de.selsavel.utils;

import java.util.stream.Collector;
import java.util.stream.Collectors;

public class StreamUtils {
  private StreamUtils() {
  }

  public static <T> Collector<T, ?, T> singleValue() {
    // Buffers every element into a list; any after the first are ignored.
    return Collectors.collectingAndThen(Collectors.toList(), list -> list.isEmpty() ? null : list.get(0));
  }
}
