/*
 * Gives static access to the RemoteAction that a RecoverableSecurityException carries for the
 * user.
 */
package app.ui;

import android.app.RecoverableSecurityException;
import android.app.RemoteAction;

public final class SecurityActionHelper {
    public static RemoteAction getUserAction(RecoverableSecurityException exception) {
        return exception.getUserAction();
    }
}
