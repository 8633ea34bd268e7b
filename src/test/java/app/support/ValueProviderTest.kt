/*
 * Checks ValueProvider, which returns a different value for each integer kind: nulls, flags read
 * from the build and from a system property, format tables, surface combination lists and methods
 * found by reflection. Robolectric supplies Build, system properties and reflection helpers, so
 * each case can be set up before invoke is called.
 */
package app.support

import android.os.Build
import dev.fluttercommunity.plus.share.Share
import fixes.FixCatalog
import formats.FormatSupport
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import java.lang.reflect.Method
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import output.OutputFormat
import surface.SurfaceKind.PRIV
import surface.SurfaceKind.YUV
import surface.SurfaceSize
import surface.UseCaseDefaults.DEFAULT_USE_CASE

@RunWith(RobolectricTestRunner::class)
class ValueProviderTest {
    private fun value(kind: Int) = ValueProvider(kind).invoke()

    private fun set(vararg surfaces: Pair<surface.SurfaceKind, SurfaceSize>) = surfaces.map { SurfaceConfigs(it.first, it.second, DEFAULT_USE_CASE) }

    @Test
    fun plainKindsGiveTheirValues() {
        assertEquals(listOf(null, null, null), listOf(value(0), value(1), value(8)))
        // Kind 2 is false by default and true once Build.BRAND is overwritten by reflection. Kind
        // 5 is sampled twenty times and must be at least 65536 each time.
        assertEquals(false, value(2))
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "google")
        assertEquals(true, value(2))
        assertTrue(value(4) is FixCatalog)
        assertTrue((1..20).all { value(5) as Int >= 65536 })
        // Kinds 6 and 7 throw IllegalStateException with these exact messages.
        assertEquals("No default size", assertThrows(IllegalStateException::class.java) { value(6) }.message)
        assertEquals("No default context", assertThrows(IllegalStateException::class.java) { value(7) }.message)
        assertSame(Share.b(), value(9))
        assertSame(SharedPreferencesAsyncApi.Companion.k(), value(10))
    }

    @Test
    fun backportedFixesAreTheSetBitsOfTheWordsUpToTheFirstBadOne() {
        val property = "ro.build.backported_fixes.alias_bitset.long_list"
        // Each comma-separated number is a 64-bit word, and word n contributes bit b as 64n+b.
        // "3,1" gives bits 0 and 1 from word 0 and bit 64 from word 1. In "5,x,1", 5 gives bits 0
        // and 2, and parsing stops at x, so the later 1 is dropped. An empty value gives no bits.
        ShadowSystemProperties.override(property, "3,1")
        assertEquals(setOf(0, 1, 64), value(3))
        ShadowSystemProperties.override(property, "5,x,1")
        assertEquals(setOf(0, 2), value(3))
        ShadowSystemProperties.override(property, "")
        assertEquals(emptySet<Int>(), value(3))
    }

    @Test
    fun outputFormatsMapTheirVideoMimesToTheGroupsAudio() {
        val mp4Audio = listOf("audio/mp4a-latm", "audio/3gpp", "audio/amr-wb")
        val webmAudio = listOf("audio/vorbis", "audio/opus")
        assertEquals(mp4Audio, value(12))
        assertEquals(webmAudio, value(13))
        // Kind 11 maps every OutputFormat, in enum order, to a FormatSupport whose groups map an
        // index to video MIME types and each of those to its audio list. FULL_VIDEO holds nine
        // video types in all, and DEFAULT_PRIMARY holds none.
        val formats = value(11) as Map<*, *>
        assertEquals(OutputFormat.values().toList(), formats.keys.toList())
        val mixed = (formats[OutputFormat.MIXED_VIDEO] as FormatSupport).groups
        assertEquals(mapOf(0 to listOf("video/hevc", "video/av01", "video/dolby-vision"), 1 to listOf("video/x-vnd.on2.vp9")), mixed.mapValues { it.value.keys.toList() })
        assertEquals(webmAudio, mixed[1]!!["video/x-vnd.on2.vp9"])
        assertEquals(7 + 2, (formats[OutputFormat.FULL_VIDEO] as FormatSupport).groups.values.sumOf { it.size })
        assertEquals(FormatSupport(emptyMap()), formats[OutputFormat.DEFAULT_PRIMARY])
    }

    @Test
    fun surfaceCombinationsComeInTheOrderBuilt() {
        val extra = value(16) as List<*>
        // Kind 16 gives twenty combinations in build order, starting with single PRIV sizes and
        // ending with the 4:3 PRIV and YUV pair; kind 17 gives four.
        assertEquals(2 + 9 * 2, extra.size)
        assertEquals(set(PRIV to SurfaceSize.S1080P_16_9), extra[0])
        assertEquals(set(PRIV to SurfaceSize.S720P_16_9), extra[1])
        assertEquals(set(PRIV to SurfaceSize.S1080P_16_9, YUV to SurfaceSize.MAXIMUM_16_9), extra[3])
        assertEquals(set(PRIV to SurfaceSize.S1080P_4_3, YUV to SurfaceSize.MAXIMUM_4_3), extra.last())
        val fixed = value(17) as List<*>
        assertEquals(4, fixed.size)
        assertEquals(set(PRIV to SurfaceSize.S1080P_16_9, PRIV to SurfaceSize.UHD), fixed[2])
        assertEquals(set(PRIV to SurfaceSize.S1080P_16_9, YUV to SurfaceSize.S1080P_16_9, PRIV to SurfaceSize.S1080P_16_9), fixed[3])
    }

    @Test
    fun sessionMethodsAreFoundByReflection() {
        assertEquals("getThreadSession", (value(19) as Method).name)
        // Kinds 19 and 20 look up methods by name, and the beginTransaction found has four
        // parameters.
        val begin = value(20) as Method
        assertEquals("beginTransaction", begin.name)
        assertEquals(4, begin.parameterCount)
    }
}
