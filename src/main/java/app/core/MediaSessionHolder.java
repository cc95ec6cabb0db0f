/*
 * Pairs a Context with a MediaControllerCompat, storing both from the constructor in
 * package-visible fields.
 */
package app.core;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;

public class MediaSessionHolder {
	MediaControllerCompat mediaController;
	Context context;
	public MediaSessionHolder(Context context, MediaControllerCompat mediaController) {
		this.mediaController = mediaController;
		this.context = context;
	}
}
