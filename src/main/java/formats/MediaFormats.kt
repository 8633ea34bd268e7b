/*
 * Mime constants taken from MediaFormat, two lazily built profile lists, and a factory for support
 * that names no group.
 */
package formats

import android.media.MediaFormat
import app.support.ValueProvider

/** The video and audio mimes that recordings can use, grouped by container. */
object MediaFormats {
    const val PRIMARY_VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_HEVC
    const val SECONDARY_VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AV1
    const val TERTIARY_VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION
    const val EXTRA_VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_MPEG2
    const val ALTERNATE_VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_VP9
    const val ALTERNATE_AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_OPUS

    /** The audio mimes of the first group (MPEG-4) and the second (WebM). */
    val defaultGroupProfiles = lazy { ValueProvider(12).invoke() as List<*> }
    val secondGroupProfiles = lazy { ValueProvider(13).invoke() as List<*> }

    /** Support that names no group: what the device has decides. */
    fun defaultSupport() = FormatSupport(LinkedHashMap())
}

/** The mimes that an output format supports, by group, each with its audio profiles. */
data class FormatSupport(val groups: Map<Int, Map<String, Any>>)
