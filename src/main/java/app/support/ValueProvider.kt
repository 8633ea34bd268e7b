/*
 * Produces a value on demand: a ValueProvider is a no-argument function whose invoke picks a
 * branch by the integer kind fixed at construction. Kinds 0 to 19 each have their own branch, and
 * every other kind falls to a reflective SQLite method lookup. The branches read holder objects,
 * check the device brand, parse a system property into bit indexes, draw a random number, build
 * media format tables and camera surface combination lists, or look up SQLite methods by
 * reflection. Only kind is stored on the instance, so each call runs its branch again.
 */
package app.support

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.Build
import android.os.CancellationSignal

import androidx.camera.core.internal.compat.quirk.BackportedFixQuirk

import compose.LocalHolder

import defaults.DefaultInstance

import dev.fluttercommunity.plus.share.Share

import fixes.FixCatalog

import formats.FormatSupport
import formats.MediaFormats

import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi

import java.lang.reflect.Method
import java.util.ArrayList
import java.util.BitSet
import java.util.LinkedHashMap

import kotlin.random.Random

import media.FormatRegistrar

import output.OutputFormat

import quirk.ExtraCombinations

import sqlite.SqliteReflection

import surface.SurfaceKind
import surface.SurfaceSet
import surface.SurfaceSize
import surface.UseCaseDefaults

/**
 * Callers choose the kind and must cast the Any? result to the type that kind produces;
 * implementing () -> Any? lets an instance be passed wherever a value factory is expected.
 */
