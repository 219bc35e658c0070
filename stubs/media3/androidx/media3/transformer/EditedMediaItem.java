// Stand-in for androidx.media3.transformer (not served): see Transformer.java.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/** A MediaItem to export; the stand-in applies no edits beyond the item's clipping. */
public final class EditedMediaItem {
    final MediaItem mediaItem;

    EditedMediaItem(MediaItem mediaItem) { this.mediaItem = mediaItem; }

    public static final class Builder {
        final MediaItem mediaItem;

        public Builder(MediaItem mediaItem) { this.mediaItem = mediaItem; }

        public EditedMediaItem build() { return new EditedMediaItem(mediaItem); }
    }
}
