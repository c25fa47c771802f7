package com.solvelix.connect.client.launcher;

import java.util.function.Consumer;

/**
 * Stores the "always trust" checkbox selection in the dialog's trust flag.
 */
final class TrustChoiceHandler implements Consumer
{
    private UntrustedCertDialog dialog;

    TrustChoiceHandler(UntrustedCertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void accept(Object isSelected)
    {
        if (isSelected != null)
        {
            dialog.trustAnswer.set((Boolean)isSelected);
        }
    }
}
