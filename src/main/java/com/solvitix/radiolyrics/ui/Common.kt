/*
 * Shared UI helpers: a rounded cover image that always shows a radio icon beneath the artwork,
 * plus formatters for byte sizes, date-times, clock times and durations. The date formatters use
 * Locale.JAPAN and the device's default time zone. A new SimpleDateFormat is built on each call.
 */
package com.solvitix.radiolyrics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** アートワーク。URL無しやロード失敗時はラジオアイコンにフォールバック */
@Composable
fun CoverImage(url: String?, size: Dp, modifier: Modifier = Modifier) {
    // The corner radius is 16dp for covers wider than 100dp and 8dp otherwise, so a 56dp thumbnail
    // gets 8dp.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(if (size > 100.dp) 16.dp else 8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // The icon is drawn first at 45% of the size. A later Box child draws on top, so a loaded
        // image hides the icon, while an empty or failed one leaves it visible.
        Icon(
            Icons.Filled.Radio, null,
            modifier = Modifier.size(size * 0.45f),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url, contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Below 1 MiB the value is divided as an integer: 1536 gives "1 KB" and 500 gives "0 KB".
 * 1,572,864 gives "1.5 MB".
 */
fun formatSize(b: Long): String =
    if (b >= 1024 * 1024) String.format(Locale.US, "%.1f MB", b / 1024.0 / 1024.0)
    else "${b / 1024} KB"

fun formatDateTime(ms: Long): String =
    SimpleDateFormat("M/d HH:mm", Locale.JAPAN).format(Date(ms))

fun formatClock(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.JAPAN).format(Date(ms))

/**
 * Hours appear only from 3600 seconds on: 3725 gives "1:02:05" and 125 gives "2:05". The leading
 * field is never zero-padded.
 */
fun formatDuration(sec: Long): String =
    if (sec >= 3600) String.format(Locale.US, "%d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60)
    else String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)
