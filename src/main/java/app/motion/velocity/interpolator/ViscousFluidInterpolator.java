/*
 * Maps an input of 0..1 through a viscous-fluid curve that starts slowly, speeds up and then eases
 * toward its end, scaled so that input 1 returns exactly 1.
 */
package app.motion.velocity.interpolator;

import android.view.animation.Interpolator;

public class ViscousFluidInterpolator
	implements Interpolator
{
	
	//----------------------------------------------
	//	STATIC VARIABLES
	//----------------------------------------------
	
	private static float mViscousFluidNormalize = 1.0f;
	
	static
	{
		// must be set to 1.0 (used in viscousFluid())
		mViscousFluidNormalize = 1.0f;
		// With the scale still 1, this computes the raw value at input 1; using that value as the
		// scale then maps input 1 to 1.
		mViscousFluidNormalize = viscousFluid(1.0f, mViscousFluidNormalize);
	}
	
	
	/**
	 * Viscous fluid formula.
	 * @param x
	 * @param scale
	 * @return
	 */
	private static float viscousFluid( float x, float scale )
	{
		float VISCOUS_FLUID_SCALE = 8.0f;
		x *= VISCOUS_FLUID_SCALE;
		if ( x < 1.0F )
		{
			x -= ( 1.0F - (float)Math.exp( -x ) );
		}
		else
		{
			// Above a scaled input of 1, the curve starts at this value and approaches 1
			// exponentially.
			float start = 0.36787945F;
			x = 1.0F - (float)Math.exp( 1.0F - x );
			x = start + x * ( 1.0F - start );
		}
		return x * scale;
	}

	//----------------------------------------------
	//	OVERRIDE: Interpolator
	//----------------------------------------------
	
	/*
	 * (non-Javadoc)
	 * @see android.animation.TimeInterpolator#getInterpolation(float)
	 */
	@Override
	public float getInterpolation( float p_input )
	{
		return viscousFluid( p_input, mViscousFluidNormalize );
	}

}
