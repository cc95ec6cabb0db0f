// Stands in for NewPipe Extractor's MetaInfo (the video server sends none).
package org.schabi.newpipe.extractor;

public class MetaInfo {
}
