package com.welvelia.android.b.c.navigation;

import android.os.Bundle;

import com.welvelia.android.app.PageHost;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Iterator;
import java.util.Stack;

/**
 * A stack of screen paths for the use by the navigator
 */
public class NavigationStack {

    /**
     * Item which is stored in the stack representing a screen along with its arguments
     */
    public static final class StackEntry {

        /**
         * Key for the screen entry
         */
        public final String screenKey;

        /**
         * Arguments passed to the screen identified by this entry
         */
        public final Bundle args;

        /**
         * Saved state of this entry, the state will be restored if the back
         * navigation moves the screen once again to the top of the navigation
         */
        public Bundle savedState;

        /**
         * Placement hint for this particular entry, in the layout. A value of
         * {@code null} means that the placement remains unknown.
         */
        public PageHost.PageLayout placement;

        /**
         * Simple Constructor initializing all fields in the navigation stack entry
         * 
         * @param key
         *            The key for the screen entry
         * @param parameters
         *            The arguments to be passed to the view when it is to be launched again
         */
        public StackEntry(final String key, final Bundle parameters) {
            // args is kept by reference, not copied. savedState and placement start null.
            this.screenKey = key;
            this.args = parameters;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Logger for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(NavigationStack.class);

    /**
     * Internal stack of the navigation entries
     */
    protected final Stack<StackEntry> entries;

    /**
     * Basic constructor used to initialize empty entries. Implemented as a
     * {@code Stack}
     */
    public NavigationStack() {
        entries = new Stack<StackEntry>();
    }

    /**
     * Pop the last view from the current stack
     * 
     * @return The last view which was introduced in the navigation chain or
     *         {@code null} if the stack was empty
     */
    public StackEntry popEntry() {
        // An empty stack yields null instead of the EmptyStackException that pop() would throw.
        return entries.isEmpty() ? null : entries.pop();
    }

    /**
     * Remove all the known screens for the provided placement type
     * 
     * @param placement
     *            Placement to be used when looking for navigation
     *            entries to be removed
     */
    public void removeByPlacement(final PageHost.PageLayout placement) {
        // Check the internal states, looking for the provided placement
        // and drop all the matching entries
        synchronized (entries) {
            // All matches are removed, whatever their depth in the stack.
            for (final Iterator<StackEntry> eIt = entries.iterator(); eIt.hasNext();) {
                final StackEntry e = eIt.next();
                // Placements are compared by enum identity. A null placement removes every entry
                // that still has no placement.
                if (e.placement == placement) {
                    eIt.remove();
                }
            }
        }
    }

    /**
     * Update the state for the provided screen. Only the first entry matching the specified screen
     * is updated
     * 
     * @param screenKey
     *            The key of the screen which state is updated
     * @param newState
     *            The state to be assigned to the screen registered inside the navigation stack. for
     *            the specified key
     */
    public void updateState(final String screenKey, final Bundle newState) {
        // Look for the first entry matching the provided key
        synchronized (entries) {
            // Stack iterates from bottom to top, so "first" means the oldest entry with this key;
            // newer duplicates keep their state. An entry with a null screenKey throws here.
            for (final Iterator<StackEntry> eIt = entries.iterator(); eIt.hasNext();) {
                final StackEntry sEntry = eIt.next();
                if (sEntry.screenKey.equals(screenKey)) {
                    sEntry.savedState = newState;
                    break;
                }
            }
        }
    }

    /**
     * Assign a placement to the matching elements from the stack
     * 
     * @param screenKey
     *            Key identifying the position of the screen that has just been loaded
     * @param args
     *            The arguments for the loaded screen
     * @param placement
     *            The indication to provide
     */
    public void assignPlacement(final String screenKey, final Bundle args, final PageHost.PageLayout placement) {
        // Set the placement on all matching entries which do not have one yet
        synchronized (entries) {
            for (final Iterator<StackEntry> eIt = entries.iterator(); eIt.hasNext();) {
                final StackEntry sEntry = eIt.next();
                if (sEntry.screenKey.equals(screenKey)) {
                    // An existing placement is never overwritten. Every matching entry without one
                    // gets it, not only the top entry.
                    if (sEntry.placement == null) {
                        sEntry.placement = placement;
                    }
                }
            }
        }
    }

    /**
     * Check the previous screen path (the one hidden by the current screen)
     * and pop the current screen path from the stack if it corresponds to the provided one. This
     * method allows resuming from the previous automatically but only if the provided input key
     * corresponds to the last view that has been displayed so as not to proceed to an invalid
     * /unexpected navigation.
     * 
     * @param nextKey
     *            The view key for the next screen which loading has been requested. The method will
     *            check that the next key loaded corresponds to the last which key was pushed into
     *            the navigation stack for further processing
     * @return Whether the screen key provided for verification corresponds to the expected one,
     *         based on the stack first and last elements
     */
    public boolean popIfMatches(final String nextKey) {
        // Check the initial condition of the stack element (empty or not)
        boolean matches = false;
        if (nextKey != null) {
            // We need to check for the matching functionality
            final Stack<StackEntry> locEntries = entries;
            if (!locEntries.isEmpty()) {
                // Only the top entry is compared. With [A, B] (B on top), popIfMatches("B") pops B
                // and returns true, while popIfMatches("A") returns false and leaves the stack as
                // is.
                final StackEntry nextEntry = locEntries.peek();
                if (nextKey.equals(nextEntry.screenKey)) {
                    matches = true;
                    // Proceed to the removal of the entry from the stack as we revisit it again
                    locEntries.pop();
                }
            }
        }
        return matches;
    }

    /**
     * Basic reset method for the navigation stack
     */
    public void clear() {
        entries.clear();
    }

    /**
     * Push the provided entry into the current stack
     * 
     * @param key
     *            The key of the screen
     * @param arguments
     *            The arguments for the screen to be passed along in the stack
     */
    public void push(final String key, final Bundle arguments) {
        // Check whether the last entry corresponds to the provided screen or not
        if (!entries.isEmpty() && entries.peek().screenKey.equals(key)) {
            // Pushing the key already on top replaces that entry and drops its savedState and
            // placement. [A, B] + B stays at two entries, while [A, B] + A grows to three.
            entries.pop();
        }
        entries.add(new StackEntry(key, arguments));
    }

    /**
     * Remove the oldest path for the requested screen
     * 
     * @param screenKey
     *            The screen to be removed. If multiple paths correspond to
     *            the specified key, the oldest one is removed.
     * @return Whether the screen was found inside the navigation stack or
     *         not. If no corresponding entry was found, no action is made
     */
    public boolean remove(final String screenKey) {
        // A null key never matches. The scan starts at the bottom, so the oldest match is the one
        // removed.
        if (screenKey != null) {
            for (final Iterator<StackEntry> eIt = entries.iterator(); eIt.hasNext();) {
                if (screenKey.equals(eIt.next().screenKey)) {
                    eIt.remove();
                    return true;
                }
            }
        }
        // No matching has been found:
        return false;
    }

    /**
     * Check if the current stack is empty or not
     * 
     * @return Whether the navigation stack has reached the last possible step
     *         or not
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Determines whether the screen identified by the specified key is the one on top
     * of the current stack
     * 
     * @param screenKey
     *            The screen key which top status is to be checked
     * @return Whether the stack is not empty and begins by a stack entry with
     *         the specified key
     */
    public boolean isTop(final String screenKey) {
        final Stack<StackEntry> locEntries = entries;
        boolean top = false;
        if (!locEntries.isEmpty()) {
            final StackEntry current = locEntries.peek();
            // Null-safe comparison: a top entry with a null key matches only a null argument.
            top = (current != null && (current.screenKey == null ? screenKey == null
                    : current.screenKey.equals(screenKey)));
        }
        return top;
    }

    /**
     * Getter for the number of values currently stored inside the stack
     * 
     * @return The number of values inside the stack
     */
    public int size() {
        return entries.size();
    }

    @Override
    public String toString() {
        return "";
    }
}
