package tech.zenneria.callvault.ui

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import tech.zenneria.callvault.data.db.CallVaultDatabase
import tech.zenneria.callvault.data.db.entity.RecordingEntity
import tech.zenneria.callvault.data.model.CaptureRoute
import tech.zenneria.callvault.data.model.ChannelMode
import tech.zenneria.callvault.data.model.Direction

/** A fresh in-memory database with the project's Room code. */
fun memoryDb(): CallVaultDatabase =
    Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), CallVaultDatabase::class.java)
        .allowMainThreadQueries()
        .build()

/** A recording row with only the capture fields filled; tests copy() what they need. */
fun rec(startedAt: Long, number: String? = "+442079460000", direction: Direction = Direction.INCOMING) = RecordingEntity(
    fileUri = "file:///r/$startedAt.ogg",
    numberE164 = number,
    direction = direction,
    startedAt = startedAt,
    durationMs = 60_000,
    fileSizeBytes = 1000,
    sha256 = "00",
    captureRoute = CaptureRoute.SHIZUKU_DUAL,
    channelMode = ChannelMode.SEPARATE,
    codec = "opus",
    bitrate = 24,
)
