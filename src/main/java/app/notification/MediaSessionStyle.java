/*
 * Builds the platform Notification.MediaStyle for a compat notification. The setters record which
 * actions appear in the compact view and which media session the notification belongs to. apply
 * copies whichever of these were set onto the builder's platform style. Both custom view hooks
 * return null, so this style supplies no remote views of its own.
 */
package app.notification;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;

public class MediaSessionStyle extends NotificationCompat.Style {
    int[] compactActions = null;

    MediaSessionCompat.Token sessionToken;

    Notification.MediaStyle applyOptions(Notification.MediaStyle mediaStyle) {
        // A value left null keeps the platform style's default.
        if (this.compactActions != null) {
            mediaStyle.setShowActionsInCompactView(this.compactActions);
        }
        if (this.sessionToken != null) {
            // The compat token is unwrapped with getToken and cast to the framework token that
            // MediaStyle expects.
            mediaStyle.setMediaSession((MediaSession.Token) this.sessionToken.getToken());
        }
        return mediaStyle;
    }

    public MediaSessionStyle setCompactActions(int... actions) {
        this.compactActions = actions;
        return this;
    }

    public MediaSessionStyle setSessionToken(MediaSessionCompat.Token token) {
        this.sessionToken = token;
        return this;
    }

    @Override
    public void apply(NotificationBuilderWithBuilderAccessor builder) {
        builder.getBuilder().setStyle(applyOptions(new Notification.MediaStyle()));
    }

    @Override
    public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
        return null;
    }

    @Override
    public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
        return null;
    }
}
