/*
 * Resolves the process-wide StoreFactory once. It loads StoreFactoryImpl by name through
 * reflection and calls its static getInstance, and if any step throws it falls back to the no-op
 * StaticStoreFactoryBase. getInstance caches the result under a class lock, so the lookup runs
 * only until a non-null factory is stored.
 */
package com.welvelia.android.sea.common;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticStoreFactory {

	private static final Logger LOG = LoggerFactory.getLogger ( StaticStoreFactory.class );
	private static StoreFactory instance;

	private StaticStoreFactory(){}
	
	private static StoreFactory getImplementation() {
		StoreFactory finalImpl = null;
		ClassLoader cl = StaticStoreFactory.class.getClassLoader();
		
		// A null loader means the bootstrap loader loaded this class, so the system loader is used
		// instead.
		if ( cl == null ) {
			cl = ClassLoader.getSystemClassLoader();
		}
		
		try {
			Class<?> clazz = cl.loadClass ( "com.welvelia.android.sea.common.StoreFactoryImpl" );
			Method getInstance;
			getInstance = clazz.getDeclaredMethod ( "getInstance", ( Class[] ) null );
			finalImpl = ( StoreFactory ) getInstance.invoke ( null, ( Object[] ) null );

		} catch ( Exception e ) {
			finalImpl = new StaticStoreFactoryBase ();
		}

		return finalImpl;
	}

	/**
	 * Fetch store factory instance managed by the provider.
	 * 
	 * @return The store factory
	 */
	public static StoreFactory getInstance() {
		synchronized ( StaticStoreFactory.class ) {
			if ( instance == null ) {
                instance = getImplementation ();
			}

			return instance;
		}
	}
}
