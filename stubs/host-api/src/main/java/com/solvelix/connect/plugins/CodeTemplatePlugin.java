// Stand-in for the Solvelix Connect host: a client plugin that offers code templates to the script editors.
package com.solvelix.connect.plugins;

import com.solvelix.connect.model.codetemplates.CodeTemplate;

import java.util.List;
import java.util.Map;

public abstract class CodeTemplatePlugin {
    protected String pluginName;

    public CodeTemplatePlugin(String pluginName) {
        this.pluginName = pluginName;
    }

    public abstract String getPluginPointName();

    public abstract void start();

    public abstract void stop();

    public abstract void reset();

    /**
     * The templates to list, by group name.
     */
    public abstract Map<String, List<CodeTemplate>> getReferenceItems();
}
