/*
 * Rebuilds the FHIR listener's displayed URL after each key release in the context path field, so
 * the preview follows typing.
 */
package com.solvelix.connect.connectors.fhir.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class UrlFieldKeyListener extends KeyAdapter {

    private FhirListener listener;

    UrlFieldKeyListener(FhirListener listener) {
        this.listener = listener;
    }

    @Override
    public final void keyReleased(KeyEvent evt) {
        listener.updateHttpUrl();
    }
}
