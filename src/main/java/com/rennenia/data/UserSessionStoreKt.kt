package com.rennenia.data

internal const val DEFAULT_BACKEND_URL = "https://sync.example"
