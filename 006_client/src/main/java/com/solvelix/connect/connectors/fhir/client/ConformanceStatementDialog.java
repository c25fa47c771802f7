/*
 * Modal editor for a conformance statement template. The constructor builds a syntax-highlighted
 * text area, an Open File button and OK/Cancel buttons, then shows the dialog and blocks until a
 * listener disposes it. The helper listener classes reach into its package-visible fields:
 * OkActionListener sets confirmed, OpenFileListener replaces the text, and DocumentChangeListener
 * manages updateThread to restyle after edits. Callers read isConfirmed() and getText() once the
 * constructor returns.
 */
package com.solvelix.connect.connectors.fhir.client;

import com.solvelix.connect.client.ui.SolvelixDialog;
import com.solvelix.connect.client.ui.UIConstants;
import com.solvelix.connect.client.ui.components.rsta.SolvelixRTextScrollPane;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

final class ConformanceStatementDialog extends SolvelixDialog
{
    final FhirListener listener;
    /**
     * Only OkActionListener sets this to true, so pressing Cancel leaves it false.
     */
    boolean confirmed = false;
    SolvelixRTextScrollPane textPane;
    /**
     * Holds the pending delayed restyle, which DocumentChangeListener replaces on every edit; it
     * is null until the first edit.
     */
    Thread updateThread = null;

    /**
     * Creates and shows a modal editor for the conformance statement template.
     */

    public ConformanceStatementDialog(final FhirListener listener, String text)
    {
        super(listener.parentFrame, true);
        this.listener = listener;

        setTitle("Conformance Statement Template");
        setPreferredSize(new Dimension(600, 500));
        setLayout(new MigLayout("insets 12, novisualpadding, hidemode 3, fill", "", "[grow]7[]"));
        setBackground(UIConstants.BACKGROUND_COLOR);
        getContentPane().setBackground(getBackground());

        textPane = new SolvelixRTextScrollPane(null, true, SyntaxConstants.SYNTAX_STYLE_XML, false);
        textPane.getTextArea().setSaveEnabled(false);
        textPane.setText(text);
        // The listener is attached after the initial setText, so loading the starting text
        // schedules no delayed restyle; the direct updateSyntaxStyle call below styles that text
        // instead.
        textPane.getDocument().addDocumentListener(new DocumentChangeListener(this));
        updateSyntaxStyle();

        add(textPane, "grow");

        add(new JSeparator(), "newline, grow");

        JPanel buttonPanel = new JPanel(new MigLayout("insets 0, novisualpadding, hidemode 3"));
        buttonPanel.setBackground(getBackground());

        JButton openFileButton = new JButton("Open File...");
        openFileButton.addActionListener(new OpenFileListener(this));

        buttonPanel.add(openFileButton);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new OkActionListener(this));
        buttonPanel.add(okButton, "w 48!");

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new CancelActionListener(this));
        buttonPanel.add(cancelButton, "w 48!");

        add(buttonPanel, "newline, right");

        pack();
        setLocationRelativeTo(listener.parentFrame);
        // Because the dialog is modal, setVisible blocks here until OK or Cancel disposes it.
        setVisible(true);
    }

    final void updateSyntaxStyle()
    {
        try
        {
            String target = StringUtils.trimToEmpty(textPane.getText());

            // Text whose first non-blank character is '<' counts as XML, and anything else,
            // including empty text, counts as JSON; for example "  <Conformance" gives XML and "{"
            // gives JSON.
            if (StringUtils.startsWith(target, "<"))
                textPane.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
            else
                textPane.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
        }
        catch (Throwable t)
        {

        }
    }

    public final boolean isConfirmed()
    {
        return confirmed;
    }

    public final String getText()
    {
        return textPane.getText();
    }
}
