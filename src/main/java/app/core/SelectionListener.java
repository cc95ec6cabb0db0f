package app.core;

/**
 * Row menu callback of the media list adapters.
 */
public interface SelectionListener {
}
