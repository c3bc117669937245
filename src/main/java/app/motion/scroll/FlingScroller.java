package app.motion.scroll;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import app.motion.velocity.interpolator.ViscousFluidInterpolator;
import com.welvelia.android.util.math.MathUtils;

/**
 * Fling along one axis at constant deceleration, with optional snapping to item boundaries. Past a
 * bound, it overshoots and then returns over 800 ms.
 */
public class FlingScroller
{
	
	//----------------------------------------------
	//	DEBUG
	//----------------------------------------------
	
	private static final String TAG = FlingScroller.class.getSimpleName();
	

	//----------------------------------------------
	//	VARIABLES
	//----------------------------------------------
	
	private final float mPhysicalCoeff;
	private final Interpolator mInterpolator = new ViscousFluidInterpolator();

	/**
	 * Current x position
	 */
	private int mCurrent;
	
	/**
	 * Start x position
	 */
	private int mStart;
	/**
	 * Final x position
	 */
	private int mFinal;
	/**
	 * The time the scroll started in millis, system-clock time.
	 */
	private long mStartTime;
	/**
	 * Absolute initial velocity.
	 */
	private double mVelocity;

	/**
	 * Whether the scroll has finished.
	 */
	private boolean mFinished = true;
	
	
	/**
	 * Distance travelled past the boundary before springing back.
	 */
	private int mSplineDistance;
	private int mDecelDuration;
	private int mSplineEnd;
	private double mSplineVelocity;
	private int mOverDuration;
	
	/**
	 * Deceleration of the fling.
	 */
	private double mDeceleration;
	private double mOverDeceleration;
	private int mDuration;
	private int mSign;

	//----------------------------------------------
	//	CONSTRUCTORS
	//----------------------------------------------
	
	public FlingScroller( Context p_context, float p_coeff )
	{
		super();
		// Deceleration in px/s²: 386.0878 in/s² (gravity) times 160 × density px per inch times
		// the coefficient. Density 2 with coefficient 1 gives about 123548.
		mPhysicalCoeff = 386.0878f * p_context.getResources().getDisplayMetrics().density
				* 160.0f * p_coeff;
	}
	
	//----------------------------------------------
	//	LAST FUNCTIONS
	//----------------------------------------------
	
	public void fling( int p_start, int p_velX, int p_minX, int p_maxX, int p_overX, int p_size, int p_offset )
	{
		// SET SCROLLER TO NOT FINISHED
		mFinished = false;
		mDeceleration = mPhysicalCoeff;
		int speed = Math.abs( p_velX );
		mVelocity = speed;

		// SET STARTING VALUES
		mStartTime = AnimationUtils.currentAnimationTimeMillis();
		mStart = p_start;
		mSign = (int)Math.signum( p_velX );

		// VELOCITY TO SPLINE DISTANCE
		//----------------------------------------------
		int current = p_start;
		int max = p_maxX;
		int min = p_minX;

		// ACTUAL DISTANCE IS CALCULATED BASED ON INITIAL VELOCITY
		int distance = (int)( ( p_velX * p_velX ) / ( 2.0 * mDeceleration ) ) * mSign;
		int finalX = p_start + distance;
		// RANGE COMPARISON
		boolean inRange = true;
		if ( ( finalX > max ) || ( finalX < min ) )
		{
			inRange = false;
		}

		// FIND DISTANCE AND OVERSHOOT
		//----------------------------------------------
		int overX;
		// DISTANCE DIRECTION
		if ( inRange )
		{
			// SNAP TO SIZE
			if ( p_size > 1 )
			{
				// ITEM BOX
				int item = MathUtils.floorDiv( ( finalX - p_offset ) + ( p_size >> 1 ), p_size );
				item = item * p_size + p_offset;
				// KEEP TARGET AHEAD OF THE START IN THE FLING DIRECTION
				if ( ( item - p_start ) * mSign < 0 )
				{
					item += p_size * mSign;
				}
				// RANGE
				item = MathUtils.clamp( item, min, max );
				finalX = item;
				// DECELERATION
				mDeceleration = mSign * ( p_velX * p_velX ) / ( 2.0f * ( item - p_start ) );
			}
			// DURATION
			mDuration = mDecelDuration = (int)( speed * 1000 / mDeceleration );
			
		} else
		{
			if ( finalX > max )
			{
				finalX = max;
				overX = max - current;
			} else // ( finalx < min ) 
			{
				finalX = min;
				overX = current - min;
			}
			
			// Speed left on reaching the boundary, from v² - 2a·d.
			double velocity = Math.sqrt( ( speed * speed ) - 2.0 * mDeceleration * overX );
			mSplineVelocity = velocity;
			// DURATION
			mDecelDuration = (int)( ( mVelocity - velocity ) * 1000.0 / mDeceleration );
			
			// SPRING
			//----------------------------------------------
			
			// SPRING DECELERATION
			mOverDeceleration = ( 4.0f * 1000 * velocity ) / ( 2.0f * p_overX );
			mOverDuration = (int)( ( 1000 * velocity ) / mOverDeceleration );
			
			// DURATION
			mDuration = mDecelDuration + mOverDuration + 800;
			// DISTANCE
			mSplineDistance = (int)( ( velocity * velocity ) / ( 2.0 * mOverDeceleration ) );
			
			// END BASED ON THE BOUNDARY THAT WAS EXCEEDED
			mSplineEnd = finalX + ( mSplineDistance * mSign );
			
		}
		
		// FINAL X POSITION
		mFinal = finalX;
	}

