package com.raltania.rx.observers

import timber.log.Timber

// Shared lock so that the log lines of concurrent onError() calls don't interleave
val TracePrintLock: Class<Timber> = Timber::class.java
