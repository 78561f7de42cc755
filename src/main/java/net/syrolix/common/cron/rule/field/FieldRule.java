/*
 * Extends a cron rule with reading and writing one integer field of a date-time template.
 */
package net.syrolix.common.cron.rule.field;

import net.syrolix.common.cron.rule.CronRule;
import net.syrolix.common.cron.rule.DateTimeTemplate;

public interface FieldRule extends CronRule {
    int get(DateTimeTemplate dt);
    void set(DateTimeTemplate dt, int value);
}
