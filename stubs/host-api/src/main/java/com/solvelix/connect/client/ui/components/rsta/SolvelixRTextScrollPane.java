// Stand-in for the Solvelix Connect host: a scroll pane around the Administrator's syntax-highlighting text area.
package com.solvelix.connect.client.ui.components.rsta;

import com.solvelix.connect.model.codetemplates.CodeTemplateContextSet;

import javax.swing.text.Document;

import org.fife.ui.rtextarea.RTextScrollPane;

public class SolvelixRTextScrollPane extends RTextScrollPane {

    /**
     * The stand-in offers no code templates or completion, so contextSet and autoCompleteEnabled
     * are not used.
     */
    public SolvelixRTextScrollPane(CodeTemplateContextSet contextSet, boolean lineNumbers, String syntaxStyle, boolean autoCompleteEnabled) {
        super(new SolvelixRSyntaxTextArea(syntaxStyle), lineNumbers);
    }

    @Override
    public SolvelixRSyntaxTextArea getTextArea() {
        return (SolvelixRSyntaxTextArea) super.getTextArea();
    }

    public void setText(String text) {
        getTextArea().setText(text);
        getTextArea().setCaretPosition(0);
    }

    public String getText() {
        return getTextArea().getText();
    }

    public Document getDocument() {
        return getTextArea().getDocument();
    }

    public void setSyntaxEditingStyle(String syntaxStyle) {
        getTextArea().setSyntaxEditingStyle(syntaxStyle);
    }
}
