/*
 * Caches one entry per carousel slot built from an Adapter, each holding the adapter position, its
 * view and a bitmap snapshot of that view. setAdapter fills the entry list, repeating the adapter
 * items when circular, and renders visibleCount entries starting at the anchor. shiftBy moves the
 * anchor and reuses the views and bitmaps of rendered entries that fall outside the new window for
 * entries that come into it. Callers read views and bitmaps relative to the anchor.
 */
package com.welvelia.carousel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;

import java.util.Vector;

class AdapterPager {
    /**
     * One slot: position is the adapter index; view and bitmap stay null until the slot is
     * rendered, and go back to null when shiftBy gives them to another slot.
     */
    class CachedItem {
        public int position;
        public View view;
        public Bitmap bitmap;
    }

    private Vector<CachedItem> items;
    private CarouselIterator anchor;
    private CarouselIterator cursor;
    private Adapter adapter;
    private int range;
    private int visibleCount;
    private CarouselView parent;
    private boolean circular;
    private int minCount;

    public AdapterPager(CarouselView parent, boolean circular, int minCount) {
        this.items = new Vector<CachedItem>();
        this.anchor = new CarouselIterator(this.items);
        this.cursor = new CarouselIterator(this.items);
        this.parent = parent;
        this.minCount = minCount;
        this.circular = circular;
        setAdapter(null, 0);
    }

