/*
 * Keeps lists of views under string ids, each view wrapped in a SoftReference so the cache alone
 * does not keep it alive. addView appends a view to its id's list unless the same instance is
 * already there, and getViews returns the live views while pruning references the collector has
 * cleared. Pruning happens only in getViews, so contains can report an id whose views are all
 * gone.
 */
package com.welvelia.android.homescope.view.screen;

import android.view.View;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Light cache of views grouped by id. Views are held through {@link SoftReference}s, so the
 * garbage collector may reclaim them; cleared references are dropped when the views are read.
 */
public class ViewCache {

    private static final Logger LOG = LoggerFactory.getLogger(ViewCache.class);

    /**
     * Package visible; within one list each view instance appears at most once, compared by
     * identity in addView.
     */
    final Map<String, List<SoftReference<View>>> views;

    public ViewCache() {
        views = new HashMap<String, List<SoftReference<View>>>();
    }

    public void clear() {
        views.clear();
    }

    public void remove(String itemId) {
        try {
            views.remove(itemId);
        }
        catch (UnsupportedOperationException e) {
        }
    }


    public void addView(String id, View view) {
        try {
            List<SoftReference<View>> refs;
            if (views.containsKey(id)) {
                refs = views.get(id);
                boolean found = false;
                for (SoftReference<View> ref : refs) {
                    // Identity comparison: an equal but distinct view gets its own entry, and a
                    // cleared reference never matches a non-null view.
                    if (view == ref.get()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    refs.add(new SoftReference<View>(view));
                }
            }
            else {
                refs = new ArrayList<SoftReference<View>>();
                refs.add(new SoftReference<View>(view));
            }
            // For a new id this stores the list just made; for a known id it puts back the same
            // list.
            views.put(id, refs);
        }
        catch (UnsupportedOperationException e) {
        }
        catch (ClassCastException e) {
        }
        catch (IllegalArgumentException e) {
        }
        catch (NullPointerException e) {
        }
    }

    public List<View> getViews(String id) {
        List<View> references = new ArrayList<View>();
        List<SoftReference<View>> refs = views.get(id);

        if (refs != null) {
            // The copy is edited while the original is iterated, so the loop never modifies the
            // list it walks.
            List<SoftReference<View>> cleanList = new ArrayList<SoftReference<View>>(refs);
            for (SoftReference<View> ref : refs) {
                View view = ref.get();
                if (view == null) {
                    cleanList.remove(ref);
                }
                else {
                    references.add(view);
                }
            }

            // Example: three references with one cleared return two views and store a two-entry
            // list; if all three were cleared, the id is removed and an empty list is returned.
            if (cleanList.size() != refs.size()) {
                if (cleanList.size() == 0) {
                    views.remove(id);
                }
                else {
                    views.put(id, cleanList);
                }
            }
        }
        return references;
    }

    public boolean contains(String id) {
        return views.containsKey(id);
    }

}
