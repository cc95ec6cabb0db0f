package app.core;

/**
 * Row click callback of the media list adapters.
 */
public interface ItemClickListener {
}
