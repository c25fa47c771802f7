// Stand-in for the Solvelix Connect host: a code template offered in the script editors.
package com.solvelix.connect.model.codetemplates;

import com.solvelix.connect.model.codetemplates.CodeTemplateProperties.CodeTemplateType;

public class CodeTemplate {
    private String name;
    private CodeTemplateType type;
    private CodeTemplateContextSet contextSet;
    private String code;
    private String description;

    public CodeTemplate(String name, CodeTemplateType type, CodeTemplateContextSet contextSet, String code, String description) {
        this.name = name;
        this.type = type;
        this.contextSet = contextSet;
        this.code = code;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
