/*
 * Maps a reasoning profile name to a ReasoningType, giving NONE for null, empty or unknown names.
 */
package com.selrobex.annex.utils;

import com.selrobex.stardog.reasoning.api.ReasoningType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StardogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(StardogUtils.class);

    public static ReasoningType toReasoningType(String theReasoningProfileStr) {

        if (theReasoningProfileStr == null || theReasoningProfileStr.length() == 0)
            return ReasoningType.NONE;
        ReasoningType aReasoningType = ReasoningType.NONE;
        try {
            // valueOf needs the exact constant name, case included, so a name in any other case
            // fails; the failure is logged and NONE is returned.
            aReasoningType = ReasoningType.valueOf(theReasoningProfileStr);
        } catch (Exception e) {
            LOGGER.error("Couldn't parse reasoning profile selected", e);
        }
        return aReasoningType;
    }

}