	//----------------------------------------------
	//	SETUP / HELPER FUNCTIONS
	//----------------------------------------------

	/**
	 * Returns the current X offset in the scroll.
	 * 
	 * @return The new X offset as an absolute distance from the origin.
	 */
	public final int getCurrX()
	{
		return mCurrent;
	}
	
	/**
	 * Force the finished field to a particular value.
	 * 
	 * @param p_finished The new finished value.
	 */
	public final void setFinished( boolean p_finished )
	{
		mFinished = p_finished;
	}

	/**
	 * Updates the current position. Returns false once the scroll has
	 * already finished.
	 */
	public boolean computeScrollOffset()
	{
		if ( mFinished )
		{
			return false;
		}
		int current, final_, overDeceleration, startTime, timePassed;
		current = startTime = timePassed();
		// The last call lands on mFinal and still returns true. In range, mDuration equals
		// mDecelDuration, so only the first phase ever runs.
		if ( current >= mDuration )
		{
			mCurrent = mFinal;
			mFinished = true;
			return true;
		}
		double distance;
		final_ = mDecelDuration;
		if ( current < final_ ) {
			float off = (float)current / 1000.0F;
			// s = v·t - a·t²/2 with t in seconds, truncated and then signed from mStart.
			overDeceleration = (int)( ( mVelocity * off ) - ( mDeceleration * off * off / 2.0 ) );
			distance = overDeceleration * mSign + mStart;
			mCurrent = (int)distance;
		}
		else if ( current < ( final_ + mOverDuration ) )
		{
			float off = ( startTime - final_ ) / 1000.0F;
			// The overshoot starts at the boundary mFinal with the residual speed.
			overDeceleration = (int)( mSplineVelocity * off - ( mOverDeceleration * off * off / 2.0 ) );
			
			distance = overDeceleration * mSign + mFinal;
			mCurrent = (int)distance;
		}
		else if ( current < ( final_ + mOverDuration + 800 ) )
		{
			timePassed = startTime - mDecelDuration - mOverDuration;
			final_ = 800;
			float off = mInterpolator.getInterpolation( (float)timePassed / final_ );
			// Eases from the furthest overshoot back toward mFinal over the 800 ms phase.
			mCurrent = mSplineEnd - Math.round( off * mSplineDistance * mSign );
		}
		return true;
	}
	
	public int timePassed()
	{
		return (int)( AnimationUtils.currentAnimationTimeMillis() - mStartTime );
	}
	
}
