package com.solvitix.radiolyrics.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 設定・お気に入り・履歴の保存先 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
