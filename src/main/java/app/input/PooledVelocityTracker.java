/*
 * Estimates pointer velocity from recent MotionEvent samples kept in a ten-slot ring buffer, with
 * instances drawn from a small shared pool. Callers obtain a tracker, feed it with addMovement,
 * call computeCurrentVelocity, read getXVelocity and getYVelocity, and hand it back with recycle.
 * The pool manager's onAcquired hook clears a tracker's timestamps. The mNext link carries the
 * pool's chaining through getNextPoolable and setNextPoolable.
 */
package app.input;

import android.view.MotionEvent;

import app.motion.scroll.FlingScroller;
import com.util.pool.Pool;
import com.util.pool.Poolable;
import com.util.pool.PoolableManager;
import com.util.pool.Pools;

public final class PooledVelocityTracker implements Poolable
{
	private static final String TAG = FlingScroller.class.getSimpleName();

	//----------------------------------------------
	//	POOL
	//----------------------------------------------
	private static final Pool< PooledVelocityTracker > POOL = Pools.synchronizedPool( Pools.
		 finitePool( new PoolableManager()
	{
		@Override
		public Poolable newInstance()
		{
			return newTracker();
		}
		@Override
		public void onAcquired( Poolable p_poolable )
		{
			// Clearing timestamps on acquire keeps points from a previous user out of the next
			// velocity computation.
			resetTracker( (PooledVelocityTracker)p_poolable );
		}
		@Override
		public void onReleased( Poolable p_poolable )
		{
			recycleTracker( (PooledVelocityTracker)p_poolable );
		}
		
		public PooledVelocityTracker newTracker()
		{
			return new PooledVelocityTracker();
		}
		public void resetTracker( PooledVelocityTracker p_tracker )
		{
			p_tracker.clear();
		}
		public void recycleTracker( PooledVelocityTracker p_tracker )
		{
		}
		
	}, 2 ) );

	//----------------------------------------------
	//	CONSTANTS
	//----------------------------------------------
	/**
	 * Time window in milliseconds used for the velocity.
	 */
	private static final int HORIZON = 200;
	/**
	 * Number of points kept in the ring buffer.
	 */
	private static final int HISTORY_SIZE = 10;

	//----------------------------------------------
	//	VELOCITY VARIABLES
	//----------------------------------------------
	final float[] mPastX = new float[HISTORY_SIZE];
	final float[] mPastY = new float[HISTORY_SIZE];
	final long[] mPastTime = new long[HISTORY_SIZE];
	
	/**
	 * Index of the last added point.
	 */
	int mIndex;
	float mYVelocity;
	float mXVelocity;


	//----------------------------------------------
	//	NEXT POINTER
	//----------------------------------------------
	private PooledVelocityTracker mNext;
	
	
	/**
	 * Private, so instances come only from the pool manager's newTracker.
	 */
	private PooledVelocityTracker()
	{
	}

	private void addPoint( float x, float y, long time )
	{
		// Wraps from slot 9 back to 0, overwriting the oldest point once ten are stored.
		int i = ( mIndex + 1 ) % HISTORY_SIZE;
		mPastX[i] = x;
		mPastY[i] = y;
		mPastTime[i] = time;
		mIndex = i;
	}
	
	

	//----------------------------------------------
	//	MAIN FUNCTIONS
	//----------------------------------------------
	
	public static PooledVelocityTracker obtain()
	{
		return POOL.acquire();
	}
	
	@Override
	public Object getNextPoolable()
	{
		return getNext();
	}

