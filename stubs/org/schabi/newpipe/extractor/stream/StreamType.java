// Stands in for NewPipe Extractor's StreamType.
package org.schabi.newpipe.extractor.stream;

public enum StreamType { VIDEO_STREAM }
