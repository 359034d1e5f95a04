package tech.zenneria.callvault.telephony

/** The phone's call state, as `TelephonyManager` reports it. */
enum class CallState {
    /** No call. */
    IDLE,

    /** A call is ringing. */
    RINGING,

    /** A call is dialling, active or on hold. */
    OFFHOOK,
}
