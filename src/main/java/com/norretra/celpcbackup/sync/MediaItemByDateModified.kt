/*
 * Orders media items oldest-modified first; compare delegates to compareValues on dateModified.
 */
package com.norretra.celpcbackup.sync

import com.norretra.celpcbackup.media.MediaItem

/** Comparador por fecha de modificación. */
internal class MediaItemByDateModified : Comparator<MediaItem> {
    /**
     * Negative result puts a before b; equal dates return zero.
     */
    override fun compare(a: MediaItem, b: MediaItem) =
        compareValues(a.dateModified, b.dateModified)
}
