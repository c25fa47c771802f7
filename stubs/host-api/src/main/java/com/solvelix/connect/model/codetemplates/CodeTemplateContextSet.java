// Stand-in for the Solvelix Connect host: the script contexts a code template is offered in.
package com.solvelix.connect.model.codetemplates;

import java.util.HashSet;

public class CodeTemplateContextSet extends HashSet<String> {
    public static final String CONNECTOR = "connector";

    /** The scripts of a channel's connectors. */
    public static CodeTemplateContextSet getConnectorContextSet() {
        CodeTemplateContextSet contextSet = new CodeTemplateContextSet();
        contextSet.add(CONNECTOR);
        return contextSet;
    }
}
