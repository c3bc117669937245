/*
 * Turns a comma-separated list of server error names into one ServiceException that carries a bit
 * mask. The constructor splits the message, matches each token against the name constants declared
 * below and ORs in one bit per name it recognises. Callers read the combined result through
 * getErrorFlags.
 */
package com.welvelia.android.homescope.error;

import com.welvelia.android.common.error.ServiceException;

import java.util.StringTokenizer;

public class ServerErrorException extends ServiceException {
    private static final int INVALID_PARAMETER_HASH          = "INVALID_PARAMETER".hashCode();
    private static final int NOT_SFR_HASH                    = "NOT_SFR".hashCode();
    private static final int INCORRECT_MSISDN_HASH           = "INCORRECT_MSISDN".hashCode();
    private static final int INCORRECT_MSISDN2_HASH          = "INCORRECT_MSISDN2".hashCode();
    private static final int NOT_ALLOWED_MSISDN1_HASH        = "NOT_ALLOWED_MSISDN1".hashCode();
    private static final int NOT_ALLOWED_MSISDN2_HASH        = "NOT_ALLOWED_MSISDN2".hashCode();
    private static final int INCORRECT_MSISDN_TYPE_HASH      = "INCORRECT_MSISDN_TYPE".hashCode();
    private static final int INCORRECT_MSISDN2_TYPE_HASH     = "INCORRECT_MSISDN2_TYPE".hashCode();
    private static final int INCORRECT_EMAIL_HASH            = "INCORRECT_EMAIL".hashCode();
    private static final int INCORRECT_EMAIL2_HASH           = "INCORRECT_EMAIL2".hashCode();
    private static final int INVALID_CUSTOM_SENSOR_LIST_HASH = "INVALID_CUSTOM_SENSOR_LIST".hashCode();
    
    /**
     * Bit mask of recognised error names, where each name owns one bit from 0x0001 to 0x0400; it
     * stays 0 when no token matches.
     */
    private int errorFlags = 0;
    
    public ServerErrorException(final String pErrorMsg) {
        // Every instance carries code -101, whatever the message contains; the detail lives only
        // in errorFlags.
        super( -101 );
        
        // A message like "INCORRECT_EMAIL,NOT_SFR" yields 0x0100 | 0x0002 = 0x0102. Tokens are not
        // trimmed, so " NOT_SFR" with a leading space matches nothing. Unknown tokens are ignored,
        // and a repeated name sets the same bit again with no further effect.
        final StringTokenizer st = new StringTokenizer( pErrorMsg, "," );
        while( st.hasMoreTokens() ) {
            final String errorTxt = st.nextToken();
            final int    errorID  = errorTxt.hashCode();
            
                 if( errorID == INCORRECT_EMAIL_HASH            ) { errorFlags |= 0x0100; }
            else if( errorID == INCORRECT_EMAIL2_HASH           ) { errorFlags |= 0x0200; }
            else if( errorID == INCORRECT_MSISDN_HASH           ) { errorFlags |= 0x0004; }
            else if( errorID == INCORRECT_MSISDN2_HASH          ) { errorFlags |= 0x0008; }
            else if( errorID == INCORRECT_MSISDN2_TYPE_HASH     ) { errorFlags |= 0x0080; }
            else if( errorID == INCORRECT_MSISDN_TYPE_HASH      ) { errorFlags |= 0x0040; }
            else if( errorID == INVALID_CUSTOM_SENSOR_LIST_HASH ) { errorFlags |= 0x0400; }
            else if( errorID == INVALID_PARAMETER_HASH          ) { errorFlags |= 0x0001; }
            else if( errorID == NOT_ALLOWED_MSISDN1_HASH        ) { errorFlags |= 0x0010; }
            else if( errorID == NOT_ALLOWED_MSISDN2_HASH        ) { errorFlags |= 0x0020; }
            else if( errorID == NOT_SFR_HASH                    ) { errorFlags |= 0x0002; }
        }
    }

    public int getErrorFlags() {
        return errorFlags;
    }
}
