/* Stand-in for the maker's it.jrc.dispatcher library (not served by any registry): written from its callers. */
package it.jrc.dispatcher;

/**
 * Told by the Dispatcher when a queue holds as many messages as the size it was set for.
 */
public interface QAlert {
	public void qSize(String queue, int size);
}