class ValueProvider(val kind: Int) : () -> Any? {
    /**
     * The extra first argument is discarded, so the instance behaves the same as one built from
     * kind alone.
     */
    constructor(any: Any?, kind: Int) : this(kind)
    /**
     * Each branch returns or throws directly, so no kind falls through to another; negative kinds
     * and kinds above 19 reach the else branch.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Touches the holder so that its class is initialised.
                LocalValueHolder.local
                return null
            }
            1 -> {
                LocalStateHolder.local
                return null
            }
            // Because equals is case-sensitive, this is true only when Build.BRAND matches
            // "google" exactly.
            2 -> return Build.BRAND.equals("google")
            3 -> {
                var longList = ""
                // Reads the property through the hidden SystemProperties.get(key, default) by
                // reflection; if the class or method is missing or the call fails, longList stays
                // empty.
                try {
                    val systemProperties = Class.forName("android.os.SystemProperties")
                    longList = systemProperties
                        .getMethod("get", String::class.java, String::class.java)
                        .invoke(systemProperties, "ro.build.backported_fixes.alias_bitset.long_list", "") as String
                } catch (e: Exception) {
                }
                // Comma-separated 64-bit words; parsing stops at the first invalid entry.
                val words = buildList {
                    for (word in longList.split(',')) {
                        try {
                            add(word.toLong())
                        } catch (e: NumberFormatException) {
                            break
                        }
                    }
                }.toLongArray()
                // Each long supplies 64 bits, low bit first: "5,2" gives words 5 and 2, so bits 0
                // and 2 come from the first word and bit 65 from the second, and the result is {0,
                // 2, 65}.
                val bits = BitSet.valueOf(words)
                // size() is the bit capacity, not the count of set bits; an empty property splits
                // to one empty entry that fails toLong, which leaves no words and a size of zero.
                val size = bits.size()
                if (size != 0) {
                    return buildSet(size) {
                        var nextSetBit = 0
                        // The walk starts at index 0 without calling nextSetBit, which is why the
                        // bit is tested with get; once no set bits remain, nextSetBit returns -1
                        // and the loop ends.
                        while (nextSetBit >= 0) {
                            if (bits.get(nextSetBit)) {
                                add(nextSetBit)
                            }
                            // Stops here because nextSetBit + 1 would overflow to a negative
                            // index.
                            if (nextSetBit == Int.MAX_VALUE) {
                                break
                            }
                            nextSetBit = bits.nextSetBit(nextSetBit + 1)
                        }
                    }
                } else {
                    return emptySet<Int>()
                }
            }
            4 -> {
                BackportedFixQuirk.a
                return FixCatalog()
            }
            // nextInt(n) yields 0 to n - 1, so the result runs from 65536 up to 2147418111 +
            // 65536, which is Int.MAX_VALUE.
            5 -> return Random.nextInt(2147418112) + 65536
            6 -> {
                // Kinds 6 and 7 never return a value; invoking them always throws
                // IllegalStateException.
                throw IllegalStateException("No default size")
            }
            7 -> {
                throw IllegalStateException("No default context")
            }
            8 -> {
                LocalHolder.local
                return null
            }
            9 -> return Share.b()
            10 -> return SharedPreferencesAsyncApi.Companion.k()
            11 -> {
                MediaFormats.PRIMARY_VIDEO_MIME
                // Each table maps a group index, 0 or 1, to an inner map; getOrPut creates that
                // inner map, which is handed to a FormatRegistrar for the same group along with
                // the listed MIME types and that group's profiles.
                val fullMap = LinkedHashMap<Int, MutableMap<String, Any>>()
                FormatRegistrar(0, fullMap.getOrPut(0) { LinkedHashMap() }).register(
                    listOf(
                        "video/avc",
                        "video/mp4v-es",
                        "video/3gpp",
                        MediaFormats.PRIMARY_VIDEO_MIME,
                        MediaFormats.EXTRA_VIDEO_MIME,
                        MediaFormats.SECONDARY_VIDEO_MIME,
                        MediaFormats.TERTIARY_VIDEO_MIME
                    ),
                    MediaFormats.defaultGroupProfiles.value
                )
                FormatRegistrar(1, fullMap.getOrPut(1) { LinkedHashMap() }).register(
                    listOf("video/x-vnd.on2.vp8", MediaFormats.ALTERNATE_VIDEO_MIME),
                    MediaFormats.secondGroupProfiles.value
                )
                // The full table has seven MIME types in group 0 with the default profiles and two
                // in group 1 with the second-group profiles.
                val fullVideo = Pair(OutputFormat.FULL_VIDEO, FormatSupport(fullMap))
                val basicMap = LinkedHashMap<Int, MutableMap<String, Any>>()
                FormatRegistrar(0, basicMap.getOrPut(0) { LinkedHashMap() }).register(
                    listOf(
                        MediaFormats.PRIMARY_VIDEO_MIME,
                        MediaFormats.SECONDARY_VIDEO_MIME,
                        MediaFormats.TERTIARY_VIDEO_MIME
                    ),
                    MediaFormats.defaultGroupProfiles.value
                )
                // The basic table has only the primary, secondary and tertiary types in group 0
                // and no group 1.
                val basicVideo = Pair(OutputFormat.BASIC_VIDEO, FormatSupport(basicMap))
                val mixedMap = LinkedHashMap<Int, MutableMap<String, Any>>()
                FormatRegistrar(0, mixedMap.getOrPut(0) { LinkedHashMap() }).register(
                    listOf(
                        MediaFormats.PRIMARY_VIDEO_MIME,
                        MediaFormats.SECONDARY_VIDEO_MIME,
                        MediaFormats.TERTIARY_VIDEO_MIME
                    ),
                    MediaFormats.defaultGroupProfiles.value
                )
                FormatRegistrar(1, mixedMap.getOrPut(1) { LinkedHashMap() }).register(
                    listOf(MediaFormats.ALTERNATE_VIDEO_MIME),
                    MediaFormats.secondGroupProfiles.value
                )
                // The mixed table has the basic group 0 list plus the alternate type alone in
                // group 1.
                val mixedVideo = Pair(OutputFormat.MIXED_VIDEO, FormatSupport(mixedMap))
                // The minimal table has just the primary and secondary types in group 0.
                val minimalMap = LinkedHashMap<Int, MutableMap<String, Any>>()
                FormatRegistrar(0, minimalMap.getOrPut(0) { LinkedHashMap() }).register(
                    listOf(MediaFormats.PRIMARY_VIDEO_MIME, MediaFormats.SECONDARY_VIDEO_MIME),
                    MediaFormats.defaultGroupProfiles.value
                )
                // Each default entry gets its own defaultSupport call, and mapOf keeps the
                // insertion order shown.
                return mapOf(
                    fullVideo,
                    basicVideo,
                    mixedVideo,
                    Pair(OutputFormat.MINIMAL_VIDEO, FormatSupport(minimalMap)),
                    Pair(OutputFormat.DEFAULT_PRIMARY, MediaFormats.defaultSupport()),
                    Pair(OutputFormat.DEFAULT_SECONDARY, MediaFormats.defaultSupport())
                )
            }
            // Kinds 12 and 13 return fixed audio MIME lists.
            12 -> return listOf("audio/mp4a-latm", "audio/3gpp", "audio/amr-wb")
            13 -> return listOf("audio/vorbis", MediaFormats.ALTERNATE_AUDIO_MIME)
            14 -> return Unit
            15 -> return true
            16 -> {
                ExtraCombinations.lazyCombinations
                // The list opens with single PRIV surfaces at 1080p and 720p, then appends the
                // sets that ExtraCombinations.forSizes gives for each size pair, in this order.
                val list = ArrayList<SurfaceSet>()
                val set1080 = SurfaceSet()
                val size1080 = SurfaceSize.S1080P_16_9
                val useCase = UseCaseDefaults.DEFAULT_USE_CASE
                set1080.add(SurfaceConfigs.create(SurfaceKind.PRIV, size1080, useCase))
                list.add(set1080)
                val set720 = SurfaceSet()
                val size720 = SurfaceSize.S720P_16_9
                set720.add(SurfaceConfigs.create(SurfaceKind.PRIV, size720, useCase))
                list.add(set720)
                list.addAll(ExtraCombinations.forSizes(size1080, SurfaceSize.MAXIMUM_16_9))
                list.addAll(ExtraCombinations.forSizes(size1080, SurfaceSize.UHD))
                list.addAll(ExtraCombinations.forSizes(size1080, SurfaceSize.S1440P_16_9))
                list.addAll(ExtraCombinations.forSizes(size1080, size1080))
                list.addAll(ExtraCombinations.forSizes(size720, SurfaceSize.MAXIMUM_16_9))
                list.addAll(ExtraCombinations.forSizes(size720, SurfaceSize.UHD))
                list.addAll(ExtraCombinations.forSizes(size720, size1080))
                list.addAll(ExtraCombinations.forSizes(SurfaceSize.X_VGA, SurfaceSize.MAXIMUM_4_3))
                list.addAll(ExtraCombinations.forSizes(SurfaceSize.S1080P_4_3, SurfaceSize.MAXIMUM_4_3))
                return list
            }
            17 -> {
                // Every set here starts with a PRIV 1080p surface; across the first three sets the
                // second surface is 1080p, 1440p or UHD, and the last set holds PRIV, YUV and PRIV
                // at 1080p.
                val list = ArrayList<SurfaceSet>()
                val first = SurfaceSet()
                val priv = SurfaceKind.PRIV
                val size1080 = SurfaceSize.S1080P_16_9
                val useCase = UseCaseDefaults.DEFAULT_USE_CASE
                first.add(SurfaceConfigs.create(priv, size1080, useCase))
                first.add(SurfaceConfigs.create(priv, size1080, useCase))
                list.add(first)
                val second = SurfaceSet()
                second.add(SurfaceConfigs.create(priv, size1080, useCase))
                second.add(SurfaceConfigs.create(priv, SurfaceSize.S1440P_16_9, useCase))
                list.add(second)
                val third = SurfaceSet()
                third.add(SurfaceConfigs.create(priv, size1080, useCase))
                third.add(SurfaceConfigs.create(priv, SurfaceSize.UHD, useCase))
                list.add(third)
                val fourth = SurfaceSet()
                fourth.add(SurfaceConfigs.create(priv, size1080, useCase))
                fourth.add(SurfaceConfigs.create(SurfaceKind.YUV, size1080, useCase))
                fourth.add(SurfaceConfigs.create(priv, size1080, useCase))
                list.add(fourth)
                return list
            }
            18 -> return DefaultInstance()
            19 -> {
                var method: Method? = null
                try {
                    // Looks up the non-public getThreadSession on SQLiteDatabase and makes it
                    // callable; any Throwable, including a missing method, leaves the result null.
                    val declaredMethod = SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession")
                    declaredMethod.setAccessible(true)
                    method = declaredMethod
                } catch (e: Throwable) {
                }
                return method
            }
            else -> {
                var method: Method? = null
                try {
                    // Uses the getThreadSession lookup held by SqliteReflection, then searches the
                    // session class it returns for beginTransaction(int,
                    // SQLiteTransactionListener, int, CancellationSignal).
                    val sessionGetter = SqliteReflection.threadSessionMethod.value as Method?
                    if (sessionGetter != null) {
                        val returnType = sessionGetter.getReturnType()
                        if (returnType != null) {
                            return returnType.getDeclaredMethod(
                                "beginTransaction",
                                Int::class.javaPrimitiveType,
                                SQLiteTransactionListener::class.java,
                                Int::class.javaPrimitiveType,
                                CancellationSignal::class.java
                            )
                        } else {
                            return method
                        }
                    } else {
                        return method
                    }
                } catch (ex: Throwable) {
                    // If beginTransaction is missing or anything else throws, the result is null,
                    // just as when there is no session getter.
                    return method
                }
            }
        }
    }
}