	/**
	 * Computes the velocity from the points added within the time horizon.
	 * @param units units per millisecond of the result
	 * @param maxVelocity absolute limit of the result
	 */
	public void computeCurrentVelocity( int units, float maxVelocity )
	{
		final float[] pastX = mPastX;
		final float[] pastY = mPastY;
		final long[] pastTime = mPastTime;
		final int lastIndex = mIndex;

		// A zero time in the newest slot means nothing was added since clearing, so the start
		// stays there; otherwise the slot after the newest is the oldest in the ring.
		final int oldestIndex = ( pastTime[lastIndex] > 0 ) ? ( ( lastIndex + 1 ) % HISTORY_SIZE ) : lastIndex;

		// Adjust the oldest if the time horizon is exceeded.
		final int startIndex;
		if ( pastTime[lastIndex] > 0 )
		{
			int i = oldestIndex;
			float horizon = pastTime[lastIndex] - HORIZON;
			// Skips points older than 200 ms before the newest, including cleared slots with time
			// 0; the newest point always meets the bound, so the loop stops there at the latest.
			for ( ; pastTime[i] < horizon; i = ( ( i + 1 ) % HISTORY_SIZE ) )
			{
			}
			startIndex = i;
			
		} else
		{
			startIndex = oldestIndex;
		}

		final float x = pastX[startIndex];
		final float y = pastY[startIndex];
		final long t = pastTime[startIndex];

		float scaleX = 0, scaleY = 0;
		// With d steps from start to newest, the loop visits offsets 1 to d - 1, or 1 to d - 2
		// when d is above 3; d = 5 samples offsets 1, 2 and 3, each measured against the start
		// point.
		float i = ( ( lastIndex - startIndex ) + HISTORY_SIZE ) % HISTORY_SIZE;
		i = ( i > 3.0f ) ? i - 1.0f : i;
		for ( int j = 1; j < i; ++j )
		{
			int k = ( startIndex + j ) % HISTORY_SIZE;
			int dt = (int)( pastTime[k] - t );
			// Equal timestamps would divide by zero and give an infinite or NaN rate.
			if ( dt == 0 )
			{
				continue;
			}
			float dx = pastX[k] - x;
			float vx = ( dx / dt ) * units;
			// Each new rate is averaged with the running value, so later samples weigh more; a
			// running value of exactly 0 is replaced instead of averaged.
			scaleX = ( scaleX != 0 ) ? ( scaleX + vx ) * 0.5f : vx;
			float dy = pastY[k] - y;
			float vy = ( dy / dt ) * units;
			scaleY = ( scaleY != 0 ) ? ( scaleY + vy ) * 0.5f : vy;
		}

		// Clamps the magnitude to maxVelocity while keeping the sign; with no usable samples both
		// results are 0.
		mXVelocity = ( scaleX < 0 ) ? Math.max( scaleX, -maxVelocity ) : Math.min( scaleX, maxVelocity );
		mYVelocity = ( scaleY < 0 ) ? Math.max( scaleY, -maxVelocity ) : Math.min( scaleY, maxVelocity );
	}
	
	public void addMovement( MotionEvent ev )
	{
		// Historical samples go in first, oldest first, and then the current one, so the ring
		// stays in time order.
		long time = ev.getEventTime();
		final int N = ev.getHistorySize();
		for ( int i = 0; i < N; ++i )
		{
			addPoint( ev.getHistoricalX( i ), ev.getHistoricalY( i ), ev.getHistoricalEventTime( i ) );
		}
		addPoint( ev.getX(), ev.getY(), time );
	}
	
	/**
	 * @param p_next the next tracker in the pool
	 */
	public void setNext( PooledVelocityTracker p_next )
	{
		this.mNext = p_next;
	}
	
	@Override
	public void setNextPoolable( Object p_next )
	{
		setNext( (PooledVelocityTracker)p_next );
	}
	
	
	//----------------------------------------------
	//	HELPER FUNCTIONS
	//----------------------------------------------
	
	public void recycle()
	{
		// Returns this tracker to the shared pool for reuse by a later obtain.
		POOL.release( this );
	}
	
	public PooledVelocityTracker getNext()
	{
		return mNext;
	}
	
	public void clear()
	{
		// Only times are zeroed: computeCurrentVelocity treats a zero time as an empty slot, and
		// mIndex keeps its position.
		final long[] pastTime = mPastTime;
		for ( int i = 0; i < HISTORY_SIZE; ++i )
		{
			pastTime[i] = 0;
		}
	}
	

	//----------------------------------------------
	//	ACCESSORS
	//----------------------------------------------
	
	public float getXVelocity()
	{
		return mXVelocity;
	}
	
	public float getYVelocity()
	{
		return mYVelocity;
	}

}
