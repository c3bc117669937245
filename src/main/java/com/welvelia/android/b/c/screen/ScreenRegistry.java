package com.welvelia.android.b.c.screen;

import com.welvelia.android.app.PageHost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Registry for the views managed by the navigator
 */
public class ScreenRegistry extends HashMap<String, PageHost> {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ScreenRegistry.class);

    /**
     * Fallback factory to be used when no explicit screen has been found in the
     * map
     */
    protected SoftReference<ScreenFactory> fallback;

    /**
     * Initialize the screen registry for the current application
     */
    public ScreenRegistry() {
        // Starting with a reference to null lets fallback.get() be called before any setFallback.
        this.fallback = new SoftReference<ScreenFactory>(null);
    }

    /**
     * Find a registered screen controller matching the current description
     * associated to the provided key
     * 
     * @param key
     *            Key to use for the lookup. 
     *            Use the string implied by the embedded URI path of
     *            the intent as the key to ensure a unique consistent behaviour.
     * @return The desired screen controller matching the provided input key,
     *         providing fallback in case the key is too long to provide a successful lookup.
     */
    public PageHost findScreen(final Object key) {
        PageHost result = null;
        if (key instanceof String) {
            // Retrieve the unique item from the stored map
            final String descriptor = (String) key;
            result = super.get(descriptor);

            if (result == null) {
                // If the fallback factory is available, use it
                if (fallback.get() != null) {
                    // The factory is asked again at each parent level of the walk below, each time
                    // with the shortened descriptor.
                    result = fallback.get().createScreen(descriptor);

                    // A created screen is stored under its own getPermissions keys. If those keys
                    // omit descriptor, the next lookup asks the factory again.
                    if (result != null) {
                        // Respond with the screen, but register it for future use:
                        registerScreens(result);
                        return result;
                    }
                }

                // Check matching for the smaller keys (fallback case)
                if (descriptor.length() < 2) {
                    // 1-character path: no more chance for matching
                    result = null;
                } else {
                    // Walks up one path level per call: "/a/b/c" → "/a/b" → "/a". In "/a" the
                    // slash sits at index 0, so the root is never tried.
                    final int idxNext = descriptor.lastIndexOf('/');
                    if (idxNext >= 1) {
                        // A path separator was found: look up the parent path
                        result = findScreen(descriptor.substring(0, idxNext));
                    } else {
                        // We do not have a next element to be searched for
                        result = null;
                    }
                }
            }
        } else {
            // Do nothing if the provided object is no string
            result = null;
        }

        return result;
    }

    /**
     * Destroy all the pages, calling the proper callbacks to free the resources
     */
    public void destroyAll() {
        // values() holds one entry per key, so a host registered under several keys is called once
        // per key.
        for (final PageHost pageHost : values()) {
            pageHost.onPageDestroyed();
        }
    }

    /**
     * Set up a fallback factory
     * 
     * @param genericFactory
     *            The factory to be used in last resort for generating a new
     *            screen if none is found for the corresponding key
     */
    public void setFallback(final ScreenFactory genericFactory) {
        // Only a soft reference is kept, so the caller must keep the factory strongly reachable.
        // Otherwise it may be collected, and the fallback step silently stops.
        fallback = new SoftReference<ScreenFactory>(genericFactory);
    }

    /**
     * Register a bunch of new views into the current navigator
     * 
     * @param views
     *            The list of views to be registered. The keys used for the look
     *            ups are the ones provided by the <code>getPermissions()</code>
     *            method.
     */
    public void registerScreens(final PageHost... views) {
        for (final PageHost view : views) {
            final String[] keys = view.getPermissions();
            for (final String key : keys) {
                // A key already present is overwritten, so the last registered view wins.
                super.put(key, view);
            }
        }
    }

    @Override
    public PageHost get(final Object key) {
        // get() goes through findScreen, so it returns parent-path or factory matches and returns
        // null for non-String keys. containsKey still checks exact keys only.
        return findScreen(key);
    }
}
