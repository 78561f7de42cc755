package net.syrolix.common.cron.rule;

import java.io.Serializable;

public interface CronRule extends Serializable {
    /**
     * Returns whether the template's current value satisfies this rule. first and next return true
     * on overflow, telling the caller to carry into the next field.
     */
    boolean matches(DateTimeTemplate template);

    /**
     * The template represents the currently owned intent. This intent must be
     * set to the lowest value that is greater than, or equal to, the provided
     * intent.
     * @param template_p The intent to set the template to.
     * @return Whether or not to carry up.
     */
    boolean first(DateTimeTemplate template_p);

    /**
     * The template represents the currently owned intent. This intent must be
     * set to the next value up if possible.
     * @param template_p The intent to set the template to.
     * @return Whether or not to carry up.
     */
    boolean next(DateTimeTemplate template_p);
}
