/*
 * Keeps a cursor into a vector of cached items that wraps at both ends, so stepping forward from
 * the last item returns to the first and stepping back from the first reaches the last. Copies
 * share the same vector. hasNext always answers true, so a plain iteration never ends on its own,
 * and remove does nothing.
 */
package com.welvelia.carousel;

import java.util.Iterator;
import java.util.Vector;

class CarouselIterator
  implements Iterator
{
  private Vector<AdapterPager.CachedItem> items;
  private int position;
  
  public CarouselIterator(CarouselIterator other)
  {
    this.items = other.items;
    this.position = other.position;
  }
  
  public CarouselIterator(Vector<AdapterPager.CachedItem> items)
  {
    this.items = items;
  }
  
  private void wrapPosition()
  {
    // With 5 items, -7 % 5 gives -2, then adding 5 gives 3; an empty vector leaves the position
    // unchanged.
    if (this.items.size() != 0) {
      this.position %= this.items.size();
    }
    if (this.position >= this.items.size()) {
      this.position -= this.items.size();
    }
    if (this.position < 0) {
      this.position += this.items.size();
    }
  }
  
  public void copyFrom(CarouselIterator other)
  {
    this.items = other.items;
    this.position = other.position;
    wrapPosition();
  }
  
  public int getPosition()
  {
    wrapPosition();
    return this.position;
  }
  
  public boolean hasNext()
  {
    return true;
  }
  
  public boolean isWithin(int range, CarouselIterator other)
  {
    // The other position is lifted by whole laps until it is not behind this one, then must lie
    // strictly between this position and position plus range: with 10 items, this at 8 and range
    // 3, other 0 becomes 10 and is within, other 1 becomes 11 and is not.
    int i = this.position;
    int j = range + i;
    int k = other.position;
    while ((k < i) && (this.items.size() > 0)) {
      k += this.items.size();
    }
    return (k < j) && (k > i);
  }
  
  public Object next()
  {
    return nextItem();
  }
  
  public AdapterPager.CachedItem nextItem()
  {
    AdapterPager.CachedItem cachedItem;
    // An index outside the vector, as on an empty one, yields null and leaves the position
    // unchanged.
    try
    {
      cachedItem = this.items.get(this.position);
      this.position = (1 + this.position);
      wrapPosition();
      return cachedItem;
    }
    catch (Exception e)
    {
      cachedItem = null;
    }
    return cachedItem;
  }
  
  public AdapterPager.CachedItem peekItem()
  {
    try
    {
      AdapterPager.CachedItem cachedItem = this.items.get(this.position);
      return cachedItem;
    }
    catch (Exception e) {}
    return null;
  }
  
  public AdapterPager.CachedItem previousItem()
  {
    AdapterPager.CachedItem cachedItem;
    try
    {
      cachedItem = this.items.get(this.position);
      this.position = (-1 + this.position);
      wrapPosition();
      return cachedItem;
    }
    catch (Exception e)
    {
      cachedItem = null;
    }
    return cachedItem;
  }
  
  public void remove() {}
  
  public void setPosition(int position)
  {
    this.position = position;
    wrapPosition();
  }
}
