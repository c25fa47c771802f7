// Stand-in for the Solvelix Connect host: the maker's notification service. No outside service is asked,
// so there is never a notification.
package com.solvelix.connect.client.core;

import java.util.Map;
import java.util.Set;

public class ConnectServiceUtil {

    public static int getNotificationCount(String serverId, String serverVersion, Map<String, String> extensionVersions,
            Set<String> archivedNotifications, String[] protocols, String[] cipherSuites) {
        return 0;
    }
}
