// Stand-in for the Solvelix Connect host: the properties of a code template.
package com.solvelix.connect.model.codetemplates;

public class CodeTemplateProperties {

    public enum CodeTemplateType {
        /** Code that is dropped into the script as it is. */
        DRAG_AND_DROP_CODE
    }
}
