// Stand-in for the host's API: adds labels to content of the stand-in site.
package com.atlassian.confluence.labels;

public class LabelManager {
    /** Returns 1 when the label was added, 0 when the content already had it. */
    public int addLabel(Labelable labelable, Label label) {
        if (labelable.getLabels().contains(label)) {
            return 0;
        }
        labelable.getLabels().add(label);
        return 1;
    }
}
