// Stand-in for the Solvelix Connect host: the base of every connector's settings.
package com.solvelix.connect.donkey.model.channel;

public abstract class ConnectorProperties {

    /** The connector's display name. */
    public abstract String getName();
}
