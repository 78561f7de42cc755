// Stand-in for the host's API: what a rendering is for ("display" by default, "preview" in the editor).
package com.atlassian.renderer;

public class RenderContext {
    private String outputType = "display";

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
