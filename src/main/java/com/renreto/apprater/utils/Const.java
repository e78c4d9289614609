package com.renreto.apprater.utils;

import java.util.concurrent.TimeUnit;

/**
 * Defaults of the rating prompt.
 */
public class Const {
    /**
     * Unit of StarBuilder.showDefault's timeToWait (3 days).
     */
    public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.DAYS;
}
