package it.mice.voila.runtime.entity;

/**
 * Elemento della lista delle date di una HistoryView.
 */
public class HistoryViewDate {
}
