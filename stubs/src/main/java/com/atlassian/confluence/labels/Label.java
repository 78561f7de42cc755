// Stand-in for the host's API: a label in a namespace ("global" for labels users add).
package com.atlassian.confluence.labels;

import java.util.Objects;

public class Label {
    private final String name;
    private final String namespace;

    public Label(String name) {
        this(name, "global");
    }

    public Label(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    /**
     * The namespace is a plain string here, whereas the host's Label returns a Namespace object.
     */
    public String getNamespace() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && name.equals(((Label) o).name) && Objects.equals(namespace, ((Label) o).namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + name;
    }
}