    /**
     * Lays the view out through the parent, then draws it into the entry's bitmap, so the carousel
     * can paint the snapshot instead of the live view.
     */
    private void renderItem(CachedItem item, int offset) {
        this.parent.measureAndLayout(item.view);

        // The bitmap is kept only if it matches the view's current size and is ARGB_8888; a
        // recycled bitmap of another size is replaced.
        if (item.bitmap == null || item.bitmap.getHeight() != item.view.getHeight() || item.bitmap.getWidth() != item.view.getWidth() || item.bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            item.bitmap = Bitmap.createBitmap(item.view.getWidth(), item.view.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas c = new Canvas(item.bitmap);
        // Clears a reused bitmap so pixels from the previous view do not show through transparent
        // areas.
        item.bitmap.eraseColor(Color.TRANSPARENT);

        item.view.draw(c);
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Moves the shared cursor itself, not a copy. Each round steps one iterator back and one
     * forward and checks the backward one first, so it wins a tie; after items.size() rounds with
     * no match it returns offset.
     */
    public int findPositionNear(int offset, int position) {
        CarouselIterator refCursor = this.cursor;
        refCursor.setPosition(offset);
        if ((refCursor.peekItem()).position == position) {
            return offset;
        } else {
            // Search both directions at once
            CarouselIterator refCursor2 = new CarouselIterator(refCursor);
            for (int i = 0; i < this.items.size(); i++) {
                refCursor.previousItem();
                refCursor2.next();
                if ((refCursor.peekItem()).position == position) {
                    return refCursor.getPosition();
                } else if ((refCursor2.peekItem()).position == position) {
                    return refCursor2.getPosition();
                }

            }
            return offset;
        }
    }

    public int positionOf(View view) {
        for (int i = 0; i < this.items.size(); i++) {
            if ((this.items.get(i)).view == view) {
                return i;
            }
        }
        // 0 is returned both for the first entry and for a view not held by any entry.
        return 0;
    }

    public void shiftBy(int offset) {
        CarouselIterator newCursor = new CarouselIterator(this.items);
        newCursor.setPosition(offset);

        // A move that lands on the current anchor renders nothing.
        if (newCursor.getPosition() == this.anchor.getPosition()) {
            return;
        }

        Vector<CachedItem> freeItems = new Vector<CachedItem>();
        freeItems.clear();

        // Collect the rendered items that leave the visible window
        {
            CarouselIterator refCursor = new CarouselIterator(this.anchor);
            for (int i = 0; i < this.items.size(); i++) {
                // Rendered entries outside visibleCount slots from the new cursor become donors of
                // their view and bitmap.
                if (!newCursor.isWithin(this.visibleCount, refCursor)) {
                    if (refCursor.peekItem().view != null && refCursor.peekItem().bitmap != null) {
                        freeItems.add(refCursor.peekItem());
                    }
                }
                refCursor.nextItem();
            }
        }

        // Render the newly visible items, recycling the freed views and bitmaps
        {
            CarouselIterator refCursor = new CarouselIterator(newCursor);
            for (int i = 0; i < this.visibleCount; i++) {
                CachedItem item = refCursor.peekItem();
                // Only entries lacking a view or bitmap are rendered; ones still in the window
                // keep their snapshot.
                if (item.view == null || item.bitmap == null) {
                    CachedItem added = null;
                    if (freeItems.size() > 0) {
                        added = freeItems.get(0);
                    }

                    // The donor's view goes to getView as the convertView, letting the adapter
                    // rebind it instead of inflating a new one.
                    item.view = this.adapter.getView(item.position, (added != null ? added.view : null), this.parent);

                    if (added != null) {
                        item.bitmap = added.bitmap;
                    }

                    renderItem(item, refCursor.getPosition());

                    // The donor is emptied and removed, so no view or bitmap ends up in two slots.
                    if (added != null) {
                        added.bitmap = null;
                        added.view = null;
                        freeItems.remove(added);
                    }
                }

                refCursor.nextItem();
            }
        }

        this.anchor.copyFrom(newCursor);
    }

    public void setAdapter(Adapter adapter, int current) {
        this.adapter = adapter;
        this.visibleCount = 0;

        this.items.clear();

        this.range = current;
        // With no adapter or no items, the list stays empty and visibleCount stays 0.
        if (this.adapter == null || this.adapter.getCount() == 0) {
            return;
        }

        // A circular pager repeats the adapter items until the range is filled
        for (int i = 0; (this.circular && i < this.range) || (!this.circular && i < 1); i += this.adapter.getCount()) {
            for (int j = 0; j < this.adapter.getCount(); j++) {
                CachedItem item = new CachedItem();
                item.bitmap = null;
                item.position = j;
                item.view = null;

                this.items.add(item);
            }
        }

        // visibleCount is max(minCount, range) capped by the entry count: minCount 5, range 7, 9
        // entries gives 7.
        int maxCount = this.minCount < this.range ? this.range : this.minCount;
        this.visibleCount = maxCount < this.items.size() ? maxCount : this.items.size();

        // Integer division centres the window: current 7 puts the anchor at -3.
        this.anchor.setPosition(-(current / 2));
        CarouselIterator refCursor = new CarouselIterator(this.anchor);
        for (int i = 0; i < this.visibleCount; i++) {
            CachedItem item = refCursor.peekItem();
            item.view = this.adapter.getView(item.position, null, this.parent);
            renderItem(item, refCursor.getPosition());
            refCursor.nextItem();
        }
    }

    public int getPositionAt(int relative) {
        // Counts from the start of the list, not from the anchor; an empty slot yields 0.
        CarouselIterator refCursor = new CarouselIterator(this.items);
        refCursor.setPosition(relative);
        return (refCursor.peekItem() == null ? 0 : refCursor.peekItem().position);
    }

    public void redrawView(View view) {
        for (int i = 0; i < this.items.size(); i++) {
            CachedItem item = this.items.get(i);
            // Re-renders every entry showing this view that already has a snapshot.
            if (item.view == view && item.bitmap != null) {
                renderItem(item, i);
            }
        }
    }

    public View getViewAt(int relative) {
        CarouselIterator refCursor = new CarouselIterator(this.anchor);
        refCursor.setPosition(relative);
        CachedItem item = refCursor.nextItem();
        return (item == null ? null : item.view);
    }

    public Bitmap getBitmapAt(int relative) {
        CarouselIterator refCursor = new CarouselIterator(this.anchor);
        refCursor.setPosition(relative);
        CachedItem item = refCursor.nextItem();
        return (item == null ? null : item.bitmap);
    }
}
