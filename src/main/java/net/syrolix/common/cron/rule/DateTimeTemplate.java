package net.syrolix.common.cron.rule;

import java.io.Serializable;

/**
 * The date and time intent that cron rules match against and move forward.
 */
public class DateTimeTemplate implements Serializable {
}
