/*
 * Maps weekdays to single bits, Sunday 1 to Saturday 64, Daily to 0, and turns masks back into
 * constants.
 */
package eu.fenvatia.ftp4elo.tasks;

import java.util.EnumSet;

public enum RunInterval {
	Daily( 0 ),
	Sunday( 1 ),
	Monday( 2 ),
	Tuesday( 4 ),
	Wednesday( 8 ),
	Thursday( 16 ),
	Friday( 32 ),
	Saturday( 64 );

	private final int bitMask;

	private RunInterval( int val ) {
		bitMask = val;
	}

	public int getValue() {
		return bitMask;
	}

	/**
	 * Exact match only; combined masks like 3 fall back to Daily.
	 */
	public static RunInterval getValue( int val ) {
		RunInterval ret = RunInterval.Daily;
		for( RunInterval ri : RunInterval.values() ) {
			if( ri.getValue() == val ) {
				ret = ri;
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Extract flags from a bitmask to a EnumSet.
	 * 
	 * @param statusValue status value
	 * @return Interval values
	 */
	public static EnumSet<RunInterval> getEnumSet( long statusValue ) {
		EnumSet<RunInterval> ret = EnumSet.noneOf( RunInterval.class );

		for( RunInterval r : RunInterval.values() ) {
			// Daily (0) matches any mask, so it is added only for 0; 34 gives Monday and Friday.
			if( ( statusValue & r.getValue() ) == r.getValue() && ( r.getValue() != 0 || statusValue == 0 ) ) {
				ret.add( r );
			}
		}

		return ret;
	}
}
