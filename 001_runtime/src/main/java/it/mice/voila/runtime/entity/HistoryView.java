/*
 * Mutable holder for a collection of HistoryViewDate entries, starting as an empty ArrayList.
 */
package it.mice.voila.runtime.entity;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryView {
  
  private Collection<HistoryViewDate> historyDates = new ArrayList<HistoryViewDate>();

  public Collection<HistoryViewDate> getHistoryDates() {
    return historyDates;
  }

  /**
   * Replaces the reference; null is not rejected.
   */
  public void setHistoryDates(Collection<HistoryViewDate> historyDates) {
    this.historyDates = historyDates;
  }
}
