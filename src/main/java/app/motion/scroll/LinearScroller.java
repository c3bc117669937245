package app.motion.scroll;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import app.motion.velocity.interpolator.ViscousFluidInterpolator;

public class LinearScroller
{
	
	//----------------------------------------------
	//	VARIABLES
	//----------------------------------------------
	
	private Interpolator mInterpolator;

	/**
	 * Current x position
	 */
	private int mCurrX;
	/**
	 * Start x position
	 */
	private int mStart;
	/**
	 * Final x position
	 */
	private int mFinal;
	/**
	 * In millis, system-clock time.
	 */
	private long mStartTime;
	/**
	 * In millis
	 */
	private int mDuration;
	/**
	 * Total distance of the scroll.
	 */
	private float mDelta;

	/**
	 * Whether the scroll has finished.
	 */
	private boolean mFinished = true;
	
	//----------------------------------------------
	//	CONSTRUCTORS
	//----------------------------------------------
	
	public LinearScroller()
	{
		this( null );
	}
	
	public LinearScroller( Interpolator p_interpolator )
	{
		super();
		// A null interpolator falls back to the viscous curve.
		mInterpolator = ( p_interpolator != null ) ? p_interpolator : new ViscousFluidInterpolator();
	}
	
	//----------------------------------------------
	//	MAIN FUNCTIONS
	//----------------------------------------------
	
	public void startScroll( int start, int delta, int duration )
	{
		mFinished = false;
		mDuration = duration;
		mStartTime = AnimationUtils.currentAnimationTimeMillis();
		mStart = start;
		// The end position comes from the curve's value at 1, so the final frame matches the last
		// interpolated one rather than a bare start + delta.
		float value = mInterpolator.getInterpolation( 1.0f );
		mFinal = start + Math.round( delta * value );
		mDelta = delta;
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
		return mCurrX;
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
		int timePassed = timePassed();
		if ( timePassed < mDuration )
		{
			// Elapsed fraction of the duration. A duration of 0 or less skips this and jumps
			// straight to mFinal.
			float start = timePassed / (float)mDuration;
			float value = mInterpolator.getInterpolation( start );
			mCurrX = mStart + Math.round( value * mDelta );
		}
		else
		{
			// End
			mCurrX = mFinal;
			// The call that reaches the end returns true once with mFinal. Later calls return
			// false.
			mFinished = true;
		}
		return true;
	}
	
	public int timePassed()
	{
		return (int)( AnimationUtils.currentAnimationTimeMillis() - mStartTime );
	}
	
}
